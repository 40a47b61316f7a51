/*
 * Handles one action, SET_DOWNLOADED, on the worker thread while in the foreground: it takes the
 * target map from the registry, else loads it from disk, else starts an empty one, then records
 * the downloaded file against the key and saves the map back to its file. The result broadcast
 * echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT to whoever listens.
 */
package com.garriza.jozz;

import android.app.PendingIntent;
import android.content.Intent;
import android.app.IntentService;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME and saves that file. It
 * broadcasts SAVED, CANCELLED when an extra is missing, or ERROR, with KEY, PATH and the
 * AUTOPLAY extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.garriza.jozz.extra.";
    private static final String BROADCAST_PREFIX = "com.garriza.jozz.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or none, is dropped without a broadcast.
        if (!"com.garriza.jozz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "SAVED";
        // An empty file name is refused, but an empty key or path still goes through.
        if (fileName == null || fileName.length() == 0 || key == null || path == null) {
            result = "CANCELLED";
        } else {
            try {
                // A registered map is changed in place, so its other users see the new record at
                // once as well as it being saved.
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // Only a missing file starts a fresh map, so the first download creates
                        // the file; any other read error reaches the outer catch as ERROR.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Only the file's name is kept; getPath later joins it to the cache folder, so
                // PATH "/any/dir/ab12.mp3" is recorded as "ab12.mp3".
                map.setFileName(key, new File(path).getName());
                // Comes after the file name because setCached sizes cached files by their paths
                // while trimming to the limit; as the newest entry this key is never the one
                // trimmed.
                map.setCached(key, true);
                // setState notifies the map's status listener, if one is set, after releasing the
                // map's lock.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY and PATH are echoed even when null, as in a CANCELLED result.
        done.putExtra(EXTRA_PREFIX + "KEY", key);
        done.putExtra(EXTRA_PREFIX + "PATH", path);
        done.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
        done.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
