package com.elnebex.android.client.tasks;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Works as android.os.AsyncTask: onPreExecute runs on the thread that calls execute,
 * doInBackground on a pool thread, and onProgressUpdate and onPostExecute on the main thread,
 * also when the task was executed from a worker thread. A cancelled task gets no onPostExecute.
 * A task runs once; a second execute throws IllegalStateException.
 */
public abstract class JottaAsyncTask<Params, Progress, Result> {

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "JottaAsyncTask #" + count.getAndIncrement());
        }
    };

    /**
     * Runs tasks in parallel. Once all threads are busy and 128 tasks wait, execute throws
     * RejectedExecutionException.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CPU_COUNT + 1, CPU_COUNT * 2 + 1, 1,
            TimeUnit.SECONDS, new JottaLinkedBlockingDeque<Runnable>(128), threadFactory);

    /**
     * Runs tasks one at a time, in the order they were executed, on THREAD_POOL_EXECUTOR. This is
     * what execute(Params...) uses.
     */
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    private static class SerialExecutor implements Executor {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        private Runnable active;

        @Override
        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            active = tasks.poll();
            if (active != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }

    private final int priority;
    private final FutureTask<Result> future;
    private volatile Status status = Status.PENDING;
    private volatile Params[] params;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean invoked = new AtomicBoolean();

    public JottaAsyncTask() {
        this(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * A background task runs at background priority, any other at the default priority.
     */
    public JottaAsyncTask(Boolean isBackgroundTask) {
        this(isBackgroundTask ? Process.THREAD_PRIORITY_BACKGROUND : Process.THREAD_PRIORITY_DEFAULT);
    }

    /**
     * priority is the Linux thread priority doInBackground runs at, from -20 (highest) to 19.
     */
    public JottaAsyncTask(int priority) {
        this.priority = priority;
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                invoked.set(true);
                Process.setThreadPriority(JottaAsyncTask.this.priority);
                Result result = null;
                try {
                    result = doInBackground(params);
                } catch (Throwable t) {
                    // A failed task gets no onPostExecute; the error then goes to the thread's
                    // uncaught exception handler, as with AsyncTask.
                    cancelled.set(true);
                    throw t;
                } finally {
                    postResult(result);
                }
                return result;
            }
        }) {
            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException e) {
                    // The task is done, so get() does not wait.
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // Cancelled before doInBackground started: it still has to finish.
                    if (!invoked.get()) {
                        postResult(null);
                    }
                }
            }
        };
    }

    private void postResult(final Result result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled()) {
                    onPostExecute(result);
                }
                status = Status.FINISHED;
            }
        });
    }

    public final Status getStatus() {
        return status;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * With mayInterruptIfRunning the thread running doInBackground is interrupted.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final JottaAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    public final JottaAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        }
        status = Status.RUNNING;
        onPreExecute();
        this.params = params;
        exec.execute(future);
        return this;
    }

    /**
     * Called from doInBackground; the values reach onProgressUpdate on the main thread.
     */
    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }
}
