package com.ks.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.SoftApConfiguration;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

public class SendTest extends Host {
    File source(String path, String text) throws Exception {
        File f = new File(receiveDir.getParentFile(), "src" + receiveDir.getName() + "/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void choosesFilesAndFoldersAndClears() throws Exception {
        tap("Choose files");
        pick(source("a.txt", "aa").getPath(), source("b.txt", "bbb").getPath());
        tap("Choose folder");
        pick(source("dir/sub/c.txt", "cccc").getParentFile().getParent());
        assertTrue(screen().contains("2 files, 1 folders, 9 B\nClear\n"));
        tap("Clear");
        assertFalse(screen().contains("files,"));
    }

    @Test
    public void sendsFilesAndAFolderToABeaconReceiver() throws Exception {
        tap("Start receiving");
        tap("Choose files");
        pick(source("a.txt", "aa").getPath(), source("b.txt", "bbb").getPath());
        tap("Choose folder");
        File dir = source("dir/sub/c.txt", "cccc").getParentFile().getParentFile();
        source("dir/d.txt", "d");
        pick(dir.getPath());
        String row = "(" + TransferService.address + ":" + TransferService.port + ")";
        assertTrue(await(row));
        tap(row);
        tap("Send");
        assertTrue(await("d.txt to robolectric: Sent"));
        for (String path : new String[]{"a.txt", "b.txt", "dir/sub/c.txt", "dir/d.txt"}) {
            assertTrue(await(new File(receiveDir, path).getAbsolutePath()));
            assertArrayEquals(path, Files.readAllBytes(new File(dir.getParentFile(), path).toPath()), Files.readAllBytes(new File(receiveDir, path).toPath()));
        }
    }

    @Test
    public void typedReceiverWithAWrongCodeFails403() throws Exception {
        tap("Start receiving");
        type("Receiver address", "localhost:45999");
        tap("Add receiver");
        assertTrue(await("localhost:45999 does not answer"));
        type("Receiver address", "localhost");
        type("Receive code", "000000");
        tap("Add receiver");
        assertTrue(await("[x] robolectric (localhost:45454)"));
        tap("Choose files");
        pick(source("a.txt", "aa").getPath());
        tap("Send");
        assertTrue(await("a.txt to robolectric: Failed 403"));
        assertEquals("000000", TransferService.targetCode);
        assertFalse(new File(receiveDir, "a.txt").exists());
    }

    @Test
    public void saysWhatIsMissingAndSendsNothing() throws Exception {
        tap("Send");
        assertTrue(screen().contains("Choose files or a folder first"));
        tap("Choose files");
        pick(source("a.txt", "aa").getPath());
        tap("Send");
        assertTrue(screen().contains("Choose a receiver first"));
        assertTrue(TransferService.sendJobs.isEmpty());
    }

    @Test
    public void hotspotReceiverAndJoiningItsWifi() throws Exception {
        tap("Use hotspot");
        tap("Start receiving");
        assertTrue(screen().contains("Starting hotspot"));
        activity.startReceive(new SoftApConfiguration.Builder().setSsid("KS-Hot").setPassphrase("secret12", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build());
        idle(100);
        assertEquals("secret12", TransferService.code);
        assertTrue(screen().contains("Hotspot: KS-Hot"));

        byte[] beacon = "name=Hot\naddress=localhost\nport=45999\nssid=KS-Hot\npassword=secret12\nbssid=02:00:00:00:00:01\n".getBytes("UTF-8");
        try (DatagramSocket s = new DatagramSocket()) { s.send(new DatagramPacket(beacon, beacon.length, InetAddress.getByName("localhost"), TransferService.DISCOVERY_PORT)); }
        assertTrue(await("Hot (localhost:45999)"));
        tap("Hot (localhost:45999)");
        tap("Choose files");
        pick(source("a.txt", "aa").getPath());
        tap("Send");
        assertTrue(await("Joining KS-Hot for Hot"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // The joined Wi-Fi leads to this device's own receiver (a JVM has no Network.openConnection).
        Network wifi = new Network(7) {
            @Override
            public URLConnection openConnection(URL url) throws IOException {
                return new URL("http://localhost:" + TransferService.port + url.getPath()).openConnection();
            }
        };
        callback.onAvailable(wifi);
        assertTrue(await("Sending 1 files (0 folders, 2 B) to robolectric"));
        assertEquals(wifi, TransferService.sendNetwork);
        assertEquals("secret12", TransferService.targetCode);
    }
}
