/*
 * Implements FaceDao over table `ft` in a Room database, mapping the DetectedFace fields faceId,
 * box, clusterId, photoPath, landmarks and confidence to columns id, ve, ci, pp, cr and cf. Writes
 * go through adapters and a shared statement built in the constructor, and each runs in a
 * transaction that commits only once setTransactionSuccessful is reached. The two float-list
 * fields are stored as comma-joined text made by TextUtils.join, and every read turns that text
 * back into field values with FloatParser.parseFloats. Reads acquire a pooled RoomSQLiteQuery,
 * copy each cursor row into a new object, and close the cursor before releasing the query. One
 * read also consults table tm to pick faces by cluster membership.
 */
package com.torletro.face.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.text.TextUtils;

import com.torletro.face.database.FloatParser;
import com.torletro.face.database.model.DetectedFace;
import com.torletro.face.database.model.FaceSample;

import java.util.ArrayList;
import java.util.List;

public final class FaceDaoImpl implements FaceDao {
    private final FloatParser converters = new FloatParser();

    /**
     * Used by the adapters, the shared statement and every query; the write methods also begin and
     * end transactions on it.
     */
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Only creates the adapters and the shared statement; their SQL comes from createQuery and
     * nothing runs until a DAO method calls them.
     */
    public FaceDaoImpl(RoomDatabase database) {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public final String createQuery() {
                // nullif(?, 0) sends a faceId of 0 as NULL, while a nonzero id is written as
                // given. OR REPLACE means a row that collides on a unique key, such as an existing
                // id, is replaced instead of making the insert fail.
                return "INSERT OR REPLACE INTO `ft`(`id`,`ve`,`ci`,`pp`,`cr`,`cf`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object item) {
                DetectedFace value = (DetectedFace) item;
                // Binding follows the column list: 1 id, 2 ve, 3 ci, 4 pp, 5 cr, 6 cf.
                statement.bindLong(1, value.faceId);
                // box is stored as the string form of each element joined by commas; for example,
                // elements printing as 10.0 and 20.5 give "10.0,20.5". This is the text that reads
                // later pass to FloatParser.parseFloats for ve.
                final String et = TextUtils.join(",", value.box);
                if (et == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, et);
                }
                // clusterId is written as given; getAllClustered later treats only values above 0
                // as clustered, and getByClusterId matches it exactly.
                statement.bindLong(3, value.clusterId);
                // A null photoPath is stored as SQL NULL, which getByPath can never match.
                if (value.photoPath == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.photoPath);
                }
                // landmarks go through the same comma join into cr, the column that
                // getSummariesByTagId reads back as FaceSample.feature.
                final String et2 = TextUtils.join(",", value.landmarks);
                if (et2 == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, et2);
                }
                // confidence is bound as a double, and reads narrow it back with getFloat.
                statement.bindDouble(6, value.confidence);
            }
        };
        deletionAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final String createQuery() {
                // Deletes by id alone, so a faceId with no row removes nothing and raises no
                // error.
                return "DELETE FROM `ft` WHERE `id` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object item) {
                statement.bindLong(1, ((DetectedFace) item).faceId);
            }
        };
        updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final String createQuery() {
                // The id is set to and matched on the same faceId, through placeholders 1 and 7,
                // so the row keeps its id. OR ABORT makes a constraint violation throw, which
                // skips setTransactionSuccessful in update and rolls the change back.
                return "UPDATE OR ABORT `ft` SET `id` = ?,`ve` = ?,`ci` = ?,`pp` = ?,`cr` = ?,`cf` = ? WHERE `id` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object item) {
                DetectedFace value = (DetectedFace) item;
                statement.bindLong(1, value.faceId);
                // Uses the same comma join as the insert adapter, so inserted and updated rows
                // keep box and landmarks in one text form that the reads parse the same way.
                final String et = TextUtils.join(",", value.box);
                if (et == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, et);
                }
                statement.bindLong(3, value.clusterId);
                if (value.photoPath == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.photoPath);
                }
                final String et2 = TextUtils.join(",", value.landmarks);
                if (et2 == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, et2);
                }
                statement.bindDouble(6, value.confidence);
                // Placeholder 7 fills the WHERE id; a faceId with no matching row updates nothing.
                statement.bindLong(7, value.faceId);
            }

        };
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                // Has no WHERE clause, so every face row is removed whatever its ci.
                return "DELETE FROM ft";
            }
        };
    }

    @Override
    public long insert(final DetectedFace item) {
        // Writes run inside a transaction; without setTransactionSuccessful before endTransaction
        // the change is discarded.
        database.beginTransaction();
        try {
            // Returns the row id that the insert statement reports for the new or replacing row.
            long result = insertionAdapter.insertAndReturnId(item);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }
    @Override
    public void delete(final DetectedFace item) {
        database.beginTransaction();
        try {
            // handle binds faceId and runs the DELETE; the count of removed rows it returns is
            // dropped.
            deletionAdapter.handle(item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    @Override
    public void update(DetectedFace item) {
        database.beginTransaction();
        try {
            // A DetectedFace whose faceId has no row matches nothing, so the call changes no data
            // and raises no error.
            updateAdapter.handle(item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    @Override
    public void deleteAll() {
        // Acquired before the try and released in finally after endTransaction, so Room gets the
        // statement back even if the DELETE throws.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public List<FaceSample> getSummariesByTagId(long tagId) {
        // Selects faces whose ci is one of the cid values in tm rows with tid equal to tagId.
        // Because IN only tests membership, a cid listed twice in tm still yields each face once,
        // and a tagId with no tm rows yields an empty list. Only id, pp and cr are fetched.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT id, pp, cr FROM ft WHERE ci IN  (" +
                "    SELECT cid FROM tm" +
                "   WHERE tid = ? " +
                " ) ", 1);
        // The single placeholder is the tid inside the subquery.
        _sql.bindLong(1, tagId);
        final Cursor _cursor = database.query(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfPhotoPath = _cursor.getColumnIndexOrThrow("pp");
            // cr is the column the adapters fill from landmarks; here its text becomes
            // FaceSample.feature.
            final int _cursorIndexOfLandmarks = _cursor.getColumnIndexOrThrow("cr");
            final List<FaceSample> _result = new ArrayList<FaceSample>(_cursor.getCount());
            FaceSample _item;
            while (_cursor.moveToNext()) {
                _item = new FaceSample();
                _item.faceId = _cursor.getLong(_cursorIndexOfId);
                _item.path = _cursor.getString(_cursorIndexOfPhotoPath);
                // The text handed to FloatParser.parseFloats is the comma-joined form written by
                // the insert and update adapters.
                _item.feature = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfLandmarks));
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query is released to Room's pool, and _sql must not
            // be used after release.
            _cursor.close();
            _sql.release();
        }
    }
    @Override
    public DetectedFace getById(long id) {
        // The 1 is the bind-argument count and matches the single placeholder for id.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM ft WHERE id=?", 1);
        int _argIndex = 1;
        _sql.bindLong(_argIndex, id);
        final Cursor _cursor = database.query(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfVector = _cursor.getColumnIndexOrThrow("ve");
            final int _cursorIndexOfClusterId = _cursor.getColumnIndexOrThrow("ci");
            final int _cursorIndexOfPhotoPath = _cursor.getColumnIndexOrThrow("pp");
            final int _cursorIndexOfLandmarks = _cursor.getColumnIndexOrThrow("cr");
            final int _cursorIndexOfConfidence = _cursor.getColumnIndexOrThrow("cf");
            final DetectedFace _result;
            // No row with this id gives null; otherwise only the first row is converted.
            if(_cursor.moveToFirst()) {
                _result = new DetectedFace();
                _result.faceId = _cursor.getLong(_cursorIndexOfId);
                // ve text is parsed into box, and below cr text into landmarks, each through
                // FloatParser.parseFloats.
                _result.box = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfVector));
                _result.clusterId = _cursor.getLong(_cursorIndexOfClusterId);
                _result.photoPath = _cursor.getString(_cursorIndexOfPhotoPath);
                _result.landmarks = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfLandmarks));
                // getFloat narrows the stored cf value back to float.
                _result.confidence = _cursor.getFloat(_cursorIndexOfConfidence);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }

    @Override
    public List<DetectedFace> getAll() {
        // Has no ORDER BY, so this SQL does not fix the order of the list; an empty table gives an
        // empty list.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM ft", 0);
        final Cursor _cursor = database.query(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfVector = _cursor.getColumnIndexOrThrow("ve");
            final int _cursorIndexOfClusterId = _cursor.getColumnIndexOrThrow("ci");
            final int _cursorIndexOfPhotoPath = _cursor.getColumnIndexOrThrow("pp");
            final int _cursorIndexOfLandmarks = _cursor.getColumnIndexOrThrow("cr");
            final int _cursorIndexOfConfidence = _cursor.getColumnIndexOrThrow("cf");
            // Presized to the row count; each row becomes a new DetectedFace built the same way as
            // in getById.
            final List<DetectedFace> _result = new ArrayList<DetectedFace>(_cursor.getCount());
            DetectedFace _item;
            while (_cursor.moveToNext()) {
                _item = new DetectedFace();
                _item.faceId = _cursor.getLong(_cursorIndexOfId);
                _item.box = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfVector));
                _item.clusterId = _cursor.getLong(_cursorIndexOfClusterId);
                _item.photoPath = _cursor.getString(_cursorIndexOfPhotoPath);
                _item.landmarks = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfLandmarks));
                _item.confidence = _cursor.getFloat(_cursorIndexOfConfidence);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }
    @Override
    public List<DetectedFace> getByClusterId(long clusterId) {
        // Matches ci exactly, so getByClusterId(0) returns the faces whose ci is 0, which
        // getAllClustered leaves out.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM ft WHERE ci = ? ", 1);
        int _argIndex = 1;
        _sql.bindLong(_argIndex, clusterId);
        final Cursor _cursor = database.query(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfVector = _cursor.getColumnIndexOrThrow("ve");
            final int _cursorIndexOfClusterId = _cursor.getColumnIndexOrThrow("ci");
            final int _cursorIndexOfPhotoPath = _cursor.getColumnIndexOrThrow("pp");
            final int _cursorIndexOfLandmarks = _cursor.getColumnIndexOrThrow("cr");
            final int _cursorIndexOfConfidence = _cursor.getColumnIndexOrThrow("cf");
            final List<DetectedFace> _result = new ArrayList<DetectedFace>(_cursor.getCount());
            DetectedFace _item;
            while (_cursor.moveToNext()) {
                _item = new DetectedFace();
                _item.faceId = _cursor.getLong(_cursorIndexOfId);
                _item.box = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfVector));
                _item.clusterId = _cursor.getLong(_cursorIndexOfClusterId);
                _item.photoPath = _cursor.getString(_cursorIndexOfPhotoPath);
                _item.landmarks = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfLandmarks));
                _item.confidence = _cursor.getFloat(_cursorIndexOfConfidence);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }

    @Override
    public List<String> getDistinctPathsByClusterId(long clusterId) {
        // DISTINCT collapses faces from the same photo into one path; for example, three faces in
        // a.jpg and one in b.jpg give two entries. All NULL pp values collapse into a single null
        // entry.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT DISTINCT pp FROM ft WHERE ci = ? ", 1);
        int _argIndex = 1;
        _sql.bindLong(_argIndex, clusterId);
        final Cursor _cursor = database.query(_sql);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                // Only pp is selected, so it is column 0 and no lookup by column name is needed.
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }

    @Override
    public List<DetectedFace> getAllClustered() {
        // ci > 0 leaves out faces whose ci is 0 or negative, and also NULL ci, because a
        // comparison with NULL is never true.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM ft WHERE ci > 0 ", 0);
        final Cursor _cursor = database.query(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfVector = _cursor.getColumnIndexOrThrow("ve");
            final int _cursorIndexOfClusterId = _cursor.getColumnIndexOrThrow("ci");
            final int _cursorIndexOfPhotoPath = _cursor.getColumnIndexOrThrow("pp");
            final int _cursorIndexOfLandmarks = _cursor.getColumnIndexOrThrow("cr");
            final int _cursorIndexOfConfidence = _cursor.getColumnIndexOrThrow("cf");
            final List<DetectedFace> _result = new ArrayList<DetectedFace>(_cursor.getCount());
            DetectedFace _item;
            while (_cursor.moveToNext()) {
                _item = new DetectedFace();
                _item.faceId = _cursor.getLong(_cursorIndexOfId);
                _item.box = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfVector));
                _item.clusterId = _cursor.getLong(_cursorIndexOfClusterId);
                _item.photoPath = _cursor.getString(_cursorIndexOfPhotoPath);
                _item.landmarks = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfLandmarks));
                _item.confidence = _cursor.getFloat(_cursorIndexOfConfidence);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }

    @Override
    public List<DetectedFace> getByPath(String path) {
        // pp = ? is never true against NULL, so getByPath(null) returns an empty list. A path
        // holding several detected faces returns all of them.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM ft WHERE pp = ?", 1);
        int _argIndex = 1;
        if (path == null) {
            // null path: bind SQL NULL
            _sql.bindNull(_argIndex);
        } else {
            _sql.bindString(_argIndex, path);
        }
        final Cursor _cursor = database.query(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfVector = _cursor.getColumnIndexOrThrow("ve");
            final int _cursorIndexOfClusterId = _cursor.getColumnIndexOrThrow("ci");
            final int _cursorIndexOfPhotoPath = _cursor.getColumnIndexOrThrow("pp");
            final int _cursorIndexOfLandmarks = _cursor.getColumnIndexOrThrow("cr");
            final int _cursorIndexOfConfidence = _cursor.getColumnIndexOrThrow("cf");
            final List<DetectedFace> _result = new ArrayList<DetectedFace>(_cursor.getCount());
            DetectedFace _item;
            while (_cursor.moveToNext()) {
                _item = new DetectedFace();
                _item.faceId = _cursor.getLong(_cursorIndexOfId);
                // The row conversion matches getAll: box and landmarks are rebuilt from the ve and
                // cr text.
                _item.box = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfVector));
                _item.clusterId = _cursor.getLong(_cursorIndexOfClusterId);
                _item.photoPath = _cursor.getString(_cursorIndexOfPhotoPath);
                _item.landmarks = FloatParser.parseFloats(_cursor.getString(_cursorIndexOfLandmarks));
                _item.confidence = _cursor.getFloat(_cursorIndexOfConfidence);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor before releasing the query follows the same order as every other
            // read here.
            _cursor.close();
            _sql.release();
        }
    }
}
