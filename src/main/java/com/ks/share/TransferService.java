/*
 * Runs a foreground Android service that receives files through a small HTTP/1.1 server built on a
 * ServerSocket and sends files to other devices with HttpURLConnection. Intents delivered to
 * onStartCommand select the action. Receiving binds a port, advertises the receiver over DNS-SD
 * and a UDP broadcast beacon, and hands each accepted socket to a worker thread. Sending starts
 * one worker per target host; each worker asks the receiver for approval at /prepare and then
 * streams the file to /upload. Jobs, history, pending approvals and remembered decisions are
 * public static collections guarded by LOCK, and notifyState broadcasts ACTION_STATE to this
 * package after changes. Jobs are stopped or paused by setting volatile flags that the copy loops
 * poll.
 */
package com.ks.share;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every field that describes the receiver or the jobs is static, so these values outlive a single
 * service instance and are shared by the accept thread, the beacon thread and every worker thread.
 * Collections are changed only while LOCK is held, but plain scalar fields such as status and code
 * are written without it.
 */
public class TransferService extends Service {
    public static final String ACTION_STATE = "com.ks.share.STATE";
    public static final String ACTION_START_RECEIVE = "com.ks.share.START_RECEIVE";
    public static final String ACTION_STOP_RECEIVE = "com.ks.share.STOP_RECEIVE";
    public static final String ACTION_SEND = "com.ks.share.SEND";
    public static final String ACTION_STOP_JOB = "com.ks.share.STOP_JOB";
    public static final String ACTION_PAUSE_JOB = "com.ks.share.PAUSE_JOB";
    public static final String ACTION_RESUME_JOB = "com.ks.share.RESUME_JOB";
    public static final String ACTION_DISCOVERABLE = "com.ks.share.DISCOVERABLE";
    public static final String ACTION_STOP_ALL = "com.ks.share.STOP_ALL";
    public static final String ACTION_CLOSE_SESSION = "com.ks.share.CLOSE_SESSION";

    public static final String EXTRA_URIS = "uris";
    public static final String EXTRA_HOSTS = "hosts";
    public static final String EXTRA_NAMES = "names";
    public static final String EXTRA_DISCOVERABLE = "discoverable";
    public static final String EXTRA_JOB_ID = "job_id";
    public static final String EXTRA_RELATIVE_PATHS = "relative_paths";
    public static final String EXTRA_HOTSPOT_SSID = "hotspot_ssid";
    public static final String EXTRA_HOTSPOT_PASSWORD = "hotspot_password";
    public static final String EXTRA_HOTSPOT_BSSID = "hotspot_bssid";
    public static final String EXTRA_AUTO_ACCEPT_MODE = "auto_accept_mode";

    static final String CHANNEL_ID = "ks_share_transfer";
    static final int NOTIFICATION_ID = 4120;
    /**
     * One mebibyte, 1,048,576 bytes. It sets the socket send and receive buffer sizes, the
     * buffered stream sizes and the copy arrays, so each concurrent transfer allocates its own
     * array of this size.
     */
    static final int BUFFER = 1024 * 1024;
    /**
     * UDP port that the discovery beacon sends to. It lies outside the TCP range 45454 to 45464
     * that startReceiver tries for the upload server.
     */
    public static final int DISCOVERY_PORT = 45465;

    /**
     * Monitor for sendJobs, incomingBySender, history, pendingRequests and transferDecisions.
     * Fields inside a JobState, such as bytes and status, are updated by worker threads without
     * holding it.
     */
    public static final Object LOCK = new Object();
    public static boolean receiving;
    public static boolean transferring;
    public static boolean discoverable = true;
    /**
     * Only a default value. startReceiver overwrites it with the first port from 45454 to 45464
     * that binds, and that port is advertised in the NSD record and in the info body.
     */
    public static int port = 45454;
    /**
     * Receive code that an incoming X-KS-Code header must equal exactly. startReceiver sets it to
     * the trimmed hotspot password when one is given, and otherwise to a six-digit random value.
     */
    public static String code = "";
    public static long codeCreatedAt = 0L;
    /**
     * Five minutes, or 300,000 ms. codeExpired applies it only while no session hold, pending
     * request or recent incoming job keeps the code alive.
     */
    public static long codeExpiresMs = 5 * 60 * 1000L;
    /**
     * Code that this device sends as X-KS-Code on its own /prepare and /upload requests. The
     * header is left out when the value is blank.
     */
    public static String targetCode = "";
    public static String address = "";
    public static String status = "Idle";
    public static String identityName = "";
    public static String identityId = "";
    public static String receiveStoragePath = "";
    public static String hotspotSsid = "";
    public static String hotspotPassword = "";
    public static String hotspotBssid = "";
    /**
     * Kept in normalized form, so it is always "Always", "Never" or "Trusted" once startReceiver
     * has run.
     */
    public static String autoAcceptMode = "Always";
    /**
     * Epoch milliseconds until which the receive code cannot expire. holdReceiveSession pushes it
     * forward and stopReceiver resets it to zero.
     */
    public static long receiveSessionHoldUntil = 0L;
    public static final ArrayList<JobState> sendJobs = new ArrayList<JobState>();
    /**
     * Insertion-ordered map from the sender's display name to that sender's incoming jobs. A
     * sender with a blank name is stored under "Unknown sender".
     */
    public static final LinkedHashMap<String, ArrayList<JobState>> incomingBySender = new LinkedHashMap<String, ArrayList<JobState>>();
    public static final ArrayList<String> history = new ArrayList<String>();
    public static final ArrayList<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
    /**
     * Maps a transfer key from transferDecisionKey to 1 (accept) or -1 (reject). It holds at most
     * 120 entries, and the oldest inserted entry is dropped first.
     */
    static final LinkedHashMap<String, Integer> transferDecisions = new LinkedHashMap<String, Integer>();
    /**
     * Preferred network for outgoing transfers. directTransferNetwork uses it only when it passes
     * isDirectTransferNetwork, except when no ConnectivityManager is available.
     */
    public static volatile Network sendNetwork = null;

