package com.torletro.mediacloud.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils
{
	/**
	 * Formats a timestamp to a displayable string.
	 *
	 * @param timestamp a timestamp in milliseconds
	 */
	public static String formatTimestamp(final long timestamp)
	{
		// Zero and negative timestamps return null rather than a formatted epoch date.
		if (timestamp <= 0)
			return null;

		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		final Date sdate = new Date(timestamp);
		return formatter.format(sdate);
	}

	/**
	 * Formats the media duration to a displayable string. This utility is
	 * mainly for the usage of fetching a media duration metadata and
	 * displaying it on the UI.
	 *
	 * @param duration the media duration in millisecond
	 */
	public static String formatDuration(final long duration)
	{
		// Sub-second milliseconds are dropped by integer division, so 61999 ms gives 61 seconds
		// and formats as "0:01:01".
		final long totalSeconds = duration / 1000;
		final int s = (int) (totalSeconds % 60);
		final int m = (int) ((totalSeconds / 60) % 60);
		// Hours are not wrapped at 24, so a 90000000 ms duration formats as "25:00:00".
		final int h = (int) (totalSeconds / 3600);
		final String time =
			String.valueOf(h) + ":" +
			String.format("%02d", m) + ":" +
			String.format("%02d", s);
		return time;
	}
}
