/*
 * Holds the file, folder, path, size and name lists with a Network, a receiver and a pending list,
 * so run() can later pass them all to one MainActivity method. It adds no logic, and the lists are
 * kept by reference, so changes made to them before run() are seen by that method.
 */
package com.ks.share;

import android.net.Network;

import java.util.ArrayList;

public final class BeginReachableWifiRunnable implements Runnable {
    public final MainActivity activity;
    public final ArrayList files;
    public final ArrayList folders;
    public final ArrayList paths;
    public final ArrayList sizes;
    public final ArrayList names;
    public final Network network;
    public final MainActivity.ReceiverInfo receiver;
    public final ArrayList pending;

    public BeginReachableWifiRunnable(MainActivity activity, ArrayList files, ArrayList folders, ArrayList paths, ArrayList sizes, ArrayList names, Network network, MainActivity.ReceiverInfo receiver, ArrayList pending) {
        this.activity = activity;
        this.files = files;
        this.folders = folders;
        this.paths = paths;
        this.sizes = sizes;
        this.names = names;
        this.network = network;
        this.receiver = receiver;
        this.pending = pending;
    }

    @Override
    public void run() {
        // Arguments are passed by position and must keep the method's parameter order.
        activity._lambda$beginReachableViaCurrentWifiOrConnect$75$com_ks_share_MainActivity(files, folders, paths, sizes, names, network, receiver, pending);
    }
}
