/*
 * A plain query-result pair with no table of its own.
 */
package com.torletro.face.database.model;

/**
 * A row of PhotoCountQueries: sourceId is the tag id, targetId its photo count.
 */
public class IdLink {
    public long sourceId;
    public long targetId;
}
