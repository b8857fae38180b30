package com.torletro.face.database.dao;

import android.arch.b.b.b_2;
import android.arch.b.b.c_2;
import android.arch.b.b.i;
import android.arch.b.b.j;
import android.database.Cursor;

import com.torletro.face.database.model.Person;

import java.util.ArrayList;
import java.util.List;

public final class ClusterDaoImpl implements ClusterDao {
    private final android.arch.b.b.f database;

    private final c_2 insertionAdapter;

    private final b_2 deletionAdapter;

    private final b_2 updateAdapter;

    private final j updateNameStatement;

    private final j updateTypeAndScoreStatement;

    private final j deleteAllStatement;

    public ClusterDaoImpl(android.arch.b.b.f database) {
        this.database = database;
        insertionAdapter = new c_2(database) {
            @Override
            public final String a() {
                // nullif maps a personId of 0 to NULL so SQLite assigns a fresh id; any other id
                // replaces the existing row with that id.
                return "INSERT OR REPLACE INTO `ct`(`id`,`tp`,`pn`,`na`,`tbs`) VALUES (nullif(?, 0),?,?,?,?)";
            }
            @Override
            public final void a(android.arch.b.a.f statement, Object item) {
                Person value = (Person) item;
                statement.a(1, value.personId);
                if (value.type == null) {
                    statement.a(2);
                } else {
                    statement.a(2, value.type);
                }
                statement.a(3, value.photoCount);
                if (value.name == null) {
                    statement.a(4);
                } else {
                    statement.a(4, value.name);
                }
                statement.a(5, value.score);
            }
        };
        deletionAdapter = new b_2(database) {
            @Override
            public final String a() {
                return "DELETE FROM `ct` WHERE `id` = ?";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object item) {
                statement.a(1, ((Person) item).personId);
            }
        };
        updateAdapter = new b_2(database) {
            @Override
            public final String a() {
                // The id is bound twice: once as the new value and once in WHERE, so the row keeps
                // its id and other columns are overwritten.
                return "UPDATE OR ABORT `ct` SET `id` = ?,`tp` = ?,`pn` = ?,`na` = ?,`tbs` = ? WHERE `id` = ?";
            }

            @Override
            public final void a(android.arch.b.a.f statement, Object item) {
                Person value = (Person) item;
                statement.a(1, value.personId);
                if (value.type == null) {
                    statement.a(2);
                } else {
                    statement.a(2, value.type);
                }
                statement.a(3, value.photoCount);
                if (value.name == null) {
                    statement.a(4);
                } else {
                    statement.a(4, value.name);
                }
                statement.a(5, value.score);
                // Sixth parameter matches the WHERE clause; if no row has this id, nothing
                // changes.
                statement.a(6, value.personId);
            }
        };
        updateNameStatement = new j(database) {
            @Override
            public final String a() {
                return "UPDATE ct SET na = ? WHERE id = ?";
            }
        };
        updateTypeAndScoreStatement = new j(database) {
            @Override
            public final String a() {
                return "UPDATE ct SET tp = ? , tbs = ?  WHERE id = ?";
            }
        };
        deleteAllStatement = new j(database) {
            @Override
            public final String a() {
                return "DELETE FROM ct";
            }
        };
    }
    @Override
    public long insert(final Person item) {
        // Each write runs in its own transaction; e marks success before d ends it, so an
        // exception skips e and the work is not committed.
        database.c();
        try {
            // Returns the row id of the inserted or replaced row.
            long result = insertionAdapter.b(item);
            database.e();
            return result;
        } finally {
            database.d();
        }
    }
    @Override
    public void delete(final Person item) {
        database.c();
        try {
            deletionAdapter.a(item);
            database.e();
        } finally {
            database.d();
        }
    }
    @Override
    public void update(final Person item) {
        database.c();
        try {
            updateAdapter.a(item);
            database.e();
        } finally {
            database.d();
        }
    }
    @Override
    public void updateName(long id, String name) {
        // The compiled statement is acquired before the transaction and handed back in finally, so
        // it is released even if binding or execution throws.
        final android.arch.b.a.f _stmt = updateNameStatement.b();
        database.c();
        try {
            int _argIndex = 1;
            if (name == null) {
                _stmt.a(_argIndex);
            } else {
                _stmt.a(_argIndex, name);
            }
            _argIndex = 2;
            _stmt.a(_argIndex, id);
            _stmt.a();
            database.e();
        } finally {
            database.d();
            // Release follows d so the statement is returned only after the transaction has ended.
            updateNameStatement.a(_stmt);
        }
    }
    @Override
    public void updateTypeAndScore(long id, String type, float score) {
        final android.arch.b.a.f _stmt = updateTypeAndScoreStatement.b();
        database.c();
        try {
            int _argIndex = 1;
            if (type == null) {
                _stmt.a(_argIndex);
            } else {
                _stmt.a(_argIndex, type);
            }
            _argIndex = 2;
            // Parameter order must follow the SQL text: type, score, then id.
            _stmt.a(_argIndex, score);
            _argIndex = 3;
            _stmt.a(_argIndex, id);
            _stmt.a();
            database.e();
        } finally {
            database.d();
            updateTypeAndScoreStatement.a(_stmt);
        }
    }
    @Override
    public void deleteAll() {
        final android.arch.b.a.f _stmt = deleteAllStatement.b();
        database.c();
        try {
            _stmt.a();
            database.e();
        } finally {
            database.d();
            deleteAllStatement.a(_stmt);
        }
    }
    @Override
    public List<Person> getAll() {
        // Rows come back sorted by id ascending; an empty table yields an empty list, not null.
        final i _sql = i.a("SELECT * FROM ct ORDER BY id", 0);
        final Cursor _cursor = database.a(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("tp");
            final int _cursorIndexOfPhotoCount = _cursor.getColumnIndexOrThrow("pn");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("na");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("tbs");
            // getCount only presizes the list; rows are still read one by one.
            final List<Person> _result = new ArrayList<Person>(_cursor.getCount());
            Person _item;
            while (_cursor.moveToNext()) {
                _item = new Person();
                _item.personId = _cursor.getLong(_cursorIndexOfId);
                _item.type = _cursor.getString(_cursorIndexOfType);
                _item.photoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.score = _cursor.getFloat(_cursorIndexOfScore);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Cursor and query are released on every path, including when a column lookup throws.
            _cursor.close();
            _sql.b();
        }
    }
    @Override
    public Person getById(long id) {
        // Only the first matching row is read; a missing id returns null.
        final i _sql = i.a("SELECT * FROM ct WHERE id = ?", 1);
        int _argIndex = 1;
        _sql.a(_argIndex, id);
        final Cursor _cursor = database.a(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("tp");
            final int _cursorIndexOfPhotoCount = _cursor.getColumnIndexOrThrow("pn");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("na");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("tbs");
            final Person _result;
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
            _sql.b();
        }
    }

    @Override
    public Person getByName(String name) {
        // If several rows share a name, only the first row the cursor returns is used.
        final i _sql = i.a("SELECT * FROM ct WHERE na = ?", 1);
        int _argIndex = 1;
        // Equality with NULL never matches in SQL, so a null name finds no row and returns null.
        if (name == null) {
            // null name: bind SQL NULL
            _sql.e[_argIndex] = 1;
        } else {
            _sql.a(_argIndex, name);
        }
        final Cursor _cursor = database.a(_sql);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("tp");
            final int _cursorIndexOfPhotoCount = _cursor.getColumnIndexOrThrow("pn");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("na");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("tbs");
            final Person _result;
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
            _sql.b();
        }
    }
    /**
     * MIN over an empty table yields one NULL row, which getLong reads as 0, so 0 means both empty
     * and id 0.
     */
    @Override
    public long getMinId() {
        final i _sql = i.a("SELECT MIN(id) FROM ct", 0);
        final Cursor _cursor = database.a(_sql);
        try {
            long _result;
            if(_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0L;
            }
            return _result;
        } finally {
            _cursor.close();
            _sql.b();
        }
    }
}
