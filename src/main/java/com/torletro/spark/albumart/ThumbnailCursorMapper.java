/*
 * Turns rows of a media cursor into ThumbnailItem objects. Column indexes are resolved on the
 * first toItem call, or by calling bindColumnIndexes directly, and then kept in fields for later
 * calls, so every cursor given to one mapper needs the same column layout. The label comes from
 * the value column, or, for the "date" column, from the position read as a day count.
 */
package com.torletro.spark.albumart;

import android.database.Cursor;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ThumbnailCursorMapper
{
	protected String keyColumn;
	protected String columnName;
	protected int keyColumnIndex = -1;
	protected int valueColumnIndex = -1;
	protected int idColumnIndex = 0;
	protected int dataColumnIndex = 0;
	/**
	 * Stays -1 for other media types or when the cursor lacks the column, which leaves each item's
	 * orientation at 0.
	 */
	protected int orientationColumnIndex = -1;
    protected int mediaType = 0;

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    static { DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); }

    public ThumbnailCursorMapper (String key, String value, int mediaType)
    {
        super();
        keyColumn = key;
        columnName = value;
        this.mediaType = mediaType;
    }

    public void bindColumnIndexes (Cursor cursor)
    {
        // A missing required column throws IllegalArgumentException; only orientation is optional.
        idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
        keyColumnIndex = cursor.getColumnIndexOrThrow(keyColumn);
        valueColumnIndex = cursor.getColumnIndexOrThrow(columnName);
        dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

        // Only media type 3 reads the orientation column
        if (mediaType == 3)
            orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
    }

    public ThumbnailItem toItem (Cursor cursor, int position)
    {
        int orientation = 0;

        // Once both indexes are set, later calls skip binding and reuse them.
        if (keyColumnIndex == -1 || valueColumnIndex == -1)
            bindColumnIndexes(cursor);

        if (orientationColumnIndex != -1)
            orientation = cursor.getInt(orientationColumnIndex );

        String valueStr;
        if ("date".equals(columnName))
        {
            // The position counts days since the epoch
            final long MS_IN_A_DAY = 24 * 60 * 60 * 1000;
            // The cast to long comes before the multiply so large positions do not overflow int;
            // e.g. position 1 formats as "1970-01-02", since the format uses UTC.
            long msInDate = (long) (position) * MS_IN_A_DAY;

            valueStr = DATE_FORMAT.format(new Date(msInDate));
        }
        else
            valueStr = cursor.getString(valueColumnIndex);

        ThumbnailItem infoObj = new ThumbnailItem(
                position,
        		valueStr,
                this.mediaType,
                cursor.getLong(idColumnIndex),
                cursor.getString(dataColumnIndex),
                orientation);

        return infoObj;
    }

    /**
     * Reads the id from column 0 and the path from column 1, so the projection must list them
     * first. It never binds, so orientation is read only after an earlier bind.
     */
    public final ThumbnailItem toItemWithKey(Cursor cursor, int position, String categoryKey) {

		int orientation = 0;
		if (orientationColumnIndex != -1) {
			orientation = cursor.getInt(orientationColumnIndex);
		}

        ThumbnailItem infoObj = new ThumbnailItem(
                position,
				categoryKey,
				this.mediaType,
				cursor.getLong(0),
				cursor.getString(1),
				orientation);

        return infoObj;

	}

    public final int getMediaType ()
    {
        return mediaType;
    }
}
