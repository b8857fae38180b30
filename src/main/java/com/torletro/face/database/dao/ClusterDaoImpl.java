/*
 * Implements ClusterDao on a Room database by supplying its own SQL for table `ct`, whose columns
 * id, tp, pn, na and tbs hold a Person's personId, type, photoCount, name and score. The
 * constructor builds one adapter or shared statement per kind of write, all tied to the same
 * RoomDatabase. Each write method runs its statement inside a transaction that commits only once
 * setTransactionSuccessful is reached. Each read acquires a pooled RoomSQLiteQuery, runs it
 * through database.query and copies cursor rows into new Person objects. It then closes the cursor
 * before returning the query to the pool.
 */
package com.torletro.face.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.torletro.face.database.model.Person;

import java.util.ArrayList;
import java.util.List;

public final class ClusterDaoImpl implements ClusterDao {
    /**
     * Used by every adapter, statement and query below; the write methods also begin and end their
     * transactions on it directly.
     */
    private final RoomDatabase database;

    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    private final EntityDeletionOrUpdateAdapter updateAdapter;

    private final SharedSQLiteStatement updateNameStatement;

    private final SharedSQLiteStatement updateTypeAndScoreStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Only creates the adapters and shared statements; each supplies its SQL through createQuery
     * and its parameter binding through bind, and none runs until a DAO method calls it.
     */
    public ClusterDaoImpl(RoomDatabase database) {
        this.database = database;
        insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            public final String createQuery() {
                // nullif(?, 0) sends a personId of 0 as NULL instead of 0, while a nonzero id such
                // as 7 is written as given. OR REPLACE means a row that collides with an existing
                // one on a unique key, such as an id already present, replaces it instead of
                // failing.
                return "INSERT OR REPLACE INTO `ct`(`id`,`tp`,`pn`,`na`,`tbs`) VALUES (nullif(?, 0),?,?,?,?)";
            }
            @Override
            public final void bind(SupportSQLiteStatement statement, Object item) {
                Person value = (Person) item;
                // Placeholders follow the column list of the INSERT: 1 id, 2 tp, 3 pn, 4 na, 5
                // tbs.
                statement.bindLong(1, value.personId);
                // The string fields are checked because a null must go in through bindNull, which
                // stores SQL NULL in tp or na.
                if (value.type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.type);
                }
                statement.bindLong(3, value.photoCount);
                if (value.name == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.name);
                }
                // The float score is widened to double for bindDouble, so 0.5f is stored as 0.5.
                statement.bindDouble(5, value.score);
            }
        };
        deletionAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final String createQuery() {
                // Deletes by id alone, so a Person whose id has no row removes nothing and raises
                // no error.
                return "DELETE FROM `ct` WHERE `id` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object item) {
                statement.bindLong(1, ((Person) item).personId);
            }
        };
        updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public final String createQuery() {
                // The id is both set and matched with the same personId, through placeholders 1
                // and 6, so the row keeps its id and every other column is overwritten from the
                // object. OR ABORT makes a constraint violation throw, which skips
                // setTransactionSuccessful in update and rolls the change back.
                return "UPDATE OR ABORT `ct` SET `id` = ?,`tp` = ?,`pn` = ?,`na` = ?,`tbs` = ? WHERE `id` = ?";
            }

            @Override
            public final void bind(SupportSQLiteStatement statement, Object item) {
                Person value = (Person) item;
                statement.bindLong(1, value.personId);
                if (value.type == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.type);
                }
                statement.bindLong(3, value.photoCount);
                if (value.name == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.name);
                }
                statement.bindDouble(5, value.score);
                // Placeholder 6 fills the WHERE clause; a personId with no matching row updates
                // nothing.
                statement.bindLong(6, value.personId);
            }
        };
        // acquire hands out Room's cached compiled statement, or a fresh one while the cached one
        // is in use. Each acquire must be paired with a release so the cached statement can be
        // handed out again.
        updateNameStatement = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                // Changes only na for one id, leaving tp, pn and tbs as they were; placeholder 1
                // is the name and 2 the id.
                return "UPDATE ct SET na = ? WHERE id = ?";
            }
        };
        updateTypeAndScoreStatement = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                // Writes tp and tbs together for one id and leaves na and pn unchanged;
                // placeholders are 1 type, 2 score, 3 id.
                return "UPDATE ct SET tp = ? , tbs = ?  WHERE id = ?";
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public final String createQuery() {
                // Has no WHERE clause, so every row of ct is removed.
                return "DELETE FROM ct";
            }
        };
    }
    @Override
    public long insert(final Person item) {
        // Each write runs in its own transaction; setTransactionSuccessful marks success before
        // endTransaction ends it, so an exception skips the mark and the work is not committed.
        database.beginTransaction();
        try {
            // The value returned is the row id reported by the insert statement for the new or
            // replacing row.
            long result = insertionAdapter.insertAndReturnId(item);
            database.setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }
    @Override
    public void delete(final Person item) {
        database.beginTransaction();
        try {
            // handle binds the id and runs the DELETE; the count of removed rows it returns is
            // dropped here.
            deletionAdapter.handle(item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    @Override
    public void update(final Person item) {
        database.beginTransaction();
        try {
            // A Person whose personId has no row matches nothing, so the call changes no data and
            // raises no error.
            updateAdapter.handle(item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    @Override
    public void updateName(long id, String name) {
        // The statement is acquired before the try, so the finally block only runs once there is a
        // statement to release.
        final SupportSQLiteStatement _stmt = updateNameStatement.acquire();
        database.beginTransaction();
        try {
            int _argIndex = 1;
            // A null name is bound as SQL NULL, which clears na for that id.
            if (name == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, name);
            }
            _argIndex = 2;
            // An id with no row updates nothing; the changed-row count from executeUpdateDelete is
            // not used.
            _stmt.bindLong(_argIndex, id);
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Release follows endTransaction so the statement is returned only after the
            // transaction has ended.
            updateNameStatement.release(_stmt);
        }
    }
    @Override
    public void updateTypeAndScore(long id, String type, float score) {
        final SupportSQLiteStatement _stmt = updateTypeAndScoreStatement.acquire();
        database.beginTransaction();
        try {
            int _argIndex = 1;
            if (type == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, type);
            }
            _argIndex = 2;
            // score is widened from float to double for bindDouble; for example, 0.25f binds as
            // exactly 0.25.
            _stmt.bindDouble(_argIndex, score);
            _argIndex = 3;
            _stmt.bindLong(_argIndex, id);
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateTypeAndScoreStatement.release(_stmt);
        }
    }
    @Override
    public void deleteAll() {
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            // Runs without parameters and removes every Person row in one transaction; on an empty
            // table it changes nothing.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }
    @Override
    public List<Person> getAll() {
        // The 0 is the number of bind arguments. ORDER BY id returns rows in ascending id, so the
        // list order is the same on every call.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM ct ORDER BY id", 0);
        // Reads run through database.query directly and, unlike the writes, open no transaction.
        final Cursor _cursor = database.query(_sql);
        try {
            // Column positions are looked up once, before the loop. getColumnIndexOrThrow throws
            // IllegalArgumentException if ct lacks one of these columns.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("tp");
            final int _cursorIndexOfPhotoCount = _cursor.getColumnIndexOrThrow("pn");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("na");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("tbs");
            // Presized to the row count; an empty table yields an empty list rather than null.
            final List<Person> _result = new ArrayList<Person>(_cursor.getCount());
            Person _item;
            while (_cursor.moveToNext()) {
                _item = new Person();
                _item.personId = _cursor.getLong(_cursorIndexOfId);
                // getString returns null for a NULL tp or na. A NULL pn or tbs reads as 0 on
                // Android's SQLite cursor.
                _item.type = _cursor.getString(_cursorIndexOfType);
                _item.photoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.score = _cursor.getFloat(_cursorIndexOfScore);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query goes back to Room's pool, and _sql must not be
            // touched after release.
            _cursor.close();
            _sql.release();
        }
    }
    @Override
    public Person getById(long id) {
        // The 1 is the bind-argument count and must match the single placeholder bound below.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM ct WHERE id = ?", 1);
        int _argIndex = 1;
        _sql.bindLong(_argIndex, id);
        final Cursor _cursor = database.query(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("tp");
            final int _cursorIndexOfPhotoCount = _cursor.getColumnIndexOrThrow("pn");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("na");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("tbs");
            final Person _result;
            // moveToFirst is false when no row has this id, so the method returns null; otherwise
            // only the first row is read.
            if(_cursor.moveToFirst()) {
                _result = new Person();
                _result.personId = _cursor.getLong(_cursorIndexOfId);
                _result.type = _cursor.getString(_cursorIndexOfType);
                _result.photoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.score = _cursor.getFloat(_cursorIndexOfScore);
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
    public Person getByName(String name) {
        // na = ? uses SQL equality, which is never true against NULL, so getByName(null) finds no
        // row and returns null.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT * FROM ct WHERE na = ?", 1);
        int _argIndex = 1;
        if (name == null) {
            // null name: bind SQL NULL
            _sql.bindNull(_argIndex);
        } else {
            _sql.bindString(_argIndex, name);
        }
        final Cursor _cursor = database.query(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("tp");
            final int _cursorIndexOfPhotoCount = _cursor.getColumnIndexOrThrow("pn");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("na");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("tbs");
            final Person _result;
            // If several rows share the name, the first row of the result is returned. The query
            // has no ORDER BY, so this SQL does not fix which row comes first.
            if(_cursor.moveToFirst()) {
                _result = new Person();
                _result.personId = _cursor.getLong(_cursorIndexOfId);
                _result.type = _cursor.getString(_cursorIndexOfType);
                _result.photoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.score = _cursor.getFloat(_cursorIndexOfScore);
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
    public long getMinId() {
        // MIN without GROUP BY returns exactly one row even on an empty table, so moveToFirst
        // succeeds and the else branch serves only as a fallback.
        final RoomSQLiteQuery _sql = RoomSQLiteQuery.acquire("SELECT MIN(id) FROM ct", 0);
        final Cursor _cursor = database.query(_sql);
        try {
            long _result;
            if(_cursor.moveToFirst()) {
                // Column 0 holds the MIN value. On an empty table it is NULL, which getLong reads
                // as 0, so an empty table and the fallback both give 0L.
                _result = _cursor.getLong(0);
            } else {
                _result = 0L;
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.release();
        }
    }
}
