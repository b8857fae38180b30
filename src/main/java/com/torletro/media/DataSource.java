/*
 * Immutable description of a stream source, filled by one of three Builder constructors: a path, a
 * Context and Uri, or a file descriptor. offset defaults to 0 and length to -1. The headers are
 * copied into an unmodifiable map that is empty when none were given, so getHeader then returns
 * null.
 */
package com.torletro.media;

import android.content.Context;
import android.net.Uri;

import java.io.FileDescriptor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Where a stream comes from: a path or URL, a content Uri, or a file descriptor (with an optional
 * range), plus the request headers.
 */
public final class DataSource {
    /** The path or URL; null for Uri and file-descriptor sources. */
    public final String path;
    final Context context;
    final Uri uri;
    final FileDescriptor fd;
    final long offset;
    final long length;
    final Map<String, String> headers;

    private DataSource(Builder builder) {
        path = builder.mPath;
        context = builder.mContext;
        uri = builder.mUri;
        fd = builder.mFd;
        offset = builder.mOffset;
        length = builder.mLength;
        // Copying means later changes to the caller's map do not reach this source.
        headers = builder.mHeaders == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(builder.mHeaders));
    }

    /** The header value, or null when it is absent. */
    String getHeader(String name) {
        return headers.get(name);
    }

    public static final class Builder {
        private String mPath;
        private Context mContext;
        private Uri mUri;
        private FileDescriptor mFd;
        private long mOffset;
        private long mLength = -1;
        private Map<String, String> mHeaders;

        public Builder(String path) {
            mPath = path;
        }

        public Builder(Context context, Uri uri) {
            mContext = context;
            mUri = uri;
            // file:// and plain paths are kept as paths, so extension based checks still work.
            if (uri != null && (uri.getScheme() == null || "file".equals(uri.getScheme())))
                mPath = uri.getPath();
        }

        /**
         * A descriptor source has no path; offset and length select a range of the file.
         */
        public Builder(FileDescriptor fd) {
            mFd = fd;
        }

        public Builder headers(Map<String, String> headers) {
            mHeaders = headers;
            return this;
        }

        public Builder offset(long offset) {
            mOffset = offset;
            return this;
        }

        /** A negative length means up to the end of the file. */
        public Builder length(long length) {
            mLength = length;
            return this;
        }

        public DataSource build() {
            return new DataSource(this);
        }
    }
}
