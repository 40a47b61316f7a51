/*
 * Checks that taps, menus, the seek bar and context-menu entries reach the player service, and
 * that the screen follows what the player does. Each test starts the shared stream server, builds
 * a new Phone and launches the activity. The new Phone clears the static state a previous test
 * left and gives every media source a 3000 ms duration. Phone's click, menu, choose and pass
 * settle after acting, while a direct performClick on a row needs its own settle() call.
 */
package com.garriza.jozz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Phone phone;

    @Before
    public void launch() throws Exception {
        // The server is held in a static field and a BindException is swallowed, so calling this
        // before every test starts at most one server.
        Phone.startStreamServer();
        // A new Phone clears the static fields, so each test begins as a freshly started process.
        phone = new Phone();
        phone.launch();
    }

    private Playlist otherList() {
        Playlist.Builder other = new Playlist.Builder(phone.app);
        other.path = "other";
        return other.setTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{""}, new String[]{"file"}).build();
    }

    private boolean shown(int id) {
        return phone.activity().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the current title while playing and the state name otherwise, so a failed assertion
     * shows what the player did instead.
     */
    private String playing() {
        return phone.player().isPlaying() ? phone.player().getCurrentItem().title : phone.player().getState().name();
    }

    @Test
    public void tappingRowOrPlayPlaysTrack() {
        // row() first measures and lays out the list at 1080 by 1920 so the row's view exists;
        // performClick does not settle, hence the next line.
        phone.row(1).performClick();
        phone.settle();
        assertEquals("Evening", playing());
        assertEquals("Evening", phone.text(R.id.track_title));
        // The media info provider reports 3000 ms for every source, which shows as "0:03" and
        // becomes the seek bar's maximum.
        assertEquals("0:03", phone.text(R.id.time_total));
        assertEquals(Phone.TRACK_MILLIS, ((SeekBar) phone.activity().findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // pass settles, lets the main looper run 1000 ms of time and settles again, so the current
        // time reads "0:01".
        phone.pass(1000);
        assertEquals("0:01", phone.text(R.id.time_current));

        phone.menu(R.id.stop);
        phone.click(R.id.play);
        assertEquals("Evening", playing());
    }

    @Test
    public void pauseStopPreviousAndNextFollowThePlayer() {
        phone.row(0).performClick();
        phone.settle();
        phone.click(R.id.pause);
        assertTrue(phone.player().isPaused());
        assertTrue(shown(R.id.play));
        phone.click(R.id.play);
        assertEquals("Morning", playing());
        phone.click(R.id.next);
        assertEquals("Evening", playing());
        phone.click(R.id.prev);
        assertEquals("Morning", playing());
        phone.menu(R.id.stop);
        assertTrue(phone.player().isStopped());
        assertEquals("No track", phone.text(R.id.track_title));
        assertTrue(shown(R.id.play));

        // While another list plays, previous and next move this list's own current track.
        phone.player().setPlaylist(otherList());
        // After the earlier previous, Morning (row 0) was current; two nexts move this screen's
        // list to row 2, Night, while the player keeps playing "other".
        phone.click(R.id.next);
        phone.click(R.id.next);
        assertEquals("other", phone.player().getPlaylist().identifier);
        // screen() prefixes the activated row with "> ", which substring(2) drops.
        assertEquals("Night", phone.screen().lines().filter(line -> line.startsWith(">")).findFirst().get().substring(2));
    }

    @Test
    public void draggingSeekBarSeeks() {
        phone.row(0).performClick();
        phone.settle();
        SeekBar seekBar = phone.activity().findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 2000 ms then shows as
        // "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        phone.settle();
        assertEquals(2000, phone.player().getPosition());
        assertEquals("0:02", phone.text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesIsStoredAndSharedWithThePlayer() {
        ImageButton indicator = phone.activity().findViewById(R.id.indicator_shuffle);
        // The filter read before any toggle stands for the off state, compared again at the end of
        // the test.
        Object offColor = indicator.getColorFilter();
        phone.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offColor, indicator.getColorFilter());
        Playlist list = phone.player().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(4, list.shuffleOrder.size());

        // The new Phone clears the static fields, so the shuffle mode read after the relaunch must
        // come from stored state.
        phone.controller.pause().stop().destroy();
        phone = new Phone();
        phone.launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, phone.player().getShuffleMode());
        // A list that a refresh builds plays in a shuffled order of its own.
        phone.menu(R.id.refresh);
        phone.click(R.id.next);
        assertEquals(4, phone.player().getPlaylist().shuffleOrder.size());
        phone.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, phone.player().getShuffleMode());
        assertEquals(offColor, ((ImageButton) phone.activity().findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void repeatCyclesAndTheEndOfATrackFollowsIt() {
        phone.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        phone.row(0).performClick();
        // 3000 + 500 ms lets the track end; with single repeat the same track plays again.
        phone.pass(Phone.TRACK_MILLIS + 500);
        assertEquals("Morning", playing());

        phone.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Row 3 is the last of the four rows; with repeat all its end wraps round to row 0,
        // Morning.
        phone.row(3).performClick();
        phone.pass(Phone.TRACK_MILLIS + 500);
        assertEquals("Morning", playing());

        phone.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        phone.pass(Phone.TRACK_MILLIS + 500);
        assertEquals("Evening", playing());
        phone.row(3).performClick();
        phone.pass(Phone.TRACK_MILLIS + 500);
        assertTrue(phone.player().isStopped());

        phone.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, phone.player().getRepeatMode());
    }

    @Test
    public void shareSendsListeningToText() {
        phone.menu(R.id.share);
        assertEquals("Listening to Morning", sharedText());
        phone.row(1).performClick();
        phone.settle();
        phone.menu(R.id.share);
        assertEquals("Listening to Evening", sharedText());
        // The entry of group 4 in row 2's context menu is expected to make the shared text name
        // Night followed by its stream URL.
        phone.choose(2, 4);
        assertEquals("Listening to Night http://127.0.0.1:8765/remote.wav", sharedText());
    }

    private String sharedText() {
        // getNextStartedActivity removes the intent it returns, so each share is read once, in
        // order.
        Intent intent = shadowOf(phone.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void contextMenuPlaysPausesRestartsAndStops() {
        // choose() takes the first context-menu item whose group matches, settles, and fails with
        // an AssertionError when no item matches.
        phone.choose(1, 14);
        assertEquals("Evening", playing());
        phone.pass(1000);
        phone.choose(1, 16);
        assertTrue(phone.player().isPaused());
        phone.choose(1, 18);
        assertEquals(0, phone.player().getPosition());
        phone.choose(1, 17);
        assertTrue(phone.player().isStopped());
    }

    @Test
    public void broadcastsForAnotherListLeaveTheScreenAlone() {
        // With another list playing, a broadcast about it is expected to leave this screen's title
        // unchanged.
        phone.player().setPlaylist(otherList());
        Intent playing = new Intent("com.garriza.jozz.broadcast.NOW_PLAYING_TEXT_CHANGED");
        playing.putExtra("com.garriza.jozz.extra.NOW_PLAYING_TEXT", "Elsewhere");
        LocalBroadcastManager.getInstance(phone.app).sendBroadcast(playing);
        phone.settle();
        assertEquals("No track", phone.text(R.id.track_title));
    }

    @Test
    public void playerErrorShowsItsMessageAsTitle() {
        // Replaces the provider the Phone set, so every source now has an error scheduled at 500
        // ms; pass(1000) runs past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Phone.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        phone.row(0).performClick();
        phone.pass(1000);
        assertEquals("Playback error 1 (-1004)", phone.text(R.id.track_title));
        assertTrue(phone.player().isStopped());
    }
}
