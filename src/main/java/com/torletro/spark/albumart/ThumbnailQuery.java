package com.torletro.spark.albumart;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

/**
 * Queries thumbnail data for media IDs through a {@code ContentResolver}.
 */
public abstract class ThumbnailQuery {
	private static final String TAG = "a";

	protected Uri uri = null;

	/*
	 *	The column that maps database records to thumbnail entries
	 */
	protected String mediaIdColumn = null;

	/*
	 *	The column corresponds to thumbnail data in the specified database
	 */
	protected String thumbnailDataColumn = null;

	/*
	 *	The resolver for querying
	 */
	protected ContentResolver resolver = null;

	/**
	 * Sets {@code ContentResolver} used to query thumbnails.
	 * @param resolver The {@code ContentResolver}
	 * @return this object
	 */
	public final ThumbnailQuery setContentResolver(ContentResolver resolver) {
		this.resolver = resolver;

		return this;
	}

	/**
	 * Sets {@code Uri} used to query thumbnails.
	 * @param uri The {@code Uri}
	 * @return this object
	 */
	public final ThumbnailQuery setUri(Uri uri) {
		this.uri = uri;

		return this;
	}

	/**
	 * Sets media ID column used to query thumbnails.
	 * @param column The column name
	 * @return this object
	 */
	public final ThumbnailQuery setMediaIdColumn(String column) {
		this.mediaIdColumn = column;

		return this;
	}

	/**
	 * Sets thumbnail data column used to query thumbnails.
	 * @param column The column name
	 * @return this object
	 */
	public final ThumbnailQuery setThumbnailDataColumn(String column) {
		this.thumbnailDataColumn = column;

		return this;
	}

	/**
	 * Queries thumbnails from media.
	 * @return A {@code HashMap} whose key is media ID and the value is
	 * thumbnail data, or {@code null} if the query is not fully configured.
	 */
	public final HashMap<Long, String> queryThumbnails () {
		// Stays null when any of the four settings is missing, so callers must check for null.
		HashMap<Long, String> thumbnailsMap = null;

		if (this.isConfigured()) {
			thumbnailsMap = fetchThumbnails();
		}

		return thumbnailsMap;
	}

	/**
	 * Checks in order resolver, URI, ID column, data column, and logs only the first one missing.
	 */
	protected boolean isConfigured() {
		if (resolver == null) {
			Log.e(TAG, "ContentResolver has not been set");
			return false;
		}

		if (uri == null) {
			Log.e(TAG, "URI has not been set");
			return false;
		}

		if (mediaIdColumn == null) {
			Log.e(TAG, "Media ID column string has not been set");
			return false;
		}

		if (thumbnailDataColumn == null) {
			Log.e(TAG, "Thumbnail data column string has not been set");
			return false;
		}

		return true;
	}

	/**
	 * Splits the IDs into queries of at most 750 and merges the results; duplicate media IDs
	 * across batches keep the last value.
	 */
	protected final HashMap<Long, String> queryThumbnailsInBatches (Set<Long> itemIdSet) {
		// Caps the bound parameters per statement; each ID becomes one "?" placeholder.
		final int MAX_ID_COUNT_IN_QUERY = 750;
		int idCount = itemIdSet.size();
		HashMap<Long, String> thumbnailsMap = new HashMap<Long, String>();

		Long[] itemIdArray = itemIdSet.toArray(new Long[idCount]);
		int idIndex = 0;
		int queryTimes = 0;

		// Runs at least once, so an empty set still issues one query with an empty IN list.
		do {
			int countQueried = idCount > MAX_ID_COUNT_IN_QUERY ? MAX_ID_COUNT_IN_QUERY : idCount;
			String[] itemIdStrArray = new String[countQueried];

			// The start offset is always queryTimes * 750 because idIndex stays 0; e.g. 1600 IDs
			// give batches of 750, 750 and 100 starting at 0, 750 and 1500.
			for (int i = 0, n = idIndex + queryTimes * MAX_ID_COUNT_IN_QUERY; i < countQueried; i++, n++) {
				itemIdStrArray[i] = String.valueOf(itemIdArray[n]);
			}

			idCount -= countQueried;
			queryTimes++;

			HashMap<Long, String> partialThumbnailsMap = queryBatch(itemIdStrArray);

			// A batch that fails, matches nothing or lacks a column adds nothing, so the result
			// may hold fewer IDs than were asked for.
			if (partialThumbnailsMap != null) {
				thumbnailsMap.putAll(partialThumbnailsMap);
			}
		} while (idCount > 0);

		return thumbnailsMap;
	}

	/*
	 *	Queries thumbnail URIs for IDs
	 */
	private HashMap<Long, String> queryBatch(String[] itemIdArray)
	{
        HashMap<Long, String> thumbMap = null;
        String[] projection = new String[] { this.mediaIdColumn, thumbnailDataColumn };

        String selectionString = this.mediaIdColumn;

        int len = itemIdArray.length;
        {
            StringBuilder sb = new StringBuilder(512);
            sb.append(this.mediaIdColumn);
            sb.append(" IN (");
            // One placeholder per ID, comma-separated; e.g. three IDs give "col IN (?,?,?) ".
            for (int i=0; i<len; i++)
            {
                sb.append("?");
                if (i != (len-1))
                    sb.append(",");
            }
            sb.append(") ");
            selectionString = sb.toString();
        }

		Cursor cursor = null;
		try
		{
			cursor = resolver.query(uri,
									projection,
									selectionString,
									itemIdArray,
									null);
		}
		catch (IllegalStateException ex)
		{
			Log.e(TAG, "Cannot query thumbnail", ex);
		}

		if (cursor == null)
			return thumbMap;

		// Empty results and missing columns return null rather than an empty map, and close the
		// cursor first.
		if (cursor.getCount() == 0)
		{
			cursor.close();
			return null;
		}

		int mediaIdColIdx = cursor.getColumnIndex(this.mediaIdColumn);
		int dataColIdx = cursor.getColumnIndex(thumbnailDataColumn);
		if (mediaIdColIdx < 0 || dataColIdx < 0)
		{
			cursor.close();
			return null;
		}

		thumbMap = new HashMap<Long, String>(cursor.getCount());
		while (cursor.moveToNext())
		{
			thumbMap.put(cursor.getLong(mediaIdColIdx), cursor.getString(dataColIdx));
		}
		cursor.close();

		return thumbMap;
	}

	/**
	 * Fetches the thumbnails once the query is configured.
	 * @return A {@code HashMap} whose key is media ID and the value is
	 * thumbnail data.
	 */
	protected abstract HashMap<Long, String> fetchThumbnails();
}
