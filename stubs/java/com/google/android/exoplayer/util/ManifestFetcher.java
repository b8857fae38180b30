// Stand-in for ExoPlayer r1 (not served): no engine, nothing is decoded or fetched.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;

/** Loads a streaming manifest. The stand-in loads none: it reports an error on the given looper. */
public final class ManifestFetcher<T> {
    private final String manifestUri;

    public ManifestFetcher(String manifestUri, DefaultUriDataSource dataSource, HlsPlaylistParser parser) {
        this.manifestUri = manifestUri;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        // The URI, data source and parser never cause a load here: the only outcome is
        // onSingleManifestError, posted to the given looper. ExoPlayer's fetcher loads and parses
        // the manifest and can call onSingleManifest.
        new Handler(callbackLooper).post(new Runnable() {
            @Override
            public void run() {
                callback.onSingleManifestError(new IOException("Streaming manifests are not loaded here: " + manifestUri));
            }
        });
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }
}
