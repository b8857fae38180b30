/*
 * Tracks one cloud delete request for the page. Progress counts drive the delete progress dialog.
 * On success or failure the dialog is dismissed, the browser refreshes, and a result dialog is
 * shown. DeleteClickListener creates it with the selection size and passes it to the cloud
 * manager.
 */
package com.torletro.browser;

import com.torletro.callback.ResultCallback;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.widget.DialogController;

final class DeleteCallback extends ResultCallback {
    final CloudActionHandler actionListener;
    /**
     * Number of selected items, used as the denominator of the progress percentage.
     */
    final int totalCount;
    final LayoutManager layoutManager;

    DeleteCallback(CloudActionHandler actionListener, LayoutManager layoutManager, int totalCount) {
        super();
        this.actionListener = actionListener;
        this.layoutManager = layoutManager;
        this.totalCount = totalCount;
    }

    private void dismissProgressAndRefresh() {
        if (layoutManager != null) {
            layoutManager.dismissDeleteProgressDialog();
        }
        // The browser refreshes after both outcomes, so the shown list reflects whatever the
        // server now holds.
        actionListener.browser.topBar.refreshBrowser();
    }

    @Override
    public void onProgress(Object result) {
        // result is the number of items done so far. For example, 3 of 4 gives a ratio of 0.75 and
        // a progress of 75.0 percent.
        Integer count = (Integer) result;
        if (layoutManager != null) {
            double ratio = count.intValue() * 1.0F / totalCount;
            layoutManager.popDeleteProgressDialog(totalCount, count.intValue(), ratio * 100.0);
        }
    }

    @Override
    public void onSuccess(Object param) {
        dismissProgressAndRefresh();
        HufHost hufHost = this.actionListener.browser.mHufHost;
        if (hufHost != null) {
            DialogController widget = (DialogController) hufHost
                    .getJavaScriptInterface("HUFPALWIDGET");
            if (widget != null) {
                widget.showBlockDialog(R.string.Delete_Success_);
            }
        }
    }

    @Override
    public void onFailure(Object param) {
        dismissProgressAndRefresh();
        HufHost hufHost = this.actionListener.browser.mHufHost;
        if (hufHost != null) {
            DialogController widget = (DialogController) hufHost
                    .getJavaScriptInterface("HUFPALWIDGET");
            if (widget != null) {
                widget.showBlockDialog(R.string.Delete_Failed_);
            }
        }
    }
}
