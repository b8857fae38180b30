/*
 * Keeps per-category ad event counters (main, video, music, each with request, Fb success, fail
 * and impression, and AdMob success and fail) in one process-wide instance. It stores them as
 * KEY=value lines in a text file and mirrors each change into cells of an on-screen table. init
 * binds the table, chooses the default file path when none is set, and then calls load.
 * recordEvent raises one counter and pushes both its own cell and the matching total cell through
 * updateView, which posts the change to the main thread. save writes every counter back, but
 * nothing in this class calls it, so callers decide when counts reach the file.
 */
package com.torletro.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class AdStatsManager{
    public final String tag = AdStatsManager.class.getSimpleName();

    /**
     * Plain mutable holder of eighteen counters, six per category, all starting at zero, so a
     * fresh instance stands for an empty or missing file.
     */
    public final class AdStats {
        public int mainRequest = 0;
        public int mainFbSuccess = 0;
        public int mainFbFail = 0;
        public int mainAdMobSuccess = 0;
        public int mainAdMobFail = 0;
        public int mainFbImpression = 0;

        public int videoRequest = 0;
        public int videoFbSuccess = 0;
        public int videoFbFail = 0;
        public int videoAdMobSuccess = 0;
        public int videoAdMobFail = 0;
        public int videoFbImpression = 0;

        public int musicRequest = 0;
        public int musicFbSuccess = 0;
        public int musicFbFail = 0;
        public int musicAdMobSuccess = 0;
        public int musicAdMobFail = 0;
        public int musicFbImpression = 0;

        /**
         * Package-private: within this class, load always builds a new instance, while save and
         * recordEvent build one only when stats is still null.
         */
        AdStats() {
        }
    }

    /**
     * Integer ids that choose which group of counters recordEvent changes; any id other than 1, 2
     * or 3 reaches the default branch and is ignored.
     */
    static final class Category {
        public static final int MAIN = 1;
        public static final int VIDEO = 2;
        public static final int MUSIC = 3;

        private static final int[] all = {
                MAIN, VIDEO, MUSIC
        };

        /**
         * Returns a copy so a caller that edits the array cannot change the shared list.
         */
        public static int[] values() {
            return all.clone();
        }

        protected Category() {
        }
    }

    /**
     * The six event kinds; an id outside 1..6 matches no inner case in recordEvent, so nothing is
     * counted or shown.
     */
    static final class EventType {
        public static final int REQUEST          = 1;
        public static final int FB_SUCCESS       = 2;
        public static final int FB_FAIL          = 3;
        public static final int FB_IMPRESSION    = 4;
        public static final int ADMOB_SUCCESS    = 5;
        public static final int ADMOB_FAIL       = 6;

        private static final int[] all  = {
            REQUEST, FB_SUCCESS, FB_FAIL,
                    FB_IMPRESSION, ADMOB_SUCCESS, ADMOB_FAIL
        };

        /**
         * Copy for the same reason as Category.values.
         */
        public static int[] values() {
            return all.clone();
        }

        protected EventType() {
        }
    }

    /**
     * Lazily created single instance shared by every caller of getInstance.
     */
    private static AdStatsManager instance;

    /**
     * Synchronized so two threads arriving before the first creation still receive the same
     * object.
     */
    public static synchronized AdStatsManager getInstance() {
        if (instance == null)
            instance = new AdStatsManager();
        return instance;
    }

    public String   label        = "";
    /**
     * While null or empty, load returns at once; init fills in the default location only in that
     * case, so a path set before init is kept.
     */
    public String   filePath     = "";
    /**
     * Written by save. load uses readLine, which accepts \r\n, \n or \r, so a file edited with
     * other line endings still loads.
     */
    private String  lineSeparator  = "\r\n";
    /**
     * Set only from the file's SHOW_LOG entry and written back by save as 1 or 0.
     */
    public  boolean showLog      = false;
    /**
     * Null until load, save or recordEvent creates it; updateView does nothing while it is null.
     */
    public  AdStats stats        = null;

    /**
     * May stay null, in which case updateView draws nothing and counting still works.
     */
    public TableLayout table     = null;
    public Handler     handler   = null;

    /**
     * Binds the on-screen log table and loads the saved counts from
     * <storage>/collected_data/AdStats.txt; the table shows only when the file turns SHOW_LOG on.
     */
    public final synchronized void init(TableLayout logTable) {
        table = logTable;
        // Bound to the main looper so updateView can be called from any thread while the views are
        // touched only on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        if (filePath == null || filePath.isEmpty()) {
            File dir = new File(FileNames.getStoragePath(App.getAppContext()), "collected_data");
            // The result is ignored; when the folder already exists this does nothing and the path
            // below is still used.
            dir.mkdirs();
            filePath = new File(dir, "AdStats.txt").getPath();
        }
        // Runs before the visibility change so showLog already holds the file's value.
        load();
        if (table != null) {
            table.setVisibility(showLog ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resets all counts to zero and then fills them from the file, so a key that is missing stays
     * at zero and an unknown key is skipped. A missing file is created empty and the counts stay
     * zero, with showLog left as it was.
     */
    public final synchronized void load() {
        if (filePath == null || filePath.isEmpty()) {
            return;
        }

        // Replaced before reading so values from an earlier load do not carry over into counters
        // absent from the file.
        stats = new AdStats();

        File file = new File(filePath);
        if (!file.exists()) {
            try {
                // Returns in both branches, so a new empty file means all counters stay zero.
                file.createNewFile();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        FileReader reader        = null;
        BufferedReader bufReader = null;
        try {
            reader     = new FileReader(file);
            bufReader  = new BufferedReader(reader);

            String line;
            while ((line = bufReader.readLine()) != null) {
                // For example, "MAIN_REQUEST=12" gives ["MAIN_REQUEST", "12"]. "KEY=" drops its
                // trailing empty piece and is skipped as too short. In "A=1=2" only "1" is used.
                String[] splited  = line.split("=");
                if (splited.length < 2)
                    continue;
                final String val  = splited[1].trim();

                // A key that appears twice takes the value from its last line; keys match exactly
                // after trimming, so case matters.
                switch (splited[0].trim()) {
                    case "SHOW_LOG":
                        // Any value other than "1", such as "true" or "2", turns the table off.
                        showLog = val.equals("1");
                        break;
                    case "MAIN_REQUEST":
                        stats.mainRequest = parseCount(val);
                        break;
                    case "MAIN_FB_SUCCESS":
                        stats.mainFbSuccess = parseCount(val);
                        break;
                    case "MAIN_FB_FAIL":
                        stats.mainFbFail = parseCount(val);
                        break;
                    case "MAIN_ADMOB_SUCCESS":
                        stats.mainAdMobSuccess = parseCount(val);
                        break;
                    case "MAIN_ADMOB_FAIL":
                        stats.mainAdMobFail = parseCount(val);
                        break;
                    case "MAIN_FB_IMPRESSION":
                        stats.mainFbImpression = parseCount(val);
                        break;
                    case "VIDEO_REQUEST":
                        stats.videoRequest = parseCount(val);
                        break;
                    case "VIDEO_FB_SUCCESS":
                        stats.videoFbSuccess = parseCount(val);
                        break;
                    case "VIDEO_FB_FAIL":
                        stats.videoFbFail = parseCount(val);
                        break;
                    case "VIDEO_ADMOB_SUCCESS":
                        stats.videoAdMobSuccess = parseCount(val);
                        break;
                    case "VIDEO_ADMOB_FAIL":
                        stats.videoAdMobFail = parseCount(val);
                        break;
                    case "VIDEO_FB_IMPRESSION":
                        stats.videoFbImpression = parseCount(val);
                        break;
                    case "MUSIC_REQUEST":
                        stats.musicRequest = parseCount(val);
                        break;
                    case "MUSIC_FB_SUCCESS":
                        stats.musicFbSuccess = parseCount(val);
                        break;
                    case "MUSIC_FB_FAIL":
                        stats.musicFbFail = parseCount(val);
                        break;
                    case "MUSIC_ADMOB_SUCCESS":
                        stats.musicAdMobSuccess = parseCount(val);
                        break;
                    case "MUSIC_ADMOB_FAIL":
                        stats.musicAdMobFail = parseCount(val);
                        break;
                    case "MUSIC_FB_IMPRESSION":
                        stats.musicFbImpression = parseCount(val);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (bufReader != null)
                    bufReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites the whole file with SHOW_LOG and all eighteen counters. Order does not matter for
     * load, which matches by key. A null stats is replaced by zeros first, so the file then holds
     * all zeros.
     */
    public final synchronized void save() {
        if (stats == null) {
            stats = new AdStats();
        }

        FileWriter writer = null;
        try {
            // FileWriter without an append flag truncates the file, so each save fully replaces
            // the previous content.
            writer = new FileWriter(new File(filePath));

            writer.append("SHOW_LOG=" + (showLog ? 1 : 0) + lineSeparator);
            writer.append("MAIN_REQUEST=" + stats.mainRequest + lineSeparator);
            writer.append("MAIN_FB_SUCCESS=" + stats.mainFbSuccess + lineSeparator);
            writer.append("MAIN_FB_FAIL=" + stats.mainFbFail + lineSeparator);
            writer.append("MAIN_ADMOB_SUCCESS=" + stats.mainAdMobSuccess + lineSeparator);
            writer.append("MAIN_ADMOB_FAIL=" + stats.mainAdMobFail + lineSeparator);
            writer.append("MAIN_FB_IMPRESSION=" + stats.mainFbImpression + lineSeparator);
            writer.append("VIDEO_REQUEST=" + stats.videoRequest + lineSeparator);
            writer.append("VIDEO_FB_SUCCESS=" + stats.videoFbSuccess + lineSeparator);
            writer.append("VIDEO_FB_FAIL=" + stats.videoFbFail + lineSeparator);
            writer.append("VIDEO_ADMOB_SUCCESS=" + stats.videoAdMobSuccess + lineSeparator);
            writer.append("VIDEO_ADMOB_FAIL=" + stats.videoAdMobFail + lineSeparator);
            writer.append("VIDEO_FB_IMPRESSION=" + stats.videoFbImpression + lineSeparator);
            writer.append("MUSIC_REQUEST=" + stats.musicRequest + lineSeparator);
            writer.append("MUSIC_FB_SUCCESS=" + stats.musicFbSuccess + lineSeparator);
            writer.append("MUSIC_FB_FAIL=" + stats.musicFbFail + lineSeparator);
            writer.append("MUSIC_ADMOB_SUCCESS=" + stats.musicAdMobSuccess + lineSeparator);
            writer.append("MUSIC_ADMOB_FAIL=" + stats.musicAdMobFail + lineSeparator);
            writer.append("MUSIC_FB_IMPRESSION=" + stats.musicFbImpression + lineSeparator);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Raises exactly one counter and refreshes its row and the total row for that event kind;
     * nothing is saved here. For example, MAIN with FB_SUCCESS when mainFbSuccess is 2 makes it 3,
     * the main Fb success cell shows 3, and the total success cell shows getTotalSuccess.
     */
    public final synchronized void recordEvent(final int category, final int eventTypeID) {
        if (stats == null) {
            stats = new AdStats();
        }

        // The ids are compile-time constants, which is what lets them serve as case labels in this
        // nested switch.
        switch (category) {
            case Category.MAIN:
                switch (eventTypeID) {
                    case EventType.REQUEST : {
                        ++stats.mainRequest;
                        updateView(R.id.rowMain1, R.id.cellMainRequestCount, stats.mainRequest);
                        // The total is summed again from all three categories rather than
                        // incremented, so it stays in step with values that came from the file;
                        // with main 3, video 1 and music 0, a main request shows 4 and a total of
                        // 5.
                        updateView(R.id.rowTotal1, R.id.cellTotalRequestCount,
                                   stats.mainRequest + stats.videoRequest + stats.musicRequest);
                        break;
                    }
                    case EventType.FB_SUCCESS : {
                        ++stats.mainFbSuccess;
                        updateView(R.id.rowMain2, R.id.cellMainFBSuccessCount, stats.mainFbSuccess);
                        // Fb and AdMob successes share one total cell through getTotalSuccess, and
                        // both fail kinds likewise share the total fail cell.
                        updateView(R.id.rowTotal2, R.id.cellTotalSuccessCount,
                                   getTotalSuccess());
                        break;
                    }
                    case EventType.FB_FAIL: {
                        ++stats.mainFbFail;
                        updateView(R.id.rowMain3, R.id.cellMainFBFailCount, stats.mainFbFail);
                        updateView(R.id.rowTotal3, R.id.cellTotalFailCount,
                                   getTotalFail());
                        break;
                    }
                    case EventType.FB_IMPRESSION: {
                        ++stats.mainFbImpression;
                        updateView(R.id.rowMain6, R.id.cellMainFBImpression, stats.mainFbImpression);
                        // Impressions exist only for Fb, so this total adds just the three Fb
                        // impression counters.
                        updateView(R.id.rowTotal4, R.id.cellTotalImpression,
                                   stats.mainFbImpression + stats.videoFbImpression + stats.musicFbImpression);
                        break;
                    }
                    case EventType.ADMOB_SUCCESS: {
                        ++stats.mainAdMobSuccess;
                        updateView(R.id.rowMain4, R.id.cellMainAdMobSuccessCount, stats.mainAdMobSuccess);
                        updateView(R.id.rowTotal2, R.id.cellTotalSuccessCount,
                                   getTotalSuccess());
                        break;
                    }
                    case EventType.ADMOB_FAIL: {
                        ++stats.mainAdMobFail;
                        updateView(R.id.rowMain5, R.id.cellMainAdMobFailCount, stats.mainAdMobFail);
                        updateView(R.id.rowTotal3, R.id.cellTotalFailCount,
                                   getTotalFail());
                        break;
                    }
                }

                break;
            case Category.VIDEO:
                switch (eventTypeID) {
                    case EventType.REQUEST: {
                        ++stats.videoRequest;
                        updateView(R.id.rowVideo1, R.id.cellVideoRequestCount, stats.videoRequest);
                        updateView(R.id.rowTotal1, R.id.cellTotalRequestCount,
                                   stats.mainRequest + stats.videoRequest + stats.musicRequest);
                        break;
                    }
                    case EventType.FB_SUCCESS: {
                        ++stats.videoFbSuccess;
                        updateView(R.id.rowVideo2, R.id.cellVideoFBSuccessCount, stats.videoFbSuccess);
                        updateView(R.id.rowTotal2, R.id.cellTotalSuccessCount,
                                   getTotalSuccess());
                        break;
                    }
                    case EventType.FB_FAIL: {
                        ++stats.videoFbFail;
                        updateView(R.id.rowVideo3, R.id.cellVideoFBFailCount, stats.videoFbFail);
                        updateView(R.id.rowTotal3, R.id.cellTotalFailCount,
                                   getTotalFail());
                        break;
                    }
                    case EventType.FB_IMPRESSION: {
                        ++stats.videoFbImpression;
                        updateView(R.id.rowVideo6, R.id.cellVideoFBImpression, stats.videoFbImpression);
                        updateView(R.id.rowTotal4, R.id.cellTotalImpression,
                                   stats.mainFbImpression + stats.videoFbImpression + stats.musicFbImpression);
                        break;
                    }
                    case EventType.ADMOB_SUCCESS: {
                        ++stats.videoAdMobSuccess;
                        updateView(R.id.rowVideo4, R.id.cellVideoAdMobSuccessCount, stats.videoAdMobSuccess);
                        updateView(R.id.rowTotal2, R.id.cellTotalSuccessCount,
                                   getTotalSuccess());
                        break;
                    }
                    case EventType.ADMOB_FAIL: {
                        ++stats.videoAdMobFail;
                        updateView(R.id.rowVideo5, R.id.cellVideoAdMobFailCount, stats.videoAdMobFail);
                        updateView(R.id.rowTotal3, R.id.cellTotalFailCount,
                                   getTotalFail());
                        break;
                    }
                }

                break;
            case Category.MUSIC:
                switch (eventTypeID) {
                    case EventType.REQUEST: {
                        ++stats.musicRequest;
                        updateView(R.id.rowMusic1, R.id.cellMusicRequestCount, stats.musicRequest);
                        updateView(R.id.rowTotal1, R.id.cellTotalRequestCount,
                                   stats.mainRequest + stats.videoRequest + stats.musicRequest);
                        break;
                    }
                    case EventType.FB_SUCCESS: {
                        ++stats.musicFbSuccess;
                        updateView(R.id.rowMusic2, R.id.cellMusicFBSuccessCount, stats.musicFbSuccess);
                        updateView(R.id.rowTotal2, R.id.cellTotalSuccessCount,
                                getTotalSuccess());
                        break;
                    }
                    case EventType.FB_FAIL: {
                        ++stats.musicFbFail;
                        updateView(R.id.rowMusic3, R.id.cellMusicFBFailCount, stats.musicFbFail);
                        updateView(R.id.rowTotal3, R.id.cellTotalFailCount,
                                getTotalFail());
                        break;
                    }
                    case EventType.FB_IMPRESSION: {
                        ++stats.musicFbImpression;
                        updateView(R.id.rowMusic6, R.id.cellMusicFBImpression, stats.musicFbImpression);
                        updateView(R.id.rowTotal4, R.id.cellTotalImpression,
                                   stats.mainFbImpression + stats.videoFbImpression + stats.musicFbImpression);
                        break;
                    }
                    case EventType.ADMOB_SUCCESS: {
                        ++stats.musicAdMobSuccess;
                        updateView(R.id.rowMusic4, R.id.cellMusicAdMobSuccessCount, stats.musicAdMobSuccess);
                        updateView(R.id.rowTotal2, R.id.cellTotalSuccessCount,
                                   getTotalSuccess());
                        break;
                    }
                    case EventType.ADMOB_FAIL: {
                        ++stats.musicAdMobFail;
                        updateView(R.id.rowMusic5, R.id.cellMusicAdMobFailCount, stats.musicAdMobFail);
                        updateView(R.id.rowTotal3, R.id.cellTotalFailCount,
                                   getTotalFail());
                        break;
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Not synchronized; it captures value at call time, so a later increment cannot change what
     * this post shows. Rows whose value is zero are hidden, so a row first appears with its first
     * nonzero count.
     */
    public final void updateView(final int rowId, final int cellId, final int value) {
        if (table == null || stats == null) {
            return;
        }

        // Runs later on the main thread, in order with earlier posts, so the last update posted
        // for a cell is the one left on screen.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                ((TextView)table.findViewById(cellId)).setText(String.valueOf(value));
                // A zero, for example after loading an empty file, hides the whole row rather than
                // showing 0.
                if (value != 0) {
                    table.findViewById(rowId).setVisibility(View.VISIBLE);
                } else {
                    table.findViewById(rowId).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns 0 for anything Integer.parseInt rejects: "12" gives 12, while "", "abc" and
     * "99999999999" (too large for int) give 0. A sign is accepted, so "-3" gives -3.
     */
    private static int parseCount(String count) {
        int value;
        try {
            value = Integer.parseInt(count);
        } catch (Exception e) {
            value = 0;
        }
        return value;
    }

    /**
     * Sum of the six success counters, Fb and AdMob across all categories; stats must be non-null,
     * which recordEvent ensures before calling.
     */
    public final int getTotalSuccess() {
        return stats.mainFbSuccess + stats.mainAdMobSuccess
               + stats.videoFbSuccess + stats.videoAdMobSuccess
               + stats.musicFbSuccess + stats.musicAdMobSuccess;
    }

    /**
     * Sum of the six fail counters, with the same non-null requirement on stats as
     * getTotalSuccess.
     */
    public final int getTotalFail() {
        return stats.mainFbFail + stats.mainAdMobFail
               + stats.videoFbFail + stats.videoAdMobFail
               + stats.musicFbFail + stats.musicAdMobFail;
    }
}
