package com.ks.share;

import java.util.ArrayList;

/**
 * Runs one receiver's sendToPeer for TransferService.startSending. The lists are held by reference.
 */
public final class StartSendingRunnable implements Runnable {
    public final TransferService service;
    public final String peerName;
    public final String hostPort;
    public final ArrayList uris;
    public final ArrayList relativePaths;
    public final String transferId;
    public final long transferTotal;

    public StartSendingRunnable(TransferService service, String peerName, String hostPort, ArrayList uris, 
                          ArrayList relativePaths, String transferId, long transferTotal) {
        this.service = service;
        this.peerName = peerName;
        this.hostPort = hostPort;
        this.uris = uris;
        this.relativePaths = relativePaths;
        this.transferId = transferId;
        this.transferTotal = transferTotal;
    }

    @Override
    public void run() {
        // transferTotal is the size of the whole transfer, taken once in startSending for every
        // receiver.
        service._lambda$startSending$1$com_ks_share_TransferService(peerName, hostPort, uris, relativePaths, transferId, transferTotal);
    }
}
