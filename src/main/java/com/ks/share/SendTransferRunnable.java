/*
 * Holds a Wi-Fi flag, a mobile flag, a Network, four transfer lists and a secure flag so run() can
 * later pass them to one MainActivity method. Unlike SendTransferAltRunnable, it carries no names
 * list and no pending list.
 */
package com.ks.share;

import android.net.Network;

import java.util.ArrayList;

public final class SendTransferRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean useWifi;
    public final boolean useMobile;
    public final Network network;
    public final ArrayList files;
    public final ArrayList folders;
    public final ArrayList paths;
    public final ArrayList sizes;
    public final boolean secure;

    public SendTransferRunnable(MainActivity activity, boolean useWifi, boolean useMobile, Network network, 
                          ArrayList files, ArrayList folders, ArrayList paths, ArrayList sizes, boolean secure) {
        this.activity = activity;
        this.useWifi = useWifi;
        this.useMobile = useMobile;
        this.network = network;
        this.files = files;
        this.folders = folders;
        this.paths = paths;
        this.sizes = sizes;
        this.secure = secure;
    }

    @Override
    public void run() {
        // All three booleans reach the method by position, so swapping useWifi, useMobile or
        // secure at either end would still compile.
        activity._lambda$beginReachableSendTransfer$70$com_ks_share_MainActivity(useWifi, useMobile, network, files, folders, paths, sizes, secure);
    }
}
