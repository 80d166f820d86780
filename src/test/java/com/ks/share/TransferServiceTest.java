package com.ks.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TransferServiceTest extends Host {
    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(receiveDir, path).toPath()), "UTF-8");
    }

    @Test
    public void wrongOrMissingCodeIsRefused() throws Exception {
        tap("Start receiving");
        assertEquals("HTTP/1.1 403 Forbidden Wrong receive code", http(upload("w.txt", "X-KS-Code: 1\r\n", "w")));
        assertFalse(new File(receiveDir, "w.txt").exists());
        assertEquals("HTTP/1.1 403 Forbidden Wrong receive code", http("POST /upload HTTP/1.1\r\nX-KS-Filename: n.txt\r\nContent-Length: 1\r\n\r\nn"));
        assertFalse(new File(receiveDir, "n.txt").exists());
    }

    @Test
    public void trustedModeLetsTrustedSendersInAndHoldsOthers() throws Exception {
        activity.getSharedPreferences("trusted", Context.MODE_PRIVATE).edit().putString("devices", "id-x|Xavier\n|Yolanda").commit();
        tap("Trusted");
        tap("Start receiving");
        assertEquals("HTTP/1.1 200 OK OK", http(upload("x.txt", "X-KS-Sender: Renamed\r\nX-KS-Sender-Id: id-x\r\n", "x")));
        assertEquals("HTTP/1.1 200 OK OK", http(upload("y.txt", "X-KS-Sender: Yolanda\r\nX-KS-Sender-Id: id-y\r\n", "y")));
        Future<String> reply = later(() -> http(upload("z.txt", "X-KS-Sender: Yola\r\n", "z")));
        assertTrue(await("Yola wants to send z.txt"));
        tap("Decline");
        assertEquals("HTTP/1.1 409 Error Receiver rejected", reply.get(10, TimeUnit.SECONDS));
        assertTrue(await("z.txt from Yola: Failed 409"));
        assertFalse(new File(receiveDir, "z.txt").exists());
    }

    @Test
    public void decisionHoldsForTheRestOfTheTransfer() throws Exception {
        tap("Never");
        tap("Start receiving");
        String same = "X-KS-Sender: Ann\r\nX-KS-Transfer-Id: t1\r\nX-KS-Transfer-Count: 2\r\n";
        Future<String> first = later(() -> http(upload("1.txt", same, "1")));
        assertTrue(await("Ann wants to send 2 files"));
        tap("Accept");
        assertEquals("HTTP/1.1 200 OK OK", first.get(10, TimeUnit.SECONDS));
        assertEquals("HTTP/1.1 200 OK OK", http(upload("2.txt", same, "2")));
        assertTrue(TransferService.pendingRequests.isEmpty());
    }

    @Test
    public void filesLandInsideTheReceiveFolderUnderSafeNames() throws Exception {
        tap("Start receiving");
        http(upload("e.txt", "X-KS-Relative-Path: ..%2F..%2Fe.txt\r\n", "e"));
        http(upload("f.txt", "X-KS-Relative-Path: %2Fabs%2Ff.txt\r\n", "f"));
        http(upload("g.txt", "X-KS-Relative-Path: a%5Cg.txt\r\n", "g"));
        http(upload("q%3F.txt", "", "q1"));
        http(upload("q%3F.txt", "", "q2"));
        assertEquals("e", read("e.txt"));
        assertEquals("f", read("abs/f.txt"));
        assertEquals("g", read("a/g.txt"));
        assertEquals("q1", read("q_.txt"));
        assertEquals("q2", read("q_ (1).txt"));
    }

    @Test
    public void bodiesArriveWholeOrLeaveNoFile() throws Exception {
        tap("Start receiving");
        assertEquals("HTTP/1.1 200 OK OK", http("POST /upload HTTP/1.1\r\nX-KS-Code: " + TransferService.code + "\r\nX-KS-Filename: c.txt\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n3;x=y\r\n!!!\r\n0\r\n\r\n"));
        assertEquals("hello!!!", read("c.txt"));
        assertEquals("", http("POST /upload HTTP/1.1\r\nX-KS-Code: " + TransferService.code + "\r\nX-KS-Filename: z.txt\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n"));
        try (Socket s = new Socket("localhost", TransferService.port)) {
            s.getOutputStream().write(upload("cut.txt", "", "12345").replace("Content-Length: 5", "Content-Length: 50").getBytes("UTF-8"));
        }
        assertTrue(await("cut.txt from 127.0.0.1: Stopped"));
        assertFalse(new File(receiveDir, "cut.txt").exists());
        assertEquals("HTTP/1.1 404 Error Not found", http("POST /other HTTP/1.1\r\n\r\n"));
        assertTrue(http("GET / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200 OK KS Share receiver\nname=robolectric\naddress=" + TransferService.address + "\nport=" + TransferService.port + "\ncode=" + TransferService.code + "\n"));
    }

    @Test
    public void stopDeletesThePartialFileAndStopAllClears() throws Exception {
        tap("Start receiving");
        try (Socket s = new Socket("localhost", TransferService.port)) {
            s.getOutputStream().write(upload("p.bin", "", "x".repeat(10)).replace("Content-Length: 10", "Content-Length: 20").getBytes("UTF-8"));
            assertTrue(await("p.bin from 127.0.0.1: Receiving"));
            tap("Stop");
            s.getOutputStream().write("more".getBytes("UTF-8"));
            assertTrue(new String(s.getInputStream().readAllBytes(), "UTF-8").startsWith("HTTP/1.1 499 Stopped"));
        }
        assertTrue(await("p.bin from 127.0.0.1: Stopped"));
        assertFalse(new File(receiveDir, "p.bin").exists());
        tap("Stop all");
        assertTrue(TransferService.incomingBySender.isEmpty() && TransferService.sendJobs.isEmpty());
        assertFalse(TransferService.receiving);
        assertTrue(screen().contains("Status: Transfer stopped"));
    }
}
