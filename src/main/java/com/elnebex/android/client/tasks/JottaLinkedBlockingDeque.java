package com.elnebex.android.client.tasks;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * The work queue of JottaAsyncTask.THREAD_POOL_EXECUTOR, bounded to the capacity given.
 */
public class JottaLinkedBlockingDeque<E> extends LinkedBlockingDeque<E> {

    public JottaLinkedBlockingDeque(int capacity) {
        super(capacity);
    }
}
