/*
 * Handles the cloud actions on the bottom bar (delete, download playlist and sync playlist) for
 * the selected items of a ContentBrowserView. Each action first reads the page's checked items. An
 * empty selection shows a block dialog through the widget registered under "HUFPALWIDGET".
 * Otherwise each item path is stripped of its cloud prefix and handed to the page's CloudManager.
 * Delete also needs the network and a confirmation, which hands the selection to
 * DeleteClickListener.
 */
package com.torletro.browser;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.torletro.data.MediaItem;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.huf4android.HufHost;
import com.torletro.layout.LayoutManager;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.widget.BottomBar;
import com.torletro.widget.DialogController;

import java.util.ArrayList;

final class CloudActionHandler implements BottomBar.CloudActionListener {
    private static String stripCloudPrefix(String path) {
        if (!TextUtils.isEmpty(path) && path.startsWith("http-cld://")) {
            path = path.substring(11);
        }
        return path;
    }

    /**
     * The owning page. It supplies the host, checked items, layout manager and cloud manager, and
     * DeleteCallback and DeleteClickListener reach it through this field.
     */
    final ContentBrowserView browser;

    CloudActionHandler(ContentBrowserView browser) {
        this.browser = browser;
    }

    @Override
    public void onDeleteCloud() {
        // The list is captured here and passed whole to the confirm listener, so a later change to
        // the check state does not alter what gets deleted.
        final ArrayList<MediaItem> checkedData = browser.getCheckedData();
        if (checkedData == null || checkedData.size() <= 0) {
            HufHost hufHost = browser.mHufHost;
            if (hufHost != null) {
                DialogController widget = (DialogController) hufHost
                    .getJavaScriptInterface("HUFPALWIDGET");
                if (widget != null) {
                    widget.showBlockDialog(R.string.Please_select_a_media);
                }
            }
        } else {
            // A missing network ends the action with a dialog, before any confirmation is asked
            // for.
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
            View.OnClickListener clickListener = null;
            // The confirmation text is singular for one selected item and plural for two or more.
            int dialogTextId = R.string.Are_you_sure_you_want_to_delete_this_file_;
            if (checkedData.size() > 1) {
                dialogTextId = R.string.Are_you_sure_you_want_to_delete_these_files_;
            }
            // Deletion only starts when the confirm button's listener runs. The cancel action is
            // null.
            clickListener = new DeleteClickListener(this, checkedData);
            HufHost hufHost = browser.mHufHost;
            if (hufHost != null) {
                DialogController widget = (DialogController) hufHost
                        .getJavaScriptInterface("HUFPALWIDGET");
                if (widget != null) {
                    widget.showConfirmDialog(dialogTextId, clickListener, null);
                }
            }
        }
    }

    @Override
    public void onDownloadPlaylist() {
        // Without a host no dialog can be shown, so the action silently does nothing.
        HufHost hufHost = browser.mHufHost;
        if (hufHost == null) {
            return;
        }
        ArrayList<MediaItem> checkedData = browser.getCheckedData();
        if (checkedData == null || checkedData.size() <= 0) {
            hufHost = browser.mHufHost;
            if (hufHost != null) {
                DialogController widget = (DialogController) hufHost
                        .getJavaScriptInterface("HUFPALWIDGET");
                if (widget != null) {
                    widget.showBlockDialog(R.string.Please_select_a_playlist);
                }
            }
        } else {
            Log.v(ContentBrowserView.TAG, "Number of cloud playlists selected to download: " + checkedData.size());
            LayoutManager layoutManager = browser.getLayoutManager();
            if (layoutManager != null) {
                // The progress dialog opens with 0 of 0 because the count is not known here.
                layoutManager.popDownloadProgressDialog(0, 0);
            }
            for (MediaItem item : checkedData) {
                // One download request is made per selected playlist, using its prefix-free path.
                browser.mediaCloudManager.downloadPlaylist(stripCloudPrefix(item.filePath));
            }
            browser.dismissContextMenu();
        }
    }

    @Override
    public void onSyncPlaylist() {
        ArrayList<MediaItem> checkedData = browser.getCheckedData();
        if (checkedData == null || checkedData.size() <= 0) {
            HufHost hufHost = browser.mHufHost;
            if (hufHost != null) {
                DialogController widget = (DialogController) hufHost
                        .getJavaScriptInterface("HUFPALWIDGET");
                if (widget != null) {
                    widget.showBlockDialog(R.string.Please_select_a_playlist);
                }
            }
        } else {
            Log.v(ContentBrowserView.TAG, "Number of cloud playlists selected to sync: " + checkedData.size());
            for (MediaItem item : checkedData) {
                // Each playlist is asked to move to the SYNCING state, then the context menu is
                // closed.
                browser.mediaCloudManager.syncPlaylist(stripCloudPrefix(item.filePath),
                        PlaylistType.SyncState.SYNCING);
            }
            browser.dismissContextMenu();
        }
    }
}
