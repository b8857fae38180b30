package com.torletro.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: HUFPALPRECACHEMANAGER takes precache lists and tells the page a cached item's URL. */
@RunWith(AppTestRunner.class)
public class PrecacheTest {

    @Test
    public void cachedItemsAreFoundByPathAndRevisionAndPrecacheListsAreTaken() throws Exception {
        // A new process: no cache manager left from another activity.
        ReflectionHelpers.setStaticField(CacheManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CacheManager.class, "refCount", 0);
        Page page = Page.start(null);
        CacheManager cache = page.js("HUFPALPRECACHEMANAGER");

        assertNull(cache.getUrl("/Music/a.mp3", "3"));
        File cached = CacheManager.getCacheFile(page.activity, "/Music/a.mp3", 3);
        assertTrue(cached.getParentFile().getPath().endsWith("/media_precaches"));
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[100]);
        }
        assertEquals(cached.getPath(), cache.getUrl("/Music/a.mp3", "3"));
        // A new revision is another file.
        assertNull(cache.getUrl("/Music/a.mp3", "4"));
        assertNull(cache.getUrl("/Music/b.mp3", "3"));

        // The lists are taken off the page's thread; items the cloud does not know are skipped and
        // what is cached stays.
        cache.setPrecacheMusicItems(new String[] {"/Music/a.mp3", "/Music/c.mp3"});
        cache.setPrecachePhotoItems(new String[] {"/Photos/p.jpg"});
        cache.setPrecachePhotoItems(null);
        assertEquals(cached.getPath(), cache.getUrl("/Music/a.mp3", "3"));

    }
}
