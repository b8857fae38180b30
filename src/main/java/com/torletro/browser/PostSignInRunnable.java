/*
 * Finishes an upload after a sign-in. SignInCallback hands it to the layout manager as the
 * post-sign-in worker, and it then repeats the upload start of SignInCallback.onSuccess. That
 * means re-checking the selection, opening the progress dialog, submitting an UploadFilesCallable
 * to the upload executor, and closing the context menu.
 */
package com.torletro.browser;

import com.torletro.layout.LayoutManager;
import com.torletro.spark.upload.UploadFilesCallable;
import com.torletro.spark.upload.UploadJob;
import com.torletro.spark.upload.UploadManager;

import java.util.ArrayList;
import java.util.concurrent.Future;

final class PostSignInRunnable implements Runnable {
    final SignInCallback signInCallback;

    PostSignInRunnable(SignInCallback signInCallback) {
        this.signInCallback = signInCallback;
    }

    @Override
    public void run() {
        // The selection is checked again because it is used only after sign-in completes. An empty
        // one just shows its dialog.
        if (!signInCallback.uploadListener.validateSelection()) {
            LayoutManager layoutManager = signInCallback.uploadListener.browser.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.popUploadProgressDialog(
                        signInCallback.uploadListener.uploadSelection.size(), 0);
            }
            UploadManager uploadManager =
                    UploadManager.getInstance(signInCallback.uploadListener.browser.mHufHost);
            UploadFilesCallable callable = new UploadFilesCallable(
                    uploadManager,
                    signInCallback.uploadListener.uploadSelection,
                    UploadJob.UploadMode.MANUAL,
                    new UploadCallback(signInCallback.uploadListener)
            );
            // The submitted future is added to the manager's list for MANUAL mode only when both
            // the list and the future are non-null.
            ArrayList<Future<Void>> futures = uploadManager.getFutures(UploadJob.UploadMode.MANUAL);
            Future<Void> future = uploadManager.executor.submit(callable);
            if (futures != null && future != null) {
                futures.add(future);
            }
            signInCallback.uploadListener.browser.dismissContextMenu();
        }
    }
}
