/*
 * Photo browser page built on the shared content browser. After the base activation it installs
 * the upload listener on the bottom bar. It also names its top bar module, opens the generic cloud
 * view, refreshes bottom bar tab selection at the playlist root, and forwards the last photo
 * folder index sent from JavaScript.
 */
package com.torletro.layout;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.torletro.browser.ContentBrowserView;
import com.torletro.huf4android.HufHost;
import com.torletro.widget.TopBarController;

public class PhotoBrowserController extends ContentBrowserView
{
    private static final String logTag3 = "o";
    private TopBarController.ModuleInfo topBarSpec = null;

    public PhotoBrowserController(HufHost hufHost) {
        super(hufHost, LayoutPage.PhotoBrowser);
    }

    public void activate() {
        Log.d(logTag3, "@@@@ PhotoBrowserController: activate.");
        super.activate();
        setBottomBarListener(this.uploadListener);
    }

    public TopBarController.ModuleInfo getTopBarSpec() {
        // Built once and cached; unlike the music page, no top bar mode is set.
        if (this.topBarSpec == null) {
            this.topBarSpec = new TopBarController.ModuleInfo();
            this.topBarSpec.moduleName = "huf.PhotoBrowserController";
        }
        return this.topBarSpec;
    }

    public void gotoCLCloud() {
        super.gotoCLCloud();
        this.topBar.openCloudView(TopBarController.CloudType.CLOUD_OTHER);
    }

    public void showHideBottomBar(final boolean show) {
        super.showHideBottomBar(show);
        // The tab refresh is posted to the UI thread after the base call, and is skipped when
        // there is no bottom bar or the page is not at the playlist root.
        HufHost.runOnUiThread(mHufHost, new Runnable() {
            public final void run() {
                if (PhotoBrowserController.this.mBottomBar == null)
                    return;
                if (PhotoBrowserController.this.mIsPlaylistRoot) {
                    PhotoBrowserController.this.mBottomBar.updateTabSelection();
                }
            }
        });
    }

    @JavascriptInterface
    public void setLastPhotoFolderIndex(int i){
            Log.i(logTag3, "setLastPhotoFolderIndex: "+i + " called from JS");
            getLayoutManager().setLastPhotoFolderIndex(i);
    }

    public final void onBottomBarStyleChanged(boolean visible, String style){
        super.onBottomBarStyleChanged(visible, style);
    }
}
