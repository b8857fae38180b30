/*
 * Result of the cloud manager's sign-in check that starts an upload. Success uploads the stored
 * selection at once. An unsupported-API error shows a warning. Any other failure, including a null
 * exception, registers a PostSignInRunnable with the layout manager and starts an interactive
 * sign-in, so the upload continues after sign-in.
 */
package com.torletro.browser;

import com.torletro.callback.Callback;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.LayoutManager;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.ErrorCode;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.upload.UploadFilesCallable;
import com.torletro.spark.upload.UploadJob;
import com.torletro.spark.upload.UploadManager;
import com.torletro.widget.DialogController;

import java.util.ArrayList;
import java.util.concurrent.Future;

final class SignInCallback extends Callback {
    final CloudUploadListener uploadListener;

    SignInCallback(CloudUploadListener listener) {
        uploadListener = listener;
    }

    @Override
    public void onFailure(Object arg) {
        CloudException ex = (CloudException) arg;
        // Only an API_UNSUPPORTED code stops the flow with a warning. Every other failure is
        // treated as "not signed in".
        if (ex != null && ex.code == ErrorCode.API_UNSUPPORTED) {
            HufHost hufHost = uploadListener.browser.mHufHost;
            if (hufHost != null) {
                DialogController widget = (DialogController) hufHost
                        .getJavaScriptInterface("HUFPALWIDGET");
                if (widget != null) {
                    widget.showBlockDialog(R.string.Warning_cloud_api_deprecated);
                }
            }
        } else {
            LayoutManager layoutManager = uploadListener.browser.getLayoutManager();
            if (layoutManager != null) {
                // The worker must be registered before signIn is called so that it can be picked
                // up once sign-in ends.
                layoutManager.setPostSignInWorker(new PostSignInRunnable(this));
            }
            uploadListener.browser.mediaCloudManager.signIn(uploadListener.browser.mHufHost);
        }
    }

    @Override
    public void onSuccess(Object arg) {
        // Returns early, after the selection dialog, when the stored selection is empty.
        if (!uploadListener.validateSelection()) {
            LayoutManager layoutManager = uploadListener.browser.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.popUploadProgressDialog(uploadListener.uploadSelection.size(), 0);
            }
            UploadManager uploadManager = UploadManager.getInstance(uploadListener.browser.mHufHost);
            UploadFilesCallable callable = new UploadFilesCallable(
                    uploadManager,
                    uploadListener.uploadSelection,
                    UploadJob.UploadMode.MANUAL,
                    new UploadCallback(uploadListener)
            );
            ArrayList<Future<Void>> futures = uploadManager.getFutures(UploadJob.UploadMode.MANUAL);
            // Uploads run on the upload manager's executor. Their futures are kept in its
            // MANUAL-mode list.
            Future<Void> future = uploadManager.executor.submit(callable);
            if (futures != null && future != null) {
                futures.add(future);
            }
            uploadListener.browser.dismissContextMenu();
        }
    }
}