    /**
     * Global stop flag polled by the accept loop, the copy loops, waitIfPaused and the beacon.
     * startReceiver and startSending reset it to false.
     */
    volatile boolean stopAll;
    /**
     * Controls the accept loop separately from receiving. After stopReceiver clears it, the accept
     * failure caused by closing the socket is not written to history.
     */
    volatile boolean serverLoop;
    volatile boolean discoveryBeaconRunning;
    ServerSocket serverSocket;
    NsdManager nsd;
    NsdManager.RegistrationListener registrationListener;
    Thread discoveryBeaconThread;
    /**
     * Cached pool, so each accepted connection and each target host gets its own thread with no
     * upper bound. onDestroy calls shutdownNow, which interrupts them.
     */
    final ExecutorService workers = Executors.newCachedThreadPool();
    PowerManager.WakeLock transferWakeLock;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service. There is no action to
        // run, so the service just stays sticky.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        if (ACTION_START_RECEIVE.equals(action)) {
            // Each hotspot value is replaced only when its extra is present. A repeated
            // START_RECEIVE without extras keeps the previous SSID, password and BSSID.
            hotspotSsid = intent.getStringExtra(EXTRA_HOTSPOT_SSID) == null ? hotspotSsid : intent.getStringExtra(EXTRA_HOTSPOT_SSID);
            hotspotPassword = intent.getStringExtra(EXTRA_HOTSPOT_PASSWORD) == null ? hotspotPassword : intent.getStringExtra(EXTRA_HOTSPOT_PASSWORD);
            hotspotBssid = intent.getStringExtra(EXTRA_HOTSPOT_BSSID) == null ? hotspotBssid : intent.getStringExtra(EXTRA_HOTSPOT_BSSID);
            String extraMode = intent.getStringExtra(EXTRA_AUTO_ACCEPT_MODE);
            // With no mode extra, the saved "auto_accept_mode" preference is used, defaulting to
            // "Always". The value is then normalized, so unknown text becomes "Trusted".
            if (extraMode == null) extraMode = getSharedPreferences("settings", MODE_PRIVATE).getString("auto_accept_mode", "Always");
            autoAcceptMode = normalizeAutoAcceptMode(extraMode);
            startReceiver();
        } else if (ACTION_STOP_RECEIVE.equals(action)) {
            stopReceiverFromAction("Receive stopped");
        } else if (ACTION_SEND.equals(action)) {
            startSending(intent);
        } else if (ACTION_STOP_JOB.equals(action)) {
            stopJob(intent.getStringExtra(EXTRA_JOB_ID));
        } else if (ACTION_PAUSE_JOB.equals(action)) {
            pauseJob(intent.getStringExtra(EXTRA_JOB_ID));
        } else if (ACTION_RESUME_JOB.equals(action)) {
            resumeJob(intent.getStringExtra(EXTRA_JOB_ID));
        } else if (ACTION_DISCOVERABLE.equals(action)) {
            updateDiscoverable(intent.getBooleanExtra(EXTRA_DISCOVERABLE, true));
        } else if (ACTION_STOP_ALL.equals(action)) {
            stopEverything("Transfer stopped");
        } else if (ACTION_CLOSE_SESSION.equals(action)) {
            // Closing a session uses the same full teardown as stopping everything. Only the
            // message left in status, history and the final notification differs.
            stopEverything("Transfer complete");
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopAll is set before the receiver is closed so that the accept loop, the copy loops and
        // the beacon all see it. shutdownNow then interrupts any worker that is sleeping or
        // waiting.
        stopAll = true;
        stopReceiver("Transfer service stopped");
        releaseTransferWakeLock();
        workers.shutdownNow();
        super.onDestroy();
    }

    void startReceiver() {
        // Repeated start while the receiver is already running. The code is refreshed if a new
        // hotspot password arrived, and the NSD record is unregistered and registered again so its
        // attributes carry the new code and address. The unregister is needed because
        // registerNearbyService returns early while a registration listener is still set.
        if (receiving) {
            if (hotspotPassword != null && !hotspotPassword.trim().isEmpty() && !hotspotPassword.trim().equals(code)) {
                code = hotspotPassword.trim();
                codeCreatedAt = System.currentTimeMillis();
            }
            address = localIp(hotspotSsid != null && !hotspotSsid.trim().isEmpty());
            if (discoverable) { unregisterNearbyService(); registerNearbyService(); }
            notifyState();
            return;
        }
        stopAll = false;
        // A non-blank hotspot password doubles as the receive code, and otherwise a fresh
        // six-digit code is generated. codeCreatedAt restarts the expiry clock either way.
        code = hotspotPassword != null && !hotspotPassword.trim().isEmpty() ? hotspotPassword.trim() : generateCode();
        codeCreatedAt = System.currentTimeMillis();
        status = "Starting receiver";
        startForeground(NOTIFICATION_ID, buildNotification(true, "KS Share receiving", status));
        ServerSocket s = null;
        // Tries the eleven ports 45454 to 45464 in order and keeps the first that binds. For
        // example, if 45454 and 45455 are taken, port becomes 45456. If none bind, s stays null
        // and the throw below sends control to the catch, which leaves receiving false.
        for (int p = 45454; p <= 45464; p++) {
            try { s = new ServerSocket(p); port = p; break; } catch (Exception ignored) {}
        }
        try {
            if (s == null) throw new IllegalStateException("No transfer port available");
            serverSocket = s;
            serverLoop = true;
            receiving = true;
            acquireTransferWakeLock();
            // When a hotspot SSID is known, an address on an interface whose name looks like a
            // hotspot is preferred. Otherwise the first usable IPv4 address is taken.
            address = localIp(hotspotSsid != null && !hotspotSsid.trim().isEmpty());
            status = "Ready to receive at " + address + ":" + port;
            addHistory(status);
            logTransferEvent("receive_on", null, null);
            if (discoverable) registerNearbyService();
            startForeground(NOTIFICATION_ID, buildNotification(true, "KS Share receiving", status));
            // The blocking accept loop runs on its own thread so that onStartCommand returns
            // straight away.
            new Thread(this::serverLoop, "KSShareReceiver").start();
        } catch (Exception e) {
            receiving = false;
            status = "Receive failed: " + e.getMessage();
            addHistory(status);
        }
        notifyState();
    }

    void serverLoop() {
        // The loop ends when serverLoop is cleared or stopAll is set. Closing serverSocket in
        // stopReceiver makes the pending accept throw, which lets the loop reach its condition
        // check.
        while (serverLoop && !stopAll) {
            try {
                Socket socket = serverSocket.accept();
                socket.setReceiveBufferSize(BUFFER);
                socket.setSendBufferSize(BUFFER);
                // Each connection runs on a worker. A request that blocks for up to 45 seconds
                // waiting for the user's decision does not hold up later accepts.
                workers.execute(() -> handleSocket(socket));
            } catch (Exception e) {
                if (serverLoop) addHistory("Receive connection error: " + e.getMessage());
            }
        }
    }

    /**
     * Handles one request per connection. GET returns receiver info. A path other than /prepare or
     * /upload gets 404, and a wrong or expired code gets 403. /prepare only asks for a decision
     * and answers 200 or 409. /upload asks for a decision and then writes the body to a file,
     * answering 200, 409 or 499. Every path closes the socket, and flags and state are refreshed
     * at the end.
     */
    void handleSocket(Socket socket) {
        JobState job = null;
        File outFile = null;
        String peerName = "";
        // Defaults copied into locals as headers are parsed. The catch block can then record a
        // Failed entry with a name, size and MIME type even when the error happens before the
        // upload job exists.
        String safeName = "Incoming file";
        String safeMime = "application/octet-stream";
        long safeSize = 0L;
        try {
            peerName = socket.getInetAddress() == null ? "" : socket.getInetAddress().getHostAddress();
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream(), BUFFER);
            OutputStream raw = socket.getOutputStream();
            String first = readLine(in);
            // A connection that sends nothing, or only a blank first line, is closed without a
            // response and without touching any state.
            if (first == null || first.trim().isEmpty()) { socket.close(); return; }
            // Every connection that sends a non-empty request line, including GET probes, extends
            // the session hold to 30 minutes from now. During the hold codeExpired returns false.
            holdReceiveSession();
            LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
            String line;
            // Reads headers up to the blank line. Names are trimmed and lowercased with Locale.US
            // so lookups such as "x-ks-code" match any case. Lines with no colon, or with the
            // colon first, are dropped, and a repeated name keeps its last value.
            while ((line = readLine(in)) != null && line.length() > 0) {
                int sep = line.indexOf(':');
                if (sep > 0) headers.put(line.substring(0, sep).trim().toLowerCase(Locale.US), line.substring(sep + 1).trim());
            }
            // A GET on any path returns the plain-text info body from receiverInfoBody, without
            // checking the code.
            if (first.startsWith("GET ")) {
                writeResponse(raw, 200, "text/plain", receiverInfoBody().getBytes("UTF-8"));
                socket.close();
                return;
            }
            // HEAD /prepare is handled the same way as POST /prepare. Both match by prefix, so a
            // path such as "/prepareX" also matches.
            boolean prepareOnly = first.startsWith("POST /prepare") || first.startsWith("HEAD /prepare");
            if (!(first.startsWith("POST /upload") || prepareOnly)) {
                writeResponse(raw, 404, "text/plain", "Not found".getBytes("UTF-8"));
                socket.close();
                return;
            }
            String sentCode = headers.get("x-ks-code");
            if (sentCode == null || !sentCode.equals(code)) {
                writeResponse(raw, 403, "text/plain", "Wrong receive code".getBytes("UTF-8"));
                socket.close();
                return;
            }
            // Expiry is checked only after the code matches, so a wrong code always gets "Wrong
            // receive code" rather than the expiry message.
            if (codeExpired()) {
                writeResponse(raw, 403, "text/plain", "Receive code expired".getBytes("UTF-8"));
                socket.close();
                return;
            }
            // Size comes from X-KS-Size, then Content-Length, and otherwise -1, meaning unknown. A
            // value that does not parse falls through to the next source; for example, X-KS-Size
            // "abc" with Content-Length 500 gives 500.
            long size = parseLong(headers.get("x-ks-size"), parseLong(headers.get("content-length"), -1));
            String transferEncoding = headers.get("transfer-encoding");
            // The chunked decoder is chosen only by Transfer-Encoding. When chunked is set, the
            // declared size is used for the job display but not to bound the read.
            boolean chunked = transferEncoding != null && transferEncoding.toLowerCase(Locale.US).contains("chunked");
            String name = decodeHeader(headers.get("x-ks-filename"), "received.bin");
            String relativePath = sanitizeRelativePath(decodeHeader(headers.get("x-ks-relative-path"), ""));
            // Without an X-KS-Sender header, the peer's IP address becomes the sender name and the
            // key in incomingBySender.
            String sender = decodeHeader(headers.get("x-ks-sender"), socket.getInetAddress().getHostAddress());
            String senderId = decodeHeader(headers.get("x-ks-sender-id"), "");
            String transferId = decodeHeader(headers.get("x-ks-transfer-id"), "");
            // Count is at least 1. The total defaults to this file's size clamped to zero, so a
            // single-file request with no total still shows a sensible figure.
            int transferCount = Math.max(1, parseInt(headers.get("x-ks-transfer-count"), 1));
            long transferTotal = parseLong(headers.get("x-ks-transfer-total-size"), Math.max(0L, size));
            String mime = decodeHeader(headers.get("x-ks-mime"), "application/octet-stream");
            // Replaces the IP address with the decoded sender name, so a failure after this point
            // is filed under that name.
            peerName = sender;
            safeName = name;
            safeMime = mime;
            safeSize = Math.max(0L, size);
            status = "Sender connected: " + sender;
            addHistory("Sender connected: " + sender);
            updateNotification();
            notifyState();
            // Approval-only request. A placeholder job shows as Preparing, then as Waiting on
            // accept or "Failed 409" on reject. The following /upload finds the same placeholder
            // through incomingPlaceholder when the sender name, transfer ID and file name match.
            if (prepareOnly) {
                JobState placeholder = incomingPlaceholder(sender, senderId, transferId, name, mime, Math.max(0L, size));
                if (placeholder != null) {
                    placeholder.status = "Preparing";
                    placeholder.bytes = 0;
                    placeholder.size = Math.max(0L, size);
                }
                // Can block this worker for up to 45 seconds while the user decides. The sender's
                // /prepare read timeout is also 45000 ms.
                int decision = receiveDecisionFor(sender, senderId, transferId, name, mime, Math.max(0L, size), transferCount, Math.max(0L, transferTotal));
                if (decision == 1) {
                    if (placeholder != null) placeholder.status = "Waiting";
                    writeResponse(raw, 200, "text/plain", "Accepted".getBytes("UTF-8"));
                    status = "Receive accepted";
                } else {
                    // Any value other than 1 is treated as a rejection, including the 0 returned
                    // when no one answers before the deadline.
                    if (placeholder != null) placeholder.status = "Failed 409";
                    writeResponse(raw, 409, "text/plain", "Receiver rejected".getBytes("UTF-8"));
                    status = "Receive rejected";
                }
                socket.close();
                notifyState();
                return;
            }
            // Reuses the placeholder left by /prepare when one matches and is not terminal.
            // Otherwise incomingPlaceholder creates and registers a new job, so the upload is
            // listed even without a prior prepare.
            job = incomingPlaceholder(sender, senderId, transferId, name, mime, Math.max(0L, size));
            if (job == null) {
                job = new JobState(UUID.randomUUID().toString(), name, Math.max(0L, size), sender, "Waiting", true);
            }
            job.name = name;
            job.size = Math.max(0L, size);
            job.peer = sender;
            job.senderId = senderId;
            job.transferId = transferId;
            job.mime = mime;
            // The job is normally already in the sender's list. The contains check stops it from
            // being listed twice.
            putIncomingIfMissing(sender, job);
            // The decision is asked for again. After a /prepare for the same key it is served
            // straight from transferDecisions; a direct upload with no prepare goes through the
            // full auto-accept or user-prompt path here.
            if (receiveDecisionFor(sender, senderId, transferId, name, mime, Math.max(0L, size), transferCount, Math.max(0L, transferTotal)) != 1) {
                job.status = "Failed 409";
                writeResponse(raw, 409, "text/plain", "Receiver rejected".getBytes("UTF-8"));
                socket.close();
                status = "Receive rejected";
                notifyState();
                return;
            }
            job.status = "Receiving";
            notifyState();
            startForeground(NOTIFICATION_ID, buildNotification(true, "Receiving files", sender + " - " + name));
            // Picks a unique file under the receive directory, keeping any folder structure from
            // the sanitized relative path. The absolute path is stored on the job before any bytes
            // arrive.
            outFile = outputFileFor(relativePath, name);
            job.outputPath = outFile.getAbsolutePath();
            File parentDir = outFile.getParentFile();
            if (parentDir != null) parentDir.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(outFile); BufferedOutputStream out = new BufferedOutputStream(fos, BUFFER)) {
                byte[] buf = new byte[BUFFER];
                long remaining = size;
                long lastStatus = 0L;
                boolean completeUpload = false;
                // Chunked body: a hexadecimal size line, with any ";extension" removed, then that
                // many bytes, then CRLF. For example, "1f4;x=y" gives 500 bytes. A size of zero,
                // or an empty size line, ends the body after the trailer lines are skipped.
                if (chunked) {
                    while (!job.stopped && !stopAll) {
                        String sizeLine = readLine(in);
                        if (sizeLine == null) throw new EOFException("Missing chunk size");
                        int semi = sizeLine.indexOf(';');
                        if (semi >= 0) sizeLine = sizeLine.substring(0, semi);
                        sizeLine = sizeLine.trim();
                        long chunk = sizeLine.isEmpty() ? 0L : Long.parseLong(sizeLine, 16);
                        if (chunk <= 0L) {
                            // Last chunk: skip any trailer headers up to the blank line.
                            String tail;
                            while ((tail = readLine(in)) != null && tail.length() > 0) {}
                            completeUpload = true;
                            break;
                        }
                        long chunkRemaining = chunk;
                        while (chunkRemaining > 0 && !job.stopped && !stopAll) {
                            // After a pause ends, waitIfPaused returns true. The continue
                            // re-checks the loop conditions, and resetting lastStatus makes the
                            // next progress update go out at once.
                            if (waitIfPaused(job, "Receiving")) { lastStatus = 0L; continue; }
                            // The read is capped at the bytes left in this chunk so the CRLF and
                            // the next size line are never written to the file.
                            int want = (int) Math.min(buf.length, chunkRemaining);
                            int n = in.read(buf, 0, want);
                            if (n < 0) throw new EOFException("Unexpected end of chunk");
                            out.write(buf, 0, n);
                            job.bytes += n;
                            chunkRemaining -= n;
                            long now = System.currentTimeMillis();
                            // Progress is pushed to status, the notification and listeners at most
                            // about once every 450 ms, whatever the read size.
                            if (now - lastStatus > 450) {
                                lastStatus = now;
                                status = "Receiving " + job.name;
                                updateNotification();
                                notifyState();
                            }
                        }
                        // Consumes the CRLF that ends each chunk's data before the next size line
                        // is read.
                        readLine(in);
                    }
                } else {
                    // Known size: read until remaining reaches zero. A size of 0 skips the loop
                    // and is marked complete below. Unknown size (-1): read until the sender
                    // closes, and that end of stream counts as a complete upload.
                    while (!job.stopped && !stopAll && (size < 0 || remaining > 0)) {
                        if (waitIfPaused(job, "Receiving")) { lastStatus = 0L; continue; }
                        int want = size >= 0 ? (int) Math.min(buf.length, remaining) : buf.length;
                        int n = in.read(buf, 0, want);
                        if (n < 0) {
                            // The stream ended before the declared length. The "Stopped" exception
                            // sends control to the catch, which files the job as stopped and
                            // deletes the partial file.
                            if (size >= 0 && remaining > 0) throw new InterruptedIOException("Stopped");
                            completeUpload = true;
                            break;
                        }
                        out.write(buf, 0, n);
                        job.bytes += n;
                        if (size > 0) remaining -= n;
                        long now = System.currentTimeMillis();
                        if (now - lastStatus > 450) {
                            lastStatus = now;
                            status = "Receiving " + job.name;
                            updateNotification();
                            notifyState();
                        }
                    }
                    // The whole declared length arrived with no stop request. This also covers
                    // size 0, where the loop never ran.
                    if (size >= 0 && remaining <= 0 && !job.stopped && !stopAll) {
                        completeUpload = true;
                    }
                }
                out.flush();
                // Leaving the copy without completion and without a stop flag is turned into a
                // stop. The partial file is then deleted instead of being reported as received.
                if (!completeUpload && !job.stopped && !stopAll) throw new InterruptedIOException("Stopped");
            }
            // A stop during the copy deletes the partial file and answers 499, which the sender
            // reads as Stopped.
            if (job.stopped || stopAll) {
                job.status = "Stopped";
                if (outFile != null) outFile.delete();
                writeResponse(raw, 499, "text/plain", "Stopped".getBytes("UTF-8"));
            } else {
                // Snaps bytes to the declared size so progress shows 100 percent. When the size is
                // unknown, the counted bytes stay.
                job.bytes = job.size > 0 ? job.size : job.bytes;
                job.status = "Received";
                addHistory("Received " + name + " from " + sender);
                logTransferEvent("file_received", name, sender);
                writeResponse(raw, 200, "text/plain", "OK".getBytes("UTF-8"));
            }
            socket.close();
        } catch (Exception e) {
            Log.w("KSShare", "Receive failed", e);
            try { socket.close(); } catch (Exception ignored) {}
            // A failure counts as a stop when the job or the service was stopped, when the error
            // is an InterruptedIOException, or when its message is "Stopped". Otherwise it is a
            // real failure.
            boolean stopped = job != null && (job.stopped || stopAll || e instanceof InterruptedIOException || "Stopped".equalsIgnoreCase(e.getMessage()));
            if (stopped) {
                job.stopped = true;
                job.status = "Stopped";
                if (outFile != null) { try { outFile.delete(); } catch (Throwable ignored) {} }
                addHistory("Receive stopped: " + job.name);
            } else if (job != null) {
                job.status = "Failed";
                // The output file is removed only when fewer than max(1, size) bytes arrived. A
                // failure after the full body was written keeps the file. With size 0 and nothing
                // written, 0 < 1 deletes it.
                if (outFile != null && job.bytes < Math.max(1L, job.size)) { try { outFile.delete(); } catch (Throwable ignored) {} }
                addHistory("Receive failed: " + e.getMessage());
            } else {
                // No job was assigned: the error came while reading headers or anywhere in the
                // /prepare branch. A separate Failed entry is recorded from the safe* values.
                JobState failed = new JobState(UUID.randomUUID().toString(), safeName, safeSize, peerName, "Failed", true);
                failed.mime = safeMime;
                putIncoming(peerName == null || peerName.trim().isEmpty() ? "Unknown sender" : peerName, failed);
                addHistory("Receive failed: " + e.getMessage());
            }
        }
        // Recomputes whether anything is still running. The service may drop foreground and
        // release the wake lock here.
        updateActiveFlags();
        notifyState();
    }

    /**
     * Starts one worker per host with an intent's URIs. Finished send jobs are cleared only when
     * none is active, so a new batch never removes a running job from the list.
     */
    void startSending(Intent intent) {
        ArrayList<String> uris = intent.getStringArrayListExtra(EXTRA_URIS);
        ArrayList<String> relativePaths = intent.getStringArrayListExtra(EXTRA_RELATIVE_PATHS);
        ArrayList<String> hosts = intent.getStringArrayListExtra(EXTRA_HOSTS);
        ArrayList<String> names = intent.getStringArrayListExtra(EXTRA_NAMES);
        if (uris == null || uris.isEmpty() || hosts == null || hosts.isEmpty()) {
            addHistory("Send skipped: files or receivers missing");
            notifyState();
            return;
        }
        stopAll = false;
        transferring = true;
        acquireTransferWakeLock();
        logTransferEvent("send_started", String.valueOf(uris.size()), String.valueOf(hosts.size()));
        Log.i("KSShare", "Transfer service starting send hosts=" + hosts + " boundNetwork=" + sendNetwork);
        synchronized (LOCK) {
            boolean anyActive = false;
            for (JobState j : sendJobs) if (j.active()) anyActive = true;
            if (!anyActive) sendJobs.clear();
        }
        // One transfer ID covers every host and file in this send. The receiver keys its
        // remembered decision on the sender ID and this ID, so later files in the batch pass
        // without a new prompt.
        final String transferId = UUID.randomUUID().toString();
        // Computed once, before any worker starts, and sent to every host as
        // X-KS-Transfer-Total-Size.
        final long transferTotal = totalTransferSize(uris);
        startForeground(NOTIFICATION_ID, buildNotification(true, "Sending files", "Preparing transfer"));
        for (int r = 0; r < hosts.size(); r++) {
            final String hostPort = hosts.get(r);
            // Display names are paired with hosts by index. A missing name falls back to the
            // host:port string.
            final String peerName = names != null && r < names.size() ? names.get(r) : hostPort;
            workers.execute(new StartSendingRunnable(this, peerName, hostPort, uris, relativePaths, transferId, transferTotal));
        }
        notifyState();
    }

    /**
     * Forwards one host's share of a batch to sendToPeer, using the number of URIs as the transfer
     * count.
     */
    void _lambda$startSending$1$com_ks_share_TransferService(String peerName, String hostPort, ArrayList<String> uris, ArrayList<String> relativePaths, String transferId, long transferTotal) {
        sendToPeer(peerName, hostPort, uris, relativePaths, transferId, uris.size(), transferTotal);
    }

    /**
     * Sends the files to one peer one after another. For each file it creates a job, checks that
     * the URI opens, then tries the candidate addresses in order, running /prepare and then
     * /upload on each. It stops at the first success, a stop, a global stop, or a 403/409 answer.
     */
    void sendToPeer(String peerName, String hostPort, ArrayList<String> uris, ArrayList<String> relativePaths, String transferId, int transferCount, long transferTotal) {
        for (int index = 0; index < uris.size(); index++) {
            if (stopAll) break;
            Uri uri = Uri.parse(uris.get(index));
            FileInfo info = fileInfo(uri);
            String rel = relativePaths != null && index < relativePaths.size() ? relativePaths.get(index) : "";
            JobState job = new JobState(UUID.randomUUID().toString(), info.name, info.size, peerName, "Sending", false);
            job.mime = info.mime;
            synchronized (LOCK) { sendJobs.add(job); }
            notifyState();
            boolean sent = false;
            boolean stopped = false;
            int failedResponse = -1;
            String lastError = "";
            // A URI that cannot be opened fails only its own job, and the loop moves to the next
            // file without any network attempt.
            if (!canOpenForSend(uri)) {
                job.status = "Failed - file unavailable";
                job.bytes = 0L;
                addHistory("Send failed to " + peerName + ": file unavailable");
                Log.w("KSShare", "Skipping unavailable send file " + info.name + " uri=" + uri);
                notifyState();
                continue;
            }
            // Ordered, de-duplicated host:port candidates. The given host is first when no direct
            // network is found; otherwise the network's gateways and subnet guesses come first.
            ArrayList<String> attempts = transferHostCandidates(hostPort);
            for (int attempt = 0; attempt < attempts.size() && !sent && !stopped && !stopAll; attempt++) {
                String target = attempts.get(attempt);
                boolean uploadFinished = false;
                HttpURLConnection conn = null;
                try {
                    job.status = attempt == 0 ? "Sending" : "Retrying";
                    // Each attempt sends the file again from the start, so the byte count is
                    // reset.
                    job.bytes = 0L;
                    notifyState();
                    Log.i("KSShare", "Sending " + info.name + " to " + target + " attempt=" + (attempt + 1));
                    int approval = requestReceiveApproval(target, info, rel, peerName, transferId, transferCount, transferTotal);
                    // 499 from the approval step means the receiver stopped the transfer. The job
                    // is marked stopped and no more candidates are tried.
                    if (approval == 499) {
                        stopped = true;
                        job.stopped = true;
                        job.status = "Stopped";
                        addHistory("Stopped " + info.name + " to " + peerName);
                        break;
                    }
                    // Non-2xx or -1 means the approval failed. 403 (bad or expired code) and 409
                    // (rejected) end the attempts for this file. Other codes, and -1 for a
                    // connection error, move to the next candidate.
                    if (approval < 200 || approval >= 300) {
                        failedResponse = approval > 0 ? approval : -1;
                        lastError = approval > 0 ? "HTTP " + approval : "Receiver approval failed";
                        if (approval == 403 || approval == 409) break;
                        continue;
                    }
                    URL url = new URL("http://" + target + "/upload");
                    conn = openTransferConnection(url);
                    // The first address gets 7 s to connect and later fallbacks get 3.5 s. A read
                    // timeout of 0 means no limit, so waiting for the final response after a large
                    // body never times out.
                    conn.setConnectTimeout(attempt == 0 ? 7000 : 3500);
                    conn.setReadTimeout(0);
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "close");
                    applyTransferHeaders(conn, info, rel, transferId, transferCount, transferTotal);
                    // A known size uses fixed-length streaming, so the receiver takes its
                    // non-chunked path. An unknown size (-1) uses chunked mode, which the receiver
                    // decodes from Transfer-Encoding. A size of 0 sends an empty fixed-length
                    // body.
                    if (info.size >= 0) conn.setFixedLengthStreamingMode(info.size);
                    else conn.setChunkedStreamingMode(BUFFER);
                    startForeground(NOTIFICATION_ID, buildNotification(true, "Sending files", peerName + " - " + info.name));
                    try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new BufferedOutputStream(conn.getOutputStream(), BUFFER)) {
                        if (in == null) throw new IllegalStateException("Unable to open " + info.name);
                        byte[] buf = new byte[BUFFER];
                        long lastStatus = 0L;
                        while (true) {
                            // Checked before every read. The thrown InterruptedIOException reaches
                            // the handler below, which marks the job stopped and ends the
                            // attempts.
                            if (job.stopped || stopAll) throw new InterruptedIOException("Stopped");
                            if (waitIfPaused(job, "Sending")) { lastStatus = 0L; continue; }
                            int n = in.read(buf);
                            if (n < 0) break;
                            out.write(buf, 0, n);
                            job.bytes += n;
                            long now = System.currentTimeMillis();
                            if (now - lastStatus > 450) {
                                lastStatus = now;
                                status = "Sending " + job.name;
                                updateNotification();
                                notifyState();
                            }
                        }
                        out.flush();
                        // True when every declared byte was written, or when the size was unknown
                        // or zero. The generic catch uses it to count an upload as sent even if
                        // only the response was lost.
                        uploadFinished = info.size <= 0 || job.bytes >= info.size;
                    }
                    // Blocks until the receiver answers after consuming the body: 200 for a stored
                    // file, 499 when stopped there, 409 when rejected.
                    int response = conn.getResponseCode();
                    if (response >= 200 && response < 300) {
                        job.bytes = info.size >= 0 ? info.size : job.bytes;
                        job.status = "Sent";
                        sent = true;
                        addHistory("Sent " + info.name + " to " + peerName);
                        logTransferEvent("file_sent", info.name, peerName);
                        Log.i("KSShare", "Sent " + info.name + " to " + target);
                    } else if (response == 499) {
                        stopped = true;
                        job.stopped = true;
                        job.status = "Stopped";
                        addHistory("Stopped " + info.name + " to " + peerName);
                    } else {
                        failedResponse = response;
                        lastError = "HTTP " + response;
                        if (response == 403 || response == 409) break;
                    }
                } catch (InterruptedIOException e) {
                    stopped = true;
                    job.status = "Stopped";
                    addHistory("Stopped " + info.name + " to " + peerName);
                } catch (Exception e) {
                    if (e.getMessage() == null) lastError = e.getClass().getSimpleName();
                    else lastError = e.getMessage();
                    if (!stopAll && !job.stopped && uploadFinished) {
                        // The body went out completely; only the response was lost.
                        job.bytes = info.size >= 0 ? info.size : job.bytes;
                        job.status = "Sent";
                        sent = true;
                        addHistory("Sent " + info.name + " to " + peerName);
                        logTransferEvent("file_sent", info.name, peerName);
                        Log.i("KSShare", "Treating completed upload as sent after response error target=" + target + " file=" + info.name + " error=" + lastError);
                    } else if (isDirectoryReadFailure(e)) {
                        lastError = "Selected item is a folder";
                        Log.w("KSShare", "Send skipped folder-like item target=" + target + " file=" + info.name, e);
                        break;
                    } else {
                        Log.w("KSShare", "Send attempt failed target=" + target + " file=" + info.name + " error=" + lastError, e);
                    }
                } finally {
                    // Each attempt's connection is released before the next candidate is tried,
                    // whatever the outcome.
                    if (conn != null) conn.disconnect();
                    notifyState();
                }
            }
            // Final status for a file that was neither sent nor stopped. For example, a last
            // answer of 409 gives the status "Failed 409" and the history entry "Send failed to
            // <peer>: 409". With no HTTP code, the last error text is used, or "connection
            // unavailable".
            if (!sent && !stopped && !"Stopped".equals(job.status)) {
                job.status = failedResponse > 0 ? "Failed " + failedResponse : "Failed";
                String reason = failedResponse > 0 ? String.valueOf(failedResponse) : (lastError == null || lastError.trim().isEmpty() ? "connection unavailable" : lastError);
                addHistory("Send failed to " + peerName + ": " + reason);
                notifyState();
            }
        }
        updateActiveFlags();
        notifyState();
    }

    /**
     * Walks the whole cause chain and matches "eisdir" or "is a directory" case-insensitively in
     * each message, because the directory error can be wrapped by the content resolver.
     */
    boolean isDirectoryReadFailure(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            String msg = t.getMessage() == null ? "" : t.getMessage().toLowerCase(Locale.US);
            if (msg.contains("eisdir") || msg.contains("is a directory")) return true;
        }
        return false;
    }

    /**
     * Opens the stream once and closes it at once. Any throwable, or a null stream, counts as not
     * sendable.
     */
    boolean canOpenForSend(Uri uri) {
        if (uri == null) return false;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            boolean ok = in != null;
            if (in != null) in.close();
            return ok;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Only sizes above zero are added. For example, sizes 10, -1 and 5 give 15, so files of
     * unknown size do not lower the total.
     */
    long totalTransferSize(ArrayList<String> uris) {
        if (uris == null) return 0L;
        long total = 0L;
        for (String item : uris) {
            try {
                FileInfo info = fileInfo(Uri.parse(item));
                if (info.size > 0) total += info.size;
            } catch (Throwable ignored) {}
        }
        return total;
    }

    /**
     * Sends an empty POST to /prepare and returns its HTTP status, or -1 if any exception occurs.
     * It allows 2.5 s to connect and 45 s for the answer, which covers the receiver's 45-second
     * wait for a user decision.
     */
    int requestReceiveApproval(String target, FileInfo info, String rel, String peerName, String transferId, int transferCount, long transferTotal) {
        HttpURLConnection prep = null;
        try {
            URL url = new URL("http://" + target + "/prepare");
            prep = openTransferConnection(url);
            prep.setConnectTimeout(2500);
            prep.setReadTimeout(45000);
            prep.setUseCaches(false);
            prep.setDoOutput(true);
            prep.setRequestMethod("POST");
            prep.setRequestProperty("Connection", "close");
            applyTransferHeaders(prep, info, rel, transferId, transferCount, transferTotal);
            // A zero-length body. The receiver's prepare branch never reads a body, and it returns
            // before the upload path is reached.
            prep.setFixedLengthStreamingMode(0);
            startForeground(NOTIFICATION_ID, buildNotification(true, "Sending files", peerName + " - waiting for receiver"));
            // Opening and closing the output stream sends the request. getResponseCode then waits
            // for the receiver's decision.
            OutputStream ignored = prep.getOutputStream();
            if (ignored != null) ignored.close();
            int response = prep.getResponseCode();
            if (response < 200 || response >= 300) addHistory("Receiver approval failed: HTTP " + response);
            return response;
        } catch (Exception e) {
            addHistory("Receiver approval failed: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            return -1;
        } finally {
            if (prep != null) prep.disconnect();
        }
    }

    /**
     * Text values are URL-encoded so that spaces, non-ASCII characters and line breaks survive as
     * a single header line, and the receiver reverses this with decodeHeader. An unknown size is
     * sent as 0. For chunked uploads, the Transfer-Encoding header still selects the receiver's
     * decoder.
     */
    void applyTransferHeaders(HttpURLConnection conn, FileInfo info, String rel, String transferId, int transferCount, long transferTotal) throws Exception {
        conn.setRequestProperty("X-KS-Filename", URLEncoder.encode(info.name, "UTF-8"));
        if (rel != null && !rel.trim().isEmpty()) conn.setRequestProperty("X-KS-Relative-Path", URLEncoder.encode(rel, "UTF-8"));
        conn.setRequestProperty("X-KS-Sender", URLEncoder.encode(deviceName(), "UTF-8"));
        conn.setRequestProperty("X-KS-Sender-Id", URLEncoder.encode(deviceId(this), "UTF-8"));
        conn.setRequestProperty("X-KS-Mime", URLEncoder.encode(info.mime, "UTF-8"));
        conn.setRequestProperty("X-KS-Transfer-Id", URLEncoder.encode(transferId == null ? "" : transferId, "UTF-8"));
        conn.setRequestProperty("X-KS-Transfer-Count", String.valueOf(Math.max(1, transferCount)));
        conn.setRequestProperty("X-KS-Transfer-Total-Size", String.valueOf(Math.max(0L, transferTotal)));
        conn.setRequestProperty("X-KS-Size", String.valueOf(Math.max(0L, info.size)));
        // Without a non-blank target code the header is left out, and the receiver answers 403
        // "Wrong receive code".
        if (targetCode != null && !targetCode.trim().isEmpty()) conn.setRequestProperty("X-KS-Code", targetCode.trim());
    }

    ArrayList<String> transferHostCandidates(String hostPort) {
        LinkedHashMap<String, Boolean> out = new LinkedHashMap<String, Boolean>();
        String host = hostPort == null ? "" : hostPort.trim();
        int port = 45454;
        int colon = host.lastIndexOf(':');
        // Splits at the last colon only when it is neither the first nor the last character. A
        // port that does not parse keeps 45454 but is still removed, so "abc:xyz" becomes
        // abc:45454.
        if (colon > 0 && colon < host.length() - 1) {
            try { port = Integer.parseInt(host.substring(colon + 1)); } catch (Exception ignored) {}
            host = host.substring(0, colon);
        }
        Network boundNetwork = directTransferNetwork();
        if (boundNetwork != null) {
            addNetworkTransferCandidates(out, boundNetwork, port);
            addTransferHostCandidate(out, host, port);
        } else {
            addTransferHostCandidate(out, host, port);
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (ni == null || !ni.isUp() || ni.isLoopback()) continue;
                    String name = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.US);
                    // Interfaces whose names match these cellular, tunnel, VPN or dummy patterns
                    // are skipped when guessing subnet gateways.
                    if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp") || name.startsWith("tun") || name.contains("vpn") || name.contains("dummy")) continue;
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) addSameSubnetTransferCandidates(out, address.getHostAddress(), port);
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Fixed fallback addresses are added last, all on the same port. Any already present keep
        // their earlier position.
        addTransferHostCandidate(out, "192.168.49.1", port);
        addTransferHostCandidate(out, "192.168.43.1", port);
        addTransferHostCandidate(out, "172.20.10.1", port);
        addTransferHostCandidate(out, "10.0.0.1", port);
        return new ArrayList<String>(out.keySet());
    }

    /**
     * Adds the gateway of every IPv4 route on the network, then the .1 and .254 guesses for each
     * IPv4 link address. Any error leaves the candidates gathered so far in place.
     */
    void addNetworkTransferCandidates(LinkedHashMap<String, Boolean> out, Network network, int port) {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties lp = cm == null || network == null ? null : cm.getLinkProperties(network);
            if (lp == null) return;
            for (RouteInfo route : lp.getRoutes()) {
                if (route != null && route.getGateway() instanceof Inet4Address) addTransferHostCandidate(out, route.getGateway().getHostAddress(), port);
            }
            for (LinkAddress address : lp.getLinkAddresses()) {
                if (address != null && address.getAddress() instanceof Inet4Address) addSameSubnetTransferCandidates(out, address.getAddress().getHostAddress(), port);
            }
        } catch (Throwable ignored) {}
    }

    void addSameSubnetTransferCandidates(LinkedHashMap<String, Boolean> out, String local, int port) {
        if (local == null) return;
        int idx = local.lastIndexOf('.');
        if (idx <= 0) return;
        String prefix = local.substring(0, idx + 1);
        addTransferHostCandidate(out, prefix + "1", port);
        addTransferHostCandidate(out, prefix + "254", port);
    }

    void addTransferHostCandidate(LinkedHashMap<String, Boolean> out, String host, int port) {
        if (out == null || host == null) return;
        String h = host.trim();
        if (h.isEmpty() || "0.0.0.0".equals(h) || "127.0.0.1".equals(h)) return;
        out.put(h + ":" + (port <= 0 ? 45454 : port), true);
    }

    /**
     * Opening the connection through the Network object binds the request to that Wi-Fi or
     * Ethernet link even when the default route goes elsewhere. Without such a network, the system
     * default routing is used.
     */
    HttpURLConnection openTransferConnection(URL url) throws Exception {
        Network network = directTransferNetwork();
        if (network != null) return (HttpURLConnection) network.openConnection(url);
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Checks sendNetwork first, then the active network, then every network, and returns the first
     * that qualifies. If no ConnectivityManager is available, sendNetwork is returned unchecked,
     * and any exception yields null.
     */
    Network directTransferNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return sendNetwork;
            if (isDirectTransferNetwork(cm, sendNetwork)) return sendNetwork;
            Network active = cm.getActiveNetwork();
            if (isDirectTransferNetwork(cm, active)) return active;
            Network[] networks = cm.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    if (isDirectTransferNetwork(cm, network)) return network;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // A local, non-VPN Wi-Fi, Wi-Fi Aware or Ethernet link.
    boolean isDirectTransferNetwork(ConnectivityManager cm, Network network) {
        // Both checks are needed: the network must lack the VPN transport and must have NOT_VPN.
        // Any exception counts as not direct.
        if (cm == null || network == null) return false;
        try {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Only sets flags, in both send and incoming lists. A copy loop notices at its next check, so
     * a blocking read must return first.
     */
    void stopJob(String id) {
        if (id == null) return;
        synchronized (LOCK) {
            for (JobState j : sendJobs) if (id.equals(j.id)) { j.stopped = true; j.status = "Stopped"; }
            for (ArrayList<JobState> list : incomingBySender.values()) for (JobState j : list) if (id.equals(j.id)) { j.stopped = true; j.status = "Stopped"; }
        }
        addHistory("Stopping transfer");
        notifyState();
    }

    /**
     * Pausing a job that is no longer active does nothing. The copy loop notices the paused flag
     * in waitIfPaused at its next pass.
     */
    void pauseJob(String id) {
        JobState job = findJob(id);
        if (job == null || !job.active()) return;
        job.paused = true;
        job.status = "Paused";
        addHistory("Paused " + job.name);
        updateNotification();
        notifyState();
    }

    /**
     * Clears the pause flag and sets the running status at once. The waiting loop in waitIfPaused
     * wakes within 160 ms and resumes the copy.
     */
    void resumeJob(String id) {
        JobState job = findJob(id);
        if (job == null) return;
        job.paused = false;
        job.status = job.incoming ? "Receiving" : "Sending";
        addHistory("Resumed " + job.name);
        updateNotification();
        notifyState();
    }

    /**
     * Searches outgoing jobs before incoming ones and returns the first job with a matching ID.
     */
    JobState findJob(String id) {
        if (id == null) return null;
        synchronized (LOCK) {
            for (JobState j : sendJobs) if (id.equals(j.id)) return j;
            for (ArrayList<JobState> list : incomingBySender.values()) for (JobState j : list) if (id.equals(j.id)) return j;
        }
        return null;
    }

    /**
     * Returns false at once when not paused. Otherwise it polls every 160 ms and returns true once
     * resumed, telling the caller to restart its loop iteration. A stop during the pause throws
     * "Stopped", and a thread interrupt throws "Interrupted"; both are InterruptedIOException.
     */
    boolean waitIfPaused(JobState job, String runningStatus) throws InterruptedIOException {
        if (!job.paused) return false;
        job.status = "Paused";
        updateNotification();
        notifyState();
        while (job.paused && !job.stopped && !stopAll) {
            try { Thread.sleep(160L); } catch (InterruptedException ignored) { throw new InterruptedIOException("Interrupted"); }
        }
        if (job.stopped || stopAll) throw new InterruptedIOException("Stopped");
        job.status = runningStatus;
        return true;
    }

    /**
     * Full teardown. stopAll is set first so every loop exits, active jobs are flagged stopped,
     * and then all job lists and pending requests are cleared. Workers still hold their JobState
     * references and see the stopped flag.
     */
    void stopEverything(String message) {
        stopAll = true;
        stopReceiver(message);
        synchronized (LOCK) {
            for (JobState j : sendJobs) if (j.active()) { j.stopped = true; j.status = "Stopped"; }
            for (ArrayList<JobState> list : incomingBySender.values()) for (JobState j : list) if (j.active()) { j.stopped = true; j.status = "Stopped"; }
            sendJobs.clear();
            incomingBySender.clear();
            pendingRequests.clear();
        }
        transferring = false;
        status = message;
        addHistory(message);
        Notification done = buildNotification(false, "KS Share", message);
        // stopForeground(false) keeps the notification, and it is then replaced under the same ID
        // with a non-ongoing one that the user can dismiss.
        stopForeground(false);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, done);
        releaseTransferWakeLock();
        notifyState();
        stopSelf();
    }

    /**
     * Stops only the server. The service stops itself only when no outgoing or incoming job is
     * still active; otherwise it stays in the foreground for the running jobs.
     */
    void stopReceiverFromAction(String message) {
        stopReceiver(message);
        boolean anySend = false;
        boolean anyReceive = false;
        synchronized (LOCK) {
            for (JobState j : sendJobs) if (j.active()) anySend = true;
            for (ArrayList<JobState> list : incomingBySender.values()) for (JobState j : list) if (j.active()) anyReceive = true;
        }
        transferring = anySend;
        addHistory(message);
        logTransferEvent("receive_off", null, null);
        if (!anySend && !anyReceive) {
            Notification done = buildNotification(false, "KS Share", message);
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, done);
            releaseTransferWakeLock();
            notifyState();
            stopSelf();
        } else {
            updateNotification();
            notifyState();
        }
    }

    /**
     * Closing the socket makes the pending accept throw, which ends serverLoop. Uploads already
     * running on workers are not touched and finish or stop on their own flags. The hotspot
     * credentials and the session hold are cleared.
     */
    void stopReceiver(String message) {
        serverLoop = false;
        receiving = false;
        unregisterNearbyService();
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
        serverSocket = null;
        hotspotSsid = "";
        hotspotPassword = "";
        hotspotBssid = "";
        receiveSessionHoldUntil = 0L;
        status = message;
        if (!transferring && !anyIncomingActive()) releaseTransferWakeLock();
    }

    /**
     * One non-reference-counted partial wake lock. Acquiring it while it is held does nothing, and
     * each acquire lasts at most 6 hours, or 21,600,000 ms.
     */
    void acquireTransferWakeLock() {
        try {
            if (transferWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm == null) return;
                transferWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KSShare:Transfer");
                transferWakeLock.setReferenceCounted(false);
            }
            if (!transferWakeLock.isHeld()) transferWakeLock.acquire(6L * 60L * 60L * 1000L);
        } catch (Throwable ignored) {}
    }

    void releaseTransferWakeLock() {
        try {
            if (transferWakeLock != null && transferWakeLock.isHeld()) transferWakeLock.release();
        } catch (Throwable ignored) {}
    }

    /**
     * Line breaks become spaces so a value cannot break the one-field-per-line layout of the info
     * body or a DNS-SD attribute.
     */
    String safeLine(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Logs a "ks_transfer" Firebase Analytics event. Name and peer are cut to 96 characters, and
     * any error is ignored.
     */
    void logTransferEvent(String action, String name, String peer) {
        try {
            Bundle b = new Bundle();
            b.putString("action", action == null ? "transfer" : action);
            if (name != null) b.putString("name", name.length() > 96 ? name.substring(0, 96) : name);
            if (peer != null) b.putString("peer", peer.length() > 96 ? peer.substring(0, 96) : peer);
            FirebaseAnalytics.getInstance(this).logEvent("ks_transfer", b);
        } catch (Throwable ignored) {}
    }

    /**
     * Starts the UDP beacon first, whether or not NSD is available. The DNS-SD record is
     * registered only when no listener is set, so a changed value needs unregisterNearbyService
     * first. Each attribute is set in its own try so one rejected value does not block the
     * registration.
     */
    void registerNearbyService() {
        startDiscoveryBeacon();
        try {
            nsd = (NsdManager) getSystemService(Context.NSD_SERVICE);
            if (nsd == null || registrationListener != null) return;
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName("KS Share " + deviceName());
            info.setServiceType("_ksshare._tcp.");
            info.setPort(port);
            try { info.setAttribute("ksid", deviceId(this)); } catch (Throwable ignored) {}
            try { info.setAttribute("ksname", deviceName()); } catch (Throwable ignored) {}
            try { info.setAttribute("kscode", safeLine(code)); } catch (Throwable ignored) {}
            try { info.setAttribute("ksssid", safeLine(hotspotSsid)); } catch (Throwable ignored) {}
            try { info.setAttribute("kspass", safeLine(hotspotPassword)); } catch (Throwable ignored) {}
            try { info.setAttribute("ksbssid", safeLine(hotspotBssid)); } catch (Throwable ignored) {}
            try { info.setAttribute("kshost", safeLine(address)); } catch (Throwable ignored) {}
            registrationListener = new NsdManager.RegistrationListener() {
                @Override public void onServiceRegistered(NsdServiceInfo serviceInfo) {}
                @Override public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
                @Override public void onServiceUnregistered(NsdServiceInfo serviceInfo) {}
                @Override public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {}
            };
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        } catch (Exception ignored) {}
    }

    /**
     * Clears the listener even if unregistering throws, so the next registerNearbyService call can
     * register again. It also stops the beacon.
     */
    void unregisterNearbyService() {
        try {
            if (nsd != null && registrationListener != null) nsd.unregisterService(registrationListener);
        } catch (Exception ignored) {}
        registrationListener = null;
        stopDiscoveryBeacon();
    }

    String receiverInfoBody() {
        String liveAddress = localIp(hotspotSsid != null && !hotspotSsid.trim().isEmpty());
        if (liveAddress != null && !liveAddress.trim().isEmpty() && !"0.0.0.0".equals(liveAddress.trim())) address = liveAddress.trim();
        return "KS Share receiver\nname=" + deviceName() + "\naddress=" + safeLine(address) + "\nport=" + port + "\ncode=" + safeLine(code) + "\nexpires=" + codeExpiresMs + "\nssid=" + safeLine(hotspotSsid) + "\nbssid=" + safeLine(hotspotBssid) + "\npassword=" + safeLine(hotspotPassword) + "\n";
    }

    /**
     * Returns early if a beacon is already running. The thread sends the info body to every target
     * on DISCOVERY_PORT once a second and stops when the beacon flag, receiving or discoverable is
     * cleared, or when stopAll is set. An interrupt during the sleep ends it, and it clears the
     * flag on exit so a later start can create a new thread.
     */
    void startDiscoveryBeacon() {
        if (discoveryBeaconRunning) return;
        discoveryBeaconRunning = true;
        discoveryBeaconThread = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                while (discoveryBeaconRunning && receiving && discoverable && !stopAll) {
                    try {
                        byte[] data = receiverInfoBody().getBytes("UTF-8");
                        for (InetAddress target : discoveryBeaconTargets()) {
                            try { socket.send(new DatagramPacket(data, data.length, target, DISCOVERY_PORT)); } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                    try { Thread.sleep(1000L); } catch (InterruptedException ex) { break; }
                }
            } catch (Throwable ignored) {}
            discoveryBeaconRunning = false;
        }, "KSShareDiscoveryBeacon");
        discoveryBeaconThread.setDaemon(true);
        discoveryBeaconThread.start();
    }

    /**
     * Targets in order: the global broadcast address, each interface's own IPv4 broadcast address
     * and its x.y.z.255 guess (skipping p2p, tunnel, cellular, VPN and dummy names), fixed
     * fallback addresses, and the .255 guess for the current address. Entries are de-duplicated by
     * their text.
     */
    ArrayList<InetAddress> discoveryBeaconTargets() {
        LinkedHashMap<String, InetAddress> out = new LinkedHashMap<String, InetAddress>();
        addBeaconTarget(out, "255.255.255.255");
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni == null || !ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.US);
                if (name.startsWith("p2p") || name.startsWith("tun") || name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp") || name.contains("dummy") || name.contains("vpn")) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (ia == null) continue;
                    InetAddress broadcast = ia.getBroadcast();
                    if (broadcast instanceof Inet4Address) addBeaconTarget(out, broadcast.getHostAddress());
                    InetAddress address = ia.getAddress();
                    if (address instanceof Inet4Address) addDirectedBroadcast(out, address.getHostAddress());
                }
            }
        } catch (Throwable ignored) {}
        addBeaconTarget(out, "192.168.43.255");
        addBeaconTarget(out, "192.168.49.255");
        addBeaconTarget(out, "172.20.10.255");
        addBeaconTarget(out, "10.0.0.255");
        addDirectedBroadcast(out, address);
        return new ArrayList<InetAddress>(out.values());
    }

    void addDirectedBroadcast(LinkedHashMap<String, InetAddress> out, String local) {
        if (local == null) return;
        String ip = local.trim();
        int idx = ip.lastIndexOf('.');
        if (idx <= 0) return;
        addBeaconTarget(out, ip.substring(0, idx + 1) + "255");
    }

    /**
     * Existing keys are skipped before InetAddress.getByName is called. A host that does not
     * resolve is left out.
     */
    void addBeaconTarget(LinkedHashMap<String, InetAddress> out, String host) {
        if (out == null || host == null) return;
        String h = host.trim();
        if (h.isEmpty() || "0.0.0.0".equals(h) || "127.0.0.1".equals(h)) return;
        if (out.containsKey(h)) return;
        try { out.put(h, InetAddress.getByName(h)); } catch (Throwable ignored) {}
    }

    /**
     * The interrupt cuts short the beacon's one-second sleep so it exits promptly. The thread
     * field is cleared so a new one can start.
     */
    void stopDiscoveryBeacon() {
        discoveryBeaconRunning = false;
        if (discoveryBeaconThread != null) {
            try { discoveryBeaconThread.interrupt(); } catch (Throwable ignored) {}
        }
        discoveryBeaconThread = null;
    }

    /**
     * While receiving, the change takes effect at once by registering or unregistering. Otherwise
     * only the flag is stored and startReceiver reads it on the next start.
     */
    void updateDiscoverable(boolean on) {
        discoverable = on;
        if (receiving) {
            if (on) registerNearbyService();
            else unregisterNearbyService();
            status = on ? "Receiver visible to nearby devices" : "Receiver hidden from nearby discovery";
            updateNotification();
        }
        notifyState();
    }

    /**
     * Sets transferring from the active outgoing jobs. When the receiver is off and nothing is
     * active in either direction, it posts the final notification and releases the wake lock
     * without stopping the service; otherwise it takes the wake lock again and refreshes the
     * notification.
     */
    void updateActiveFlags() {
        boolean anySend = false;
        boolean anyReceive = false;
        synchronized (LOCK) {
            for (JobState j : sendJobs) if (j.active()) anySend = true;
            for (ArrayList<JobState> list : incomingBySender.values()) for (JobState j : list) if (j.active()) anyReceive = true;
        }
        transferring = anySend;
        if (!receiving && !anySend && !anyReceive) {
            Notification done = buildNotification(false, "KS Share", "Transfer complete");
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, done);
            releaseTransferWakeLock();
        } else {
            acquireTransferWakeLock();
            updateNotification();
        }
    }

    /**
     * Re-posts the notification with the same ID. It is ongoing while receiving, while sending, or
     * while any incoming job is active.
     */
    void updateNotification() {
        boolean ongoing = receiving || transferring || anyIncomingActive();
        startForeground(NOTIFICATION_ID, buildNotification(ongoing, ongoing ? "KS Share transfer" : "KS Share", status));
    }

    boolean anyIncomingActive() {
        synchronized (LOCK) {
            for (ArrayList<JobState> list : incomingBySender.values()) {
                for (JobState j : list) if (j.active()) return true;
            }
            return false;
        }
    }

    /**
     * The Stop button sends ACTION_STOP_ALL back to this service through an immutable
     * PendingIntent with request code 9. Ongoing notifications get a chronometer, the Stop button
     * and the non-dismissable flags. Final ones have those flags cleared so they can be swiped
     * away.
     */
    Notification buildNotification(boolean ongoing, String title, String body) {
        ensureChannel();
        Intent stop = new Intent(this, TransferService.class).setAction(ACTION_STOP_ALL);
        PendingIntent stopPi = PendingIntent.getService(this, 9, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);
        b.setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setLocalOnly(false)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_PROGRESS);
        if (ongoing) {
            b.setUsesChronometer(true).setShowWhen(true)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPi);
        }
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        Notification notification = b.build();
        if (ongoing) notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        else {
            notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
            notification.flags &= ~Notification.FLAG_NO_CLEAR;
        }
        return notification;
    }

    /**
     * Creates the low-importance, badge-free channel only when it does not exist yet.
     */
    void ensureChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);
        if (ch == null) {
            ch = new NotificationChannel(CHANNEL_ID, "KS Share transfers", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Background send and receive progress");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Always appends, even when the same job is already listed. It is used for failure entries
     * that have no placeholder.
     */
    void putIncoming(String sender, JobState job) {
        synchronized (LOCK) {
            ArrayList<JobState> list = incomingBySender.get(sender);
            if (list == null) { list = new ArrayList<JobState>(); incomingBySender.put(sender, list); }
            list.add(job);
        }
        notifyState();
    }

    /**
     * JobState does not override equals, so contains compares object identity. This prevents one
     * placeholder object from being listed twice.
     */
    void putIncomingIfMissing(String sender, JobState job) {
        if (job == null) return;
        synchronized (LOCK) {
            ArrayList<JobState> list = incomingBySender.get(sender);
            if (list == null) { list = new ArrayList<JobState>(); incomingBySender.put(sender, list); }
            if (!list.contains(job)) list.add(job);
        }
        notifyState();
    }

    /**
     * Returns the sender's existing non-terminal job that has the same non-empty transfer ID and
     * the same trimmed name, and the same sender ID unless the incoming ID is empty. Otherwise it
     * creates and lists a new Preparing job. A blank transfer ID never matches, so each such
     * request gets its own entry.
     */
    JobState incomingPlaceholder(String sender, String senderId, String transferId, String name, String mime, long size) {
        String cleanSender = sender == null || sender.trim().isEmpty() ? "Unknown sender" : sender.trim();
        String cleanId = senderId == null ? "" : senderId.trim();
        String cleanTransfer = transferId == null ? "" : transferId.trim();
        String cleanName = name == null ? "Incoming file" : name.trim();
        synchronized (LOCK) {
            ArrayList<JobState> list = incomingBySender.get(cleanSender);
            if (list != null) {
                for (JobState job : list) {
                    if (job == null) continue;
                    boolean sameTransfer = !cleanTransfer.isEmpty() && cleanTransfer.equals(job.transferId);
                    boolean sameSender = cleanId.isEmpty() || cleanId.equals(job.senderId);
                    boolean sameName = cleanName.equals(job.name);
                    if (sameTransfer && sameSender && sameName && !terminalStatus(job.status)) return job;
                }
            }
            JobState job = new JobState(UUID.randomUUID().toString(), cleanName, Math.max(0L, size), cleanSender, "Preparing", true);
            job.mime = mime == null ? "application/octet-stream" : mime;
            job.senderId = cleanId;
            job.transferId = cleanTransfer;
            if (list == null) { list = new ArrayList<JobState>(); incomingBySender.put(cleanSender, list); }
            list.add(job);
            return job;
        }
    }

    /**
     * Returns 1 to accept; any other value means reject. A remembered answer is used first, then
     * auto-accept, which is remembered as 1, and finally the user's answer. For example, in
     * Trusted mode with an unknown sender and no answer within 45 s, the result is 0, the key is
     * remembered as -1, and later requests with that key are rejected at once.
     */
    int receiveDecisionFor(String sender, String senderId, String transferId, String name, String mime, long size, int transferCount, long transferTotal) {
        String key = transferDecisionKey(sender, senderId, transferId);
        int remembered = rememberedTransferDecision(key);
        if (remembered != 0) return remembered;
        if (shouldAutoAccept(sender, senderId)) {
            rememberTransferDecision(key, 1);
            return 1;
        }
        PendingRequest pending = enqueuePendingRequest(sender, senderId, transferId, name, mime, size, transferCount, transferTotal);
        status = "Waiting for receive confirmation from " + sender;
        notifyState();
        int decision = waitForPendingDecision(pending);
        rememberTransferDecision(key, decision == 1 ? 1 : -1);
        removePendingRequest(pending.id);
        return decision;
    }

    /**
     * Added under LOCK so the request is visible in pendingRequests for answerPendingRequest to
     * find by its ID.
     */
    PendingRequest enqueuePendingRequest(String sender, String senderId, String transferId, String name, String mime, long size, int transferCount, long transferTotal) {
        PendingRequest req = new PendingRequest(UUID.randomUUID().toString(), sender, senderId, transferId, name, mime, size, transferCount, transferTotal);
        synchronized (LOCK) { pendingRequests.add(req); }
        return req;
    }

    /**
     * Waits on the request's own monitor for answerPendingRequest to set decision, for at most 45
     * s. Each wait lasts at least 100 ms. A timeout or an interrupt returns 0, and a global stop
     * returns -1.
     */
    int waitForPendingDecision(PendingRequest req) {
        long deadline = System.currentTimeMillis() + 45000L;
        synchronized (req) {
            while (req.decision == 0 && System.currentTimeMillis() < deadline && !stopAll) {
                try { req.wait(Math.max(100L, deadline - System.currentTimeMillis())); } catch (InterruptedException e) { break; }
            }
            if (stopAll) return -1;
            return req.decision;
        }
    }

    /**
     * Iterates backwards so that removing an entry does not shift entries not yet checked. Every
     * entry with the ID is removed.
     */
    static void removePendingRequest(String id) {
        synchronized (LOCK) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                if (pendingRequests.get(i).id.equals(id)) pendingRequests.remove(i);
            }
        }
    }

    /**
     * An unknown ID does nothing. Under LOCK the answer is remembered for the request's transfer
     * key, and any other undecided request with the same key is answered the same way and woken.
     * The target is woken last, outside LOCK.
     */
    public static void answerPendingRequest(String id, boolean accept) {
        PendingRequest target = null;
        synchronized (LOCK) {
            for (PendingRequest req : pendingRequests) { if (req.id.equals(id)) { target = req; break; } }
            if (target != null) {
                rememberTransferDecisionLocked(target.transferKey(), accept ? 1 : -1);
                for (PendingRequest req : pendingRequests) {
                    if (req == target) continue;
                    if (target.transferKey().equals(req.transferKey()) && req.decision == 0) {
                        synchronized (req) { req.decision = accept ? 1 : -1; req.notifyAll(); }
                    }
                }
            }
        }
        if (target != null) synchronized (target) { target.decision = accept ? 1 : -1; target.notifyAll(); }
    }

    /**
     * The one-argument form passes an empty ID, so only name matching can succeed.
     */
    boolean isTrustedSender(String sender) {
        return isTrustedSender(sender, "");
    }

    /**
     * "Always" accepts everything and "Never" sends everything to the prompt. "Trusted" accepts
     * only senders found by isTrustedSender.
     */
    boolean shouldAutoAccept(String sender, String senderId) {
        String mode = normalizeAutoAcceptMode(autoAcceptMode);
        if ("Always".equals(mode)) return true;
        if ("Never".equals(mode)) return false;
        return isTrustedSender(sender, senderId);
    }

    /**
     * Reads newline-separated entries from the "trusted" preferences. A line with a pipe is
     * matched by its first field against the sender ID, and any line is matched by its whole text
     * or its last field against the name, all case-insensitive. For example, the line
     * "abc123|Tablet" matches the ID "ABC123" or the name "tablet".
     */
    boolean isTrustedSender(String sender, String senderId) {
        if ((sender == null || sender.trim().isEmpty()) && (senderId == null || senderId.trim().isEmpty())) return false;
        try {
            String raw = getSharedPreferences("trusted", MODE_PRIVATE).getString("devices", "");
            String clean = sender == null ? "" : sender.trim().toLowerCase(Locale.US);
            String cleanId = senderId == null ? "" : senderId.trim().toLowerCase(Locale.US);
            for (String item : raw.split("\\n")) {
                String v = item == null ? "" : item.trim();
                if (v.isEmpty()) continue;
                String lower = v.toLowerCase(Locale.US);
                String[] parts = v.split("\\|", -1);
                if (!cleanId.isEmpty() && parts.length > 1 && cleanId.equals(parts[0].trim().toLowerCase(Locale.US))) return true;
                if (!clean.isEmpty() && (lower.equals(clean) || parts[parts.length - 1].trim().toLowerCase(Locale.US).equals(clean))) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Only "always" and "never" in any case are kept. Anything else, including null or empty,
     * becomes "Trusted".
     */
    static String normalizeAutoAcceptMode(String value) {
        String v = value == null ? "" : value.trim();
        if ("Always".equalsIgnoreCase(v)) return "Always";
        if ("Never".equalsIgnoreCase(v)) return "Never";
        return "Trusted";
    }

    /**
     * The sender ID is used when present, otherwise the name, followed by "|" and the transfer ID.
     * For example, an empty ID, the name "Phone" and transfer "t1" give "Phone|t1". Without a
     * transfer ID every request from that sender shares "Phone|single", so one decision covers
     * them all.
     */
    static String transferDecisionKey(String sender, String senderId, String transferId) {
        String id = senderId == null ? "" : senderId.trim();
        String transfer = transferId == null ? "" : transferId.trim();
        String name = sender == null ? "" : sender.trim();
        if (!transfer.isEmpty()) return (id.isEmpty() ? name : id) + "|" + transfer;
        return (id.isEmpty() ? name : id) + "|single";
    }

    /**
     * Zero means no stored decision, which is also returned for a blank key.
     */
    static int rememberedTransferDecision(String key) {
        if (key == null || key.trim().isEmpty()) return 0;
        synchronized (LOCK) {
            Integer v = transferDecisions.get(key);
            return v == null ? 0 : v;
        }
    }

    static void rememberTransferDecision(String key, int decision) {
        synchronized (LOCK) { rememberTransferDecisionLocked(key, decision); }
    }

    /**
     * Zero is never stored. Over 120 entries, the oldest inserted key is removed; putting an
     * existing key again keeps its original position in the LinkedHashMap.
     */
    static void rememberTransferDecisionLocked(String key, int decision) {
        if (key == null || key.trim().isEmpty() || decision == 0) return;
        transferDecisions.put(key, decision);
        while (transferDecisions.size() > 120) {
            String first = transferDecisions.keySet().iterator().next();
            transferDecisions.remove(first);
        }
    }

    /**
     * Newest entry first. The list is trimmed from the end to 60 entries.
     */
    void addHistory(String item) {
        synchronized (LOCK) {
            history.add(0, item);
            while (history.size() > 60) history.remove(history.size() - 1);
        }
    }

    /**
     * setPackage limits the broadcast to receivers in this app.
     */
    void notifyState() {
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()));
    }

    /**
     * Takes the display name and size from the content provider, then falls back to the file
     * itself for file: URIs when the size is still unknown. It then uses the last path segment for
     * a missing name and a generic MIME type. A size of -1 remains possible and makes the sender
     * use chunked streaming.
     */
    FileInfo fileInfo(Uri uri) {
        String name = "file.bin";
        long size = -1;
        String mime = getContentResolver().getType(uri);
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null) {
                int nameI = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeI = c.getColumnIndex(OpenableColumns.SIZE);
                if (c.moveToFirst()) {
                    if (nameI >= 0) name = c.getString(nameI);
                    if (sizeI >= 0) size = c.getLong(sizeI);
                }
            }
        } catch (Exception ignored) {}
        if (size < 0 && "file".equalsIgnoreCase(uri.getScheme())) {
            try {
                File file = new File(uri.getPath());
                if (file.exists()) {
                    size = file.length();
                    if (name == null || name.trim().isEmpty() || "file.bin".equals(name)) name = file.getName();
                }
            } catch (Exception ignored) {}
        }
        if (name == null || name.trim().isEmpty()) name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file.bin";
        if (mime == null) mime = "application/octet-stream";
        return new FileInfo(name, size, mime);
    }

    /**
     * Uses the configured path, else "KS Share/Received" on external storage. If that directory
     * does not exist and cannot be created, it switches to "KS Share" under the app's own
     * Downloads directory.
     */
    File receiveDir() {
        File d = receiveStoragePath == null || receiveStoragePath.trim().isEmpty() ? null : new File(receiveStoragePath);
        if (d == null) d = new File(new File(Environment.getExternalStorageDirectory(), "KS Share"), "Received");
        if (!d.exists() && !d.mkdirs()) d = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "KS Share");
        d.mkdirs();
        return d;
    }

    /**
     * With a non-empty relative path, the folder structure is kept under the base directory and
     * the name comes from the path's last part instead of fallbackName. For example,
     * "Photos/Trip/a.jpg" becomes base/Photos/Trip/a.jpg, or "a (1).jpg" if that file already
     * exists.
     */
    File outputFileFor(String relativePath, String fallbackName) {
        File base = receiveDir();
        String rel = sanitizeRelativePath(relativePath);
        if (rel.isEmpty()) return uniqueFile(base, sanitize(fallbackName));
        File target = new File(base, rel);
        File parent = target.getParentFile();
        if (parent == null) return uniqueFile(base, sanitize(fallbackName));
        parent.mkdirs();
        return uniqueFile(parent, target.getName());
    }

    /**
     * Adds " (n)" before the extension for n from 1 to 9999, and after that uses a millisecond
     * timestamp. For example, if "report.pdf" exists the result is "report (1).pdf". A name whose
     * only dot is at index 0, such as ".notes", has no extension and becomes ".notes (1)".
     */
    static File uniqueFile(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists()) return f;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 10000; i++) {
            f = new File(dir, base + " (" + i + ")" + ext);
            if (!f.exists()) return f;
        }
        return new File(dir, base + " " + System.currentTimeMillis() + ext);
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore. A null name becomes "received.bin".
     */
    static String sanitize(String name) {
        return name == null ? "received.bin" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Turns backslashes into slashes, removes leading slashes, sanitizes each part and drops
     * empty, "." and ".." parts, joining the rest with the platform separator. For example,
     * "..\docs//./a:b.txt" becomes "docs/a_b.txt", so the result never climbs out of the receive
     * directory.
     */
    static String sanitizeRelativePath(String value) {
        if (value == null) return "";
        String v = value.replace('\\', '/').trim();
        while (v.startsWith("/")) v = v.substring(1);
        String[] parts = v.split("/");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null) continue;
            String clean = sanitize(part.trim());
            if (clean.isEmpty() || ".".equals(clean) || "..".equals(clean)) continue;
            if (out.length() > 0) out.append(File.separator);
            out.append(clean);
        }
        return out.toString();
    }

    /**
     * URL-decodes with UTF-8, so "+" becomes a space. An empty value, or text that fails to
     * decode, gives the fallback.
     */
    static String decodeHeader(String value, String fallback) {
        if (value == null || value.isEmpty()) return fallback;
        try { return URLDecoder.decode(value, "UTF-8"); } catch (Exception ignored) { return fallback; }
    }

    /**
     * Both parsers trim before parsing and return the fallback for null or invalid text.
     */
    static long parseLong(String v, long fallback) { try { return v == null ? fallback : Long.parseLong(v.trim()); } catch (Exception e) { return fallback; } }
    static int parseInt(String v, int fallback) { try { return v == null ? fallback : Integer.parseInt(v.trim()); } catch (Exception e) { return fallback; } }

    /**
     * Reads one byte at a time until CRLF and removes the CR. A bare LF stays inside the line.
     * Each byte is cast to a char, so only ASCII reads correctly, which is why the text headers
     * are URL-encoded. A line is cut after 8193 characters and the rest is returned by the next
     * call. Null is returned only when the stream ends before any byte.
     */
    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int ch;
        int prev = -1;
        while ((ch = in.read()) != -1) {
            if (prev == '\r' && ch == '\n') { sb.setLength(Math.max(0, sb.length() - 1)); break; }
            sb.append((char) ch);
            prev = ch;
            if (sb.length() > 8192) break;
        }
        if (ch == -1 && sb.length() == 0) return null;
        return sb.toString();
    }

    /**
     * Reason phrases exist only for 200, 403 and 499; every other code, such as 404 or 409, is
     * sent as "Error". Content-Length is the body's byte count.
     */
    static void writeResponse(OutputStream out, int code, String type, byte[] body) throws IOException {
        String status = code == 200 ? "OK" : code == 403 ? "Forbidden" : code == 499 ? "Stopped" : "Error";
        out.write(("HTTP/1.1 " + code + " " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    static String localIp() { return localIp(false); }

    static String localIp(boolean preferHotspotInterface) {
        try {
            String first = "";
            String hotspot = "";
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                String name = ni.getName() == null ? "" : ni.getName().toLowerCase(Locale.US);
                if (name.startsWith("p2p") || name.startsWith("tun") || name.startsWith("rmnet") || name.contains("dummy") || name.contains("vpn")) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        String ip = addr.getHostAddress();
                        if (first.isEmpty()) first = ip;
                        boolean looksHotspot = name.contains("ap") || name.contains("swlan") || name.matches("wlan[1-9].*");
                        if (looksHotspot && hotspot.isEmpty()) hotspot = ip;
                    }
                }
            }
            if (preferHotspotInterface && !hotspot.isEmpty()) return hotspot;
            if (!first.isEmpty()) return first;
        } catch (Exception ignored) {}
        return "0.0.0.0";
    }

    /**
     * nextInt(900000) + 100000 gives a value from 100000 to 999999, which is always six digits.
     */
    public static String generateCode() {
        int value = new SecureRandom().nextInt(900000) + 100000;
        return String.format(Locale.US, "%06d", value);
    }

    /**
     * Expiry is off when either the creation time or the lifetime is zero or less, and also while
     * the session is held. Otherwise, for example, a code created at time T and checked at T +
     * 301,000 ms is expired.
     */
    public static boolean codeExpired() {
        if (codeCreatedAt <= 0 || codeExpiresMs <= 0) return false;
        if (receiveCodeHeldByConnection()) return false;
        return System.currentTimeMillis() - codeCreatedAt > codeExpiresMs;
    }

    /**
     * The code is held by the timed session hold, by any pending approval request, by any active
     * incoming job, or by any incoming job started within the last 30 minutes, even a finished
     * one.
     */
    public static boolean receiveCodeHeldByConnection() {
        long now = System.currentTimeMillis();
        if (receiveSessionHoldUntil > now) return true;
        synchronized (LOCK) {
            if (!pendingRequests.isEmpty()) return true;
            for (ArrayList<JobState> list : incomingBySender.values()) {
                if (list == null) continue;
                for (JobState j : list) {
                    if (j == null) continue;
                    if (j.active()) return true;
                    if (j.startedAt > 0 && now - j.startedAt < 30L * 60L * 1000L) return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the maximum, so an existing later hold is never shortened.
     */
    static void holdReceiveSession() {
        receiveSessionHoldUntil = Math.max(receiveSessionHoldUntil, System.currentTimeMillis() + 30L * 60L * 1000L);
    }

    /**
     * Terminal statuses are "Sent", "Received", "Stopped" and any status starting with "Failed",
     * such as "Failed 409" or "Failed - file unavailable". Null and in-progress statuses such as
     * "Paused" are not terminal.
     */
    public static boolean terminalStatus(String status) {
        return "Sent".equals(status) || "Received".equals(status) || "Stopped".equals(status) || (status != null && status.startsWith("Failed"));
    }

    /**
     * A configured identity name wins. Otherwise the manufacturer is added before the model unless
     * the model already starts with it, ignoring case. For example, "Acme" with "Acme X1" gives
     * "Acme X1", and "Acme" with "X1" also gives "Acme X1".
     */
    static String deviceName() {
        if (identityName != null && !identityName.trim().isEmpty()) return identityName.trim();
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "Android" : Build.MODEL.trim();
        if (model.toLowerCase(Locale.US).startsWith(m.toLowerCase(Locale.US))) return model;
        return (m + " " + model).trim();
    }

    /**
     * Uses the configured identity ID, then Settings.Secure.ANDROID_ID, and finally the text
     * "manufacturer-model".
     */
    static String deviceId(Context context) {
        if (identityId != null && !identityId.trim().isEmpty()) return identityId.trim();
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null && !id.trim().isEmpty()) return id.trim();
        } catch (Throwable ignored) {}
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    /**
     * A job row shared across threads. stopped and paused are volatile because they are set by
     * intent handlers and read inside the copy loops. bytes and status are plain fields written by
     * the owning worker.
     */
    public static class JobState {
        public String id;
        public String name;
        public long size;
        public long bytes;
        public String peer;
        public String status;
        public boolean incoming;
        public volatile boolean stopped;
        public volatile boolean paused;
        public long startedAt;
        public String mime = "application/octet-stream";
        public String outputPath = "";
        public String senderId = "";
        public String transferId = "";
        JobState(String id, String name, long size, String peer, String status, boolean incoming) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.peer = peer;
            this.status = status;
            this.incoming = incoming;
            this.startedAt = System.currentTimeMillis();
        }
        /**
         * Whole-number percent clamped to 0 to 100. For example, 250 of 1000 bytes gives 25. An
         * unknown or zero size gives 0.
         */
        public int progress() {
            if (size <= 0) return 0;
            return (int) Math.max(0, Math.min(100, (bytes * 100) / size));
        }
        /**
         * Active means the job was not flagged stopped and its status is not terminal. Preparing,
         * Waiting, Paused, Sending and Receiving all count as active.
         */
        public boolean active() { return !stopped && !terminalStatus(status); }
    }

    /**
     * The name passes through sanitize on construction. A size of -1 means unknown, and a missing
     * MIME type becomes application/octet-stream.
     */
    static class FileInfo {
        String name;
        long size;
        String mime;
        FileInfo(String name, long size, String mime) { this.name = sanitize(name); this.size = size; this.mime = mime == null ? "application/octet-stream" : mime; }
    }

    /**
     * decision is 0 while undecided, 1 for accept and -1 for reject. It is written and waited on
     * under the request object's own monitor.
     */
    public static class PendingRequest {
        public final String id;
        public final String sender;
        public final String senderId;
        public final String transferId;
        public final String name;
        public final String mime;
        public final long size;
        public final int transferCount;
        public final long transferTotalSize;
        public int decision;
        PendingRequest(String id, String sender, String senderId, String transferId, String name, String mime, long size, int transferCount, long transferTotalSize) {
            this.id = id; this.sender = sender; this.senderId = senderId == null ? "" : senderId; this.transferId = transferId == null ? "" : transferId; this.name = name; this.mime = mime; this.size = size; this.transferCount = Math.max(1, transferCount); this.transferTotalSize = Math.max(0L, transferTotalSize);
        }

        /**
         * Uses the same key as receiveDecisionFor, so one answer reaches every request of the same
         * batch and is remembered for later ones.
         */
        String transferKey() {
            return transferDecisionKey(sender, senderId, transferId);
        }
    }
}
