/*
 * Music browser page built on the shared content browser. It picks list-style backgrounds when
 * showing a song list, puts the top bar in music mode, opens the album cloud view, accepts section
 * index tables, and forwards the last music folder index sent from JavaScript.
 */
package com.torletro.layout;

import android.webkit.JavascriptInterface;

import com.torletro.browser.ContentBrowserView;
import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;
import com.torletro.widget.TopBarController;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicBrowserController extends ContentBrowserView {

    private static final String logTag2 = "l";
    private TopBarController.ModuleInfo topBarSpec = null;

    public MusicBrowserController(HufHost hufHost) {
        super(hufHost, LayoutPage.MusicBrowser);
    }

    public int getBGDrawable() {
        // Grid view and the music and DMS folder data types keep the base background; compareTo ==
        // 0 is plain string equality and needs a non-null dataType.
        if ((this.viewMode == ContentBrowserView.ViewMode.Grid) || (this.dataType.compareTo("music_folder") == 0) || (this.dataType.compareTo("dms_folder") == 0)) {
            return super.getBGDrawable();
        }
        AppPreferences prefs = AppPreferences.getInstance(App.getAppContext());
        int i = -1;
        if (prefs != null) {
            i = prefs.getBackgroundID();
        }
        // A missing preferences instance or a stored -1 falls back to the music list body
        // background.
        if (i == -1) {
            i = R.drawable.musiclist_body_bg;
        }
        return i;
    }

    public int getHeadBGDrawable() {
        if ((this.viewMode == ContentBrowserView.ViewMode.Grid) || (this.dataType.compareTo("music_folder") == 0) || (this.dataType.compareTo("dms_folder") == 0)) {
            return 0;
        }
        AppPreferences prefs = AppPreferences.getInstance(App.getAppContext());
        int i = -1;
        if (prefs != null) {
            i = prefs.getBackgroundID();
        }
        // The header gets its own image only when no background is stored: -1 yields
        // musiclist_top_bg, while any stored id returns 0, as grid and folder modes do.
        if (i == -1) {
            i = R.drawable.musiclist_top_bg;
        }else{
            return 0;
        }
        return i;
    }

    public void deactivate() {
        super.deactivate();
        // Resets to grid after the base deactivation, so the next visit starts in grid mode with
        // the base backgrounds.
        this.viewMode = ContentBrowserView.ViewMode.Grid;
    }

    public TopBarController.ModuleInfo getTopBarSpec() {
        // Built once and cached; later calls return the same object.
        if (this.topBarSpec == null) {
            this.topBarSpec = new TopBarController.ModuleInfo();
            this.topBarSpec.moduleName = "huf.MusicBrowserController";
            this.topBarSpec.mode = TopBarController.ViewMode.MUSIC;
        }
        return this.topBarSpec;
    }

    public void gotoCLCloud() {
        super.gotoCLCloud();
        this.topBar.openCloudView(TopBarController.CloudType.CLOUD_ALBUM);
    }

    public void setSectionIndexer(HashMap<String, Integer> sectionIndexByName, HashMap<Integer, String> sectionNameByIndex, ArrayList<String> sectionTitles) {
        // Stores the given references directly, so later changes made by the caller to these
        // collections show through.
        this.sectionIndexByName = sectionIndexByName;
        this.sectionNameByIndex = sectionNameByIndex;
        this.sectionTitles = sectionTitles;
    }

    @JavascriptInterface
    public void setLastMusicFolderIndex(int i){
        getLayoutManager().setLastMusicFolderIndex(i);
    }
}
