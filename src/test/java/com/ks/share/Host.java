package com.ks.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The host's part (see ../shared/DESIGN.md): launches MainActivity under Robolectric, delivers each
 * service intent that the app starts to one TransferService, idles the main looper, and answers the
 * document pickers through LocalDocuments. AppRun and the tests share it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    TransferService service;
    File receiveDir;
    int startId;

    @Before
    public void launch() throws Exception {
        synchronized (TransferService.LOCK) {
            TransferService.sendJobs.clear();
            TransferService.incomingBySender.clear();
            TransferService.pendingRequests.clear();
            TransferService.history.clear();
            TransferService.transferDecisions.clear();
        }
        TransferService.status = "Idle";
        TransferService.discoverable = true;
        TransferService.targetCode = "";
        TransferService.sendNetwork = null;
        receiveDir = Files.createTempDirectory("received").toFile();
        Robolectric.setupContentProvider(LocalDocuments.class, LocalDocuments.AUTHORITY);
        // A JVM has no Network.openConnection: the app talks over plain sockets.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        service = Robolectric.buildService(TransferService.class).create().get();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TransferService.receiveStoragePath = receiveDir.getAbsolutePath();
        idle(100);
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) service.onStartCommand(i, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    }

    // Waits up to ten seconds for the screen to show text.
    boolean await(String text) {
        for (int i = 0; i < 100 && !screen().contains(text); i++) idle(100);
        return screen().contains(text);
    }

    ArrayList<TextView> texts(View v, ArrayList<TextView> out) {
        if (v instanceof TextView && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    ArrayList<TextView> texts() { return texts(activity.getWindow().getDecorView(), new ArrayList<TextView>()); }

    // What a view shows: its text, or its hint while it is empty.
    static String shown(TextView t) {
        return t.getText().length() == 0 && t.getHint() != null ? t.getHint().toString() : t.getText().toString();
    }

    TextView find(String text) {
        for (TextView t : texts()) if (shown(t).equals(text)) return t;
        for (TextView t : texts()) if (shown(t).contains(text)) return t;
        throw new AssertionError("No view shows " + text + "\n" + screen());
    }

    void tap(String text) {
        // A redraw already queued would detach the view and drop its click: run it first.
        shadowOf(Looper.getMainLooper()).idle();
        View v = find(text);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        idle(150);
    }

    void type(String hint, String text) {
        for (TextView t : texts()) {
            if (!(t instanceof EditText) || t.getHint() == null || !hint.equals(t.getHint().toString())) continue;
            t.setText(text);
            ((EditText) t).setSelection(text.length());
            idle(50);
            return;
        }
        throw new AssertionError("No field " + hint);
    }

    void pick(String... paths) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        for (String p : paths) {
            String id = new File(p).getAbsolutePath();
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction())) data.setData(DocumentsContract.buildTreeDocumentUri(LocalDocuments.AUTHORITY, id));
            else if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", DocumentsContract.buildDocumentUri(LocalDocuments.AUTHORITY, id)));
            else data.getClipData().addItem(new ClipData.Item(DocumentsContract.buildDocumentUri(LocalDocuments.AUTHORITY, id)));
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, data);
        idle(100);
    }

    String screen() {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts()) {
            String s = t.getText().length() == 0 && t.getHint() != null ? "[" + t.getHint() + "]" : shown(t);
            if (t instanceof CompoundButton) s += ((CompoundButton) t).isChecked() ? " (on)" : " (off)";
            if (!s.isEmpty()) sb.append(s).append('\n');
        }
        return sb.toString();
    }

    void shot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    // One raw request to the running receiver; returns its status line and body.
    static String http(String request) throws Exception {
        try (Socket s = new Socket("localhost", TransferService.port)) {
            s.setSoTimeout(15000);
            s.getOutputStream().write(request.getBytes("UTF-8"));
            String reply = new String(s.getInputStream().readAllBytes(), "UTF-8");
            return reply.isEmpty() ? "" : reply.substring(0, reply.indexOf('\r')) + " " + reply.substring(reply.indexOf("\r\n\r\n") + 4);
        }
    }

    static String upload(String name, String headers, String body) {
        return "POST /upload HTTP/1.1\r\nX-KS-Code: " + TransferService.code + "\r\nX-KS-Filename: " + name + "\r\nContent-Length: " + body.length() + "\r\n" + headers + "\r\n" + body;
    }

    static Future<String> later(Callable<String> call) {
        return Executors.newSingleThreadExecutor().submit(call);
    }

    String notification() {
        Notification n = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(TransferService.NOTIFICATION_ID);
        if (n == null) n = shadowOf(service).getLastForegroundNotification();
        return n == null ? "(no notification)" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
