package com.ks.share;

import java.util.ArrayList;

/**
 * Defers one startSending step of TransferService. The lists are held by reference.
 */
public final class StartSendingRunnable implements Runnable {
    public final TransferService service;
    public final String path;
    public final String name;
    public final ArrayList files;
    public final ArrayList folders;
    public final String destination;
    public final long startTime;

    public StartSendingRunnable(TransferService service, String path, String name, ArrayList files, 
                          ArrayList folders, String destination, long startTime) {
        this.service = service;
        this.path = path;
        this.name = name;
        this.files = files;
        this.folders = folders;
        this.destination = destination;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        // startTime was taken when this runnable was built, so any wait before run() does not
        // change it.
        service._lambda$startSending$1$com_ks_share_TransferService(path, name, files, folders, destination, startTime);
    }
}
