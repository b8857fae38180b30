/*
 * Drives the page's cache manager against files the test writes itself into the media_precaches
 * folder. getUrl returns a path only when a file exists for that exact path and revision. Handing
 * over a precache list first trims the folder by modification time and running size. The static
 * instance and refCount are cleared first so the page builds its own manager.
 */
package com.torletro.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: HUFPALPRECACHEMANAGER takes precache lists and tells the page a cached item's URL. */
@RunWith(AppTestRunner.class)
public class PrecacheTest {

    @Test
    public void cachedItemsAreFoundByPathAndRevisionAndAPrecacheListTrimsTheOldest() throws Exception {
        // A new process: no cache manager left from another activity.
        ReflectionHelpers.setStaticField(CacheManager.class, "instance", null);
        // The count goes back to zero together with the instance; a leftover nonzero count would
        // describe a manager that no longer exists.
        ReflectionHelpers.setStaticField(CacheManager.class, "refCount", 0);
        Page page = Page.start(null);
        CacheManager cache = page.js("HUFPALPRECACHEMANAGER");

        assertNull(cache.getUrl("/Music/a.mp3", "3"));
        // getCacheFile takes the revision as an int while getUrl takes the same value as a string;
        // both must land on one file.
        File cached = CacheManager.getCacheFile(page.activity, "/Music/a.mp3", 3);
        assertTrue(cached.getParentFile().getPath().endsWith("/media_precaches"));
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[100]);
        }
        // A 100-byte file is enough: existence alone makes getUrl answer with the file's path.
        assertEquals(cached.getPath(), cache.getUrl("/Music/a.mp3", "3"));
        // A new revision is another file.
        assertNull(cache.getUrl("/Music/a.mp3", "4"));
        assertNull(cache.getUrl("/Music/b.mp3", "3"));

        // A precache list first trims the folder: newest first, files past the first 500 MB go.
        File older = new File(cached.getParentFile(), ".older");
        File newer = new File(cached.getParentFile(), ".newer");
        // Traced newest first: cached (100 bytes, total 100 bytes), then .newer (600 MB), which is
        // kept because the total before it is under 500 MB; by .older the total is about 600 MB,
        // so .older goes although it is the smallest.
        long[] sizes = {10L * 1024 * 1024, 600L * 1024 * 1024};
        for (int i = 0; i < 2; i++) {
            try (RandomAccessFile big = new RandomAccessFile(i == 0 ? older : newer, "rw")) {
                big.setLength(sizes[i]); // sparse: takes no disk space
            }
        }
        long now = System.currentTimeMillis();
        // Explicit times fix the newest-first order the trim walks.
        older.setLastModified(now - 60000);
        newer.setLastModified(now - 30000);
        cached.setLastModified(now);
        cache.setPrecacheMusicItems(new String[] {"/Music/a.mp3"});
        // The trim is not awaited by setPrecacheMusicItems, so the test polls for up to about
        // three seconds.
        for (int i = 0; i < 300 && older.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(older.exists());
        assertTrue(newer.exists());
        // The listed item survives the trim and is still found by path and revision.
        assertEquals(cached.getPath(), cache.getUrl("/Music/a.mp3", "3"));
        // Removed by hand, since the trim kept it and 600 MB would otherwise stay behind.
        newer.delete();
    }
}
