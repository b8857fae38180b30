/*
 * Runs on the sync's page pool: fetches one page of changes between cloudRevision and
 * latestRevision, blocking on the client future, and hands it to the callback, which applies it to
 * temp_changes. Any error, including an interrupt from the pool's shutdownNow, goes to
 * callback.fail, which for a sync aborts it.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItemList;

import java.util.concurrent.Callable;

final class GetPartialChangesTask implements Callable<Void> {
    public GetPartialChangesTask(CloudManager cloudManager, int cloudRevision, int latestRevision, int page, Callback<MediaItemList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.cloudRevision = cloudRevision;
        this.latestRevision = latestRevision;
        this.page = page;
        this.callback = callback;
    }
    final CloudManager cloudManager;
    final int cloudRevision;
    final int latestRevision;
    final int page;
    final Callback<MediaItemList, CloudException> callback;

    @Override
    public Void call() {
        return fetchPartialChanges();
    }

    private Void fetchPartialChanges() {
        try {
            MediaItemList partialResult = (MediaItemList) MediaCloudClient.getInstance(cloudManager.context).getChanges(cloudRevision, latestRevision, page).get();
            callback.complete(partialResult);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getPartialChanges failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
        return null;
    }
}
