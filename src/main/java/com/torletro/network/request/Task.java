/*
 * A unit of network work: execute2 runs the request, and onError reports an externally supplied
 * failure.
 */
package com.torletro.network.request;

public abstract class Task {
    public abstract void execute2();

    public abstract void onError(ErrorResult errorResult);
}
