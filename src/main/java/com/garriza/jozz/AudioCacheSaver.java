/*
 * Writes a registered cache map to the app's private files folder as JSON on the IntentService
 * worker thread, then announces the outcome by a local broadcast carrying the file name. The
 * service goes into the foreground with a notification in onCreate, before any intent is handled.
 * AudioCacheUpdater reuses both showForeground and write, and AudioCacheLoader.read parses the
 * same format back.
 */
package com.garriza.jozz;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Saves the cache map registered under FILENAME to that file in the app's files folder, and
 * broadcasts SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Extra naming the cache file; the loader and saver both read their request from it and put it
     * in their result broadcasts.
     */
    static final String EXTRA_FILENAME = "com.garriza.jozz.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.garriza.jozz.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once before the first intent reaches onHandleIntent, so the service is in
        // the foreground before any work starts.
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Only the in-memory registry is consulted; nothing is read from disk, so a name with no
        // registered map ends as CANCELLED and its file is left as it was.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                write(this, fileName, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * Android wants a service started with startForegroundService in the foreground at once.
     */
    static void showForeground(Service service) {
        // The saver and the updater both pass this notification id and the "audio_cache" channel.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    /**
     * Writes the records as a JSON array of {key, fileName, cached, state, progress}, oldest
     * first.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        JSONArray records = new JSONArray();
        try {
            // Holds the same lock that the map's synchronized methods take, so records cannot
            // change while they are turned into JSON; the lock is released before the file is
            // written.
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    records.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                            .put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            // Wrapped so callers deal with one exception type and report ERROR.
            throw new IOException(e);
        }
        // Replaces any earlier contents of the file.
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
        try {
            out.write(records.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closed in finally so the stream is released even when the write fails.
            out.close();
        }
    }
}
