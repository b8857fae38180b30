/*
 * Builds timed-text sources from a subtitle or media file, choosing the kind by the file path's
 * extension. A .srt or .smi file gives one source parsed from the given stream, and an .mp4 file
 * gives one source for each 3GPP timed-text track its extractor reports. Each source keeps its
 * subtitles in an Integer-keyed sorted map. The nearest, next and previous lookups search that
 * map's keys directly. getSubtitleAt builds an index of start and end boundaries on its first call
 * and answers from it afterwards. Results are unmodifiable lists, or one shared empty list when
 * nothing is found or extraction fails.
 */
package com.torletro.media;

import android.annotation.SuppressLint;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.torletro.media.utility.CLUtility;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public abstract class CLTimedTextSource {
    private static final String TAG = "CLTimedTextSource";
    
    /**
     * Shared immutable empty result returned whenever no source is produced.
     */
    private static final List<CLTimedTextSource> EMPTY_SOURCES =
            Collections.emptyList();

    /**
     * Wraps the descriptor in a stream; the File argument alone decides how the input is treated.
     */
    public static List<CLTimedTextSource> create(
            FileDescriptor fd, File file, Charset cs) {
        return create(new FileInputStream(fd), file, cs);
    }
    
    /**
     * Only the extension of the path matters. For srt or smi the stream is parsed. For mp4 the
     * stream is ignored and the file is reopened by its path. Anything else gives the empty list.
     */
    public static List<CLTimedTextSource> create(
            InputStream is, File file, Charset cs) {
        if (isSupportedExternalFile(file.getPath())) {
            return createExternal(is, file.getName(), cs);
        } else if (isSupportedEmbeddedFile(file.getPath())) {
            return createEmbedded(file, cs);
        }

        return EMPTY_SOURCES;
    }

    private static List<CLTimedTextSource> createExternal(
            InputStream is, String name, Charset cs) {
        List<CLTimedTextSource> reval = new ArrayList<CLTimedTextSource>();

        // Locale.US keeps the lower-casing independent of the device locale, so "MOVIE.SMI" yields
        // "smi" even where a locale maps "I" to a dotless "ı".
        String ext = CLUtility.getFileExtension(name).toLowerCase(Locale.US);
        if ("srt".equals(ext)) {
            reval.add(new SRTSource(is, cs));
        } else if ("smi".equals(ext)) {
            reval.add(new SAMISource(is, cs));
        }

        if (reval.isEmpty()) {
            return EMPTY_SOURCES;
        } else {
            return Collections.unmodifiableList(reval);
        }
    }

    @SuppressLint("InlinedApi")
    private static List<CLTimedTextSource> createEmbedded(File file, Charset cs) {
        CLMediaExtractor ex = null;

        try {
            String ext = CLUtility.getFileExtension(file.getPath())
                    .toLowerCase(Locale.US);
            if (!"mp4".equals(ext)) {
                return EMPTY_SOURCES;
            }

            // The 3GPP timed-text MIME type travels as a header on the data source built from the
            // file path.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("CL-Content-Type", ContentType.MEDIA_MIMETYPE_TEXT_3GPP);

            ex = CLMediaExtractor.create(
                    new DataSource.Builder(file.getPath()).headers(headers).build());
            List<CLTimedTextSource> sources = new ArrayList<CLTimedTextSource>();
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat fmt = ex.getTrackFormat(i);

                // Only tracks whose format is 3GPP timed text become sources; other tracks are
                // skipped.
                if (CLMediaFormat.typeIs(fmt, ContentType.MEDIA_MIMETYPE_TEXT_3GPP)) {
                    // The track is selected and rewound before its source is constructed. It is
                    // unselected in finally, even if construction throws, so each later matching
                    // track is handled with only itself selected.
                    ex.selectTrack(i);
                    try {
                        ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        sources.add(new TTXTExtractorSource(ex, cs));
                    } finally {
                        ex.unselectTrack(i);
                    }
                }
            }

            return sources.isEmpty() ? EMPTY_SOURCES : Collections.unmodifiableList(sources);
        } catch (Throwable th) {
            Log.w(TAG, "Failed to extract timed text tracks from " +
                    file.getPath());
        } finally {
            // Runs on every exit path; for a non-mp4 path ex is still null and nothing is
            // released.
            if (ex != null) ex.release();
        }

        return EMPTY_SOURCES;
    }

    private static boolean isSupportedExternalFile(String path) {
        String ext = CLUtility.getFileExtension(path).toLowerCase(Locale.US);
        return "srt".equals(ext) || "smi".equals(ext);
    }

    private static boolean isSupportedEmbeddedFile(String path) {
        String ext = CLUtility.getFileExtension(path).toLowerCase(Locale.US);
        return "mp4".equals(ext);
    }
    
    /**
     * All subtitles of this source, ordered by key, for the lookup methods and for building the
     * index.
     */
    protected final NavigableMap<Integer, Subtitle> mSubtitles =
            new TreeMap<Integer, Subtitle>();
    /**
     * Built lazily by the first getSubtitleAt call and never rebuilt, so later changes to
     * mSubtitles are not reflected in it.
     */
    private NavigableMap<Integer, List<Subtitle>> mIndex;

    public abstract String getContentType();

    public String getLanguage() {
        return "und";
    }
    
    /**
     * Returns null on an empty map, and the only candidate when just one side exists. Otherwise it
     * returns whichever key is closer, with ties going to the ceiling. With keys 1000 and 3000,
     * time 2000 gives 3000 and time 1500 gives 1000; an exact key match is both floor and ceiling.
     */
    public Subtitle getNearestSubtitle(int timeMS){
    	if (mSubtitles.ceilingKey(timeMS) != null || mSubtitles.floorKey(timeMS) != null) {
    		if (mSubtitles.ceilingKey(timeMS) == null) {
    			return mSubtitles.get(mSubtitles.floorKey(timeMS));
    		} else {
        		if (mSubtitles.floorKey(timeMS) == null) {
        			return mSubtitles.get(mSubtitles.ceilingKey(timeMS));
        		}
    		}
    	} else {
    		return null;
    	}
    	if (Math.abs(mSubtitles.ceilingKey(timeMS).intValue() - timeMS) <= Math.abs(mSubtitles.floorKey(timeMS).intValue() - timeMS)) {
    		return mSubtitles.get(mSubtitles.ceilingKey(timeMS));
    	} else {
    		return mSubtitles.get(mSubtitles.floorKey(timeMS));
    	}
    }
    
    /**
     * ceilingKey includes an exact match, so a subtitle keyed exactly at timeMS counts as "next".
     */
    public Subtitle getNextSubtitle(int timeMS){
    	if (mSubtitles.ceilingKey(timeMS) == null) {
    		return null;
    	} else {
    		return mSubtitles.get(mSubtitles.ceilingKey(timeMS));
    	}
    }
    
    /**
     * floorKey includes an exact match, so a subtitle keyed exactly at timeMS counts as
     * "previous".
     */
    public Subtitle getPreviousSubtitle(int timeMS){
    	if (mSubtitles.floorKey(timeMS) == null) {
    		return null;
    	} else {
    		return mSubtitles.get(mSubtitles.floorKey(timeMS));
    	}
    }

    /**
     * The floor entry is the last boundary at or before timeMS. Asking for the ceiling of timeMS +
     * 1 finds the first boundary strictly after it. The result therefore covers the half-open
     * interval [floor, ceiling) together with the subtitles active there.
     */
    public final SubtitleSet getSubtitleAt(int timeMS) {
        if (mIndex == null) mIndex = createIndex(mSubtitles);

        Map.Entry<Integer, List<Subtitle>> floor = mIndex.floorEntry(timeMS);
        Integer ceiling = mIndex.ceilingKey(timeMS + 1);

        // Before the first boundary no subtitle is active; the empty set spans from 0 to the first
        // boundary, or to Integer.MAX_VALUE if the index is empty.
        if (floor == null) {
            return new SubtitleSet(0, (ceiling != null) ? ceiling : Integer.MAX_VALUE);
        } else if (floor.getValue().isEmpty()) {
            return new SubtitleSet(floor.getKey(),
                    (ceiling != null) ? ceiling : Integer.MAX_VALUE);
        } else {
            List<Subtitle> subtitles = floor.getValue();
            // The first time an entry is read, its ArrayList is replaced in the index by an
            // unmodifiable view. Callers then cannot change the index, and later reads skip this
            // step.
            if (subtitles instanceof ArrayList) {
                if (subtitles.isEmpty()) {
                    subtitles = SubtitleSet.EMPTY;
                } else {
                    subtitles = Collections.unmodifiableList(subtitles);
                }
                mIndex.put(floor.getKey(), subtitles);
            }
            
            // ceiling is non-null here: some subtitle in this list ends at a boundary after floor,
            // and no boundary lies between floor and timeMS.
            return new SubtitleSet(floor.getKey(), ceiling, subtitles);
        }
    }
    
    /**
     * First pass: an empty list for every distinct start and end time. Second pass: each subtitle
     * is added to every boundary in [start, end). For A 1000–3000 and B 2000–4000 this gives
     * 1000:[A], 2000:[A,B], 3000:[B], 4000:[]. A subtitle with start equal to end lands in no
     * list; start after end makes subMap throw IllegalArgumentException.
     */
    protected static NavigableMap<Integer, List<Subtitle>> createIndex(
            NavigableMap<Integer, Subtitle> subtitles) {
        // scan through the timed texts, making a map of milliseconds to the
        // list of timed texts active at that time
        NavigableMap<Integer, List<Subtitle>> index =
                new TreeMap<Integer, List<Subtitle>>();
        for (Map.Entry<Integer, Subtitle> entry : subtitles.entrySet()) {
            Integer start = entry.getValue().getStartTimeMS();
            if (!index.containsKey(start)) {
                index.put(start, new ArrayList<Subtitle>());
            }
            Integer end = entry.getValue().getEndTimeMS();
            if (!index.containsKey(end)) {
                index.put(end, new ArrayList<Subtitle>());
            }
        }

        for (Map.Entry<Integer, Subtitle> entry : subtitles.entrySet()) {
            Subtitle subtitle = entry.getValue();
            
            for (Map.Entry<Integer, List<Subtitle>> e : index.subMap(
                    subtitle.getStartTimeMS(), true, subtitle.getEndTimeMS(), false).entrySet()) {
                e.getValue().add(subtitle);
            }
        }

        return index;
    }

    /**
     * Immutable answer from getSubtitleAt: the subtitles active throughout one interval between
     * index boundaries.
     */
    public static class SubtitleSet {
        private static final List<Subtitle> EMPTY =
                Collections.emptyList();

        private final List<Subtitle> mSubtitles;
        private final int mStart;
        private final int mEnd;

        public List<Subtitle> getSubtitles() {
            return mSubtitles;
        }

        public int getStart() {
            return mStart;
        }

        public int getEnd() {
            return mEnd;
        }

        /**
         * Half-open: the end time belongs to the next interval.
         */
        public boolean inInterval(int timeMS) {
            return (timeMS >= mStart && timeMS < mEnd);
        }

        /**
         * Identity comparison works because the constructor replaces every null or empty list with
         * EMPTY.
         */
        public boolean isEmpty() {
            return mSubtitles == EMPTY;
        }

        private SubtitleSet(int start, int end, List<Subtitle> subtitles) {
            mSubtitles = ((subtitles == null) || subtitles.isEmpty()) ?
                    EMPTY : subtitles;
            mStart = start;
            mEnd = end;
        }

        private SubtitleSet(int start, int end) {
            this(start, end, EMPTY);
        }
    }

    public static class Subtitle {
        private final int mStartTime;
        private final int mEndTime;
        private String mText;
        private boolean mFiltered;

        /**
         * Null text is stored as "" and marked filtered, so getText never converts it.
         */
        Subtitle(String text, int start, int end) {
            if (text != null) {
                mText = text;
            } else {
                mText = "";
                mFiltered = true;
            }
            mStartTime = start;
            mEndTime = end;
        }

        public int getStartTimeMS() {
            return mStartTime;
        }

        public int getEndTimeMS() {
            return mEndTime;
        }

        /**
         * The conversion to plain text runs once on first access; the converted text replaces the
         * stored text.
         */
        public String getText() {
            if (!mFiltered) {
                mText = CLUtility.makeSubtitlePlainText(mText);
                mFiltered = true;
            }
            return mText;
        }
        
        /**
         * Zero-length and reversed intervals are invalid; only start strictly before end passes.
         */
        public boolean isValid(){
        	if (mStartTime < mEndTime) {
        		return true;
        	} else {
        		return false;
        	}
        }

        @Override
        public String toString() {
            return getText();
        }
    }
}
