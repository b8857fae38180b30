/*
 * Static bitmap helpers for thumbnails and covers: overlay-framed or reflected thumbnails, sampled
 * decoding from file paths or content URIs, centered square crops, bounded-size thumbnails, a
 * cached 2x2 playlist cover collage, and rotation of bitmaps or JPEG files. Path-taking methods
 * send content URIs through the app's ContentResolver and other strings to the file system.
 * Several methods recycle bitmaps passed to them, so callers must check each method before reusing
 * an input.
 */
package com.torletro.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.torletro.cache.CacheManager;
import com.torletro.huf4android.App;
import com.torletro.powerdvd.PMA140804_01.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class BitmapUtil {
	/**
	 * Returns a new bitmap the same size as the source. The source is drawn whole, then its bottom
	 * half is covered by a vertically flipped copy of that same half, faded with a gradient alpha
	 * mask. Example: height 200 gives nReflectH 100, so rows 100 to 199 show mirrored rows 100 to
	 * 199.
	 */
	private static Bitmap createReflectBitmap(Bitmap srcBmp) {
		if (srcBmp == null)
			return null;
		final String TAG = "BitmapUtil";
		final String METHOD = "createReflectBitmap";

		Log.i(TAG, METHOD);
		final int width = srcBmp.getWidth();
		final int height = srcBmp.getHeight();
		final int nReflectH = (int) (0.50f * height);

		Bitmap destBmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);

		final Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		Bitmap reflectBmp = Bitmap.createBitmap(srcBmp, 0, height - nReflectH,
				width, nReflectH, matrix, false);

		Canvas canvas = new Canvas(destBmp);

		canvas.drawBitmap(srcBmp, 0, 0, null);
		// Drawn after the source, so the reflection replaces the lower half of the original image.
		canvas.drawBitmap(reflectBmp, 0, height - nReflectH, null);

		final Paint paint = new Paint();
		// Alpha runs from 0x70 at the top of the reflection to 0 at the bottom; with DST_IN the
		// pixels already drawn keep only that alpha, so the reflection fades out downward and the
		// upper half is untouched.
		paint.setShader(new LinearGradient(0, height - nReflectH, 0,
				destBmp.getHeight() + 0, 0x70ffffff, 0x00ffffff,
				TileMode.CLAMP));

		paint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.DST_IN));

		canvas.drawRect(0, height - nReflectH, width, destBmp.getHeight() + 0, paint);
		reflectBmp.recycle();
		return destBmp;
	}

	/**
	 * With nOverlayID -1 the result is the reflection. Otherwise the overlay drawable sets the
	 * output size, the source is center-cropped to the target rectangle's aspect ratio and drawn
	 * on a black fill inside that rectangle, and the overlay is drawn over it last. sampleSize
	 * must be nonzero since it divides the rectangle, and srcBmp is recycled on both paths.
	 */
	public static Bitmap createThumbBitmap(Activity act, Bitmap srcBmp,
			Rect taregetRect, int nOverlayID, int sampleSize, boolean bShrink) {
		if (srcBmp == null)
			return null;
		final String TAG = "BitmapUtil";
		final String METHOD = "createThumbBitmap";
		
		Log.i(TAG, METHOD);
		Bitmap destBmp;
		if (nOverlayID == -1) {
			destBmp = createReflectBitmap(srcBmp);
		} else {
			final int nOriginWidth = srcBmp.getWidth();
			final int nOriginHeight = srcBmp.getHeight();
			final float fOriginRatio = (float) nOriginWidth / nOriginHeight;

			final BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled false keeps the overlay at its pixel size divided by sampleSize, with no
			// density scaling, so the rectangle math below uses the same units.
			options.inSampleSize = sampleSize;
			options.inScaled = false;
			Bitmap overlayBmp = BitmapFactory.decodeResource(act.getResources(), nOverlayID, options);
			destBmp = Bitmap.createBitmap(overlayBmp.getWidth(), overlayBmp.getHeight(), Config.ARGB_8888);
			int nDesDensity = overlayBmp.getDensity();
			
			Rect canvasRect = new Rect();
			// taregetRect is in full-size overlay pixels; dividing by the sample size maps it onto
			// the decoded overlay, e.g. left 40 with sample 2 becomes 20.
			canvasRect.top = taregetRect.top/options.inSampleSize;
			canvasRect.bottom = taregetRect.bottom/options.inSampleSize;
			canvasRect.right = taregetRect.right/options.inSampleSize;
			canvasRect.left = taregetRect.left/options.inSampleSize;
			// Negative top or left clamp to 0, and a negative right or bottom stretches to the
			// overlay's full width or height.
			if (canvasRect.top < 0) 
				canvasRect.top = 0;
			if (canvasRect.left < 0) 
				canvasRect.left = 0;
			if (taregetRect.right < 0)
				canvasRect.right = destBmp.getWidth();
			if (taregetRect.bottom < 0)
				canvasRect.bottom = destBmp.getHeight();
			
			Rect imageRect = new Rect(0, 0, nOriginWidth, nOriginHeight);
			Rect paintRect = new Rect(canvasRect);
			float fThumbRatio = (float) canvasRect.width() / canvasRect.height();
			// Source relatively taller than the slot: keep full width and cut equal bands off top
			// and bottom. Example: source 400x600 with slot 200x100 gives fImageHeight 100*400/200
			// = 200 and nImageTop 200, so imageRect is (0,200,400,400), a 2:1 band.
			if (fOriginRatio < fThumbRatio) {
				float fImageHeight = canvasRect.height() * nOriginWidth;
				fImageHeight = fImageHeight / canvasRect.width();
				int nImageTop = Math.abs((int) fImageHeight - nOriginHeight) / 2;
				imageRect.set(0, nImageTop, nOriginWidth, nOriginHeight
						- nImageTop);
			}
			else if (fOriginRatio > fThumbRatio) {
				// Source relatively wider: keep full height and trim left and right symmetrically;
				// equal ratios keep the whole image.
				float fImageWidth = canvasRect.width() * nOriginHeight;
				fImageWidth = fImageWidth / canvasRect.height();
				int nImageLeft = Math.abs((int) fImageWidth -nOriginWidth) / 2;
				imageRect.set(nImageLeft, 0, nOriginWidth - 
						nImageLeft, nOriginHeight);
			}
					
			Paint mBitmapPaint = new Paint();
			mBitmapPaint.setAntiAlias(true);
			mBitmapPaint.setFilterBitmap(true);
			mBitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG
					| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

			Paint mBGColorPaint = new Paint();
			mBGColorPaint.setColor(Color.BLACK);

			Canvas canvas = new Canvas(destBmp);
			// The canvas takes the overlay's density only while drawing, so the overlay drawn at
			// 0,0 is not rescaled by a density mismatch; the old density is restored afterwards.
			int nCanvasDensity = canvas.getDensity();
			canvas.setDensity(nDesDensity);
			canvas.drawRect(canvasRect, mBGColorPaint);
			canvas.drawBitmap(srcBmp, imageRect, paintRect, mBitmapPaint);
			canvas.drawBitmap(overlayBmp, 0, 0, null);
			canvas.setDensity(nCanvasDensity);
			overlayBmp.recycle();
			
			// Only tablets with bShrink get a 70% copy, e.g. 300x200 becomes 210x140; the
			// full-size bitmap is recycled after copying.
			if (bShrink && DeviceUtil.isTablet(act)) {
				Matrix matrix = new Matrix();
				matrix.postScale(0.7f, 0.7f);
				Bitmap resizeBmp = destBmp;
				destBmp = Bitmap.createBitmap(resizeBmp, 0, 0,
						resizeBmp.getWidth(), resizeBmp.getHeight(), matrix,
						true);
				resizeBmp.recycle();
			}
		}
		srcBmp.recycle();

		return destBmp;
	}

    /**
     * Expects options to hold outWidth and outHeight from a bounds-only decode. Images within the
     * requested size return 1; otherwise the shorter side's ratio to its requested size is
     * rounded. Example: 4000x3000 with 800x600 uses 3000/600 = 5, giving 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height;
            final int halfWidth = width;

            // Scale by the shorter side, then round down to a power of 2.
            if (halfWidth>halfHeight){
            	inSampleSize = Math.round((float) halfHeight / (float) reqHeight);
            }
            else{
            	inSampleSize = Math.round((float) halfWidth / (float) reqWidth);
            }
            // Keeps the largest power of two not above inSampleSize; a ratio that rounded to 0,
            // such as a 100 side against a 500 request, still yields 1.
            int power2sample = 1; 
            while ((power2sample*2) <= inSampleSize) { 
                   power2sample = power2sample*2; 
            } 
            inSampleSize = power2sample; 
            
            
        }
        return inSampleSize;
    }

    /**
     * Copies the whole stream into memory so the image can be decoded twice, once for bounds and
     * once for pixels. A negative sampleSize asks calculateInSampleSize to derive one from
     * reqWidth and reqHeight; any other value is used as given. Returns null on IOException or
     * failed decoding, with close errors only logged.
     */
    public static Bitmap decodeSampledBitmapFromUri(String imagePath, int reqWidth,
            int reqHeight, int sampleSize) {
        Bitmap result = null;
        
        InputStream in = null;
        FileInputStream file = null;
        BufferedOutputStream out = null;
        try {
            Context appContext = App.getAppContext();
            int READ_BUF_SIZE = (1024 * 1024);//read 1M
            if (-1 != imagePath.indexOf("content://")) {
                // The source image is a resource of resolver.
                in = new BufferedInputStream(appContext.getContentResolver()
                        .openInputStream(Uri.parse(imagePath)), READ_BUF_SIZE);
            } else {
                // The source image is a File.
                file = new FileInputStream(new File(imagePath));
                in = new BufferedInputStream(file, READ_BUF_SIZE);
            }

            byte[] buf = new byte[1024];
            int   read = 0;

            final ByteArrayOutputStream tmpBuf = new ByteArrayOutputStream();
            out = new BufferedOutputStream(tmpBuf, READ_BUF_SIZE);

            // Prepare the stream for multiple access.
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            // Flushing moves bytes still held in the 1 MB buffer into tmpBuf; without it
            // toByteArray could miss the tail of the image.
            out.flush();
            
            byte[] data = tmpBuf.toByteArray();
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels, which
            // calculateInSampleSize reads.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            
            if (sampleSize < 0) {
                // Calculate inSampleSize
               
            	options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            } else {
                options.inSampleSize = sampleSize;
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            /* Now load the bitmap file */
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            result = bitmap;
            
        } catch (IOException e) {
            Log.e("BitmapUtil", "Could not load Bitmap from: "
                    + imagePath.toString() + ", " + e.getMessage());
            return null;
        }finally {
            try{
                if(null != file){
                    file.close();
                }
                if (null != in) {
                    in.close();
                }
                if (null != out) {
                    out.close();
                }
            } catch (Throwable e) {
                Log.e("BitmapUtil", "decodeSampledBitmapFromUri: Error: " + e.getLocalizedMessage());
            }
        }

        // Return it!
        return result;
    }
    
    /**
     * Crop the Bitmap to square from centered.
     * 
     * @param srcBitmap
     *            The source Bitmap.
     * @param size
     *            The output size of square Bitmap.
     * @return Cropped Bitmap object.
     */
    public static Bitmap cropCenterSquare(Bitmap srcBitmap, int size) {
        // Null or recycled input returns null. The centered square has side min(width, height) and
        // is scaled to size by size with filtering; the source is left untouched. Example: 301x200
        // gives left 50 and right 501/2 = 250, a 200-wide square.
        if (null != srcBitmap && !srcBitmap.isRecycled()) {
            int srcWidth = srcBitmap.getWidth();
            int srcHeight = srcBitmap.getHeight();
            
            Rect srcRect = null;
            
            if (srcWidth >= srcHeight) {
                int leftOffset = (srcWidth - srcHeight) / 2;
                int rightOffset = (srcWidth + srcHeight) / 2;
                srcRect = new Rect(leftOffset, 0, rightOffset, srcHeight);
            } else {
                int topOffset = (srcHeight - srcWidth) / 2;
                int bottomOffset = (srcHeight + srcWidth) / 2;
                srcRect = new Rect(0, topOffset, srcWidth, bottomOffset);
            }

            RectF destRect = new RectF(0, 0, size, size);

            Bitmap destBitmap = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            Canvas destCanvas = new Canvas(destBitmap);

            Paint destPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

            destCanvas.drawBitmap(srcBitmap, srcRect, destRect, destPaint);

            return destBitmap;
        } else {
            return null;
        }
    }

	/**
	 * Returns a thumbnail whose longer side is at most maxSize, keeping the aspect ratio. The
	 * sample is the floored ratio of the longer side to maxSize, and the target is the original
	 * scaled so the longer side equals maxSize. Example: 3000x2000 with maxSize 1000 gives sample
	 * 3 and a 1000x667 target.
	 */
	public static Bitmap decodeScaledThumbnail(String src, int maxSize) {
		Bitmap res = null;
		Options opt = new Options();
		opt.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(src, opt);

		int originWidth = opt.outWidth;
		int originHight = opt.outHeight;
		
		int max = Math.max(originWidth, originHight);
		int sample = 1;
		if (max > maxSize) {
			sample = (int) Math.floor((double) max/(double) maxSize);
			float ratio = (float) maxSize / max;
			originWidth = Math.round(originWidth * ratio);
			originHight = Math.round(originHight * ratio);
		}
		
		Log.v("BitmapUtil", "W/H/S : " + opt.outWidth + "/" + opt.outHeight + "/" + sample + ", " + originWidth + "/" + originHight);
		
		opt.inJustDecodeBounds = false;
		// The decoder may round the sample down to a power of two, so the decoded bitmap can
		// exceed the target; extractThumbnail then does the exact resize and frees the
		// intermediate.
		opt.inSampleSize = sample;
		try {
			res = BitmapFactory.decodeFile(src, opt);
			res = ThumbnailUtils.extractThumbnail(res, originWidth,
					originHight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		} catch (Exception e) {
			return null;
		}

		return res;
	}
	
	/**
	 * The concatenated item paths name the cache file, so the same list in the same order reuses
	 * an existing cover. Otherwise the cover drawable is scaled to a 2*scale square, up to four
	 * scale-sized item thumbnails are drawn on a 2x2 grid, and the result is saved as JPEG quality
	 * 85. Lists of 0 or more than 4 items return an empty string and write nothing.
	 */
	public static String getPlaylistCoverPath(ArrayList<String> playlistItems, Context context) {
		String originName = "";
		for (int i = 0; i< playlistItems.size(); i++) {
			originName += playlistItems.get(i); 
		}
		File cacheFile = CacheManager.getPlaylistCacheThumbnailFile(context, originName);
		if (cacheFile.exists()) {
			return cacheFile.getPath();
		}
		// scale is one cell's side; e.g. 100 gives a 200x200 cover with cells at (0,0), (100,0),
		// (0,100) and (100,100).
		int scale = App.getInteger(R.integer.subItem_width_of_playlist);
		Bitmap coverBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.playlist_cover);
		Bitmap scaleBitmap = Bitmap.createScaledBitmap(coverBitmap, scale*2, scale*2, true);
		Canvas canvas = new Canvas(scaleBitmap);
		try {
			// Two items go on the diagonal; three fill every cell but bottom-right. A null
			// thumbnail leaves its cell showing the cover art, but an IOException from
			// loadThumbnail abandons the whole cover and nothing is cached.
			switch (playlistItems.size()) {
			case 1: {
				Bitmap defBitmap = loadThumbnail(context, playlistItems.get(0));
				if (defBitmap != null) {
					canvas.drawBitmap(defBitmap, 0, 0, null);
					canvas.save();
					canvas.restore();
				}
			}
			break;
			case 2: {
				Bitmap defBitmap = loadThumbnail(context, playlistItems.get(0));
				if (defBitmap != null) {
					canvas.drawBitmap(defBitmap, 0, 0, null);
					canvas.save();
					canvas.restore();
				}
				defBitmap = loadThumbnail(context, playlistItems.get(1));
				if (defBitmap != null) {
					canvas.drawBitmap(defBitmap, scale, scale, null);
					canvas.save();
					canvas.restore();
				}
			}
			break;
			case 3: {
				Bitmap defBitmap = loadThumbnail(context, playlistItems.get(0));
				if (defBitmap != null) {
					canvas.drawBitmap(defBitmap, 0, 0, null);
					canvas.save();
					canvas.restore();
				}
				defBitmap = loadThumbnail(context, playlistItems.get(1));
				if (defBitmap != null) {
					canvas.drawBitmap(defBitmap, scale, 0, null);
					canvas.save();
					canvas.restore();
				}
				defBitmap = loadThumbnail(context, playlistItems.get(2));
				if (defBitmap != null) {
					canvas.drawBitmap(defBitmap, 0, scale, null);
					canvas.save();
					canvas.restore();
				}
			}
			break;
			case 4: {
				Bitmap defBitmap = loadThumbnail(context, playlistItems.get(0));
				if (defBitmap != null) {
					canvas.drawBitmap(defBitmap, 0, 0, null);
					canvas.save();
					canvas.restore();
				}
				defBitmap = loadThumbnail(context, playlistItems.get(1));
				if (defBitmap != null) {
					canvas.drawBitmap(defBitmap, scale, 0, null);
					canvas.save();
					canvas.restore();
				}
				defBitmap = loadThumbnail(context, playlistItems.get(2));
				if (defBitmap != null) {
					canvas.drawBitmap(defBitmap, 0, scale, null);
					canvas.save();
					canvas.restore();
				}
				defBitmap = loadThumbnail(context, playlistItems.get(3));
				if (defBitmap != null) {
					canvas.drawBitmap(defBitmap, scale, scale, null);
					canvas.save();
					canvas.restore();
				}
			}
			break;
			default: {
				return "";
			}
			}
			
			// Nothing is written until every cell is drawn; a write error is logged and an empty
			// string returned.
			FileOutputStream fos = new FileOutputStream(cacheFile);
			scaleBitmap.compress(CompressFormat.JPEG, 85, fos);
			fos.flush();
			fos.close();
			return cacheFile.getPath();
		} 
		catch (FileNotFoundException e)
		{
			Log.e("BitmapUtil", "FileNotFoundExceptionError " + e.toString());
		}
		catch (IOException e)
		{
			Log.e("BitmapUtil", "IOExceptionError " + e.toString());
		}
		return "";
	}
	
	
	 /**
	  * Decodes the full stream, then center-crops it to a square of the playlist item width,
	  * recycling the full decode. Errors opening the source propagate as IOException to
	  * getPlaylistCoverPath.
	  */
	 private static Bitmap loadThumbnail(Context context, String path)
		        throws IOException {
		    	
		        InputStream in = null;
		        if (-1 != path.indexOf("content://")) {
		            // The source image is a resource of resolver.
		            in = new BufferedInputStream(context.getContentResolver()
		                    .openInputStream(Uri.parse(path)));
		        } else {
		            // The source image is a File.
		            in = new BufferedInputStream(new FileInputStream(new File(path)));
		        }

		        Bitmap thumb = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeStream(in),
						App.getInteger(R.integer.subItem_width_of_playlist), App.getInteger(R.integer.subItem_width_of_playlist),
		                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		        in.close();
		        return thumb;
		    }

	/**
	 * Does nothing for 0 degrees, a null file or an undecodable file. Otherwise the image is
	 * rotated with filtering and written back over the same file as JPEG quality 85, whatever its
	 * earlier format; e.g. 90 degrees turns 400x300 into 300x400. Write failures are only logged.
	 */
	public static void rotateImageFile(File file, int orientationDegree) {
        Bitmap origBitmap;
        FileOutputStream fos = null;
        if (orientationDegree != 0 && null != file) {
			try {
				origBitmap = BitmapFactory.decodeFile(file.getPath());
				if (origBitmap == null) {
					return;
				}
				final Matrix rotateMatrix = new Matrix();
				rotateMatrix.postRotate(orientationDegree);
				Bitmap rotatebitmap = Bitmap.createBitmap(origBitmap, 0, 0,
						origBitmap.getWidth(), origBitmap.getHeight(),
						rotateMatrix, true);
				origBitmap.recycle();
				
				fos = new FileOutputStream(file);
				rotatebitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				fos.close();
				rotatebitmap.recycle();
			} catch (FileNotFoundException e) {
				Log.w("BitmapUtil", "Cannot compress Bitmap to JPEG file");
			} catch (IOException e) {
				Log.w("BitmapUtil", "Cannot close output stream");
			}
		}
    }
    
	/**
	 * Returns a rotated filtered copy; the input is not recycled, so the caller owns both bitmaps.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int orientationDegree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(orientationDegree);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}
    
	/**
	 * Checks the parsed scheme instead of a substring: only an exact content scheme goes through
	 * the ContentResolver, and every other string, including one with no scheme, goes to
	 * decodeFile. The caller's options pass through unchanged, so a bounds-only request returns
	 * null with the size fields filled.
	 */
	public static Bitmap decodeFileOrContentUri2(String orig, final Options o) {
	    Bitmap bitmap = null;
	    Uri orgUri = Uri.parse(orig);
	    if (orgUri.getScheme() == null || orgUri.getScheme().compareTo(ContentResolver.SCHEME_CONTENT) != 0) {
	        bitmap = BitmapFactory.decodeFile(orig, o);
	    } else {
	       InputStream inSteam = null;
	       try {
	           inSteam = App.getAppContext().getContentResolver().openInputStream(orgUri);
	           bitmap = BitmapFactory.decodeStream(inSteam,null,o);
	       } catch (FileNotFoundException e) {
	           Log.e("BitmapUtil","decodeFileOrContentUri() File Not Found: " + orgUri);
	       } finally {
               if (inSteam != null) {
                   try {
                       inSteam.close();
                   } catch (IOException ex) {}
               }
	       }
	    }
	    return bitmap;
	}
}
