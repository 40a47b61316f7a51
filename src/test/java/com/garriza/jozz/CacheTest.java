/*
 * Robolectric tests of the offline audio cache. They run against the local stream server started
 * before each test, with external storage reported as mounted. Two tests drive the app through
 * Phone and reach AudioCacheService through its services map. One exercises AudioCacheMap alone.
 * The last adds a slow server of its own so that a download is still running when it is cancelled.
 * Cache state is checked in memory, and also by reading the saved record file back with
 * AudioCacheLoader.
 */
package com.garriza.jozz;

import static com.garriza.jozz.CacheItem.CacheState.CANCELLED;
import static com.garriza.jozz.CacheItem.CacheState.DOWNLOADED;
import static com.garriza.jozz.CacheItem.CacheState.ERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache: downloads from the screen, the cache records kept on file and kept true, and
 * the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The downloaded copy of this URL is compared byte for byte with night.wav, so that file is
     * what the stream server returns for it.
     */
    static final String REMOTE = "http://127.0.0.1:8765/remote.wav";
    /**
     * Name of the current record file in the app's files directory, read back with
     * AudioCacheLoader to prove what was saved.
     */
    static final String CURRENT = "audio_cache.dat";
    static final String EXTRA = "com.garriza.jozz.extra.";
    Context app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Needed by the tests that fetch REMOTE or the .html page from this server.
        Phone.startStreamServer();
        ShadowEnvironment.setExternalStorageState("mounted");
    }

    @Test
    public void j12DownloadPlayAndDeleteTheRemoteTrackFromTheScreen() throws IOException {
        Phone phone = phone();
        AudioCacheService cacheService = cacheService(phone);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.garriza.jozz.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.garriza.jozz.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Turns each broadcast into one string. A broadcast with a STATUS extra gives that status.
        // Any other gives the download notification's progress and maximum at that moment, or
        // "none" if no notification is shown.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                seen.add(intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS") : shown == null ? "none"
                        : "progress " + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);
        // The expected download. Its length is the expected final progress and maximum, and its
        // bytes are the expected file contents.
        File night = new File("stubs/server/com/garriza/jozz/server/night.wav");

        // With no network the download is refused.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the same choice must send no broadcast at all, not even QUEUED.
        // The saved network info is put back right after.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        phone.choose(2, 12);
        assertEquals(Collections.emptyList(), seen);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        phone.choose(2, 12);
        // A finished download shows progress equal to its maximum, for example "progress n/n" for
        // an n-byte file.
        assertTrue(seen.toString(), seen.contains("progress " + night.length() + "/" + night.length()));
        // Progress strings come in varying numbers, so they are dropped before checking the exact
        // status order.
        seen.removeIf(event -> event.startsWith("progress"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen);
        File file = new File(cacheService.getPath(REMOTE));
        assertEquals(new File(cacheService.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(night.toPath()), Files.readAllBytes(file.toPath()));
        // Reading the record file shows that the cached flag was saved, not only held in memory.
        assertTrue(AudioCacheLoader.read(app, CURRENT).getItem(REMOTE).cached);

        phone.choose(2, 19);
        // The next choice must remove both the file and the cached flag.
        assertFalse(file.exists() || cacheService.getItem(REMOTE).cached);

        // Download and play plays the track from its file once it is there.
        phone.choose(2, 11);
        assertTrue(file.exists() && cacheService.getItem(REMOTE).cached);
        assertEquals(REMOTE, phone.player().getCurrentItem().uri);
        assertTrue(phone.player().isPlaying());
        assertFalse(phone.player().isStreaming());
        // So it does when the track is already downloaded.
        phone.menu(R.id.stop);
        phone.choose(2, 11);
        assertTrue(phone.player().isPlaying());

        // A player without a list has the manager load the saved one first, then plays the track.
        phone.menu(R.id.stop);
        phone.choose(2, 19);
        // With the player's list cleared, the next choice has to go through loading the saved list
        // before it can play.
        phone.player().setPlaylist(null);
        phone.choose(2, 11);
        assertEquals(REMOTE, phone.player().getCurrentItem().uri);
        assertTrue(phone.player().isPlaying());
    }

    @Test
    public void j13CacheRecordsAreSavedLoadedMergedAndKeptTrue() throws IOException {
        String old = "http://127.0.0.1:8765/old.wav";
        // Written before the phone launches, so that the bind-time merge has an old record to take
        // in.
        AudioCacheMap oldMap = new AudioCacheMap(1, null);
        oldMap.setState(old, CANCELLED);
        AudioCacheSaver.write(app, "Audio466180_cache.dat", oldMap);
        Phone phone = phone();
        AudioCacheService cacheService = cacheService(phone);
        // The old per-screen cache file is merged into the current map and deleted on bind.
        assertEquals(CANCELLED, cacheService.getItem(old).state);
        assertFalse(new File(app.getFilesDir(), "Audio466180_cache.dat").exists());

        // A download that ends after the service moved on is recorded in its own cache file.
        cacheService.switchFile("other.dat", false);
        cacheService.enqueue(REMOTE);
        cacheService.switchFile(CURRENT, false);
        // Lets the queued download finish before its records are checked.
        phone.settle();
        CacheItem other = AudioCacheLoader.read(app, "other.dat").getItem(REMOTE);
        assertTrue(other.cached && other.state == DOWNLOADED);
        // The finished download was written to other.dat only. The current map does not track
        // REMOTE at all.
        assertFalse(cacheService.isTracked(REMOTE));
        // The file already there is kept and recorded in the current map too.
        cacheService.enqueue(REMOTE);
        phone.settle();
        assertTrue(cacheService.getItem(REMOTE).cached);

        // SAVE_CACHE writes the map to its file; LOAD_CACHE reads the records back in.
        assertTrue(new File(app.getFilesDir(), CURRENT).delete());
        app.startService(cacheAction("SAVE_CACHE"));
        phone.settle();
        assertTrue(AudioCacheLoader.read(app, CURRENT).getItem(REMOTE).cached);
        // LOAD_CACHE must bring back both REMOTE and the merged old record from the file.
        cacheService.cache.items.clear(); // forgotten in memory
        app.startService(cacheAction("LOAD_CACHE"));
        phone.settle();
        assertTrue(cacheService.getItem(REMOTE).cached && cacheService.isTracked(old));

        // A new service, as after the app was killed, loads the saved map.
        phone = phone();
        cacheService = cacheService(phone);
        assertTrue(cacheService.getItem(REMOTE).cached && cacheService.isTracked(old));
        // On each start CacheRefreshTask keeps the records whose files are there and corrects the others.
        restart(phone);
        assertTrue(cacheService.getItem(REMOTE).cached);
        assertTrue(new File(cacheService.getPath(REMOTE)).delete());
        restart(phone);
        assertFalse(cacheService.getItem(REMOTE).cached);
    }

    @Test
    public void mapDeletesTheOldestFilesPastItsSizeAndMergeTakesTheOthersRecords() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Records each deletion as "key fileName success".
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + new File(path).getName() + " " + success));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[]{"a", "b", "c"}) {
            // Three files of 400 KiB each. Marking the third one cached takes the total past the
            // map's limit, so only the oldest, a, is deleted, and its listener reports success.
            Files.write(new File(map.getDirectory(), key + ".wav").toPath(), new byte[400 * 1024]);
            map.setFileName(key, key + ".wav");
            map.setCached(key, true);
        }
        assertEquals(Arrays.asList("a a.wav true"), deleted);
        assertFalse(map.getItem("a").cached || new File(map.getPath("a")).exists());
        assertTrue(map.getItem("b").cached && map.getItem("c").cached);

        // After the merge, b takes other's file name and d gains other's ERROR state. c, which
        // other does not hold, keeps its cached flag.
        AudioCacheMap other = new AudioCacheMap(1, null);
        other.setFileName("b", "b2.wav");
        other.setState("d", ERROR);
        map.merge(other);
        assertEquals("b2.wav", map.getFileName("b"));
        assertEquals(ERROR, map.getState("d"));
        assertTrue(map.getItem("c").cached);
    }

    @Test
    public void htmlIsRefusedAndCancelStopsQueuedAndRunningDownloads() throws Exception {
        Phone phone = phone();
        AudioCacheService cacheService = cacheService(phone);
        String html = "http://127.0.0.1:8765/7.html";
        // The download must end in ERROR and leave no file in the cache directory.
        cacheService.enqueue(html);
        phone.settle();
        assertEquals(ERROR, cacheService.getItem(html).state);
        assertArrayEquals(new String[0], new File(cacheService.getCacheDirectory()).list());

        // A server that trickles its reply keeps a download running.
        CountDownLatch requested = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The URL is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // Declares 100,000 bytes and sends them 1000 at a time, 50 ms apart, so the reply
            // takes about 5 seconds. That is long enough to cancel in the middle.
            exchange.sendResponseHeaders(200, 100 * 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // The downloader went away.
            }
        });
        server.start();
        try {
            String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.wav";
            // slow is enqueued before REMOTE, so REMOTE is the one left waiting behind the running
            // download.
            cacheService.enqueue(slow);
            cacheService.enqueue(REMOTE);
            // Delivers the start intents without settling, so the slow download is still running.
            startServices(phone);
            // Waits up to 10 seconds for the slow server to be reached, so the cancel hits a
            // running download.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // Cancel the queued track from its context menu, then the running download.
            Menu menu = phone.contextMenu(2);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == 13) {
                    phone.activity().onContextItemSelected(menu.getItem(i));
                }
            }
            // A CANCEL for the running URL, stamped with the current time.
            app.startService(new Intent("com.garriza.jozz.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", slow).putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            startServices(phone);
            phone.settle();
            assertEquals(CANCELLED, cacheService.getItem(REMOTE).state);
            assertEquals(CANCELLED, cacheService.getItem(slow).state);
            // Both downloads end as CANCELLED, and no partial file is left in the cache directory.
            assertArrayEquals(new String[0], new File(cacheService.getCacheDirectory()).list());
        } finally {
            // In finally, so the server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Each call launches a new Phone. The second call in j13 stands for a fresh start of the app.
     */
    Phone phone() {
        Phone phone = new Phone();
        phone.launch();
        return phone;
    }

    static AudioCacheService cacheService(Phone phone) {
        // Reached through Phone's services map, keyed by class, then cast.
        return (AudioCacheService) phone.services.get(AudioCacheService.class);
    }

    Intent cacheAction(String name) {
        return new Intent("com.garriza.jozz.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /**
     * Hands the started services their intents without waiting for what they then run.
     */
    void startServices(Phone phone) {
        // Drains the queue of started services in order, calling onStartCommand directly with
        // start id 1000.
        for (Intent intent; (intent = shadowOf(phone.app).getNextStartedService()) != null; ) {
            phone.service(intent).onStartCommand(intent, 0, 1000);
        }
    }

    static void restart(Phone phone) {
        // Runs the activity through pause, stop, restart and resume, then settles. j13 relies on
        // this to trigger the record refresh on start.
        phone.controller.pause().stop().restart().resume();
        phone.settle();
    }
}
