/*
 * Checks the playlist manager service and the Playlist rules: loading, expanding and saving at
 * start, refreshing, how old a saved file may be, cancelling, .pls and .m3u expansion, and next
 * and previous under shuffle and repeat. phone() registers a receiver that turns each manager
 * broadcast into a short string in heard. heard() drains that list, so each assertion sees only
 * what was broadcast since the last call. age() rewrites the saved file's timestamp to make the
 * file older or newer, and Phone starts the app and settles it.
 */
package com.garriza.jozz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

/**
 * The playlist: loaded, expanded and saved at start, refreshed, and the rules below.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * NAME is the file the manager saves in the app's files directory, and LIVE is the stream that
     * the .pls entry expands to.
     */
    static final String NAME = "Audio466180_playlist.json", LIVE = "http://127.0.0.1:8765/live";
    /**
     * PM prefixes each manager action and broadcast name used here.
     */
    static final String PM = "com.garriza.jozz.Audio466180.PlaylistManager.";
    static final long HOUR = 3600000;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file that age() rewrites and saved() reads back.
     */
    final File file = new File(app.getFilesDir(), NAME);
    final List<String> heard = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        Phone.startStreamServer();
    }

    /** A new phone, whose manager's broadcasts are heard as "PLAYLIST_NOT_LOADED NOT_FOUND". */
    Phone phone() {
        // The Phone is built before registering because its constructor clears the
        // LocalBroadcastManager instance; a receiver registered earlier would sit on the discarded
        // instance.
        Phone phone = new Phone();
        heard.clear();
        IntentFilter filter = new IntentFilter();
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(PM + "broadcast." + b);
        }
        // With DEFAULT in the filter, broadcasts that carry the DEFAULT category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio466180_PlaylistManager.EXTRA_STATUS);
                // Adding 10 skips "broadcast.", so "...broadcast.PLAYLIST_NOT_LOADED" with status
                // NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().substring(PM.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
        return phone;
    }

    @Test
    public void j2StartExpandsOrLoadsTheSavedList() throws Exception {
        // No saved file at first: the list is expanded, shown and saved.
        Phone phone = start();
        // With no saved file, loading reports NOT_FOUND, then the list is expanded and saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertTrue(phone.screen().contains("  Jozz Live\n"));
        assertExpanded(phone.player().getPlaylist());
        assertExpanded(saved());
        stop(phone);
        // Pausing and stopping the activity saves the list once more.
        assertEquals(List.of("PLAYLIST_SAVED"), heard());

        // Within 24 hours the saved file is loaded, not expanded.
        phone = start();
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard());
        assertExpanded(phone.player().getPlaylist());
        stop(phone);

        // 25 hours is past the one-day limit, so the load reports STALE and the list is expanded
        // again.
        age(25 * HOUR);
        phone = start();
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertExpanded(phone.player().getPlaylist());
        stop(phone);

        // Offline the list is built fixed from the arrays, its .pls entry as it is.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Without an active network nothing is broadcast and the list stays FIXED, its .pls entry
        // unexpanded.
        phone = start();
        assertEquals(List.of(), heard());
        Playlist fixed = phone.player().getPlaylist();
        assertEquals(Playlist.Builder.ExpandState.FIXED, fixed.expandState);
        assertEquals(LIVE + ".pls", fixed.getUri(3));
        assertTrue(phone.screen().contains("  Jozz Live\n"));
    }

    @Test
    public void j3RefreshExpandsAgainWithProgress() throws Exception {
        Phone phone = start();
        // The refresh item's action view is expanded while the refresh is in progress.
        MenuItem refresh = ((Toolbar) phone.activity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        Playlist before = phone.player().getPlaylist();
        // Drains the start-up broadcasts so only the refresh's are checked.
        heard();
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(phone.activity()).clickMenuItem(R.id.refresh);
        // clickMenuItem does not settle, so the progress is still showing until the settle below.
        assertTrue(refresh.isActionViewExpanded());
        phone.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        Playlist after = phone.player().getPlaylist();
        // A refresh builds a new Playlist object, and the manager's current list is the same
        // object the player holds.
        assertNotSame(before, after);
        assertExpanded(after);
        assertSame(after, Audio466180_PlaylistManager.getCurrentPlaylist());

        // The stream server can't be reached: the expansion fails, the list stays, progress hides.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", closed.getLocalPort())));
        try {
            shadowOf(phone.activity()).clickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            phone.settle();
        } finally {
            // Restored in finally so a failing assertion cannot leave later tests behind the dead
            // proxy.
            ProxySelector.setDefault(direct);
        }
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(List.of("ERROR ERROR_EXPANDING"), heard());
        // After the failed expansion the player keeps the previous list object.
        assertSame(after, phone.player().getPlaylist());
        assertTrue(phone.screen().contains("  Jozz Live\n"));
    }

    @Test
    public void loadTakesAFileSavedWithinADay() throws Exception {
        Phone phone = phone();
        // The hand-built intent is expected to refuse files older than a day, while the one from
        // createLoadIntent is expected to load the file whatever its age.
        Intent daily = new Intent(PM + "action.LOAD", null, app, Audio466180_PlaylistManager.class)
                .putExtra(Audio466180_PlaylistManager.EXTRA_FILENAME, NAME);
        Intent anyAge = Audio466180_PlaylistManager.createLoadIntent(app, NAME);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND] NOT_FOUND", load(phone, daily));
        // Saves the three-track list from list() so there is a file to age.
        new Playlist.PlaylistLoader(list()).save(app, NAME);
        age(23 * HOUR);
        assertEquals("[PLAYLIST_LOADED] FRESH", load(phone, daily));
        assertEquals(3, Audio466180_PlaylistManager.getCurrentPlaylist().size());
        age(25 * HOUR);
        assertEquals("[PLAYLIST_NOT_LOADED STALE] STALE", load(phone, daily));
        assertEquals("[PLAYLIST_LOADED] FRESH", load(phone, anyAge));
        // A timestamp an hour in the future is also reported STALE.
        age(-HOUR);
        assertEquals("[PLAYLIST_NOT_LOADED STALE] STALE", load(phone, daily));
    }

    @Test
    public void cancelWhileLoadingPublishesNothing() throws Exception {
        phone();
        new Playlist.PlaylistLoader(list()).save(app, NAME);
        // loading tells the test that the worker is inside getFilesDir, and cancelled releases the
        // worker once the cancel has been sent.
        CountDownLatch loading = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        // An array so the anonymous class can hand out the worker thread's looper.
        Looper[] worker = new Looper[1];
        ServiceController<?> controller = ServiceController.of(new Audio466180_PlaylistManager() {
            @Override
            public File getFilesDir() {
                // The load has begun: wait here until the cancel has reached the manager.
                worker[0] = Looper.myLooper();
                loading.countDown();
                try {
                    // Waits at most 10 seconds so a lost cancel cannot hang the run.
                    cancelled.await(10, SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getFilesDir();
            }
        }, null).create();
        Audio466180_PlaylistManager manager = (Audio466180_PlaylistManager) controller.get();
        // The manager here comes from ServiceController, not from Phone, so its commands are
        // called directly.
        manager.onStartCommand(new Intent(PM + "action.LOAD").putExtra(Audio466180_PlaylistManager.EXTRA_FILENAME, NAME), 0, 1);
        assertTrue(loading.await(10, SECONDS));
        // The cancel is delivered on the test thread while the worker is still blocked in
        // getFilesDir.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 2);
        cancelled.countDown();
        // Runs what is left on the worker, then on the main looper, where the broadcast is
        // delivered.
        shadowOf(worker[0]).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR CANCELLED_LOADING"), heard());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio466180_PlaylistManager.readStatus(app));
        // A cancelled load leaves no current list.
        assertNull(Audio466180_PlaylistManager.getCurrentPlaylist());

        // An expansion that runs after the cancel is reported cancelled, once.
        Audio466180_PlaylistManager.setCurrentPlaylist(list());
        // The manager was cancelled before this expansion was asked for, so it is expected to
        // report the expansion cancelled.
        manager.onStartCommand(new Intent(PM + "action.EXPAND"), 0, 3);
        shadowOf(worker[0]).idle();
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        // Exactly one broadcast is heard, which is what "once" means here.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), heard());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio466180_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandReplacesPlsAndM3uEntriesByTheirStreams() throws Exception {
        // Port 0 picks a free loopback port; the handler serves only /a.m3u and answers 404 to
        // every other path.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Two streams: the first carries an EXTINF title "One", the second has none and
            // follows a blank line.
            byte[] m3u = "#EXTM3U\n#EXTINF:-1,One\nhttp://h/1\n\nhttp://h/2\n".getBytes(UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/a.m3u");
            // A length of -1 sends the 404 without a body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? m3u.length : -1);
            if (found) {
                exchange.getResponseBody().write(m3u);
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            // Each file is followed by its type: a local file, the stream server's .pls and this
            // server's .m3u.
            Playlist.PlaylistBuilder expander = expander("morning.wav", "file", LIVE + ".pls", "pls", url + "a.m3u", "m3u");
            Playlist expanded = expander.build();
            assertEquals(Playlist.Builder.ExpandState.EXPANDED, expander.state);
            // The file keeps T0, the .pls entry becomes LIVE under its own title T1, and the .m3u
            // entry becomes two streams: one titled from EXTINF, the other keeping T2.
            assertEquals(List.of("morning.wav FILE T0", LIVE + " STREAM T1", "http://h/1 STREAM One", "http://h/2 STREAM T2"),
                    expanded.items.stream().map(i -> i.uri + " " + i.type + " " + i.title).collect(Collectors.toList()));

            expander = expander("morning.wav", "file", url + "gone.pls", "pls");
            // A .pls that answers 404 makes build return null and leaves the state FAILED.
            assertNull(expander.build());
            assertEquals(Playlist.Builder.ExpandState.FAILED, expander.state);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        // shuffle repeat, from, move (next MANUAL / TRACK_ENDED, or PREVIOUS), then where and whether it moved;
        // the shuffled order is 2 0 1.
        String[] table = {
                "SEQUENTIAL OFF 0 MANUAL 1 true", "SEQUENTIAL OFF 2 MANUAL 2 false", "SEQUENTIAL OFF 2 TRACK_ENDED 2 false",
                "SEQUENTIAL OFF 1 PREVIOUS 0 true", "SEQUENTIAL OFF 0 PREVIOUS 0 false",
                "SEQUENTIAL ONE_TRACK 0 TRACK_ENDED 0 true", "SEQUENTIAL ONE_TRACK 0 MANUAL 1 true",
                "SEQUENTIAL ONE_TRACK 0 PREVIOUS 0 false",
                "SEQUENTIAL ALL_TRACKS 2 TRACK_ENDED 0 true", "SEQUENTIAL ALL_TRACKS 0 PREVIOUS 2 true",
                "SHUFFLE OFF 2 MANUAL 0 true", "SHUFFLE OFF 0 TRACK_ENDED 1 true", "SHUFFLE OFF 1 MANUAL 1 false",
                "SHUFFLE OFF 0 PREVIOUS 2 true", "SHUFFLE OFF 2 PREVIOUS 2 false",
                "SHUFFLE ONE_TRACK 2 TRACK_ENDED 2 true", "SHUFFLE ONE_TRACK 2 MANUAL 0 true",
                "SHUFFLE ALL_TRACKS 1 MANUAL 2 true", "SHUFFLE ALL_TRACKS 2 PREVIOUS 1 true"};
        // For example "SHUFFLE OFF 2 MANUAL 0 true": in the order 2 0 1, track 2 is first and the
        // next is 0; in "SHUFFLE OFF 1 MANUAL 1 false", 1 is last, so with repeat off it stays.
        for (String row : table) {
            String[] c = row.split(" ");
            Playlist playlist = list();
            playlist.shuffleMode = Playlist.ShuffleMode.valueOf(c[0]);
            playlist.repeatMode = Playlist.RepeatMode.valueOf(c[1]);
            // A fixed shuffle order keeps each row's expectation deterministic.
            playlist.shuffleOrder = List.of(2, 0, 1);
            playlist.setCurrentIndex(Integer.parseInt(c[2]));
            boolean moved = c[3].equals("PREVIOUS") ? playlist.previous() : playlist.next(Playlist.AdvanceReason.valueOf(c[3]));
            // The row text is the failure message, so a failing case names itself.
            assertEquals(row, c[4] + " " + c[5], playlist.getCurrentIndex() + " " + moved);
        }
    }

    Phone start() {
        Phone phone = phone();
        phone.launch();
        return phone;
    }

    static void stop(Phone phone) {
        // Pausing and stopping the activity triggers the save checked in the first test, and
        // settling runs it.
        phone.controller.pause().stop();
        phone.settle();
    }

    /** What was heard since the last call. */
    List<String> heard() {
        // Copies before clearing, so the returned list does not change on later broadcasts.
        List<String> was = new ArrayList<>(heard);
        heard.clear();
        return was;
    }

    String load(Phone phone, Intent intent) {
        heard();
        // The intent lands among Robolectric's started services, and Phone.settle passes it to the
        // service's onStartCommand.
        app.startService(intent);
        phone.settle();
        // Gives for example "[PLAYLIST_LOADED] FRESH": the broadcasts heard, then the status the
        // manager stored.
        return heard() + " " + Audio466180_PlaylistManager.readStatus(app);
    }

    /** Makes the saved file as old as that. */
    void age(long millis) throws Exception {
        // Parses the saved JSON and sets its timestamp to now minus millis, so age(25 * HOUR)
        // dates the file 25 hours back.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - millis).toString().getBytes(UTF_8));
    }

    Playlist saved() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, NAME);
        // Reads the saved file through a fresh loader and builds a Playlist from it, as another
        // start would.
        return new Playlist(loader, app);
    }

    static void assertExpanded(Playlist playlist) {
        // An expanded list has four entries, the last being the live stream typed STREAM.
        assertEquals(4, playlist.size());
        assertEquals(LIVE, playlist.getUri(3));
        assertEquals(AudioItem.Type.STREAM, playlist.getItem(3).type);
    }

    static Playlist list() {
        String[] abc = {"a", "b", "c"};
        // Built without a context; the same three strings fill all four arrays, giving three
        // tracks.
        return new Playlist.Builder(null).setTracks(abc, abc, abc, abc).build();
    }

    /** An expander over file and type pairs, each titled T and its index. */
    static Playlist.PlaylistBuilder expander(String... entries) {
        // Entries are read in file and type pairs, so an unpaired last entry is ignored.
        int n = entries.length / 2;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = entries[2 * i];
            titles[i] = "T" + i;
            types[i] = entries[2 * i + 1];
        }
        // The titles array is passed twice, once as titles and once as the next argument.
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, titles, titles, types);
    }
}
