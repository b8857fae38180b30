/*
 * Declares reads, inserts and deletes of NamedId records, including lookup by ps and removal of
 * every record.
 */
package com.torletro.face.database.dao;

import com.torletro.face.database.model.NamedId;

import java.util.List;

public interface SceneDao {
    List<NamedId> getAll();

    List<String> getAllPs();

    NamedId findByPs(String ps);

    void insert(NamedId asset);

    void delete(NamedId asset);

    public void deleteAll();
}
