package com.elnebex.android.client.utility;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

/**
 * A service that can keep the CPU running, with the screen off, while it works.
 */
public abstract class AwakeService extends Service {

    private PowerManager.WakeLock wakeLock;

    /**
     * Takes the partial wake lock (true) or lets it go (false). Calls do not count: one false
     * releases however many true came before.
     */
    protected synchronized void setWakeLock(boolean awake) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.setReferenceCounted(false);
        }
        if (awake) {
            wakeLock.acquire();
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
