package com.torletro.callback;

/**
 * A callback with a result (R) and an error (E); progress, when a job reports it, is a count.
 * See ResultCallback for how the reporting names reach the overridden hook.
 */
public abstract class Callback<R, E> extends ResultCallback<R, E, Integer> {
}
