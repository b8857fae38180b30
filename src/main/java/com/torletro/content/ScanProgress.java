/*
 * Maps progress codes 1 to 6 to the scan_info columns that hold them; each _EXT kind has the same
 * media type as its base kind, with 1 for image, 2 for audio and 3 for video, as in the files
 * views.
 */
package com.torletro.content;

public final class ScanProgress {
	public enum ProgressType {
		IMAGE(1, "image_progress", 1),
		AUDIO(2, "audio_progress", 2),
		VIDEO(3, "video_progress", 3),
		IMAGE_EXT(4, "image_ext_progress", 1),
		AUDIO_EXT(5, "audio_ext_progress", 2),
		VIDEO_EXT(6, "video_ext_progress", 3);

		final int code;
		final String tableName;
		final int mediaType;

		ProgressType(int code, String tableName, int mediaType) {
			this.code = code;
			this.tableName = tableName;
			this.mediaType = mediaType;
		}

		/**
		 * The key is matched against literal numbers rather than each constant's code field; 5
		 * gives audio_ext_progress, while 0, 7 or any negative key gives unknown_progress.
		 */
		public static String tableNameFor(int key) {
			String tableName;
			switch (key) {
			case 1:
				tableName = IMAGE.tableName;
				break;
			case 2:
				tableName = AUDIO.tableName;
				break;
			case 3:
				tableName = VIDEO.tableName;
				break;
			case 4:
				tableName = IMAGE_EXT.tableName;
				break;
			case 5:
				tableName = AUDIO_EXT.tableName;
				break;
			case 6:
				tableName = VIDEO_EXT.tableName;
				break;
			default:
				tableName = "unknown_progress";
			}
			return tableName;
		}
	}
}
