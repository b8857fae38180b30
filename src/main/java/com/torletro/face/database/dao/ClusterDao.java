/*
 * Declares the storage operations for Person records: single-row insert, delete and update,
 * targeted name and type-and-score updates, a full wipe, and lookups of all rows, one row by id or
 * name, and the lowest id.
 */
package com.torletro.face.database.dao;

import com.torletro.face.database.model.Person;

import java.util.List;

public interface ClusterDao {
    long insert(Person item);

    void delete(Person item);

    void update(Person item);

    void updateName(long id, String name);

    void updateTypeAndScore(long id, String type, float score );

    void deleteAll();

    List<Person> getAll();
    Person getById(long id);
    Person getByName(String name);
    long getMinId();
}
