/*
 * Holds one photo for display as up to two bitmaps, a primary decoded from a source path or http
 * URL and an optional secondary that, when present, is shown in its place. The constructor fixes a
 * target size 1.2 times the viewport; loadPrimary and loadPrimaryAsync decode to that size and
 * move the state to STATE_SMALL or STATE_LARGE. decodeBitmap reads the image bounds, picks a
 * sample size, decodes with one smaller-sample retry on OutOfMemoryError, rotates by multiples of
 * 90 degrees and scales to fit through scaleBitmap. Remote sources pass through the download cache
 * first. Bitmaps are recycled only by releaseAndPromote, setSecondaryBitmap and the recycle
 * helpers, never by the setters that replace the primary.
 */
package com.torletro.huf4android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.mdcore.PhotoFx;
import com.torletro.spark.download.DownloadTypes.DownloadType;
import com.torletro.util.BitmapUtil;
import com.torletro.util.MediaResourceHelper;

import java.io.File;

class PhotoBitmap
{
    public static final String TAG = "b";
    
    //-------------------------------------------
    // State Machine - Constants
    //-------------------------------------------
    protected static int STATE_NONE = -1;
    /**
     * Has no initializer, so it is 0; every new instance starts in this state.
     */
    protected static int STATE_INIT;
    protected static int STATE_SMALL = 1;
    protected static int STATE_LARGE = 2;

    //-------------------------------------------
    // Bitmap and image information
    //-------------------------------------------
    protected Bitmap primaryBitmap = null;
    /**
     * When non-null, getDisplayBitmap returns this instead of the primary; releaseAndPromote moves
     * it into the primary slot.
     */
    protected Bitmap secondaryBitmap = null;
    protected String source = "";
    /**
     * Target size from the constructor: the viewport times 1.2, truncated, e.g. 1000x600 gives
     * 1200x720.
     */
    protected int scaledWidth = 0;
    protected int scaledHeight = 0;

    //-------------------------------------------
    // Filter handle
    //-------------------------------------------
    protected int fxHandle = 0;

    //-------------------------------------------
    // Properties EXIF
    //-------------------------------------------
    protected int rotation = 0;

    //-------------------------------------------
    // State machine state
    //-------------------------------------------
    protected int state;
    
    // Factor applied to the viewport size for the decoded bitmap
    private final double SCALE_FACTOR = 1.2;
    
    public int loadCount = 0;
    public int failCount = 0;
    
    /**
     * degrees is stored as the rotation that decoding applies; only positive multiples of 90 have
     * an effect.
     */
    public PhotoBitmap(String fullPath, int viewportWidth, int viewportHeight, int degrees)
    {
        source = fullPath;
        scaledWidth = (int)(viewportWidth * SCALE_FACTOR);
        scaledHeight = (int)(viewportHeight * SCALE_FACTOR);
        state = STATE_INIT;
        rotation = degrees;
    }
    
    public final void setSource(String fullPath) {
        source = fullPath;
    }
    
    /**
     * Requires a non-null primary. Frees the filter handle and the primary's pixels, then the
     * secondary becomes the primary; state is not changed.
     */
    public final void releaseAndPromote() {
        PhotoFx.releaseFxHandle(fxHandle);
         
        primaryBitmap.recycle();
         
        primaryBitmap = secondaryBitmap;
        secondaryBitmap = null;
         
        fxHandle = 0;
    }
    
    /**
     * Neither recycles the previous primary nor changes state.
     */
    public final void setPrimaryBitmap(Bitmap bitmap) {
        primaryBitmap = bitmap;
    }
    
    /**
     * primaryBitmap is overwritten even when decoding returns null, and in that case state is left
     * as it was.
     */
    public final void loadPrimary(Context context, boolean loadHiRes) {
        // Load primary bitmap
        primaryBitmap = decodeBitmap(context, source, scaledWidth, scaledHeight, rotation, loadHiRes);
        
        // Update state
        if (primaryBitmap != null) {
            if (loadHiRes)
                state = STATE_LARGE;
            else
                state = STATE_SMALL;
        }
    }
    
