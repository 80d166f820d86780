/*
 * Holds the transfer lists, the Wi-Fi and mobile flags, a Network and a pending list so run() can
 * later hand them to one MainActivity method. The lists are kept by reference, so changes made
 * before run() are seen by that method.
 */
package com.ks.share;

import android.net.Network;

import java.util.ArrayList;

public final class SendTransferAltRunnable implements Runnable {
    public final MainActivity activity;
    public final ArrayList files;
    public final ArrayList folders;
    public final ArrayList paths;
    public final ArrayList sizes;
    public final boolean useWifi;
    public final ArrayList names;
    public final boolean useMobile;
    public final Network network;
    public final ArrayList pending;

    public SendTransferAltRunnable(MainActivity activity, ArrayList files, ArrayList folders, ArrayList paths, ArrayList sizes, boolean useWifi, ArrayList names, boolean useMobile, Network network, ArrayList pending) {
        this.activity = activity;
        this.files = files;
        this.folders = folders;
        this.paths = paths;
        this.sizes = sizes;
        this.useWifi = useWifi;
        this.names = names;
        this.useMobile = useMobile;
        this.network = network;
        this.pending = pending;
    }

    @Override
    public void run() {
        // Both flags sit between the lists just as the method's parameters do, and useWifi and
        // useMobile are both booleans, so swapping them here or in the constructor would still
        // compile.
        activity._lambda$beginReachableSendTransfer$69$com_ks_share_MainActivity(files, folders, paths, sizes, useWifi, names, useMobile, network, pending);
    }
}
