package com.torletro.face.database.dao;

import android.arch.persistence.db.SupportSQLiteQuery;

import com.torletro.face.database.model.IdLink;
import com.torletro.face.database.model.IdPair;

import java.util.List;

public interface TagMapDao {
    List<IdPair> getAll();

    /**
     * Returns 0 when the table is empty, so 0 cannot be told apart from a real minimum of 0.
     */
    long getMinTid();

    IdPair getByCid(long cid);

    // All rows sharing the tid of the row with the given cid.
    List<IdPair> getRelatedByCid(long cid);

    void insert(IdPair item);

    void delete(IdPair item);

    void update(IdPair item);

    public void deleteAll();

    // Runs a query returning tid and PHOTO_COUNT columns, such as those in PhotoCountQueries.
    List<IdLink> getPhotoCounts(SupportSQLiteQuery sql);
}