    /**
     * Always decodes at high resolution through fetchAndDecode, so even a non-http source is
     * looked up in the download cache, with progress handed to it.
     */
    public final void loadPrimaryAsync(Context context, ResultCallback<File, Exception, Integer> progress) {
        
        // Load primary bitmap
        primaryBitmap = fetchAndDecode(context, source, scaledWidth, scaledHeight, rotation, true, progress);
                
        // Update state
        if (primaryBitmap != null) {
            state = STATE_LARGE;
        }
    }
    
    /**
     * Returns null whenever there is no primary, even if a secondary exists.
     */
    public final Bitmap getDisplayBitmap() {
        if (primaryBitmap == null)
            return null;
        
        if (secondaryBitmap != null)
            return secondaryBitmap;
        else
            return primaryBitmap;
    }
    
    public final Bitmap getPrimaryBitmap() {
        return primaryBitmap;
    }
    
    /**
     * Recycles the previous secondary first, so passing in the bitmap that is already secondary
     * recycles it before it is stored again.
     */
    public final void setSecondaryBitmap(Bitmap bitmap) {
        
        // Dispose the old secondary bitmap
        recycleSecondary();
        
        // Assign the new secondary bitmap
        secondaryBitmap = bitmap;
    }
    
    /**
     * Unlike setPrimaryBitmap, marks the bitmap as not coming from a load by setting STATE_NONE;
     * the old primary is not recycled.
     */
    public final void replacePrimary(Bitmap bitmap) {
        // Assign the new primary bitmap
        primaryBitmap = bitmap;
        state = STATE_NONE;
    }
    
    /**
     * Returns null for a null or empty uri, an unreadable or corrupt image, or a failed second
     * decode. A returned bitmap fits within desireWidth x desireHeight, keeps its aspect ratio and
     * is a new bitmap; all intermediate decodes are recycled here.
     */
    public static Bitmap decodeBitmap(Context context, String uri, int desireWidth, int desireHeight, int rotation, boolean loadHiRes)
    {
        Bitmap src = null, dst;
        int result;
        boolean exceptionReduceSize = false;

        // Check Parameters
        if (uri == null || uri.length() == 0)
            return null;
        
        // Remote images are first stored in the download cache and then decoded from the local
        // file through fetchAndDecode.
        if (uri.startsWith("http"))
        {
            return fetchAndDecode(context, uri, desireWidth, desireHeight, rotation, loadHiRes, null);
        }

        // Setup decoding options
        BitmapFactory.Options option = new BitmapFactory.Options();
        
        // With both sizes positive, a bounds-only pass is followed by a sampled decode; otherwise
        // the image is returned at full size with no rotation and no scaling.
        if (desireWidth > 0 && desireHeight > 0)
        {
            // Only read the picture size
            option.inJustDecodeBounds = true;
            
            BitmapUtil.decodeFileOrContentUri2(uri, option);
            
            float scaleWidth;
            
            // The chosen ratio becomes the sample size, e.g. a 4000x3000 image for 1200x720:
            // 3000*(720/1200)=1800, 4000 > 1800, so 4000/1200 = 3.33 is used.
            if (option.outWidth > (option.outHeight * (desireHeight / (float)desireWidth)))
                scaleWidth = 1.0f*option.outWidth/desireWidth;
            else
                scaleWidth = 1.0f*option.outHeight/desireHeight;
            
            // 3.33 rounds to 3; a ratio below 0.5, e.g. 500/1200, rounds to 0, and the next step
            // raises it to 1 since no upscaling happens in decoding.
            option.inSampleSize = Math.round(scaleWidth);
            if (option.inSampleSize == 0)
                option.inSampleSize = 1;
            
            // ARGB_8888 only for hi-res loading with a large memory class
            if (loadHiRes && PhotoPlayerBridge.memoryClass > 16)
                option.inPreferredConfig = Config.ARGB_8888;
            else
                option.inPreferredConfig = Config.RGB_565;
            
        }
        else
        {            
            // No target size: decode at full size
            return BitmapUtil.decodeFileOrContentUri2(uri, null);           
        }
        // The second pass decodes real pixels with the options computed from the bounds.
        option.inJustDecodeBounds = false;
        option.inDither = false;

        // Decode picture with proper dimension
        int retryDecode = 0;
        // Runs at most twice: once normally and once more after an OutOfMemoryError with a larger
        // sample size.
        do
        {
            src = null;
            
            // Decode the bitmap
            exceptionReduceSize = false;
            result = 0;
            try
            {
                Bitmap decoded = BitmapUtil.decodeFileOrContentUri2(uri, option);
                // If the rotation fails, the unrotated bitmap is kept
                src = decoded;
                
                // Only positive multiples of 90 rotate, e.g. 90, 180 or 270; 0 and negative values
                // leave the decode as it is.
                if (rotation > 0 && rotation%90 == 0) 
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    // The unrotated decode is recycled only after the rotated copy exists.
                    src = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    decoded.recycle();
                }
            }
            catch (OutOfMemoryError e)
            {
                // -2 marks an out-of-memory failure that may be retried; -1 marks any other
                // exception and ends decoding.
                result = -2;
                exceptionReduceSize = true;
            }
            catch (Exception ex) 
            {
                result = -1;
                ex.printStackTrace();
            }
            
            // Corrupted image, stop decoding.
            if (result == -1)   
            {   
                break;
            }
            
            // Increase the sample size once and retry.
            if (result == -2 && exceptionReduceSize)     
            {
                // Only the first out-of-memory failure retries, e.g. sample size 3 becomes 4 and
                // halves nothing else; continue re-tests the loop condition, which holds because
                // src is still null.
                if (retryDecode == 0)
                {
                    Log.e(TAG, "OutOfMemoryError!! Reduce SampleSize and try one more time.");
                    option.inSampleSize += 1; 
                    retryDecode++;
                    System.gc();
                    continue;
                }
                else
                {
                    Log.e(TAG, "Still OutOfMemory after reduce SampleSize. Decode canceled!");
                    break;
                }
            }
            else
            {
                // Success leaves the loop after one pass.
                retryDecode = 0;
                break;
            }
            
        } while (src == null);
        
