/*
 * Runs when the delete confirmation is accepted. It opens the delete progress dialog, collects the
 * selected cloud paths, starts the cloud delete with a DeleteCallback, and closes the context
 * menu.
 */
package com.torletro.browser;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torletro.data.MediaItem;
import com.torletro.layout.LayoutManager;

import java.util.ArrayList;
import java.util.HashSet;

final class DeleteClickListener implements View.OnClickListener {
    final CloudActionHandler actionListener;

    final ArrayList checkedData;

    DeleteClickListener(CloudActionHandler actionListener, ArrayList checkedData) {
        this.actionListener = actionListener;
        this.checkedData = checkedData;
    }

    @Override
    public void onClick(View dialog) {
        Log.v(ContentBrowserView.TAG, "Number of cloud files selected to delete: " + checkedData.size());
        // The count includes every selected entry, even those skipped below, and is used as the
        // progress total.
        int count = checkedData.size();
        LayoutManager layoutManager = actionListener.browser.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.popDeleteProgressDialog(count, 0);
        }

        HashSet<String> deleteItemsId = new HashSet<String>();
        for (Object obj : checkedData) {
            MediaItem item = (MediaItem) obj;
            if (item != null && !TextUtils.isEmpty(item.filePath)) {
                String path = item.filePath;
                if (path.startsWith("http-cld://")) {
                    path = path.substring(11);
                }
                deleteItemsId.add(path);
            }
        }
        actionListener.browser.mediaCloudManager.deleteFiles(new DeleteCallback(actionListener,
                layoutManager, count), deleteItemsId);
        actionListener.browser.dismissContextMenu();
    }
}
