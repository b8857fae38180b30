/*
 * Thread pool of fixed size with an unbounded queue that can be paused. While paused, each worker
 * blocks just before starting its next task, so running tasks finish but queued ones wait until
 * resume. The paused flag is shared by pause, resume and beforeExecute under one lock, and resume
 * wakes every blocked worker.
 */
package com.torletro.wonton;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    private ReentrantLock lock = new ReentrantLock();
    private Condition unpaused = lock.newCondition();
    private boolean paused = false;

    private PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, TimeUnit unit,
                                       BlockingQueue<Runnable> workQueue ) {
        // Keep-alive is zero and create passes the same core and maximum size, so the pool never
        // grows past poolSize.
        super(corePoolSize, maximumPoolSize, 0L, unit, workQueue);
    }

    public static PausableThreadPoolExecutor create(int poolSize) {
        return new PausableThreadPoolExecutor(poolSize, poolSize, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>() );
    }

    @Override
    protected final void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        lock.lock();
        try {
            while (paused) unpaused.await();
        } catch (InterruptedException ie) {
            // An interrupt while waiting ends the wait and sets the flag on the worker again. The
            // task then starts even if the pool is still paused.
            t.interrupt();
        } finally {
            lock.unlock();
        }
    }

    public final void pause() {
        if (paused) {
            return;
        }
        lock.lock();
        try {
            paused = true;
        } finally {
            lock.unlock();
        }
    }

    public final void resume() {
        lock.lock();
        try {
            paused = false;
            unpaused.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