        // Reached when both attempts ran out of memory or the image could not be decoded.
        if (src == null)
            return null;
        
        // Calculate the required width and height
        dst = null;
        try 
        {
            // A high-resolution scale that runs out of memory is tried once more in low-resolution
            // mode; finally recycles src in all cases, so only dst survives.
            dst = scaleBitmap(src, desireWidth, desireHeight, loadHiRes);
        }
        catch (OutOfMemoryError e)
        {
            if (loadHiRes)
            {
                System.gc();
                dst = scaleBitmap(src, desireWidth, desireHeight, false);
            }
        }
        finally 
        {
            src.recycle();
        }
        
        return dst;
    }
        
    /**
     * Fits src inside desireWidth x desireHeight keeping its aspect ratio, e.g. 1333x1000 into
     * 1200x720: ratios 1.11 and 1.39, the larger height ratio wins, giving 959x720. Returns null
     * for a non-positive target or result. In high-resolution mode an OutOfMemoryError is rethrown
     * so decodeBitmap can retry in low resolution; in low-resolution mode it returns null instead.
     */
    private static Bitmap scaleBitmap(Bitmap src, int desireWidth, int desireHeight, boolean loadHiRes) {
        
        if (desireWidth <=0 || desireHeight <=0) {
            Log.w(TAG, "Cannot resize cause of W/H is zero.");
            return null;
        }
        
        int originalWidth = src.getWidth();
        int originalHeight = src.getHeight();
        
        float scaleWidth = 1.0f*originalWidth/desireWidth;
        float scaleHeight = 1.0f*originalHeight/desireHeight;
        
        int outputWidth, outputHeight;
        if (scaleWidth > scaleHeight)
        {
            outputWidth = desireWidth;
            outputHeight = (int)(originalHeight/scaleWidth);
        }
        else
        {
            outputWidth = (int)(originalWidth/scaleHeight);
            outputHeight = desireHeight;
        }
        if(outputWidth <=0 || outputHeight <=0) {
            Log.w(TAG, "Cannot resize cause of W/H is zero.");
            return null;
        }
        
        Paint paint = null;
        Canvas canvas = null;
        Bitmap dst = null;
        
        // Get mem enough?
        try 
        {
            Config config = Config.RGB_565;
            if (loadHiRes && PhotoPlayerBridge.memoryClass > 16) 
                config = Config.ARGB_8888;
            
            // ARGB_8888 only for high resolution with memoryClass above 16, otherwise RGB_565,
            // matching the decode options.
            dst = Bitmap.createBitmap(outputWidth, outputHeight, config);
        }
        catch (OutOfMemoryError e)
        {
            Log.e(TAG, "OutOfMemoryError!! Could not get enough memory for bitmap.");
            if (loadHiRes)
                throw e;
            return dst;
        }
        catch (Exception e) 
        {
            return dst;
        }
        
        // Copy to dest bitmap
        try
        {   
            canvas = new Canvas();
            paint = filterPaint;
                            
            // Low resolution draws from a source rectangle inset by one pixel on every side and
            // without the filtering paint.
            Rect srcRect = loadHiRes ? new Rect(0, 0, originalWidth, originalHeight) : new Rect(1, 1, originalWidth-1, originalHeight-1);

            RectF dstRect = new RectF(0,0,outputWidth,outputHeight);
            
            canvas.setBitmap(dst);
            canvas.drawBitmap(src, srcRect, dstRect, loadHiRes ? paint : null);
        } 
        catch (OutOfMemoryError e) 
        {
            Log.e(TAG, "OutOfMemoryError!! Could not get enough memory for bitmap.");
            if (loadHiRes)
                throw e;
        }
        catch (Exception e)
        {
            // Return the bitmap as far as it was drawn
        }
        
        return dst;
    }
    
    /**
     * Shared by every high-resolution draw; the static block configures it once when the class is
     * loaded, before any scaleBitmap call.
     */
    private static Paint filterPaint;
    static {
        filterPaint = new Paint();
        filterPaint.setFilterBitmap(true);
        filterPaint.setAntiAlias(true);
        filterPaint.setDither(true);
    }
    
    /**
     * Looks the uri up in the download cache, as a full image for high resolution or a thumbnail
     * otherwise, and decodes the local file; returns null when no cached file exists.
     */
    private static Bitmap fetchAndDecode(Context context, String uri, int desireWidth, int desireHeight, int rotation, boolean loadHiRes, ResultCallback<File, Exception, Integer> progress)
    {
        File cacheFile = MediaResourceHelper.getCacheFile(context, uri, loadHiRes? DownloadType.IMAGE : DownloadType.THUMBNAIL, progress);
                
        if (cacheFile != null && cacheFile.exists())
        {
            return decodeBitmap(context, cacheFile.getPath(), desireWidth, desireHeight, rotation, loadHiRes);
        }
        
        return null;
    }
    
    /**
     * Skips null and already-recycled bitmaps, so the recycle helpers can be called repeatedly.
     */
    private static void recycleBitmap(Bitmap bmp)
    {
        if (bmp != null && !bmp.isRecycled())
        {    
            bmp.recycle(); 
        }
    }
    
    protected final void recyclePrimary()
    {
        recycleBitmap(primaryBitmap);
        primaryBitmap = null;
    }
    
    protected final void recycleSecondary()
    {
        recycleBitmap(secondaryBitmap);
        secondaryBitmap = null;
    }
    
    /**
     * Returns the EXIF orientation code of the cached full image, not degrees; a missing cache
     * file, a missing tag or a read error all give ORIENTATION_NORMAL.
     */
    public final int readOrientation(Context context) {
        File cacheFile = MediaResourceHelper.getCacheFile(context, this.source, DownloadType.IMAGE, null);
        if (cacheFile != null && cacheFile.exists()) {
            try {
                ExifInterface exif = new ExifInterface(cacheFile.getPath());
                String orienString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // A missing tag gives null, which Integer.valueOf rejects with a
                // NumberFormatException; the catch below turns that into the default.
                return Integer.valueOf(orienString);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } 
        
        return ExifInterface.ORIENTATION_NORMAL;
    }
}
