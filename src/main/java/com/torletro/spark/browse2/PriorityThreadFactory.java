/*
 * Creates named threads that set their own Android priority to a fixed value when they start, for
 * use as an executor's ThreadFactory.
 */
package com.torletro.spark.browse2;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class PriorityThreadFactory implements ThreadFactory {

    private final AtomicLong threadCounter = new AtomicLong();
    private final String namePrefix;
    private final int priority;

    public PriorityThreadFactory(String apptag) {
        this.namePrefix = apptag;
        // Android background thread priority
        this.priority = 10;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Threads are named prefix-0, prefix-1 and so on. setThreadPriority acts on the calling
        // thread, so it has to run inside run() and not here.
        return new Thread(r, namePrefix + "-" + threadCounter.getAndIncrement()) {
            @Override
            public final void run() {
                Process.setThreadPriority(priority);
                super.run();
            }
        };
    }
}
