/*
 * Stores and reads IdPair rows in table tm, with firstId in column cid and secondId in column tid;
 * delete and update match rows by cid. The constructor prepares reusable insert, delete, update
 * and delete-all statements, and each write wraps its statement in a transaction that commits only
 * if it returns normally. Fixed queries read the whole table, one cid, every row sharing a cid's
 * tid, or the smallest tid. getPhotoCounts runs a query supplied by the caller and maps its tid
 * and PHOTO_COUNT columns into IdLink values.
 */
package com.torletro.face.database.dao;

import android.arch.persistence.db.SupportSQLiteQuery;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.torletro.face.database.model.IdLink;
import com.torletro.face.database.model.IdPair;

import java.util.ArrayList;
import java.util.List;

public final class TagMapDaoImpl implements TagMapDao {

    private final RoomDatabase __db;

    private final EntityInsertionAdapter<IdPair> __insertionAdapterOfIdPair;

    private final EntityDeletionOrUpdateAdapter<IdPair> __deletionAdapterOfIdPair;

    private final EntityDeletionOrUpdateAdapter<IdPair> __updateAdapterOfIdPair;

    /**
     * Reusable DELETE FROM tm statement; each acquire in deleteAll is matched by a release in its
     * finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;


    public TagMapDaoImpl(RoomDatabase _db) {
        this.__db = _db;
        this.__insertionAdapterOfIdPair = new EntityInsertionAdapter<IdPair>(_db) {

            @Override
            public String createQuery() {
                // With OR ABORT a constraint conflict makes the insert throw instead of replacing
                // or skipping, leaving existing rows as they were.
                return "INSERT OR ABORT INTO `tm`(`cid`,`tid`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                              IdPair value) {
                stmt.bindLong(1, value.firstId);
                stmt.bindLong(2, value.secondId);
            }
        };
        this.__deletionAdapterOfIdPair = new EntityDeletionOrUpdateAdapter<IdPair>(_db) {

            @Override
            public String createQuery() {
                // Rows are matched by cid only; the tid of the passed pair does not affect which
                // row is removed.
                return "DELETE FROM `tm` WHERE `cid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                              IdPair value) {
                stmt.bindLong(1, value.firstId);
            }
        };
        this.__updateAdapterOfIdPair = new EntityDeletionOrUpdateAdapter<IdPair>(_db) {

            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `tm` SET `cid` = ?,`tid` = ? WHERE `cid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                              IdPair value) {
                // cid is both the new value and the WHERE key, so the row keeps its cid and only
                // its tid is rewritten; a pair whose cid is absent updates nothing.
                stmt.bindLong(1, value.firstId);
                stmt.bindLong(2, value.secondId);
                stmt.bindLong(3, value.firstId);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(_db) {

            @Override
            public String createQuery() {
                final String _query = "DELETE FROM tm";
                return _query;
            }
        };
    }

    @Override
    public void insert(IdPair item) {
        this.__db.beginTransaction();
        try {
            // A throw from insert skips setTransactionSuccessful, so endTransaction rolls the
            // transaction back and the exception reaches the caller.
            this.__insertionAdapterOfIdPair.insert(item);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(IdPair item) {
        this.__db.beginTransaction();
        try {
            this.__deletionAdapterOfIdPair.handle(item);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(IdPair item) {
        this.__db.beginTransaction();
        try {
            this.__updateAdapterOfIdPair.handle(item);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        // Acquired before the transaction and released after endTransaction in the finally block,
        // so the shared statement is returned even if the delete throws.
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
    public List<IdPair> getAll() {
        // ORDER BY cid gives callers rows in ascending cid order; an empty table yields an empty
        // list.
        final String _sql = "SELECT * FROM tm ORDER BY cid";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final int _cursorIndexOfC_id = _cursor.getColumnIndexOrThrow("cid");
            final int _cursorIndexOfT_id = _cursor.getColumnIndexOrThrow("tid");
            final List<IdPair> _result = new ArrayList<IdPair>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final IdPair _item;
                _item = new IdPair();
                _item.firstId = _cursor.getLong(_cursorIndexOfC_id);
                _item.secondId = _cursor.getLong(_cursorIndexOfT_id);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public IdPair getByCid(long cid) {
        final String _sql = "SELECT * FROM tm WHERE cid = ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, cid);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final int _cursorIndexOfC_id = _cursor.getColumnIndexOrThrow("cid");
            final int _cursorIndexOfT_id = _cursor.getColumnIndexOrThrow("tid");
            final IdPair _result;
            // Only the first row is read; a cid with no row gives null, so callers must check
            // before use.
            if(_cursor.moveToFirst()) {
                _result = new IdPair();
                _result.firstId = _cursor.getLong(_cursorIndexOfC_id);
                _result.secondId = _cursor.getLong(_cursorIndexOfT_id);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<IdPair> getRelatedByCid(long cid) {
        // The subquery picks the tid of the given cid, and the outer query returns every row with
        // that tid, including the row for cid itself. Example: with rows (1,5), (2,5), (3,7), cid
        // 2 gives (1,5) and (2,5), while cid 9, absent, gives an empty list.
        final String _sql = "SELECT * FROM tm WHERE tid IN ( SELECT tid FROM tm WHERE cid=?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, cid);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final int _cursorIndexOfC_id = _cursor.getColumnIndexOrThrow("cid");
            final int _cursorIndexOfT_id = _cursor.getColumnIndexOrThrow("tid");
            final List<IdPair> _result = new ArrayList<IdPair>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final IdPair _item;
                _item = new IdPair();
                _item.firstId = _cursor.getLong(_cursorIndexOfC_id);
                _item.secondId = _cursor.getLong(_cursorIndexOfT_id);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long getMinTid() {
        final String _sql = "SELECT MIN(tid) FROM tm";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            final long _result;
            // MIN always yields one row, holding NULL when tm is empty, so the 0 fallback covers
            // only a cursor with no row at all.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<IdLink> getPhotoCounts(SupportSQLiteQuery sql) {
        // The caller owns the query object and its arguments; only the cursor is closed here.
        final Cursor _cursor = this.__db.query(sql);
        try {
            // getColumnIndex returns -1 for a missing column instead of throwing, so a query
            // lacking tid or PHOTO_COUNT still yields one IdLink per row, with that field left as
            // a new IdLink holds it.
            final int _column_of_sourceId = _cursor.getColumnIndex("tid");
            final int _column_of_targetId = _cursor.getColumnIndex("PHOTO_COUNT");
            final List<IdLink> _result = new ArrayList<IdLink>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final IdLink _item;
                _item = new IdLink();
                // sourceId takes the tid and targetId the photo count, using column positions
                // fixed once before the loop.
                if(_column_of_sourceId != -1 )
                    _item.sourceId = _cursor.getLong(_column_of_sourceId);
                if(_column_of_targetId != -1 )
                    _item.targetId = _cursor.getLong(_column_of_targetId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
        }
    }
}
