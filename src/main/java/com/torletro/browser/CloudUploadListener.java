/*
 * Starts a cloud upload of the checked items from the bottom bar. onUpload stores the selection in
 * uploadSelection, checks the network, and asks the cloud manager whether the user is signed in.
 * SignInCallback and PostSignInRunnable later reuse uploadSelection, and validateSelection guards
 * each step.
 */
package com.torletro.browser;

import com.torletro.data.MediaItem;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.widget.BottomBar;
import com.torletro.widget.DialogController;

import java.util.ArrayList;

final class CloudUploadListener implements BottomBar.UploadListener {
    /**
     * Set only by onUpload. The sign-in callbacks read it afterwards, so it must be set before
     * checkSignedIn is called.
     */
    ArrayList<MediaItem> uploadSelection;

    final ContentBrowserView browser;

    CloudUploadListener(ContentBrowserView browser) {
        this.browser = browser;
    }

    @Override
    public void onUpload() {
        uploadSelection = browser.getCheckedData();
        if (validateSelection()) {
            return;
        }
        if (!DisplayUtils.isNetworkAvailable(browser.mHufHost)) {
            HufHost hufHost = browser.mHufHost;
            if (hufHost != null) {
                DialogController widget = (DialogController) hufHost
                        .getJavaScriptInterface("HUFPALWIDGET");
                if (widget != null) {
                    widget.showBlockDialog(R.string.Cannot_connect_to_CL_Drive);
                }
            }
            return;
        }
        // The upload itself starts in SignInCallback, either right away or after a sign-in.
        browser.mediaCloudManager.checkSignedIn(false, new SignInCallback(this));
    }

    /**
     * Returns true when the selection is null or empty, after showing the "select a media" dialog.
     * Callers stop on true.
     */
    final boolean validateSelection() {
        if (uploadSelection == null || uploadSelection.size() <= 0) {
            HufHost hufHost = browser.mHufHost;
            if (hufHost != null) {
                DialogController widget = (DialogController) hufHost
                        .getJavaScriptInterface("HUFPALWIDGET");
                if (widget != null) {
                    widget.showBlockDialog(R.string.Please_select_a_media);
                }
            }
            return true;
        }

        return false;
    }
}
