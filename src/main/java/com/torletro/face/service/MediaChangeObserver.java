/*
 * Content observer that starts the face detection service through App on each change, unless App
 * reports it running, so bursts of notifications during a scan start nothing new.
 */
package com.torletro.face.service;

import android.database.ContentObserver;
import android.os.Handler;

import com.torletro.huf4android.App;

/**
 * Watches the media store images while the faces page is shown: a change starts the face scan,
 * which picks up new photos and cleans deleted ones.
 */
public final class MediaChangeObserver extends ContentObserver {

    public MediaChangeObserver() {
        // A Handler built with no arguments uses the constructing thread's looper, so onChange is
        // delivered on that thread and that thread must have a looper.
        super(new Handler());
    }

    @Override
    public void onChange(boolean selfChange) {
        if (!App.isFaceDetectServiceRunning()) {
            App.startFaceDetectService();
        }
    }
}
