package com.ks.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ScreenTest extends Host {
    @Test
    public void opensOnDeviceNameAndSections() {
        String s = screen();
        assertTrue(s, s.startsWith("This device: " + TransferService.deviceName()));
        for (String section : new String[]{"Receive files", "Send files", "Approvals", "Transfers", "Settings", "History"}) assertTrue(section, s.contains(section));
    }

    @Test
    public void receivesIntoTheFolderAndStops() throws Exception {
        tap("Start receiving");
        assertTrue(TransferService.receiving);
        assertTrue(screen().contains("Address: " + TransferService.address + ":" + TransferService.port + "\nCode: " + TransferService.code + "\n"));
        assertEquals("HTTP/1.1 200 OK OK", http(upload("a.txt", "X-KS-Relative-Path: docs%2Fa.txt\r\nX-KS-Sender: Peer\r\n", "hello")));
        File saved = new File(receiveDir, "docs/a.txt");
        assertTrue(await("a.txt from Peer: Received 100%, saved to " + saved.getAbsolutePath()));
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath())));
        TransferService.codeCreatedAt = 1L;
        TransferService.receiveSessionHoldUntil = 0L;
        TransferService.incomingBySender.clear();
        idle(50);
        activity.redraw();
        assertTrue(screen().contains("(expired)"));
        tap("Stop receiving");
        assertFalse(TransferService.receiving);
        String s = screen();
        assertTrue(s, s.contains("Status: Receive stopped") && s.indexOf("Receive stopped") < s.indexOf("Ready to receive at"));
    }

    @Test
    public void visibleSwitchTellsTheService() {
        tap("Start receiving");
        tap("Visible to nearby devices");
        assertFalse(TransferService.discoverable);
        assertTrue(screen().contains("Status: Receiver hidden from nearby discovery"));
    }

    @Test
    public void trustAcceptsAndRemembersTheSender() throws Exception {
        tap("Start receiving");
        tap("Never");
        Future<String> reply = later(() -> http(upload("t.txt", "X-KS-Sender: Bob\r\nX-KS-Sender-Id: id-b\r\n", "abc")));
        assertTrue(await("Bob wants to send t.txt (3 B)"));
        tap("Trust");
        assertEquals("HTTP/1.1 200 OK OK", reply.get(10, TimeUnit.SECONDS));
        assertEquals("id-b|Bob", activity.getSharedPreferences("trusted", Context.MODE_PRIVATE).getString("devices", ""));
        tap("Always");
        assertEquals("HTTP/1.1 200 OK OK", http(upload("u.txt", "X-KS-Sender: Carol\r\n", "u")));
    }

    @Test
    public void pauseResumeAndStopAnIncomingJob() throws Exception {
        tap("Start receiving");
        Future<String> reply = later(() -> http(upload("slow.bin", "", "x".repeat(10)).replace("Content-Length: 10", "Content-Length: 20")));
        assertTrue(await("slow.bin from 127.0.0.1: Receiving"));
        tap("Pause");
        assertTrue(await("slow.bin from 127.0.0.1: Paused"));
        tap("Resume");
        assertTrue(await("slow.bin from 127.0.0.1: Receiving"));
        tap("Stop");
        assertTrue(await("slow.bin from 127.0.0.1: Stopped"));
        assertFalse(screen().contains("Pause\n"));
    }

    @Test
    public void closeSessionStopsReceivingAndClearsTransfers() throws Exception {
        tap("Start receiving");
        http(upload("c.txt", "", "c"));
        assertTrue(await("c.txt from 127.0.0.1: Received"));
        tap("Close session");
        assertFalse(TransferService.receiving);
        assertFalse(screen().contains("c.txt from 127.0.0.1: Received"));
        assertTrue(screen().contains("Status: Transfer complete"));
    }

    @Test
    public void settingsAreSavedAndAppliedAtStart() {
        tap("Never");
        type("Device name", "Desk");
        type("Receive folder", receiveDir + "/in");
        tap("Save settings");
        controller.pause().stop().destroy();
        TransferService.identityName = "";
        TransferService.receiveStoragePath = "";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(50);
        assertEquals("Desk", TransferService.identityName);
        assertEquals(receiveDir + "/in", TransferService.receiveStoragePath);
        assertTrue(screen().contains("This device: Desk\n"));
        assertTrue(screen().contains("Never (on)"));
        tap("Start receiving");
        assertEquals("Never", TransferService.autoAcceptMode);
    }
}
