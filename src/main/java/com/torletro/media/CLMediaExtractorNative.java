/*
 * Adapts a platform MediaExtractor to the CLMediaExtractor.ExtractorAPI interface by forwarding
 * each call unchanged to the wrapped instance. wrap picks the subclass from the running SDK level:
 * on JELLY_BEAN_MR2 (API 18) and newer it returns ExtractorAPI_18, which adds getPsshInfo, and
 * older devices get ExtractorAPI_16 with the base set. Both subclasses share the one mExtractor
 * field set in the constructor, so the wrapper keeps no state of its own. The required call order
 * (data source first, release last) is the wrapped MediaExtractor's own.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;

abstract class CLMediaExtractorNative implements CLMediaExtractor.ExtractorAPI {
    /**
     * Rejects null here so a missing extractor fails at creation instead of on the first forwarded
     * call.
     */
    static CLMediaExtractorNative wrap(MediaExtractor extractor) {
        if (extractor == null)
            throw new NullPointerException("extractor is null");

        // On SDK 17, for example, this yields ExtractorAPI_16, which does not implement
        // CLMediaExtractor.ExtractorAPI_18, so callers must check the type before using
        // getPsshInfo.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                new ExtractorAPI_18(extractor) :
                new ExtractorAPI_16(extractor);
    }

    static class ExtractorAPI_16 extends CLMediaExtractorNative {
        /**
         * Protected so the API 18 subclass forwards to the same instance without holding a second
         * reference.
         */
        protected final MediaExtractor mExtractor;

        ExtractorAPI_16(MediaExtractor extractor) {
            mExtractor = extractor;
        }

        @Override
        public void setDataSource(Context context, Uri uri, Map<String, String> headers)
                throws IOException {
            mExtractor.setDataSource(context, uri, headers);
        }

        @Override
        public void setDataSource(String path, Map<String, String> headers) throws IOException {
            mExtractor.setDataSource(path, headers);
        }

        @Override
        public void setDataSource(String path) throws IOException {
            mExtractor.setDataSource(path);
        }

        @Override
        public void setDataSource(FileDescriptor fd) throws IOException {
            mExtractor.setDataSource(fd);
        }

        @Override
        public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            mExtractor.setDataSource(fd, offset, length);
        }

        @Override
        public void release() {
            // The reference is kept after release, so this wrapper must not be used once the
            // wrapped extractor is released.
            mExtractor.release();
        }

        @Override
        public int getTrackCount() {
            return mExtractor.getTrackCount();
        }

        @Override
        public MediaFormat getTrackFormat(int index) {
            return mExtractor.getTrackFormat(index);
        }

        @Override
        public void selectTrack(int index) {
            mExtractor.selectTrack(index);
        }

        @Override
        public void unselectTrack(int index) {
            mExtractor.unselectTrack(index);
        }

        @Override
        public void seekTo(long timeUs, int mode) {
            mExtractor.seekTo(timeUs, mode);
        }

        @Override
        public boolean advance() {
            return mExtractor.advance();
        }

        @Override
        public int readSampleData(ByteBuffer byteBuf, int offset) {
            // Returns the number of bytes written at offset, or a negative value when no sample is
            // left, exactly as MediaExtractor reports it.
            return mExtractor.readSampleData(byteBuf, offset);
        }

        @Override
        public int getSampleTrackIndex() {
            return mExtractor.getSampleTrackIndex();
        }

        @Override
        public long getSampleTime() {
            return mExtractor.getSampleTime();
        }

        @Override
        public int getSampleFlags() {
            return mExtractor.getSampleFlags();
        }

        @Override
        public boolean getSampleCryptoInfo(MediaCodec.CryptoInfo info) {
            return mExtractor.getSampleCryptoInfo(info);
        }

        @Override
        public long getCachedDuration() {
            return mExtractor.getCachedDuration();
        }

        @Override
        public boolean hasCacheReachedEndOfStream() {
            return mExtractor.hasCacheReachedEndOfStream();
        }
    }

    /**
     * The annotation only tells lint this class needs API 18; wrap is what keeps it from being
     * built on older devices.
     */
    @TargetApi(value = 18)
    static class ExtractorAPI_18 extends ExtractorAPI_16 implements CLMediaExtractor.ExtractorAPI_18 {
        ExtractorAPI_18(MediaExtractor extractor) {
            super(extractor);
        }

        @Override
        public Map<UUID, byte[]> getPsshInfo() {
            // getPsshInfo exists on MediaExtractor only from API 18, which is why it is forwarded
            // here and not in ExtractorAPI_16.
            return mExtractor.getPsshInfo();
        }
    }
}
