package com.elnebex.android.client.utility;

import android.net.TrafficStats;
import android.os.StrictMode;

import java.net.Socket;
import java.net.SocketException;

/**
 * Developer-mode helpers: StrictMode, and tags that show the app's sockets apart in the network
 * statistics.
 */
public final class DebugUtils {

    private DebugUtils() {
    }

    /**
     * Logs disk and network access on the main thread and leaked resources.
     */
    public static void init() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    public static void setThreadTag(int tag) {
        TrafficStats.setThreadStatsTag(tag);
    }

    public static void tagSocket(Socket socket) throws SocketException {
        TrafficStats.tagSocket(socket);
    }

    public static void unTagSocket(Socket socket) throws SocketException {
        TrafficStats.untagSocket(socket);
    }
}
