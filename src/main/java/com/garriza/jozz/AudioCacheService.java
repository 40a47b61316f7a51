/*
 * Keeps one in-memory audio cache map for the cache file named by currentFile, and carries
 * download, load, save and delete requests for it out to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services. Results come back as local broadcasts. Four
 * inner receivers update the map and re-broadcast them under AudioCache.broadcast actions. Maps
 * pass to and from the loader and saver through the static caches registry, keyed by cache file
 * name, since intents carry only the name. A pending-URI set and an active-download counter decide
 * when the foreground notification ends. Two timestamps decide whether the map needs saving.
 * onCreate must register the receivers before any request is sent, because all replies arrive only
 * through them.
 */
package com.garriza.jozz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive this instance through the ServiceBinder returned by onBind, so they call
 * download, enqueue, getItem and the other controller methods directly. Intents handled in
 * onStartCommand reach the same methods.
 */
public class AudioCacheService  extends Service
        implements AudioCacheController {

    /**
     * Static, so it outlives any one service instance and is reachable from other classes through
     * getMap. It stays null until the first registerMap with a non-empty name and a non-null map,
     * and getMap returns null until then. A ConcurrentHashMap is used because callers other than
     * this service also read and write it.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Each receiver field is null while unregistered; onCreate registers a receiver only when its
     * field is null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URIs whose download has been requested or reported as running. It is created lazily by
     * addPending and reset to null whenever its last entry is removed, which is why every reader
     * checks it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file that the cache field belongs to, or "" before any switchFile.
     * download sends it with each request as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver
     * compares it to tell whether a result belongs to the current map.
     */
    String currentFile = "";
    /**
     * A cache file to load once the running save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR. loadFile clears it when it starts that same name itself.
     */
    private String queuedFile = "";
    /**
     * Names of the load and save that are in flight, or "". startSaver and loadFile drop a second
     * request for the same name. The receivers act only on results whose name matches these
     * fields, and reset them to "" when the request ends.
     */
    private String loadingFile, savingFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per started download by showForeground and lowered by each finish, cancel or
     * error handler. It is clamped at 0. When it reaches 0, the map is saved if changed and the
     * foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Millisecond clocks compared by hasUnsavedChanges. lastChangeTime is stamped by
     * statusListener and after a load, lastSaveTime when the saver reports SAVED. Both start at 0,
     * so nothing counts as changed until a status change or load happens.
     */
    private long lastSaveTime, lastChangeTime;

    /**
     * Capacity given to every AudioCacheMap this service creates; 1 * 1024 evaluates to 1024.
     */
    static int defaultCacheSize() {
        return 1 * 1024;
    }

    /**
     * Every call raises activeDownloads, so it is called only when a download starts. The same
     * notification id is reused, so each call replaces the previous foreground notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to every map this service creates or adopts, so a deletion reported by the map
     * becomes a DELETED broadcast on success. On failure it becomes an ERROR broadcast whose
     * message is the unable_to_delete_file string formatted with the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public final void onDeleted(String key,
                                    String path,
                                    boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    }
                    else {
                        broadcastErrorMessage(key,
                                (getString(R.string.unable_to_delete_file,
                                        path)));
                    }
                }
            };
    /**
     * Non-null from construction, so controller calls before onCreate still have a map. onCreate
     * replaces it only when it is null or the EMPTY map. switchFile and a merge load replace it,
     * and onDestroy sets it to null, which is why the delegating methods check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(
            AudioCacheService.defaultCacheSize(),
            deleteCallback);
    /**
     * An empty or null name is ignored. A null map removes the entry for that name, so
     * registerMap("a", null) drops "a". Any other map replaces whatever was stored under the name.
     * The registry is created on first use.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
        }
        else {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(fileName, map);
                }
                else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Reads the boolean preference "notfound_" + fileName from the private "AudioCacheService"
     * preferences, which markNotFound writes. It returns false for names never marked and for an
     * empty name. fileName must be non-null, since its length is read before anything else.
     */
    static boolean isNotFound(Context context, String fileName) {
        final String notFoundPreference = "notfound_";
        String key;
        boolean result = false;

        int length = fileName.length();
        if (length <= 0) {
        }
        else {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                // The key format must match the one in markNotFound exactly, or flags written
                // there are never found here.
                key = notFoundPreference + String.valueOf(fileName);
                result = sharedPrefs.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * The map is registered under fileName before the saver starts, because the intent carries
     * only the name and the saver has to look the map up. savingFile is set before the start, so
     * repeated requests for the same file are dropped until the saver's broadcast clears it.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0 || map == null ||
                fileName.equals(savingFile)) {
            //Unchanged
            return;
        }
        else {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            i.putExtra("com.garriza.jozz.extra.FILENAME", fileName);
            savingFile = fileName;
            // ContextCompat.startForegroundService uses startForegroundService on Android O and
            // later and startService before that.
            ContextCompat.startForegroundService(this, i);
        }
    }
    /**
     * Returns null for a null or empty name, before anything has been registered, and for names
     * with no entry.
     */
    public static AudioCacheMap getMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || caches == null) {
            return null;
        }
        else {
            return caches.get(fileName);
        }
    }

    /**
     * Sets the flag that isNotFound reads, under the same "notfound_" key in the same preferences
     * file. apply() writes asynchronously, but the in-memory preferences see the value right away.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
        }
        else {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                String notFoundPreference = "notfound_";
                String key;
                key = notFoundPreference + String.valueOf(fileName);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile only when a change is newer than the last completed
     * save. onDestroy and the download handlers call this once no downloads remain active.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }
    /**
     * For example, lastChangeTime 5000 against lastSaveTime 4000 gives true. Equal stamps, such as
     * both still 0, give false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and then shared. Callers set content text and progress on the
     * same object, so a value set by one caller stays for the next build unless that caller sets
     * it again. CHANNEL_ID must equal the channel created in onCreate for the notification to show
     * on Android O and later.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            final String CHANNEL_ID = "audio_cache";
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            CHANNEL_ID)

                            .setContentTitle(getString(
                                    R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        // Callers chain setters on this returned builder, which changes the shared instance.
        return notificationBuilder;
    }

    /**
     * Being a set, a key added twice is stored once. A download that already has an entry from
     * download() is therefore not counted twice when DOWNLOADING arrives.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Always saves the map that is current now, under whatever name is given. Each save request
     * for a name the saver is already handling is ignored by startSaver.
     */
    final void startSave(String fileName) {
        startSaver(fileName, cache);
    }
    /**
     * This and the three setters below forward to the current map and do nothing while cache is
     * null.
     */
    public final void setProgress(String key, int value) {
        if (cache != null) {
            cache.setProgress(key, value);
        }
    }
    public final void setProgressState(String key, int value, CacheItem.CacheState newState) {
        if (cache != null) {
            cache.setProgressState(key, value, newState);
        }
    }
    public final void setState(String key, CacheItem.CacheState newState) {
        if (cache != null) {
            cache.setState(key, newState);
        }
    }
    public final void setCached(String key, boolean isCached) {
        if (cache != null) {
            cache.setCached(key, isCached);
        }
    }
    /**
     * All broadcast helpers send through LocalBroadcastManager, so only receivers in this app's
     * process see them. FROM_URI carries the cache key and TO_PATH the local file path. A hit from
     * download() is reported with this action rather than DOWNLOADED.
     */
    private void broadcastAlreadyCached(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.garriza.jozz.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garriza.jozz.extra.FROM_URI", key);
        i.putExtra("com.garriza.jozz.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }
    final void broadcastDownloaded(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.garriza.jozz.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garriza.jozz.extra.FROM_URI", key);
        i.putExtra("com.garriza.jozz.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }
    final void broadcastDeleted(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.garriza.jozz.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garriza.jozz.extra.FROM_URI", key);
        i.putExtra("com.garriza.jozz.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Used for load, save and download failures that carry no message. The FILE extra is "", so
     * listeners cannot tie this broadcast to a particular key.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.garriza.jozz.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garriza.jozz.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Uses the same ERROR action as broadcastError, but adds the message and sets FILE to the
     * cache key.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent i = new Intent();
        i.setAction("com.garriza.jozz.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garriza.jozz.extra.ERROR_MESSAGE", error);
        i.putExtra("com.garriza.jozz.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * False for a null key or when no downloads are pending, so callers need no null checks of
     * their own.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null &&
                pendingDownloads.contains(key);
    }
    /**
     * Plain request: no forced reload and no autoplay. It returns what download returns.
     */
    public final boolean enqueue(String fromUri) {
        return download(fromUri,
                false, false, null);
    }
    /**
     * If nothing is registered under fileName, a new empty map becomes current, is registered
     * under the name and a load is started. When the LOADED broadcast for this file arrives, the
     * loader receiver calls this again and adopts whatever map is then registered. If a map
     * exists, it gets this service's callbacks. When saveCurrentFirst is set, merge is called on
     * it with the previous map, and it then becomes current.
     */
    final void switchFile(String fileName, boolean saveCurrentFirst) {
        AudioCacheMap map = null;

        map = getMap(fileName);
        if (map == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
                    deleteCallback);
            cache.statusListener = statusListener;
            registerMap(fileName, cache);
            loadFile(fileName);
        }
        else {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if (saveCurrentFirst) {
                if (cache != null) {
                    // Skipping the merge when the registered map is already the current one avoids
                    // merging a map into itself.
                    if (map != cache) {
                        map.merge(cache);
                    }
                }
            }
            cache = map;
        }
        // Set in both branches and after the map swap, so currentFile always names the map now
        // held in cache.
        currentFile = fileName;
    }

    /**
     * Returns true when the URI is already pending, when it is served from the cache, or when a
     * new download was started. It returns false for a null or empty URI, a null map, or no
     * network. True means the request was accepted, not that the file has arrived. Completion
     * shows up later as a DOWNLOADED, CANCELLED or ERROR broadcast.
     */
    public final boolean download(String fromUri,
                            boolean forceReload,
                            boolean autoPlay,
                            PendingIntent autoPlayIntent) {
        boolean result = false;

        // A URI that is already pending returns true without a second request, so repeated taps do
        // not start parallel downloads of the same file.
        if (isPending(fromUri)) {
            result = true;
        }
        else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // forceReload skips this cache check and goes straight to a new download. The
                // download itself is still sent with OVERWRITE false.
                if (!forceReload && cache.hasFile(fromUri)) {
                    String path = cache.getPath(fromUri);
                    File test = new File(path);
                    // A map entry whose file is gone from disk leaves result false, so the code
                    // below downloads it again.
                    if (test.exists()) {
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyCached(fromUri, path);
                        if (autoPlay && autoPlayIntent != null) {
                            try {
                                // send throws CanceledException if the PendingIntent was
                                // cancelled. That is ignored so the cache hit still returns true.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //oh well.
                            }
                        }
                        result = true;
                    }
                }
                // Reached when the URI was not served from the cache. Without a network the method
                // returns false and changes no state.
                if (!result &&
                        NetworkChecker.isAvailable()) {
                    cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                    File dirFile = new File(cache.getDirectory());
                    // mkdirs returns false when the directory already exists; the result is not
                    // needed.
                    dirFile.mkdirs();
                    // The file name is generated and stored in the map before the intent is built,
                    // so getPath(fromUri) below already gives the target path.
                    String filename = cache.makeFileName(fromUri);
                    cache.setFileName(fromUri, filename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.garriza.jozz.extra.FROM_URI", fromUri);
                    intent.putExtra("com.garriza.jozz.extra.TO_PATH",
                            cache.getPath(fromUri));
                    intent.putExtra("com.garriza.jozz.extra.ACCEPT_HEADER",
                            "audio/*");
                    intent.putExtra("com.garriza.jozz.extra.AUTOPLAY",
                            autoPlay);
                    // Tags the request with the cache file current now. If the user switches files
                    // before it finishes, FileDownloaderReceiver sees a different name and passes
                    // the result to AudioCacheUpdater.
                    intent.putExtra("com.garriza.jozz.extra.AUDIO_CACHE_FILENAME",
                            currentFile);
                    intent.putExtra("com.garriza.jozz.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.garriza.jozz.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);
                    }
                    intent.putExtra("com.garriza.jozz.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // text/html is listed as an unacceptable response type for this audio request.
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.garriza.jozz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // showForeground raises activeDownloads. Each download started here is
                    // therefore matched by exactly one decrement in a result handler. The content
                    // text is cleared so an earlier file name does not show.
                    showForeground(buildNotification()
                        .setContentText("")
                        .build());
                    startService(intent);
                    // Added after the start, so any later call for this URI returns early through
                    // isPending until a result removes it.
                    addPending(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns true whenever the map has a file record for the key, with network available. This
     * holds even for an empty path, and even though the delete itself finishes later. The outcome
     * comes as a DELETED or ERROR broadcast. When the record exists but the file is already gone,
     * the record is reset at once and nothing is broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        boolean result = false;

        if (cache != null && key != null && key.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                    if (cache.hasFile(key)) {
                        final String path = cache.getPath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The delete runs asynchronously. Its listener reads the cache
                                // field when it fires, not when the task was created, so it
                                // updates whatever map is current at that moment.
                                FileDeleteTask deleteTask =
                                        new FileDeleteTask(
                                                new FileDeleteTask.DeleteResultListener() {
                                                    @Override
                                                    public final void onDeleteResult(
                                                            boolean successful) {
                                                        if (successful) {
                                                            // The entry stays in the map with cached false and
                                                            // state READY, so a later download can fetch it
                                                            // again.
                                                            cache.setCached(key, false);
                                                            cache.setState(key, CacheItem.CacheState.READY);
                                                            broadcastDeleted(key, path);
                                                        } else {
                                                            broadcastErrorMessage(key,
                                                                    getString(R.string.unable_to_delete_file, path));
                                                        }
                                                    }
                                                });
                                deleteTask.execute(path);
                            }
                            else {
                                cache.setCached(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                            }
                        }
                        result = true;
                    }
            }
        }
        return result;
    }

    /**
     * When no map is held, this and the getters below return neutral values: CacheItem.empty(),
     * false or "".
     */
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(key);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }
    public final boolean isTracked(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.contains(key);
        }
        return result;
    }

    public final boolean hasFile(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasFile(key);
        }
        return result;
    }
    public final String getPath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(key);
        }
        return result;
    }
    public final String getFileName(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(key);
        }
        return result;
    }
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    /**
     * Ignores a null or empty name and a name already being loaded. loadingFile is set before the
     * start so duplicates are caught. The result arrives at AudioCacheLoaderReceiver, which clears
     * loadingFile.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 ||
                fileName.equals(loadingFile)) {
            //unchanged;
        }
        else {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garriza.jozz.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            // A load started here satisfies any queued request for the same file, so the saver
            // receiver will not start it again.
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Sent after a normal load of the current file and after a merge load. In the merge case
     * FILENAME names the merged source file, not currentFile.
     */
    final void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garriza.jozz.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garriza.jozz.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }
    /**
     * Shared by the loader and saver receivers, so FILENAME may name a load or a save that was
     * cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.garriza.jozz.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.garriza.jozz.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Attached to every map this service uses. Each state change stamps lastChangeTime, which
     * marks the map unsaved for the next saveIfChanged. It then broadcasts STATUS_CHANGE with the
     * state's enum name and the key, and forwards the change to the listener field when one is
     * set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key,
                                         CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.garriza.jozz.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.garriza.jozz.extra.STATUS", newState.name());
            i.putExtra("com.garriza.jozz.extra.FILE",
                    key);
            broadcastManager.sendBroadcast(i);
            if (listener != null) {
                listener.onStatusChanged(key, newState);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind; each one wraps this same service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because receiver registration below and every broadcast helper use
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter;
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The channel must be created before
        // showForeground posts a notification on it, and its id matches the one in
        // buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            final String CHANNEL_ID = "audio_cache";
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Normally the field initializer has already made a map, so this only covers a null or
        // EMPTY map. The status listener is attached either way so changes mark the map unsaved.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(),
                    deleteCallback);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only when its field is null, so repeated onCreate calls do
        // not register twice.
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.garriza.jozz.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "com.garriza.jozz.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(
                    "com.garriza.jozz.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(
                    "com.garriza.jozz.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.garriza.jozz.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver =
                    new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver,
                        intentFilter);
            }
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.garriza.jozz.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(
                    "com.garriza.jozz.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.garriza.jozz.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver =
                    new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver,
                        intentFilter);
                // Clearing the in-flight name on registration means no stale save can block a new
                // one.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.garriza.jozz.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(
                    "com.garriza.jozz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(
                    "com.garriza.jozz.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.garriza.jozz.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver =
                    new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver,
                        intentFilter);
                // Same for loads: a fresh registration starts with no load in flight.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.garriza.jozz.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(
                    "com.garriza.jozz.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.garriza.jozz.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver =
                    new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver,
                        intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks, so every start of this service
        // must carry an action.
        String action = intent.getAction();
        // START needs no work here: starting the service already ran onCreate and registered the
        // receivers.
        if (action.equals("com.garriza.jozz.AudioCache.action.START")) {
            //Do nothing.
        }
        else if (action.equals("com.garriza.jozz.AudioCache.action.SAVE_CACHE")) {
            boolean saveIfChanged;
            String fileName = intent.getStringExtra(
                    "com.garriza.jozz.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If that is empty too, startSaver gets
            // null or "" and ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            // With ONLY_IF_CHANGED true the save happens only when hasUnsavedChanges is true. With
            // it false or missing, the save always happens.
            saveIfChanged = intent.getBooleanExtra(
                    "com.garriza.jozz.extra.ONLY_IF_CHANGED",
                    false);
            if (!saveIfChanged || hasUnsavedChanges()) {
                startSave(fileName);
            }
        }
        else if (action.equals("com.garriza.jozz.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.garriza.jozz.extra.FILENAME");
            // Same fallback to currentFile as the save action. loadFile ignores the request if
            // both names are empty.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            loadFile(fileName);
        }
        else if (action.equals("com.garriza.jozz.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.garriza.jozz.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes forceReload, so a true value skips the cache check in
            // download.
            download(
                    intent.getStringExtra("com.garriza.jozz.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garriza.jozz.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garriza.jozz.extra.AUTOPLAY", false),
                    intent.getParcelableExtra(
                            "com.garriza.jozz.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.garriza.jozz.AudioCache.action.DELETE")) {
            deleteCachedFile(
                    intent.getStringExtra(
                            "com.garriza.jozz.extra.FROM_URI"));
        }
        // With START_NOT_STICKY, the system does not recreate the service after it is killed
        // unless start requests are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast reaches this instance while it is being
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here keeps an earlier in-flight save of the same file from
            // suppressing the final save below.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null, because startSaver registers and hands over the
        // current map and does nothing for a null map.
        saveIfChanged();
        if (cache != null) {
            // Detaching the callbacks stops a map still held in the static registry from calling
            // back into this destroyed instance.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }
    /**
     * Receives every status change after the STATUS_CHANGE broadcast, when it is set; null means
     * nothing is forwarded.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Handles results from AudioCacheLoader. A plain LOADED is used only when it names
     * currentFile; the registered map is then adopted through switchFile. With MERGE_AND_DELETE, a
     * map loaded from another file is combined with the current one, and its source file is
     * deleted and marked not found. CANCELLED, FILE_NOT_FOUND and ERROR clear loadingFile only
     * when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            AudioCacheMap map;
            boolean bLoaded = true;

            // A null or empty FILENAME sets bLoaded false and nothing else happens for this
            // broadcast.
            if ("com.garriza.jozz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.garriza.jozz.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    bLoaded = false;
                }
                else if (
                intent.getBooleanExtra("com.garriza.jozz.extra.MERGE_AND_DELETE",
                            false)) {
                    // Merge the loaded map into the current cache, then delete its file.
                    bLoaded = false;
                    // A merge request naming the current file itself is ignored, and no LOADED
                    // broadcast is sent.
                    if (fileName == null ||
                            fileName.length() <= 0 ||
                            fileName.equals(currentFile)) {
                        //unchanged. Ignore,
                    }
                    else {
                        map = getMap(fileName);
                        if (map != null) {
                            bLoaded = true;
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = statusListener;
                                // merge is called on the loaded map with the current one. The
                                // loaded map then becomes current and is registered under
                                // currentFile, so later saves write it to the current file.
                                if (map != cache) {
                                    if (cache != null) {
                                        map.merge(cache);
                                    }
                                }
                                cache = map;
                                registerMap(currentFile, cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete result is not checked, and the file is marked
                            // not found whether or not the delete succeeds.
                            File toBeDeleted = getFileStreamPath(fileName);
                            final String pathName = toBeDeleted.getAbsolutePath();
                            if (toBeDeleted.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onDeleteResult(boolean successful) {
                                            }
                                        });
                                deleteTask.execute(pathName);
                            }
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 &&
                                    caches != null) {
                                // Dropping the source name from the registry means a later getMap
                                // for it returns null, so switching to it would start a fresh
                                // load.
                                caches.remove(fileName);
                            }
                        }
                    }
                    if (bLoaded) {
                        // Stamping the change time makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else {
                    // Loads for a file other than the current one are ignored here, and in that
                    // case loadingFile is left as it was.
                    if (fileName.equals(currentFile)) {
                        // saveCurrentFirst is true, so the entries of the map that was current are
                        // passed to merge on the loaded map before it is adopted.
                        switchFile(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.garriza.jozz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.garriza.jozz.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.garriza.jozz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.garriza.jozz.extra.FILENAME");
                if (intent.getBooleanExtra("com.garriza.jozz.extra.MERGE_AND_DELETE",
                        false)) {
                    // For merge loads, a missing source file is only recorded, so isNotFound
                    // reports it from now on; no error is broadcast.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.garriza.jozz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.garriza.jozz.extra.FILENAME");
                // Errors from merge loads are dropped silently, and loadingFile is left unchanged.
                if (intent.getBooleanExtra("com.garriza.jozz.extra.MERGE_AND_DELETE",
                        false)) {
                }
                else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver and acts only on the file recorded in savingFile. SAVED
     * stamps lastSaveTime and re-broadcasts as AudioCache SAVED. Every outcome clears savingFile
     * and starts the queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("com.garriza.jozz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.garriza.jozz.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // The stamp is the time the broadcast arrives. A change at 1000 with SAVED
                    // handled at 2000 gives no unsaved changes; a change at 2500 makes
                    // hasUnsavedChanges true again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent i = new Intent();
                    i.setAction("com.garriza.jozz.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.garriza.jozz.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // The save has ended, so the waiting load can start now. loadFile clears
                        // queuedFile itself as well when the name matches.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.garriza.jozz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.garriza.jozz.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.garriza.jozz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(
                        "com.garriza.jozz.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * finished on behalf of a non-current cache file. Each pending key is removed and the
     * active-download count lowered, as in FileDownloaderReceiver. A SAVED key that is not pending
     * still gets a DOWNLOADED broadcast but leaves the count alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;

            if ("com.garriza.jozz.AudioCacheUpdater.broadcast.SAVED".
                    equals(action)) {
                key = intent.getStringExtra("com.garriza.jozz.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.garriza.jozz.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.garriza.jozz.extra.AUTOPLAY", false);
                    // The autoplay intent is fired before the DOWNLOADED broadcast is sent.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra(
                                        "com.garriza.jozz.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //oh well.
                            }
                        }
                    }
                    // isPending is checked before removal; only keys this service counted lower
                    // activeDownloads.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamped at 0 so a surplus result cannot drive the count negative. At 0
                        // the map is saved if changed before the foreground notification is
                        // removed; stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.garriza.jozz.AudioCacheUpdater.broadcast.CANCELLED".
                    equals(action)) {
                key = intent.getStringExtra("com.garriza.jozz.extra.KEY");
                // Cancellations of keys that are not pending are ignored, and no broadcast is
                // relayed for them.
                if (key != null && key.length() > 0 &&
                        isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.garriza.jozz.AudioCacheUpdater.broadcast.ERROR".
                    equals(action)) {
                key = intent.getStringExtra("com.garriza.jozz.extra.KEY");
                // Errors are handled like cancellations: only pending keys lower the count, and
                // nothing is re-broadcast.
                if (key != null && key.length() > 0 &&
                        isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader broadcasts. isCurrentFile is true when the request was tagged with
     * the cache file that is current now. Each action is acted on only when the request belongs to
     * the current file, or the current map already tracks the URI. Otherwise it is dropped, except
     * that DOWNLOADED results for other files are forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri, fileName, toPath;

            boolean isCurrentFile = false;
            // Requests sent before currentFile changed carry the old name, so their results count
            // as belonging to another file.
            fileName = intent.getStringExtra("com.garriza.jozz.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null &&
                    fileName.equals(currentFile)) {
                isCurrentFile = true;
            }
            if ("com.garriza.jozz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.garriza.jozz.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    //skip broadcast
                }
                else {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.garriza.jozz.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the key here covers downloads not started through download(); for
                        // keys already present the set is unchanged.
                        addPending(fromUri);
                        Intent i = new Intent();
                        i.setAction("com.garriza.jozz.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.garriza.jozz.extra.FROM_URI", fromUri);
                        i.putExtra("com.garriza.jozz.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            // A plain if, not else-if. A DOWNLOADING action matches none of the branches below it,
            // so the chain still handles one action per broadcast.
            if ("com.garriza.jozz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.garriza.jozz.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    //skip broadcast
                }
                else {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.garriza.jozz.extra.TO_PATH");
                        // The record is marked cached and DOWNLOADED before any listener hears of
                        // it, so a DOWNLOADED receiver sees the final state.
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.garriza.jozz.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.garriza.jozz.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //oh well.
                                }
                            }
                        }
                        // decrement must be decided before the key is removed from
                        // pendingDownloads below; afterwards isPending would be false.
                        boolean decrement = (isCurrentFile ||
                                isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                // A download tagged with another cache file is passed to AudioCacheUpdater, even
                // when the current map also tracks the URI and was updated above. fromUri is
                // checked again because the branch above may have skipped a null or empty URI.
                if (!isCurrentFile) {
                    // Downloaded for another cache file: let the updater record it there.
                    toPath = intent.getStringExtra("com.garriza.jozz.extra.TO_PATH");
                    if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        Context appContext = getApplicationContext();
                        Intent i = new Intent("com.garriza.jozz.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, appContext, AudioCacheUpdater.class);
                        if (intent != null) {
                            // The downloader's extras are copied first, so the explicit values put
                            // after it override any extras with the same key.
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.garriza.jozz.extra.AUDIO_CACHE_FILENAME",
                                fileName);
                        i.putExtra("com.garriza.jozz.extra.KEY", fromUri);
                        i.putExtra("com.garriza.jozz.extra.PATH", toPath);
                        // Started as a foreground service; its SAVED, CANCELLED and ERROR
                        // broadcasts come back to AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            }
            else if ("com.garriza.jozz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.garriza.jozz.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    //skip broadcast
                }
                else {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        long current = intent.getLongExtra("com.garriza.jozz.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.garriza.jozz.extra.TOTAL_BYTES", 0);
                        String name = "";
                        final String path = intent.getStringExtra(
                                "com.garriza.jozz.extra.TO_PATH");

                        // The notification shows only the last path segment. "/data/audio/abc.mp3"
                        // gives "abc.mp3". A path with no '/' is tried with '\\', and a path with
                        // neither is shown whole.
                        if (path != null) {
                            name = path;
                            int index = name.lastIndexOf('/');
                            if (index < 0) {
                                index = name.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                name = name.substring(index + 1);
                            }
                        }

                        // total and current are cast to int for NotificationCompat. With total 0
                        // the bar has a maximum of 0, and indeterminate stays false.
                        Notification notification =
                                buildNotification()
                                        .setContentText(name)
                                        .setProgress((int)total, (int)current, false)
                                        .build();

                        // Posting with the id used by startForeground updates the foreground
                        // notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }

                }
            }
            else if ("com.garriza.jozz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.garriza.jozz.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    //skip broadcast
                }
                else {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // The state becomes CANCELLED whenever the URI is tracked, but the count
                        // is lowered only for the current file or a pending key.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garriza.jozz.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.garriza.jozz.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    //skip broadcast
                }
                else {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.garriza.jozz.extra.ERROR_MESSAGE");
                        // A non-empty message is re-broadcast with the URI as FILE; otherwise the
                        // generic broadcastError sends "" as FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.garriza.jozz.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.garriza.jozz.extra.ERROR_MESSAGE", errorMessage);
                            i.putExtra("com.garriza.jozz.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(i);
                        }
                        else {
                            broadcastError();
                        }
                        // As with cancellations, only downloads counted by this service lower
                        // activeDownloads, and the last one triggers the save and removes the
                        // notification.
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
