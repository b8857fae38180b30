/*
 * Works on one DVD-Video folder, and setDvdDirectory must be called first. It resolves the
 * VIDEO_TS folder, picks the title set with the largest total VOB size and records that set's
 * parts in order. getExtractor then opens part 1 with the first audio or video track selected, and
 * remembers each extractor so stop can release it. getAudioAttributes reads per-stream records
 * from the title set's IFO file.
 */
package com.torletro.media.dvd;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the main title of a DVD-Video folder (the title set with the most video data) and opens
 * its streams.
 */
public class DvdNavigator {
    private static final String TAG = "DvdNavigator";
    /**
     * Matches a two-digit title set and a part from 1 to 9, in any case; for example, vts_01_1.vob
     * gives 01 and 1, while part 0 files never match.
     */
    private static final Pattern VOB = Pattern.compile("VTS_(\\d\\d)_([1-9])\\.VOB", Pattern.CASE_INSENSITIVE);

    /** Audio stream attributes from the title set's IFO file. */
    public static final class AudioAttributes {
        public final String mime;
        public final int channelCount;
        public final String language;

        AudioAttributes(String mime, int channelCount, String language) {
            this.mime = mime;
            this.channelCount = channelCount;
            this.language = language;
        }
    }

    private File mVideoTs;
    private String mTitleSet;
    private final List<File> mTitleVobs = new ArrayList<File>();
    private final List<MediaExtractor> mOpened = new ArrayList<MediaExtractor>();

    /** path is the VIDEO_TS folder or the folder that holds it. */
    public void setDvdDirectory(String path) {
        File dir = new File(path);
        // Accepts the VIDEO_TS folder itself, matched in any case, or its parent; without a
        // VIDEO_TS folder it throws IllegalArgumentException.
        if (!"VIDEO_TS".equalsIgnoreCase(dir.getName()))
            dir = new File(dir, "VIDEO_TS");
        if (!dir.isDirectory())
            throw new IllegalArgumentException("No VIDEO_TS folder in " + path);
        mVideoTs = dir;
        findMainTitle();
    }

    /**
     * For each VOB it sums the sizes of all VOBs in the same title set and keeps a sum only if it
     * is strictly larger, so ties go to the set met first in listFiles order. For example, set 01
     * with two 1 GB parts beats set 02 with one 1.5 GB part.
     */
    private void findMainTitle() {
        final File[] files = mVideoTs.listFiles();
        String best = null;
        long bestSize = -1;
        if (files != null) {
            for (File f : files) {
                final Matcher m = VOB.matcher(f.getName());
                if (!m.matches())
                    continue;
                long size = 0;
                for (File g : files) {
                    final Matcher n = VOB.matcher(g.getName());
                    if (n.matches() && n.group(1).equals(m.group(1)))
                        size += g.length();
                }
                if (size > bestSize) {
                    bestSize = size;
                    best = m.group(1);
                }
            }
        }
        // A null listing, or a folder without matching VOBs, throws IllegalStateException.
        if (best == null)
            throw new IllegalStateException("No title set in " + mVideoTs);
        mTitleSet = best;
        mTitleVobs.clear();
        // Parts are added in number order, one regular file per part, and missing numbers are
        // skipped; for example, parts 1 and 3 give a two-entry list.
        for (int part = 1; part <= 9; part++) {
            for (File vob : files) {
                final Matcher m = VOB.matcher(vob.getName());
                if (m.matches() && m.group(1).equals(best)
                        && m.group(2).equals(String.valueOf(part)) && vob.isFile()) {
                    mTitleVobs.add(vob);
                    break;
                }
            }
        }
    }

    /**
     * Opens the main title's first part with the first track of the given stream selected.
     */
    public MediaExtractor getExtractor(DvdStream stream) {
        if (mTitleVobs.isEmpty())
            throw new IllegalStateException("setDvdDirectory() must be called first");
        final MediaExtractor extractor = new MediaExtractor();
        try {
            // Only the first part is opened; on failure the extractor is released before the
            // exception leaves.
            extractor.setDataSource(mTitleVobs.get(0).getPath());
        } catch (IOException e) {
            extractor.release();
            throw new IllegalStateException("Cannot open " + mTitleVobs.get(0), e);
        }
        // Audio looks for an audio/ MIME prefix, and every other stream value looks for video/.
        final String prefix = stream == DvdStream.Audio ? "audio/" : "video/";
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            final MediaFormat format = extractor.getTrackFormat(i);
            final String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                extractor.selectTrack(i);
                synchronized (mOpened) {
                    mOpened.add(extractor);
                }
                return extractor;
            }
        }
        // With no track of the wanted kind, the extractor is released and nothing is recorded.
        extractor.release();
        throw new IllegalStateException("No " + stream + " stream in the title");
    }

    /**
     * Reads the attributes of audio stream number stream from VTS_nn_0.IFO; null when unreadable.
     */
    public AudioAttributes getAudioAttributes(long stream) {
        if (mTitleSet == null)
            return null;
        // The IFO name is matched against the folder listing ignoring case; if no file matches,
        // opening the default name fails and the method returns null.
        File ifo = new File(mVideoTs, "VTS_" + mTitleSet + "_0.IFO");
        final File[] files = mVideoTs.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].getName().equalsIgnoreCase(ifo.getName()))
                ifo = files[i];
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(ifo, "r");
            file.seek(0x202);
            // The stream count is the unsigned 16-bit value at 0x202. Each stream's 8-byte record
            // starts at 0x204 + 8 * stream, for example 0x214 for stream 2.
            final int count = file.readUnsignedShort();
            if (stream < 0 || stream >= count)
                return null;
            file.seek(0x204 + 8 * stream);
            final byte[] attr = new byte[8];
            file.readFully(attr);
            final String mime;
            // The top three bits of byte 0 pick the MIME type, and the low three bits of byte 1
            // plus one give the channel count. Bytes 2 and 3 are read as the language only when
            // bits 0x0c of byte 0 equal 0x04; otherwise the language is und.
            switch ((attr[0] >> 5) & 0x7) {
                case 0: mime = "audio/ac3"; break;
                case 2:
                case 3: mime = "audio/mpeg-L2"; break;
                case 4: mime = "audio/raw"; break;
                case 6: mime = "audio/dts"; break;
                default: mime = "audio/unknown"; break;
            }
            final int channels = (attr[1] & 0x7) + 1;
            final String language = (attr[0] & 0x0c) == 0x04
                    ? new String(new char[] {(char) attr[2], (char) attr[3]}) : "und";
            return new AudioAttributes(mime, channels, language);
        } catch (IOException e) {
            Log.w(TAG, "getAudioAttributes", e);
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Releases the streams opened by getExtractor. */
    public void stop() {
        // Every extractor returned by getExtractor is released here, so callers must not use one
        // after stop.
        synchronized (mOpened) {
            for (MediaExtractor extractor : mOpened)
                extractor.release();
            mOpened.clear();
        }
    }
}
