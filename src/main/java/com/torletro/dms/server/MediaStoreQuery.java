/*
 * Reads the Android MediaStore through the given activity's ContentResolver. It offers list
 * queries per media type, lookups by row ID, and mapping of a row's MIME type and file extension
 * to a DLNA protocolInfo string. getProtocolInfoField combines these steps: it looks the ID up in
 * the type-specific table, falls back to the generic Files table, maps the row with
 * getProtocolInfo, and returns one colon-separated field. Other methods turn thumbnails into JPEG
 * bytes and open album-art or media streams. Selection filters are static and shared across
 * instances. Callers own and must close the cursors and streams that are returned.
 */
package com.torletro.dms.server;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.torletro.dms.spark.util.Log2;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The utility class to retrieve media store information.
 */
@SuppressLint("NewApi")
public class MediaStoreQuery
{
	static final String logTag = "d";
	
	/**
	 * Supplies the ContentResolver for every query and stream; each method that queries
	 * dereferences it.
	 */
	private Activity activity = null;
	
	/**
	 * On API 11 and later, the generic Files table URI comes from the MediaStore.Files API; older
	 * versions use the literal URI. Only queryFileById uses it.
	 */
	public static final Uri filesUri = 
		Build.VERSION.SDK_INT >= 11 ?
        MediaStore.Files.getContentUri("external") : Uri.parse("content://media/external/file");
        
	/**
	 * Holds the minimum columns getProtocolInfo needs, MIME type and DATA path, plus ID and title.
	 * getProtocolInfoField uses it for all of its lookups.
	 */
	public static final String[] basicProjection = {
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.TITLE
	};
	
	public static final String[] fileProjection = {
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.TITLE,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.SIZE
    };
	
	/**
	 * The type-specific columns are given as raw strings. They are valid only against the matching
	 * Images, Audio or Video table.
	 */
	public static final String[] imageProjection = {
		MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.TITLE,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.SIZE,
        "bucket_display_name",
        "description",
        "mini_thumb_magic"
	};
	
	public static final String[] audioProjection = {
		MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.TITLE,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.SIZE,
        "duration",
        "album",
        "artist",
        "album_id"
	};
	
	public static final String[] videoProjection = {
		MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DATA,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.TITLE,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.SIZE,
        "duration",
        "album",
        "artist",
        "bucket_display_name",
        "description",
        "language",
        "resolution",
        "mini_thumb_magic"
    };
	
	public MediaStoreQuery(Activity activity) {
        this.activity = activity;
	}
	
	/**
	 * These WHERE clauses are shared by all instances and are read on each list query. While one
	 * is null, ContentResolver.query applies no filter and returns every row of that table.
	 */
	static String videoSelection;
	
	static String audioSelection;
	
	static String imageSelection;
	
	public static void setVideoSelection(String selection) {
		videoSelection = selection;
    }
	
	public static void setAudioSelection(String selection) {
		audioSelection = selection;
    }
	
	public static void setImageSelection(String selection) {
		imageSelection = selection;
    }
	
	/**
	 * Moves the cursor to the row as a side effect, so the caller's cursor position changes.
	 * Returns null for a null cursor or column, a negative row, a row past the end, or a column
	 * absent from the projection.
	 */
	public static String getColumnString(Cursor cursor, int row, String column) {
        if (cursor == null || row < 0 || column == null) {
            return null;
        }
        String data = null;
        if (cursor.moveToPosition(row)) {
            int id = cursor.getColumnIndex(column);
            if (id >= 0) {
                data = cursor.getString(id);
            }
        }
        return data;
	}
	
	public final Cursor queryAudio() {
        // List queries pass no sort order, so rows come back in provider order.
        return queryMediaObject("Audio", audioProjection, audioSelection, null);
    }
	
	public final Cursor queryImages() {
		return queryMediaObject("Image", imageProjection, imageSelection, null);
	}
	
	public final Cursor queryVideos() {
        return queryMediaObject("Video", videoProjection, videoSelection, null);
    }
	
