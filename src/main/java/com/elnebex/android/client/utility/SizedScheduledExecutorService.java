/*
 * Wraps a ScheduledThreadPoolExecutor so that only schedule(Runnable, long, TimeUnit) is counted
 * against the limit. The subclasses override it, prune the shared pending list through
 * countPending, then append the new future, which keeps the list oldest first. Scheduling a
 * Callable, periodic scheduling, submit, invokeAll, invokeAny and execute go straight to the
 * delegate, so their tasks never count against maxPending. Shutdown and its queries act on the
 * delegate alone.
 */
package com.elnebex.android.client.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs its work on the given executor, but holds at most maxPending tasks scheduled with
 * schedule(Runnable, ...) that have not finished yet. The subclasses decide what happens to a task
 * scheduled while that many are pending. Every other call goes straight to the executor.
 */
public abstract class SizedScheduledExecutorService implements ScheduledExecutorService {

    protected final ScheduledThreadPoolExecutor delegate;
    /**
     * The value is not checked; with zero, the FIFO subclass refuses every Runnable given to its
     * schedule.
     */
    protected final int maxPending;
    /**
     * Oldest first.
     */
    protected final List<ScheduledFuture<?>> pending = new ArrayList<ScheduledFuture<?>>();

    protected SizedScheduledExecutorService(ScheduledThreadPoolExecutor delegate, int maxPending) {
        this.delegate = delegate;
        this.maxPending = maxPending;
    }

    /**
     * Drops the tasks that have finished or were cancelled, and returns how many are left.
     */
    protected int countPending() {
        // The subclasses call this inside their synchronized schedule. countPending takes no lock
        // of its own, so it depends on that caller's lock to change the list safely.
        Iterator<ScheduledFuture<?>> iterator = pending.iterator();
        while (iterator.hasNext()) {
            // isDone is true for completed, failed and cancelled futures, so a task the LIFO
            // subclass cancelled is dropped here too. Example: with three pending and one
            // finished, the list shrinks to two and 2 is returned.
            if (iterator.next().isDone()) {
                iterator.remove();
            }
        }
        return pending.size();
    }

    /**
     * Not tracked: a Callable scheduled here never counts toward maxPending and is never cancelled
     * to make room.
     */
    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return delegate.schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return delegate.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return delegate.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Nothing is removed from the pending list here; the list shrinks only when countPending
        // next runs.
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return delegate.submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return delegate.submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return delegate.submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return delegate.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return delegate.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.invokeAny(tasks, timeout, unit);
    }

    /**
     * Runs on the delegate right away, outside the limit.
     */
    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }
}
