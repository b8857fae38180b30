/*
 * Keeps album-art bitmaps in a process-wide memory LRU sized to one eighth of the heap, with an
 * optional PNG file per key on disk. getInstance lazily builds the single instance and records the
 * host used to locate disk files. put stores a copy in memory and, when disk caching is on, writes
 * the bitmap to a file. get checks memory first, then decodes the file and refills memory. Bitmaps
 * evicted from the LRU are recycled, while memory lookups hand out copies.
 */
package com.torletro.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.huf4android.HufHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A cache that holds strong references to and disk files of recently used album arts.
 */
public class AlbumArtCache {

    private static final String LOG_TAG = "a";
    /**
     * Capacity and entry sizes are in kilobytes, as measured by sizeOf below.
     */
    private LruCache<String, Bitmap> memoryCache;
    static AlbumArtCache instance = null;
    /**
     * Set only by the first getInstance call; hosts passed in later calls are ignored.
     */
    private static HufHost hufHost;
    // Turn on the following flag to enable disk cache for album arts.
    private static boolean diskCacheEnabled = false;

    /**
     * Example: a 256 MB heap limit gives 262144 KB, so the cache holds up to 32768 KB of bitmaps.
     */
    private AlbumArtCache() {
        // Maximum memory available to this process, in kilobytes.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {

            /**
             * Measure item size in kilobytes rather than units which is more
             * practical for a bitmap cache.
             */
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // Null or recycled bitmaps weigh 0, and integer division rounds down. A 500x500
                // ARGB_8888 bitmap is 1,000,000 bytes, which counts as 976 KB.
                int bitmapSize = 0;
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        bitmapSize = bitmap.getByteCount();
                    } else {
                        // Row bytes times height gives the same byte count on platforms without
                        // getByteCount.
                        bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
                    }
                }
                return bitmapSize / 1024;
            }

            @Override
            protected void entryRemoved(final boolean evicted, final String key,
                    final Bitmap oldValue, final Bitmap newValue) {
                // Only LRU evictions recycle; replaced or removed entries are left alone. Callers
                // get copies from getFromMemory, so recycling here does not touch bitmaps they
                // received.
                if (evicted && oldValue != null && !oldValue.isRecycled()) {
                    Log.d(LOG_TAG, "entryRemoved "); //$NON-NLS-1$
                    oldValue.recycle();      
                }
            }
        };
    }

    /**
     * When disk caching is on, the cache folder is deleted once, when the instance is first
     * created, so files from an earlier process are not read back.
     */
    public synchronized static AlbumArtCache getInstance(HufHost host) {
        if (instance == null) {
            instance = new AlbumArtCache();
            hufHost = host;
            if (diskCacheEnabled)
                CacheManager.deleteAlbumArtCacheFolder(hufHost);
        }
        return instance;
    }

    public synchronized void put(final String key, final Bitmap bitmap) {
        // The cache keeps its own mutable copy, so the caller may change or recycle the bitmap it
        // passed in.
        putToMemory(key, bitmap.copy(bitmap.getConfig(), true));
        
        if (diskCacheEnabled) {
            File file = CacheManager.getAlbumArtCacheFile(hufHost, key);
            // Write failures are only printed; the memory entry is already stored.
            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized Bitmap get(final String key) {
        // A null or empty key returns null without touching either cache.
        if (TextUtils.isEmpty(key))
            return null;

        Bitmap bitmap = getFromMemory(key);
        if (bitmap == null || bitmap.isRecycled()) {
            if (diskCacheEnabled) {
                File file = CacheManager.getAlbumArtCacheFile(hufHost, key);
                // Reset so a recycled bitmap from memory is not returned when no file exists.
                bitmap = null;
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // decodeFile yields null for an unreadable file, and the loop below then skips
                    // the memory insert.
                    bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                } 

                if (bitmap != null && !bitmap.isRecycled()) {
                    putToMemory(key, bitmap);
                }
            }
        }
        
        return bitmap;
    }

    /**
     * Returns a mutable copy, never the cached object itself.
     */
    private synchronized Bitmap getFromMemory(final String key) {
        Bitmap b = memoryCache.get(key);
        if (b != null) {
            return b.copy(b.getConfig(), true);
        }
        return null;
    }

    private synchronized void putToMemory(final String key, final Bitmap bitmap) {
        // If the key is already present, the first bitmap stays and the new one is not stored.
        if (getFromMemory(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }
    
}