	public final Cursor queryImageById(String id, final String[] projection) {
        // Integer.parseInt throws NumberFormatException for a non-numeric ID or one outside int
        // range, such as "3000000000". A null projection falls back to the type's default.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Integer.parseInt(id));
        final String[] pjn = projection != null ? projection : imageProjection; 
        Cursor cursor = activity.getContentResolver().query(
                uri,
                pjn, null, null, null);
        return cursor; 
    }
	
	public final Cursor queryAudioById(String id, final String[] projection) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Integer.parseInt(id));
        final String[] pjn = projection != null ? projection : audioProjection; 
        Cursor cursor = activity.getContentResolver().query(
                uri,
                pjn, null, null, null);
        return cursor;
    }
	
	public final Cursor queryVideoById(String id, final String[] projection) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                Integer.parseInt(id));
        final String[] pjn = projection != null ? projection : videoProjection; 
        Cursor cursor = activity.getContentResolver().query(
                uri,
                pjn, null, null, null);
        return cursor;
    }
	
	public final Cursor queryFileById(String id, final String[] projection) {
        // Same pattern as the typed lookups, but against the generic Files table.
        // getProtocolInfoField uses it as the fallback when a typed lookup finds nothing.
        Uri uri = ContentUris.withAppendedId(filesUri, Integer.parseInt(id));
        final String[] pjn = projection != null ? projection : fileProjection; 
        Cursor cursor = activity.getContentResolver().query(
                uri,
                pjn, null, null, null);
        return cursor;
	}
	
	public final Cursor queryMediaObject(String type, String[] PROJECTION, String WHERE, String ORDER) 
    {
	    // A null projection returns null before any query is run.
	    if (PROJECTION == null) {
            return null;
        }
	    Cursor cursor = null;
	    // The type is matched without regard to case. An unknown type logs a message and returns
	    // null.
	    if(type.equalsIgnoreCase("Image")) {
	        cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, WHERE,  null, ORDER);	        
	    } else if(type.equalsIgnoreCase("Video")) {
	        cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, WHERE,  null, ORDER);
	    } else if(type.equalsIgnoreCase("Audio")) {
	        cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, WHERE,  null, ORDER);
        } else {
	        Log2.info(logTag, "[queryMediaObject] Query Type is not correct !");
	    }
	    return cursor;
	}
	
	/** Returns DLNA Protocol Info of the media at the given cursor row,
	 * or null if the row has no MIME type or path.
	 */
	public static String getProtocolInfo(Cursor cursor, int index) {
        // Both values are read from the same row; a missing MIME type or path yields null, and
        // callers treat that as "no info".
        String mime_type = getColumnString(cursor, index, MediaStore.Files.FileColumns.MIME_TYPE);
        String path = getColumnString(cursor, index, MediaStore.Files.FileColumns.DATA);
        if (mime_type == null || path == null) {
            return null;
        }
        // Takes the text after the last dot and lowercases it. For example, "/sdcard/clip.MTS"
        // gives "mts". A path with no dot, or one ending in a dot, gives "".
        int i = path.lastIndexOf(".");
        String ext = "";
        if(i >= 0 && i + 1 < path.length()) {
            ext = path.substring(i + 1);
        }
        ext = ext.toLowerCase();
        // The first matching branch wins, and every MIME comparison ignores case. For example,
        // 3gpp and 3gpp2 are both advertised as video/mp4.
        if(mime_type.equalsIgnoreCase("video/x-divx")) {
            return "http-get:*:video/x-divx:DLNA.ORG_OP=01";
        } else if (mime_type.equalsIgnoreCase("video/3gpp")) {
            return "http-get:*:video/mp4:DLNA.ORG_OP=01";
        } else if (mime_type.equalsIgnoreCase("video/3gpp2")) {
          return "http-get:*:video/mp4:DLNA.ORG_OP=01";
        } else if (mime_type.equalsIgnoreCase("video/x-flv")) {
          return "http-get:*:video/x-flv:DLNA.ORG_OP=01";
        } else if (mime_type.equalsIgnoreCase("video/mkv") ||
                mime_type.equalsIgnoreCase("video/x-mkv") || 
                mime_type.equalsIgnoreCase("video/x-matroska")) {
            return "http-get:*:video/x-mkv:DLNA.ORG_OP=01";
        } else if (mime_type.equalsIgnoreCase("video/mpeg") ||
                mime_type.equalsIgnoreCase("video/mpeg2")) {
            return "http-get:*:video/mpeg:DLNA.ORG_OP=01";
        } else if (mime_type.equalsIgnoreCase("video/x-msvideo") ||
                mime_type.equalsIgnoreCase("video/avi")) {
            return "http-get:*:video/avi:DLNA.ORG_OP=01;DLNA.ORG_CI=0";
        } else if (mime_type.equalsIgnoreCase("video/x-ms-wmv")) {
            return "http-get:*:video/x-ms-wmv:DLNA.ORG_PN=WMVMED_BASE;DLNA.ORG_OP=01";

        } else if (mime_type.equalsIgnoreCase("video/x-ms-asf")) {
            return "http-get:*:video/x-ms-asf:DLNA.ORG_PN=ASF;DLNA.ORG_OP=01";

        } else if (mime_type.equalsIgnoreCase("video/mp4")) {
            // video/mp4 rows whose extension is mod, tod, vob, mts, m2ts or ts are advertised as
            // video/mpeg. Every other extension stays video/mp4.
            if(ext.equalsIgnoreCase("mod")){
                return "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            }else if(ext.equalsIgnoreCase("tod")){
                return "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            }else if(ext.equalsIgnoreCase("vob")){
                return "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            }else if(ext.equalsIgnoreCase("mts")){
                return "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            }else if(ext.equalsIgnoreCase("m2ts")){
                return "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            }else if(ext.equalsIgnoreCase("ts")){
                return "http-get:*:video/mpeg:DLNA.ORG_OP=01"; 
            }else{
                return "http-get:*:video/mp4:DLNA.ORG_OP=01";
            }

        } else if (mime_type.equalsIgnoreCase("image/png")) {
            return "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG";
        } else if (mime_type.equalsIgnoreCase("image/bmp") || 
                mime_type.equalsIgnoreCase("image/x-ms-bmp")) {
            return "http-get:*:image/bmp:DLNA.ORG_PN=BMP_LRG";

        } else if (mime_type.equalsIgnoreCase("image/jpeg")) {
            return "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG";

        } else if (mime_type.equalsIgnoreCase("image/gif")) {
            return "http-get:*:image/gif:*";

        } else if (mime_type.equalsIgnoreCase("audio/mp4")) {
            return "http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320;DLNA.ORG_OP=01";

        } else if (mime_type.equalsIgnoreCase("audio/amr")) {
            return "http-get:*:audio/amr:DLNA.ORG_OP=01";

        } else if (mime_type.equalsIgnoreCase("audio/mpeg")) {
            // An audio/mpeg row with extension "mpeg" is advertised as video/mpeg; all other
            // audio/mpeg rows are advertised as MP3.
            if(ext.equalsIgnoreCase("mpeg")) {
                return "http-get:*:video/mpeg:DLNA.ORG_OP=01";
            } else {
                return "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01";
            }

        } else if (mime_type.equalsIgnoreCase("audio/x-ms-wma")) {
            return "http-get:*:audio/x-ms-wma:DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01";

        } else if (mime_type.equalsIgnoreCase("audio/x-wav")) {
            return "http-get:*:audio/x-wav:DLNA.ORG_OP=01";

        } else if (mime_type.equalsIgnoreCase("audio/aac")) {
            return "http-get:*:audio/aac:DLNA.ORG_OP=01";

        } else if (mime_type.equalsIgnoreCase("audio/x-wav")) {
            return "http-get:*:audio/x-wav:DLNA.ORG_OP=01";

        } else if (mime_type.equalsIgnoreCase("application/ogg")) {
            return "http-get:*:audio/ogg:DLNA.ORG_OP=01";

        } else if (mime_type.equalsIgnoreCase("audio/mid") ||
                mime_type.equalsIgnoreCase("audio/midi")) {
            return "http-get:*:audio/midi:DLNA.ORG_OP=01";

        } else {
            // Unlisted types fall through here. If "video" or "audio" appears anywhere in the MIME
            // string, the fourth field is DLNA.ORG_OP=01; otherwise it is "*". For example,
            // "image/webp" gives "http-get:*:image/webp:*".
            Log2.info(logTag, "[getProtocolInfo] Not support (mimetype, ext): (" +
                    mime_type + ", " + ext + ")");
            if(mime_type.indexOf("video") >= 0 || mime_type.indexOf("audio") >= 0) {
                return "http-get:*:"+mime_type+":DLNA.ORG_OP=01";
            } else {
                return "http-get:*:"+mime_type+":*";
            }
        }
	}
	
	/**
	 * Returns one of the four protocolInfo fields, or "" when the ID is negative, no row is found,
	 * or the mapping fails. An index outside 0..3 throws ArrayIndexOutOfBoundsException. For
	 * example, index 2 of "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" returns
	 * "audio/mpeg".
	 */
	public final String getProtocolInfoField(String type, String origId, int index) {
        Cursor cursor = null;
        // A non-numeric ID throws NumberFormatException here, before any query runs.
        long id = Long.parseLong(origId);
        if(id < 0) { 
        	return "";
        }
        try {
            if(type.equalsIgnoreCase("Image")) {
            	cursor = queryImageById(origId, basicProjection);
            } else if(type.equalsIgnoreCase("Video")) {
            	cursor = queryVideoById(origId, basicProjection);
            } else if(type.equalsIgnoreCase("Audio")) {
            	cursor = queryAudioById(origId, basicProjection);
            }
            // An unknown type leaves the cursor null, so the lookup goes straight to the Files
            // table. An empty typed result is closed before it is replaced.
            if(cursor == null || cursor.getCount() == 0) {
            	if(cursor != null) {
            		cursor.close();
            	}
            	cursor = queryFileById(origId, basicProjection);
            }
            if(cursor != null) {
            	String fullStr = MediaStoreQuery.getProtocolInfo(cursor, 0);
            	if(fullStr == null) {
            		return "";
            	}
            	// A MIME type that contains its own colon splits into more than four fields, so
            	// the method returns "".
            	String [] fields = fullStr.split(":");
            	if(fields.length != 4) {
            		return "";
            	}
            	return fields[index];
            } else {
            	return "";
            }
        } finally {
        	// Closes whichever cursor is held at the end, whether typed or fallback, on every
        	// return path.
        	if(cursor != null) {
        		cursor.close();
        	}
        }
	}
	
	/**
	 * Image requests try the MINI thumbnail and then the MICRO one. Video tries only MINI, and any
	 * other type gets null. A thumbnail found is JPEG-encoded at quality 80.
	 */
	public final ByteArrayOutputStream getThumbnailByteArray(String type, long origId) {
        if(origId < 0) {
        	Log2.info(logTag, "[getThumbnailByteArray] canot query thumbnail, type == " + type + ", origId = " + origId);
        	return null;
        }
        Bitmap thumb = null;
        if(type.equalsIgnoreCase("Image")) {
	        thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), origId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			if(thumb == null) {
				Log2.info(logTag, "[getThumbnailByteArray] Cannot get MINI_KIND thumbnail: " + origId);
				thumb = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), origId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				if(thumb == null) {
					Log2.info(logTag, "[getThumbnailByteArray] Cannot get MICRO_KIND thumbnail: " + origId);
				}
			}
		} else if(type.equalsIgnoreCase("Video")) {
			thumb = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), origId, MediaStore.Video.Thumbnails.MINI_KIND, null);
		} else {
            thumb = null;
		}
		Log2.info(logTag, "[getThumbnailByteArray] thumb = " + thumb);
        if(thumb != null) {
			ByteArrayOutputStream baos  = new ByteArrayOutputStream();
            // compress writes into the in-memory stream. The bitmap is recycled only when
            // compression succeeds.
            boolean hasCompressed = thumb.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		    if(hasCompressed) {
				Log2.info(logTag, "[getThumbnailByteArray] Thumbnail size = " + baos.size() + " byte(s)");
				try {
					// Closing a ByteArrayOutputStream has no effect on its buffer, so the returned
					// stream still holds the bytes.
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				thumb.recycle();
				return baos;
		    } else {
		        Log2.info(logTag, "[getThumbnailByteArray] cannot generate thumbnail");
		        return null;
		    }
        }
        Log2.info(logTag, "[getThumbnailByteArray] thumb = null");
        return null;
	}
	
	/**
	 * Opens the album-art sub-path of the audio item's URI, "<audio content URI>/<id>/albumart".
	 * It returns an open stream the caller must close, or null when the ID is negative or the art
	 * cannot be opened. A non-numeric ID throws NumberFormatException.
	 */
	public final InputStream getAudioAlbumArt(String mediaId)  {
	    long MediaId = Long.parseLong(mediaId);
	    if(MediaId < 0) {
	        Log2.error(logTag, "[getAudioAlbumArt] Illegal Argument: mediaId=" + mediaId);
	        return null;
	    }
	    InputStream artInputStream = null;
	    String ALBUM_URI_PREFIX = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
	    Uri uri = Uri.parse(ALBUM_URI_PREFIX + "/" + mediaId + "/albumart");
	    try {
            artInputStream = activity.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            Log2.info(logTag, "[getAudioAlbumArt] FileNotFoundException = " + e.getMessage());
        } catch (IllegalStateException e) {
            Log2.info(logTag, "[getAudioAlbumArt] IllegalStateException = " + e.getMessage());
		}     	            	
	    return artInputStream;
	}
	
	/**
	 * Appends the ID to the given base URI and opens the content. It returns the open stream, or
	 * null on either caught exception. Unlike the album-art methods, it does not check for a
	 * negative ID.
	 */
	final InputStream getMediaStreamImp(String mediaId, Uri imageUri) {
		long MediaId = Long.parseLong(mediaId);
		Uri uri = ContentUris.withAppendedId(imageUri, MediaId);
		if (uri != null) {
		    InputStream imageStream = null;
			try {
	            imageStream = activity.getContentResolver().openInputStream(uri);
	            return imageStream;
				
			} catch (FileNotFoundException e) {
	            Log2.info(logTag, "[getMediaStreamImp] FileNotFoundException = " + e.getMessage());
			} catch (IllegalStateException e) {
	            Log2.info(logTag, "[getMediaStreamImp] IllegalStateException = " + e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * @param mediaId
	 * @return true if album art with content exists for the audio item
	 */
	public final boolean hasAudioAlbumArt(long mediaId) {
    	// Checks for album art by opening its stream and testing available() for a positive count.
    	// If opening fails, the exceptions are logged and the method returns false.
    	if(mediaId < 0) {
            Log2.error(logTag, "[hasAudioAlbumArt] Illegal Argument: mediaId=" + mediaId);
            return false;
        }
        InputStream artInputStream = null;
        long available = 0;	    
        
        try {
			String ALBUM_URI_PREFIX = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
			Uri uri = Uri.parse(ALBUM_URI_PREFIX + "/" + mediaId + "/albumart");		
			artInputStream = activity.getContentResolver().openInputStream(uri);			
			if(artInputStream != null) {
				try {
					available = artInputStream.available();
				} catch (IOException e) {
		            Log2.info(logTag, "[hasAudioAlbumArt] IOException = " + e.getMessage());
					return false;
				}				
			}
		} catch (FileNotFoundException e) {
            Log2.info(logTag, "[hasAudioAlbumArt] FileNotFoundException = " + e.getMessage());
		} catch (IllegalStateException e) {
            Log2.info(logTag, "[hasAudioAlbumArt] IllegalStateException = " + e.getMessage());
		} finally {
			if(artInputStream != null) {
				try {
					artInputStream.close();
				} catch (IOException e) {
				}
				// Once a stream has been opened, this return in finally decides the result. If
				// available() threw, available is still 0, so the earlier return false still ends
				// as false.
				return available > 0;
			}
		}
		return false;
    }
	
}
