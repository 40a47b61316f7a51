/*
 * Runs on the IntentService worker thread, one intent at a time: it parses a JSON cache file into
 * a fresh AudioCacheMap, registers the map with AudioCacheService under the file name, and reports
 * the outcome by a local broadcast whose action ends in the result. The broadcast carries the file
 * name and echoes the request's MERGE_AND_DELETE flag, false when absent. It reads the format that
 * AudioCacheSaver.write produces.
 */
package com.garriza.jozz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's files folder into a new map registered under its name, and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.garriza.jozz.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.garriza.jozz.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // registerMap runs only after read succeeds, so a missing or unreadable file leaves
            // the registry untouched.
            AudioCacheService.registerMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the result, for example
        // com.garriza.jozz.AudioCacheLoader.broadcast.LOADED.
        Intent done = new Intent(BROADCAST_PREFIX + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * Reads a file written by AudioCacheSaver.write into a new map.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        File file = new File(context.getFilesDir(), fileName);
        // Checked up front so a missing file surfaces as FileNotFoundException with its full path.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        // The size limit comes from AudioCacheService, not from the file, which stores only the
        // records.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray records = new JSONArray(Playlist.readText(new FileInputStream(file)));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = record.getString("fileName");
                item.cached = record.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown state name, which the
                // catch below turns into IOException.
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.progress = record.getInt("progress");
                // Inserting in file order keeps the LinkedHashMap oldest first, as write saved it,
                // so trimming still removes the oldest files first.
                map.items.put(record.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON, a missing field or an unknown state all end as IOException, which
            // onHandleIntent reports as ERROR.
            throw new IOException(e);
        }
        return map;
    }
}
