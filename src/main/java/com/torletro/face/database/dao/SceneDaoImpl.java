/*
 * Stores and reads NamedId rows in table sc, with id in column id and label in column ps. The
 * constructor prepares reusable insert, delete, update and delete-all statements bound to one
 * database. Each write runs its statement inside a transaction that commits only if the statement
 * returns without throwing. Read methods borrow a pooled query, copy every cursor row into new
 * objects, then close the cursor and release the query in a finally block.
 */
package com.torletro.face.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.torletro.face.database.model.NamedId;

import java.util.ArrayList;
import java.util.List;

public final class SceneDaoImpl implements SceneDao {

    private final RoomDatabase __db;

    private final EntityInsertionAdapter<NamedId> __insertionAdapterOfNamedId;

    private final EntityDeletionOrUpdateAdapter<NamedId> __deletionAdapterOfNamedId;

    private final EntityDeletionOrUpdateAdapter<NamedId> __updateAdapterOfNamedId;

    /**
     * One reusable statement shared by all deleteAll calls; each acquire must be matched by a
     * release so the next call can take it again.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;


    public SceneDaoImpl(RoomDatabase _db) {
        this.__db = _db;
        this.__insertionAdapterOfNamedId = new EntityInsertionAdapter<NamedId>(_db) {

            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a NamedId whose id was never set is not
                // stored under key 0; a conflicting existing row is replaced instead of the insert
                // failing.
                return "INSERT OR REPLACE INTO `sc`(`id`,`ps`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                              NamedId value) {
                stmt.bindLong(1, value.id);
                // A null label goes through bindNull, so bindString only ever receives non-null
                // text.
                if (value.label == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.label);
                }
            }
        };
        this.__deletionAdapterOfNamedId = new EntityDeletionOrUpdateAdapter<NamedId>(_db) {

            @Override
            public String createQuery() {
                // Rows are matched by id alone, so the label of the passed object plays no part in
                // the delete.
                return "DELETE FROM `sc` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                              NamedId value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__updateAdapterOfNamedId = new EntityDeletionOrUpdateAdapter<NamedId>(_db) {

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `sc` SET `id` = ?,`ps` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                              NamedId value) {
                stmt.bindLong(1, value.id);
                if (value.label == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.label);
                }
                // The WHERE key is the same id as the first parameter, so the row keeps its key
                // and only ps is rewritten.
                stmt.bindLong(3, value.id);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(_db) {

            @Override
            public String createQuery() {
                final String _query = "DELETE FROM sc";
                return _query;
            }
        };
    }

    @Override
    public void insert(NamedId asset) {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls the write back.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfNamedId.insert(asset);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(NamedId asset) {
        this.__db.beginTransaction();
        try {
            this.__deletionAdapterOfNamedId.handle(asset);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // The statement is taken before the transaction and returned after endTransaction in the
        // finally block, whether or not the delete succeeded.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<NamedId> getAll() {
        final String _sql = "SELECT * FROM sc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are looked up by name once, so the loop does not depend on the
            // column order of SELECT *; a missing column throws before any row is read.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("ps");
            // getCount sizes the list up front; an empty table gives an empty list, not null.
            final List<NamedId> _result = new ArrayList<NamedId>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final NamedId _item;
                _item = new NamedId();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.label = _cursor.getString(_cursorIndexOfLabel);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query goes back to the pool, and both happen even if
            // reading a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<String> getAllPs() {
        final String _sql = "SELECT ps FROM sc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final String _item;
                // Index 0 is correct because the query selects only the ps column.
                _item = _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public NamedId findByPs(String ps) {
        final String _sql = "SELECT * FROM sc WHERE ps = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null ps is bound as NULL, but ps = NULL is never true in SQL, so a null argument
        // always yields a null result.
        if (ps == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, ps);
        }
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfLabel = _cursor.getColumnIndexOrThrow("ps");
            final NamedId _result;
            // Only the first matching row is read; further rows with the same ps are ignored, and
            // no match gives null.
            if(_cursor.moveToFirst()) {
                _result = new NamedId();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.label = _cursor.getString(_cursorIndexOfLabel);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
