/*
 * Compares the app's current media database with a reference database kept in a cl_unit_test_db
 * folder on external storage. databaseTest closes the database helper, copies the database file
 * into that folder under a name built from getMaxId2, asks the media scanner to index the copy,
 * then queries the files table of both databases with the same columns, ordered by _data. It walks
 * the two cursors in step and reports the outcome as a DbTestResult. The reference is media.db
 * when present, and otherwise the most recently modified .db file, found with
 * findNewestFileBySuffix and the newestFirst comparator.
 */
package com.torletro.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.torletro.huf4android.App;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.util.FileNames;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class MediaDbChecker {
    private static final String TAG = "f";
    /**
     * Both queries use this projection, so a column index read from one cursor points at the same
     * column in the other.
     */
    private String[] queryColumns = {
            "_data",
            "mime_type",
            "title",
            "track",
            "is_music",
            "album_artist",
            "duration",
            "artist",
            "album",
            "media_type"
    };

    /**
     * Negative codes mark runs that compared nothing, 0 means a match, and positive codes mean a
     * difference was found.
     */
    public enum DbTestResult {
        LACK_ANOTHER_DB(-3),
        INTERNAL_ERROR(-2),
        DISABLED(-1),
        SAME(0),
        DIFFERENT(1),
        DIFFERENT_COUNT(2);

        final int code;

        DbTestResult(int code) {
            this.code = code;
        }
    }

    /**
     * Copies the current media database into cl_unit_test_db on external storage and compares it
     * with another database found there.
     */
    final DbTestResult databaseTest() {
        // Without the folder the method returns DISABLED before anything is closed or copied.
        File testCaseStoragePath = new File(Environment.getExternalStorageDirectory() + File.separator + "cl_unit_test_db");
        if (!testCaseStoragePath.exists()) {
            return DbTestResult.DISABLED;
        }
        boolean useNewestDb = false;
        File baseCaseDb = new File(testCaseStoragePath + File.separator + "media.db");
        if (!baseCaseDb.exists()) {
            // This search runs before the copy is made, so it can pick a copy left by an earlier
            // run, and it may return null, which the check further down handles.
            baseCaseDb = findNewestFileBySuffix(testCaseStoragePath, ".db");
            useNewestDb = true;
        }

        long maxId = 0;
        MediaDatabaseHelper dbHelper = ExtendMediaManager.getDatabase();
        if (dbHelper != null) {
            // maxId becomes part of the copy's name: 532 gives media532.db, and a null helper
            // leaves 0, which gives media0.db.
            maxId = dbHelper.getMaxId2();
        }
        final String testCaseDbPath = testCaseStoragePath + File.separator + "media" + Long.toString(maxId) + ".db";
        final String currentDbPath = "//data//data//" + App.getInstance().getPackageName() + "//databases//media.db";

        dbHelper = ExtendMediaManager.getDatabase();
        if (dbHelper != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // getWritableDatabase opens the database if it is closed; leaving write-ahead
                // logging folds pending changes into the main file, so copying that file alone
                // carries them.
                dbHelper.getWritableDatabase().disableWriteAheadLogging();
            }
            dbHelper.close();
        }
        // A failed copy does not stop the comparison; openOrCreateDatabase below then opens or
        // creates a file without the files table, the query throws, and the result is
        // INTERNAL_ERROR.
        boolean success = FileNames.copyFile(new File(currentDbPath), new File(testCaseDbPath));
        if (success) {
            // add the file into the media store
            MediaScannerConnection.scanFile(App.getInstance(), new String[]{testCaseDbPath}, null, null);
        }

        if (baseCaseDb == null || !baseCaseDb.exists()) {
            Log.d(TAG, "databaseTest() skip! due to there is no another database.");
            return DbTestResult.LACK_ANOTHER_DB;
        }
        // An earlier copy with the same maxId may itself be the newest .db, and comparing a file
        // with itself would always return SAME.
        if (testCaseDbPath.equals(baseCaseDb.getPath())) {
            Log.d(TAG, "databaseTest() skip! due to only one database.");
            return DbTestResult.LACK_ANOTHER_DB;
        }

        SQLiteDatabase baseDb = SQLiteDatabase.openOrCreateDatabase(baseCaseDb, null);
        Cursor baseCursor = null;
        try {
            // The All_Format path filter applies only when the named media.db is the reference;
            // both queries use the same filter and the same order by path, so rows pair up by
            // position.
            final String queryWhere = useNewestDb ? null : "_data LIKE '%/All_Format/%'";
            baseCursor = baseDb.query("files", queryColumns, queryWhere, null, null, null, "_data");
        } catch (SQLiteException e) {
            Log.d(TAG, "databaseTest() query old db failed|!", e);
        }
        if (baseCursor == null) {
            baseDb.close();
            Log.d(TAG, "databaseTest() false, old db cursor is null!!");
            return DbTestResult.INTERNAL_ERROR;
        }

        SQLiteDatabase testCaseDb = SQLiteDatabase.openOrCreateDatabase(new File(testCaseDbPath), null);
        Cursor testCaseCursor = null;
        try {
            final String queryWhere = useNewestDb ? null : "_data LIKE '%/All_Format/%'";
            testCaseCursor = testCaseDb.query("files", queryColumns, queryWhere, null, null, null, "_data");
        } catch (SQLiteException e) {
            Log.d(TAG, "databaseTest() query new db failed|!", e);
        }
        if (testCaseCursor == null) {
            testCaseDb.close();
            Log.d(TAG, "databaseTest() false, new db cursor is null!!");
            return DbTestResult.INTERNAL_ERROR;
        }

        // Indexes come from the test cursor but are also used on the base cursor, which is valid
        // because both share the projection.
        int pathIndex = testCaseCursor.getColumnIndex("_data");
        int mimeTypeIndex = testCaseCursor.getColumnIndex("mime_type");
        int durationIndex = testCaseCursor.getColumnIndex("duration");
        int mediaTypeIndex = testCaseCursor.getColumnIndex("media_type");
        int trackIndex = testCaseCursor.getColumnIndex("track");

        DbTestResult testResult = DbTestResult.SAME;
        final int baseCount = baseCursor.getCount();
        // When counts differ the result is always DIFFERENT_COUNT; the loop only logs the first
        // position whose file names differ. With 10 base rows and 9 test rows, positions 0 to 8
        // are checked.
        if (baseCount != testCaseCursor.getCount()) {
            int count = Math.min(baseCursor.getCount(), testCaseCursor.getCount());
            for (int index = 0; index < count; index++) {
                baseCursor.moveToPosition(index);
                testCaseCursor.moveToPosition(index);
                String basePath = baseCursor.getString(pathIndex);
                String testPath = testCaseCursor.getString(pathIndex);

                String baseFileName = PathUtils.getFileName(basePath);
                String testFileName = PathUtils.getFileName(testPath);
                // Only the last path component is compared, so the same file name under another
                // folder counts as a match, and a null test name is never reported.
                if (testFileName != null && !testFileName.equals(baseFileName)) {
                    Log.d(TAG, "databaseTest() different index: " + index + ", base path: " + basePath + ", test path: " + testPath);
                    break;
                }
            }
            Log.d(TAG, "databaseTest() false, due to count is different base:" + baseCursor.getCount() + ", test: " + testCaseCursor.getCount());
            testResult = DbTestResult.DIFFERENT_COUNT;
        } else {
            // At here count is the same!
            int colCount = testCaseCursor.getColumnCount();
            // Rows are compared position by position, and the first row with a difference that is
            // not tolerated ends the walk with DIFFERENT.
            for (int brwsRowIndex = 0; brwsRowIndex < baseCount; brwsRowIndex++) {
                baseCursor.moveToPosition(brwsRowIndex);
                testCaseCursor.moveToPosition(brwsRowIndex);

                boolean isDifferent = false;
                int mediaType = testCaseCursor.getInt(mediaTypeIndex);
                for (int colIndex = 0; colIndex < colCount; colIndex++) {
                    // The path column is skipped here, so with equal counts paths are never
                    // compared.
                    if (colIndex == pathIndex) {
                        continue;
                    }
                    // The XOR is true only when exactly one side is null.
                    if (baseCursor.isNull(colIndex) ^ testCaseCursor.isNull(colIndex)) {
                        Log.d(TAG, "databaseTest() diff, one value is null, path: " + baseCursor.getString(pathIndex));
                        Log.d(TAG, "databaseTest() column:" + baseCursor.getColumnName(colIndex) + " base:" + baseCursor.getString(colIndex) + ", test: " + testCaseCursor.getString(colIndex));
                        // mime type, duration of non-audio files and equal track numbers are not counted as differences
                        if (colIndex == mimeTypeIndex
                                || (colIndex == durationIndex && mediaType != 2) // 2: audio
                                || (colIndex == trackIndex && baseCursor.getInt(colIndex) == testCaseCursor.getInt(colIndex))) {
                            continue;
                        } else {
                            isDifferent = true;
                            testResult = DbTestResult.DIFFERENT;
                            break;
                        }
                    } else if (baseCursor.isNull(colIndex) && testCaseCursor.isNull(colIndex)) {
                        continue;
                    }
                    if (!baseCursor.getString(colIndex).equals(testCaseCursor.getString(colIndex))) {
                        Log.d(TAG, "databaseTest() diff, value, path: " + baseCursor.getString(pathIndex));
                        Log.d(TAG, "databaseTest() column:" + baseCursor.getColumnName(colIndex) + " base:" + baseCursor.getString(colIndex) + ", test: " + testCaseCursor.getString(colIndex));
                        // Values are compared as strings, so a track of "01" against "1" differs
                        // as text but is tolerated because both read as the integer 1.
                        if (colIndex == mimeTypeIndex
                                || (colIndex == durationIndex && mediaType != 2) // 2: audio
                                || (colIndex == trackIndex && baseCursor.getInt(colIndex) == testCaseCursor.getInt(colIndex))) {
                            continue;
                        } else {
                            isDifferent = true;
                            testResult = DbTestResult.DIFFERENT;
                            break;
                        }
                    }
                }
                if (isDifferent) {
                    Log.d(TAG, "databaseTest() false, value diff, path: " + baseCursor.getString(pathIndex));
                    break;
                }
            }
        }

        // Every path that reaches here closes both cursors and both databases.
        baseCursor.close();
        baseDb.close();
        testCaseCursor.close();
        testCaseDb.close();

        return testResult;
    }

    /**
     * Sorts the listing newest first and returns the first entry whose lowercased path ends with
     * the suffix, so "X.DB" matches ".db"; an empty folder or no match gives null.
     */
    private File findNewestFileBySuffix(File testCaseStoragePath, String suffix) {
        File ret = null;
        File[] temp = testCaseStoragePath.listFiles();
        if (temp.length == 0) {
            return ret;
        }
        Arrays.sort(temp, newestFirst);
        for (int index = 0; index < temp.length; index++) {
            if (temp[index].getPath().toLowerCase().endsWith(suffix)) {
                ret = temp[index];
                break;
            }
        }
        return ret;
    }

    private Comparator<? super File> newestFirst = new Comparator<File>() {
        @Override
        public int compare(File arg0, File arg1) {
            // Returns only the sign of the difference, because a long difference can exceed the
            // int range; a newer file sorts before an older one.
            long diff = arg0.lastModified() - arg1.lastModified();
            if (diff > 0) {
                return -1;
            } else if (diff < 0) {
                return 1;
            } else {
                return 0;
            }
        }
    };
}
