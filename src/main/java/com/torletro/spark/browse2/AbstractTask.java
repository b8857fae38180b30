/*
 * Base for cancellable tasks that run through execute() and report through a String/Exception
 * callback. shouldRun gates work on the inherited cancel flag, the enabled switch and a call
 * counter.
 */
package com.torletro.spark.browse2;

import com.torletro.callback.Callback;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTask extends CancellableTask {

    private AtomicInteger callCount = new AtomicInteger(0);
    public static final class Progress {
        public long total = 0;
        private long accumulated = 0;
        public long current = 0;

        public final void advance(long count) {
            current = count;
            accumulated += count;
        }
    }

    protected final Callback<String, Exception> callback;
    public boolean enabled = false;

    public abstract void execute();

    public abstract void cancel2();

    public AbstractTask(Callback<String, Exception> callback) {
        this.callback = callback;
    }

    public final Callback<String, Exception> getCallback() {
        return callback;
    }

    @Override
    public void run() {
        execute();
    }

    /**
     * Every call counts, even one that returns false. The value before the increment is compared,
     * so only the first four calls (counts 0 to 3) can return true.
     */
    public boolean shouldRun() {
        final int cc = callCount.getAndIncrement();
        return !cancelFlag.get() && enabled && cc <= 3;
    }

}
