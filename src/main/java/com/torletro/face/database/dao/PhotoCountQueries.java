package com.torletro.face.database.dao;

/**
 * Holds raw SQL strings meant to be wrapped in a query and passed to TagMapDao.getPhotoCounts.
 */
public final class PhotoCountQueries {
    // Pairs <tid, photo_count>: the left join query ensures all faces are included while the inner join query counts only faces that have a tag map entry.
    public static String leftJoinQuery = "SELECT tid, COUNT(DISTINCT pp) AS PHOTO_COUNT FROM ft LEFT OUTER JOIN tm ON ci = cid GROUP BY tid";
    /**
     * Only faces with a tag map row are counted here, so tids with no mapped faces never appear.
     */
    public static String innerJoinQuery = "SELECT tid, COUNT(DISTINCT pp) AS PHOTO_COUNT FROM tm INNER JOIN ft ON cid =  ci GROUP BY tid";
}
