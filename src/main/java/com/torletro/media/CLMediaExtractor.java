/*
 * Thin facade that forwards every demuxer call to the ExtractorAPI chosen at creation. All create
 * methods wrap a platform MediaExtractor, open the DataSource and release the extractor if opening
 * fails, so a caller gets either an opened extractor or an exception. setDataSource picks the
 * overload from the DataSource fields that are set, and strips the CL- headers before anything
 * reaches the network layer.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A demuxer with the MediaExtractor API, backed by an {@link ExtractorAPI} implementation.
 */
public class CLMediaExtractor {
    private static final String TAG = "CLMediaExtractor";

    /** The MediaExtractor calls an extractor implementation provides. */
    public interface ExtractorAPI {
        void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException;

        void setDataSource(String path, Map<String, String> headers) throws IOException;

        void setDataSource(String path) throws IOException;

        void setDataSource(FileDescriptor fd) throws IOException;

        void setDataSource(FileDescriptor fd, long offset, long length) throws IOException;

        void release();

        int getTrackCount();

        MediaFormat getTrackFormat(int index);

        void selectTrack(int index);

        void unselectTrack(int index);

        void seekTo(long timeUs, int mode);

        boolean advance();

        int readSampleData(ByteBuffer byteBuf, int offset);

        int getSampleTrackIndex();

        long getSampleTime();

        int getSampleFlags();

        boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info);

        long getCachedDuration();

        boolean hasCacheReachedEndOfStream();
    }

    /** API 18 additions. */
    @TargetApi(18)
    public interface ExtractorAPI_18 extends ExtractorAPI {
        Map<UUID, byte[]> getPsshInfo();
    }

    private final ExtractorAPI mImpl;
    /**
     * Last status given to onStatusChanged, shown in its log line.
     */
    private int mStatus;

    CLMediaExtractor(ExtractorAPI impl) {
        mImpl = impl;
    }

    /**
     * Opens the source with the extractor that suits it. This build demuxes with the platform
     * extractor.
     */
    public static CLMediaExtractor create(DataSource dataSource) {
        return createNative(dataSource);
    }

    /**
     * Opens the source with the extended (FFmpeg) demuxer. That demuxer is not part of this
     * build, so the platform extractor is used.
     */
    public static CLMediaExtractor createExtras(DataSource dataSource) {
        Log.w(TAG, "Extended extractor is not available, using the platform extractor.");
        return createNative(dataSource);
    }

    /** Opens the source with the platform MediaExtractor. */
    public static CLMediaExtractor createNative(DataSource dataSource) {
        final CLMediaExtractor extractor =
                new CLMediaExtractor(CLMediaExtractorNative.wrap(new MediaExtractor()));
        // Opening can throw checked and unchecked errors. Both paths release the new extractor
        // before rethrowing, so a failed open leaves nothing allocated.
        try {
            extractor.setDataSource(dataSource);
        } catch (IOException e) {
            extractor.release();
            // The IOException is wrapped as an unchecked IllegalArgumentException, so the create
            // methods declare no checked exception.
            throw new IllegalArgumentException("Cannot open data source", e);
        } catch (RuntimeException e) {
            extractor.release();
            throw e;
        }
        return extractor;
    }

    /** The private CL-* headers are for the engines and are not sent to the server. */
    private static Map<String, String> requestHeaders(Map<String, String> headers) {
        // Fills a new map, so the caller's headers stay unchanged. The prefix match is
        // case-sensitive, so a lower-case cl- key is kept. Example: {CL-Content-Type, Cookie}
        // gives {Cookie}.
        final Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (!e.getKey().startsWith("CL-"))
                result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    private void setDataSource(DataSource ds) throws IOException {
        // A file descriptor takes priority over both uri and path.
        if (ds.fd != null) {
            // A negative length means up to the end. Offset 100 with length -1 reads from 100 with
            // Long.MAX_VALUE as the length; offset 0 with length -1 uses the plain descriptor
            // overload.
            if (ds.offset > 0 || ds.length >= 0)
                mImpl.setDataSource(ds.fd, ds.offset, ds.length >= 0 ? ds.length : Long.MAX_VALUE);
            else
                mImpl.setDataSource(ds.fd);
        } else if (ds.uri != null && ds.context != null && ds.path == null) {
            // The uri is used only with a context and no path; when a path is also set, the path
            // branch below wins.
            mImpl.setDataSource(ds.context, ds.uri, requestHeaders(ds.headers));
        } else if (ds.path != null) {
            final Map<String, String> headers = requestHeaders(ds.headers);
            // When stripping leaves no headers, the plain path overload is used.
            if (headers.isEmpty())
                mImpl.setDataSource(ds.path);
            else
                mImpl.setDataSource(ds.path, headers);
        } else {
            // Reached when there is no descriptor, no path and no usable uri and context pair.
            throw new IllegalArgumentException("Empty data source");
        }
    }

    /**
     * Told by the engine when playback changes state (1 = stopped); kept for extractors that
     * throttle their reading.
     */
    public void onStatusChanged(int status) {
        Log.d(TAG, "status " + mStatus + " -> " + status);
        mStatus = status;
    }

    public void release() {
        mImpl.release();
    }

    public int getTrackCount() {
        return mImpl.getTrackCount();
    }

    public MediaFormat getTrackFormat(int index) {
        return mImpl.getTrackFormat(index);
    }

    public void selectTrack(int index) {
        mImpl.selectTrack(index);
    }

    public void unselectTrack(int index) {
        mImpl.unselectTrack(index);
    }

    public void seekTo(long timeUs, int mode) {
        mImpl.seekTo(timeUs, mode);
    }

    public boolean advance() {
        return mImpl.advance();
    }

    public int readSampleData(ByteBuffer byteBuf, int offset) {
        return mImpl.readSampleData(byteBuf, offset);
    }

    public int getSampleTrackIndex() {
        return mImpl.getSampleTrackIndex();
    }

    public long getSampleTime() {
        return mImpl.getSampleTime();
    }

    public int getSampleFlags() {
        return mImpl.getSampleFlags();
    }
}
