package com.elnebex.android.client.utility;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The newest tasks win: while maxPending scheduled tasks have not finished, schedule cancels the
 * oldest of them (without interrupting it if it already runs) to make room for the new one.
 */
public class SizedLIFOScheduledExecutorService extends SizedScheduledExecutorService {

    public SizedLIFOScheduledExecutorService(ScheduledThreadPoolExecutor delegate, int maxPending) {
        super(delegate, maxPending);
    }

    @Override
    public synchronized ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        while (countPending() >= maxPending) {
            pending.remove(0).cancel(false);
        }
        ScheduledFuture<?> future = delegate.schedule(command, delay, unit);
        pending.add(future);
        return future;
    }
}
