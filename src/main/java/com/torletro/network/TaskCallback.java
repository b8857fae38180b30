/*
 * Generic callback with separate result, error and cancel types.
 */
package com.torletro.network;

public interface TaskCallback<T_Result, T_Error, T_Cancel> {
    void onResult(T_Result result);
    void onError(T_Error error);
    void onCancel(T_Cancel cancel);
}
