/*
 * Stores music folder paths as string entries in their own private preferences file and returns
 * them as a map, through one lazily created instance.
 */
package com.torletro.wonton;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MusicPreferences extends PrefsStore {
    private static final String TAG = "f";

    private static MusicPreferences instance = null;
    /**
     * Static cache shared by every caller; only getMusicFolderPathMap fills it.
     */
    private static ConcurrentHashMap<String, String> musicFolderPathMap;
    private MusicPreferences(Context context) {
        super(context, "CLCloudMusicPreferences");
    }

    public synchronized static MusicPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new MusicPreferences(context);
        }
        return instance;
    }

    public void setMusicFolderPath(String key, String musicFolderPath) {
        putString(key, musicFolderPath);
    }

    public void setMusicFolderPathMap(ConcurrentHashMap<String, String> newFolderPathMap) {
        if (musicFolderPathMap == null) {
            musicFolderPathMap = new ConcurrentHashMap<String, String>();
        }
        // Only persists the entries; the cache picks them up on the next getMusicFolderPathMap
        // call.
        for (String key : newFolderPathMap.keySet()) {
            putString(key, newFolderPathMap.get(key));
        }
    }

    public ConcurrentHashMap<String, String> getMusicFolderPathMap() {
        Map<String, ?> all = getAll();
        if (musicFolderPathMap == null) {
            musicFolderPathMap = new ConcurrentHashMap<String, String>();
        }

        // Every entry in the file is copied, with values converted by toString. Keys are added or
        // overwritten but never removed from the cache, and the same map object is returned each
        // time.
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue().toString();
            if(key != null && val != null) {
                musicFolderPathMap.put(key, val);
            }
        }
        return musicFolderPathMap;
    }
}
