/*
 * Runs one Task's execute2 on a background thread and reports the outcome through a TaskCallback:
 * no exception leads to onResult, a thrown exception goes to onError, and cancellation calls
 * onCancel.
 */
package com.torletro.network;

import android.os.AsyncTask;

import com.torletro.network.request.Task;

public class RequestTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = "b";

    public static interface Callback extends TaskCallback<Void, Exception, Void> {}

    private final Task request;
    private final Callback callback;

    @Override
    protected Exception doInBackground(Void... params) {
        return runRequest();
    }

    @Override
    protected void onPostExecute(Exception error) {
        if (error == null)
            callback.onResult(null);
        else
            callback.onError(error);
    }

    public RequestTask(Task request, Callback callback) {
        this.request = request;
        this.callback = callback;
    }

    /**
     * Any Exception is caught and returned rather than thrown, so onPostExecute can route it.
     */
    private Exception runRequest() {
        try {
            request.execute2();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCancel(null);
    }
}
