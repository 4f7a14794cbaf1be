/*
 * Limits how many Runnable tasks may wait on a ScheduledThreadPoolExecutor by refusing new ones
 * when the limit is reached. The pending list and its pruning come from the base class, and the
 * synchronized schedule keeps the count and the add together.
 */
package com.elnebex.android.client.utility;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The first tasks win: while maxPending scheduled tasks have not finished, schedule refuses a new
 * one with RejectedExecutionException.
 */
public class SizedFIFOScheduledExecutorService extends SizedScheduledExecutorService {

    public SizedFIFOScheduledExecutorService(ScheduledThreadPoolExecutor delegate, int maxPending) {
        super(delegate, maxPending);
    }

    @Override
    public synchronized ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // countPending first drops finished or cancelled futures, so a slot frees as soon as a
        // task ends.
        if (countPending() >= maxPending) {
            throw new RejectedExecutionException("Already " + maxPending + " task(s) pending");
        }
        ScheduledFuture<?> future = delegate.schedule(command, delay, unit);
        pending.add(future);
        return future;
    }
}
