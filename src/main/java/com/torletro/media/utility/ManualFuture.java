/*
 * A future completed by hand: a producer calls set() or finish(), or a caller cancels. Under the
 * object's lock, only the first of these settles the future, and it wakes every thread blocked in
 * get(). Subclasses can refuse cancellation through onCancel().
 */
package com.torletro.media.utility;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ManualFuture<V> implements Future<V> {
    /**
     * Completes the future with a null result.
     */
    public void finish() {
        set(null);
    }

    public synchronized void set(V result) {
        // a future can be completed only once,
        // later calls are ignored
        if (mDone) {
            return;
        }
        mDone = true;
        mResult = result;
        notifyAll();
    }

    @Override
    public final synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (mDone) {
            return false;
        }
        // onCancel runs while holding this lock and before any state changes, so returning false
        // leaves the future pending.
        if (!onCancel(mayInterruptIfRunning)) {
            // Future cannot be cancelled at this moment
            return false;
        }
        mDone = true;
        mCancelled = true;
        notifyAll(); // notify all threads waiting for the result.
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return mDone;
    }

    @Override
    public synchronized V get() throws InterruptedException {
        // Loops because wait() can return spuriously; only the done flag ends the wait.
        while (!isDone()) {
            this.wait();
        }
        if (isCancelled()) {
            throw new CancellationException();
        }
        return mResult;
    }

    @Override
    public V get(long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException {
        final long now = System.nanoTime();
        final long end = now + unit.toNanos(timeout);

        synchronized (this) {
            // The deadline is fixed before entering the lock, so time spent waiting for the
            // monitor counts against the timeout; each pass recomputes the remainder from the
            // clock.
            long remains = end - now;
            while(!isDone() && remains > 0) {
                TimeUnit.NANOSECONDS.timedWait(this, remains);
                remains = end - System.nanoTime();
            }

            // The task is still not finished yet
            if (!isDone()) {
                throw new TimeoutException();
            }
            if (isCancelled()) {
                throw new CancellationException();
            }
            return mResult;
        }
    }

    /**
     * The default allows every cancellation.
     */
    protected boolean onCancel(boolean mayInterruptIfRunning) {
        return true;
    }

    private V    mResult;
    private boolean mDone;
    private boolean mCancelled;
}
