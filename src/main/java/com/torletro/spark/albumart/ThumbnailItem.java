package com.torletro.spark.albumart;

/**
 * {@code ThumbnailItem} holds a thumbnail entry.
 */
public class ThumbnailItem {

	public final static String TAG = "b";

	public int refCount = 0;
	public int position;
	public String name = null;
	public String label;
	public String extra = null;
	public int mediaType = 0;
    public long id = 0;
	public String path = null;
    public long timestamp = 0;
    public int orientation = 0;

	/**
	 * The {@code ThumbnailItem} constructor.
	 * @param position The zero-based position of the item.
	 * @param label The label of the item.
	 * @param mediaType Media type of the item.
	 * @param uri The thumbnail URI.
	 */
	public ThumbnailItem (int position, String label, int mediaType, String uri) {
		this(position, label, mediaType);
		this.path = uri;
	}

	private ThumbnailItem (int position, String label, int mediaType) {
		// A new item starts with one reference; retain adds one more.
		this.refCount = 1;
		this.position = position;
		this.label = label;
		this.mediaType = mediaType;
	}

	/**
	 * Used when the media ID and orientation are known; the other public constructor leaves id and
	 * orientation at 0.
	 */
	public ThumbnailItem (int position, String label, int mediaType, long id, String uri, int orientation) {
		this(position, label, mediaType);
		this.id = id;
		this.path = uri;
		this.orientation = orientation;
	}

	public final void retain () {
		this.refCount++;
	}
}
