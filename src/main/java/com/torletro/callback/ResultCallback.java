/*
 * Routes a job's report to whichever hook a concrete subclass overrides, so the job and the
 * subclass may use different names. Reporting methods and the base hooks all funnel into
 * dispatchResult or dispatchError, passing the index of the name that called them. On first use,
 * each of these looks up by reflection which hook the subclass overrides and caches that index per
 * instance. The caller's index stops a base hook, or a super call from an override, from
 * dispatching to itself. Progress bypasses all this and goes straight to onProgress.
 */
package com.torletro.callback;

import java.lang.reflect.Method;

/**
 * A callback for an asynchronous job: a result (R), an error (E) and progress (P).
 * <p>
 * The job reports through any of complete/succeed/notifyResult/notifyComplete, fail/error/
 * notifyError and progress/notifyProgress, or by calling a hook itself. Subclasses override one
 * success hook (onComplete, onSuccess, onResult or onDone), one error hook (onError or onFailure)
 * and, if they want it, onProgress. Whichever name reports, the hook the subclass overrides runs.
 */
public abstract class ResultCallback<R, E, P> {
    private static final String[] SUCCESS_HOOKS = {"onComplete", "onSuccess", "onResult", "onDone"};
    private static final String[] ERROR_HOOKS = {"onError", "onFailure"};

    // Index of the hook the subclass overrides, -1 for none; -2 until looked up.
    private volatile int successHook = -2;
    /**
     * Both caches are per instance and volatile, so a lookup stored by one thread is seen by
     * others; two threads that both see -2 simply both run the lookup.
     */
    private volatile int errorHook = -2;

    public void complete(R result) {
        dispatchResult(result, -1);
    }

    public void succeed(R result) {
        dispatchResult(result, -1);
    }

    public void notifyResult(R result) {
        dispatchResult(result, -1);
    }

    public void notifyComplete(R result) {
        dispatchResult(result, -1);
    }

    public void fail(E error) {
        dispatchError(error, -1);
    }

    public void error(E error) {
        dispatchError(error, -1);
    }

    public void notifyError(E error) {
        dispatchError(error, -1);
    }

    public void progress(P progress) {
        onProgress(progress);
    }

    public void notifyProgress(P progress) {
        onProgress(progress);
    }

    /**
     * Reached when the job calls onComplete directly and the subclass did not override it. With
     * onSuccess overridden (index 1), 1 differs from 0, so onSuccess runs. With no hook overridden
     * (-1), no case matches and nothing happens.
     */
    public void onComplete(R result) {
        dispatchResult(result, 0);
    }

    public void onSuccess(R result) {
        dispatchResult(result, 1);
    }

    public void onResult(R result) {
        dispatchResult(result, 2);
    }

    public void onDone(R result) {
        dispatchResult(result, 3);
    }

    public void onError(E error) {
        dispatchError(error, 0);
    }

    public void onFailure(E error) {
        dispatchError(error, 1);
    }

    public void onProgress(P progress) {
    }

    private void dispatchResult(R result, int from) {
        if (successHook == -2) {
            successHook = findOverride(SUCCESS_HOOKS);
        }
        // The reporting names pass -1, and the cache also holds -1 when no success hook is
        // overridden, so the early return below silently drops such a report.
        int hook = successHook;
        // A hook's own default (or a super call from it) does not run it again.
        if (hook == from) {
            return;
        }
        switch (hook) {
            case 0: onComplete(result); break;
            case 1: onSuccess(result); break;
            case 2: onResult(result); break;
            case 3: onDone(result); break;
            default: break;
        }
    }

    private void dispatchError(E error, int from) {
        if (errorHook == -2) {
            errorHook = findOverride(ERROR_HOOKS);
        }
        int hook = errorHook;
        if (hook == from) {
            return;
        }
        switch (hook) {
            case 0: onError(error); break;
            case 1: onFailure(error); break;
            default: break;
        }
    }

    /** The first of the names that a subclass declares as a one-argument method, or -1. */
    private int findOverride(String[] names) {
        // The walk starts at the runtime class and goes up, so a nearer subclass's hook wins. It
        // stops at ResultCallback or Callback, so the base hooks never count as overrides. Within
        // one class the match returned depends on getDeclaredMethods order, which is unspecified.
        for (Class<?> c = getClass(); c != null && c != ResultCallback.class && c != Callback.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterTypes().length != 1) {
                    continue;
                }
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(m.getName())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
}
