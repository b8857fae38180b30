/*
 * Decodes an image from one of several sources, turns it into a thumbnail through BitmapUtil using
 * the crop rectangle and placeholder set by the owning page, and posts the result to one ImageView
 * on the UI thread. The page builds one loader per image slot and sets placeholderId and the crop
 * before loading. When leaving, it calls recycle2, after which pending displays are dropped.
 * Loading, display and recycling are synchronized on the loader.
 */
package com.torletro.layout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.download.DownloadTypes;
import com.torletro.util.BitmapUtil;
import com.torletro.util.MediaResourceHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class BitmapLoader {

	private static final String TAG = "q";

	private Activity activity = null;

	private VideoPlayerPage page = null;

	/**
	 * Package-visible so VideoPlayerPage can re-attach it after configuration changes.
	 */
	ViewGroup container = null;
	private ImageView imageView = null;
	/**
	 * Stays null until setCropRect is called and is passed as is to createThumbBitmap.
	 */
	private Rect cropRect = null;
	/**
	 * Drawable resource id for createThumbBitmap; -1 until the page assigns one.
	 */
	int placeholderId = -1;
	/**
	 * Set by recycle2 and never cleared, so a recycled loader shows nothing more.
	 */
	private boolean recycled = false;

	public BitmapLoader(Activity act, VideoPlayerPage page, int container_id, int imgview_id) {
		activity = act;
		this.page = page;
		container = ((ViewGroup) this.page.getRootView().findViewById(container_id));
		imageView = ((ImageView) this.page.getRootView().findViewById(imgview_id));
	}

	/**
	 * Needs at least four ints in left, top, right, bottom order; {10, 20, 110, 120} gives a 100
	 * by 100 rectangle.
	 */
	public final void setCropRect(int[] val) {
		cropRect = new Rect(val[0], val[1], val[2], val[3]);
	}

	public final synchronized void setResourceImage(int res_id) {
		Bitmap original_bmp = BitmapFactory.decodeResource(this.activity.getResources(), res_id);

		showBitmap(sampleBitmap(original_bmp));
	}
	
	protected final synchronized void setImageFrom(String urlPath) {
		
		if (activity == null) {
			return;
		}
		
		Bitmap original_bmp = null;
		
		// Chosen by prefix: a content URI is read through the ContentResolver, and an http or
		// https URL is read only from an already cached thumbnail file. An images path comes from
		// the app assets, and anything else is decoded as a file path limited to
		// thumbnail_maximum_size. A failed read leaves original_bmp null, which still goes to
		// sampleBitmap.
		if (urlPath.startsWith("content")) {
			Uri imgUri = Uri.parse(urlPath);
			try {
				InputStream in = activity.getContentResolver().openInputStream(imgUri);
				try {
					original_bmp = BitmapFactory.decodeStream(in);
				} finally {
					if (in != null) in.close();
				}
			} catch (IOException e) {
				e.printStackTrace(); 
			}
		} else if (urlPath.startsWith("http")) {
			File file = MediaResourceHelper.getCacheFile(activity, urlPath,
					DownloadTypes.DownloadType.THUMBNAIL, null);
			
			if (file != null && file.exists()) {
				if (file.exists()) {
					original_bmp = BitmapFactory.decodeFile(file.getPath());
				} 
			}
		} else if (urlPath.startsWith("images")) {
			try {
				InputStream is = activity.getAssets().open(urlPath);
				original_bmp = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			original_bmp = BitmapUtil.decodeScaledThumbnail(urlPath, activity.getResources().getInteger(R.integer.thumbnail_maximum_size));
		}

		showBitmap(sampleBitmap(original_bmp));
	}

	private synchronized void showBitmap(final Bitmap bmp) {
		Log.i(TAG, "setNewBitmap");
		// ImageView changes belong on the UI thread. recycled is checked when the Runnable runs,
		// so an image decoded before recycle2 but delivered after it is not shown.
		this.activity.runOnUiThread(new Runnable() {
			public final void run() {

				if (imageView == null || recycled)
					return;

				imageView.setImageBitmap(bmp);
			}
		});
	}

	public final synchronized void recycle2() {
		Log.i(TAG, "recycle");
		this.recycled = true;
		for (int i = 0; i <= 0; ++i) {


			if (imageView != null) {
				if (imageView.getDrawingCache() != null)
					imageView.getDrawingCache().recycle();
			}
		}
	}

	private synchronized Bitmap sampleBitmap(Bitmap thumb) {
		Bitmap original_bmp = thumb;
		Log.i(TAG, "BitmapSampleSize " + activity.getResources().getInteger(R.integer.BitmapSampleSize));
		Bitmap thumb_bmp = BitmapUtil.createThumbBitmap(this.activity,
				original_bmp, this.cropRect, this.placeholderId, 
				activity.getResources().getInteger(R.integer.BitmapSampleSize), false);

		return thumb_bmp;
	}

}
