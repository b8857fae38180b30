/*
 * Root node that holds the Android context and, on request, adds a music or a video browsing
 * child, each attached to this node's host. attach must run before either enable method, because
 * each new child is attached with the host stored at that time. The boolean fields record which
 * children were added.
 */
package com.torletro.spark.albumart;

import android.content.Context;

import com.torletro.huf4android.HufHost;
import com.torletro.spark.browse.DispatchNode;
import com.torletro.util.ReflectiveLog;

public class LocalMediaManager extends DispatchNode {

    public static final String TAG = "e";

    /**
     * Passed to each child handler's constructor.
     */
    public Context context = null;

    /**
     * Set to true by the matching enable method.
     */
    public boolean photoEnabled = false;

    public boolean videoEnabled = false;

    public boolean musicEnabled = false;

    public LocalMediaManager(final Context context, final String id, final String title) {
        super(id, title);
        this.context = context;
    }

    /**
     * Only stores the host, for later use by the enable methods.
     */
    @Override
    final public void attach(final HufHost hufHost) {
        this.hufHost = hufHost;
    }

    /**
     * Each call builds and adds a new music child with id "music", so calling it twice adds two
     * children.
     */
    public final void enableMusicHandler(final String musicTitle, final String friendlyName, final String defaultGrp, final String defaultOrd, final String nameSuffix) {
        ReflectiveLog.logWithLevel("d", TAG, "[enableMusicHandler]");
        final DispatchNode musicHandler = new MediaStoreMusicHandler(context, "music", musicTitle, friendlyName, defaultGrp, defaultOrd, nameSuffix);
        musicHandler.attach(hufHost);
        this.addChild(musicHandler);
        musicEnabled = true;
    }

    /**
     * Adds a video browser with id "video" in the same way as the music handler.
     */
    public final void enableVideoHandler(final String videoTitle, final String friendlyName, final String defaultSelection) {
        ReflectiveLog.logWithLevel("d", TAG, "[enableVideoHandler]");
        final DispatchNode browser = new VideoBrowser(context, "video", videoTitle, friendlyName, defaultSelection);
        browser.attach(hufHost);
        this.addChild(browser);
        videoEnabled = true;
    }
}
