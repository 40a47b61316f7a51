/*
 * Plays the tracks of a Playlist through one MediaPlayer at a time, prepared asynchronously. Start
 * commands carry PLAY, PAUSE, STOP, NEXT and PREVIOUS; a PLAY that arrives with no list sends a
 * load PendingIntent and waits, by list id, for the playlist manager to call onPlaylistLoaded.
 * Every state change goes through setState, which copies it into the playlist and broadcasts it
 * locally, alongside TRACK_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR. A track
 * plays from the app's assets, from a file recorded in the audio_cache.dat map, or else streams
 * from its URI.
 */
package com.garriza.jozz;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Clients bind to it for its state and start it with play,
 * pause, stop, next and previous actions; it reports changes by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared for duration, position and seeking.
     */
    public enum PlayerState {
        Playing,
        Preparing,
        Stopped,
        Paused
    }

    private static final String ACTION_PREFIX = "com.garriza.jozz.audio.action.";
    private static final String EXTRA_PREFIX = "com.garriza.jozz.extra.";
    private static final String BROADCAST_PREFIX = "com.garriza.jozz.broadcast.";
    /**
     * The cache file that Audio466180 keeps its downloads in; a downloaded track plays from it.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running instance, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * Taken from each PLAY intent, kept when the extra is absent, and sent with every state
     * broadcast.
     */
    int playerType;
    private Playlist playlist;
    private boolean autoStart;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Replaced for each new track; callbacks from an earlier player are ignored by comparing
     * against this field.
     */
    private MediaPlayer player;
    /**
     * Reset at the start of each play and set only when the data source is the URI itself.
     */
    private boolean streaming;
    private AudioItem currentItem;
    /**
     * A list id and track that a play request is waiting for, until the manager loads that list.
     */
    private String pendingPlaylistId;
    /**
     * The index to play once the pending list arrives; it stays -1 only until the first deferred
     * request.
     */
    private int pendingIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler, so the work onPlaylistLoaded posts runs on the main thread whatever
        // thread reports the load.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if still this instance, so a newer instance's registration survives.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which clients call its
        // methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            // Without TRACK_INDEX it plays the list's current track, or index 0 when no list is
            // set.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Deferred only when there is nothing to play and the caller gave a way to load the
            // list; otherwise play runs at once and returns quietly if the index has no track.
            if ((playlist == null || playlist.size() == 0) && loadIntent != null) {
                // The list comes back through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load clears the wait, so a later onPlaylistLoaded for that id is
                    // ignored.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    /**
     * The playlist manager loaded a list; a play request waiting for a list with its id plays now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // Checked here and again on the main thread, since another PLAY may replace or clear the
        // pending id before the posted task runs.
        if (service != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // Plays the index saved with the request, not the loaded list's current
                        // index.
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * The playlist manager expanded a list. The screen hands the expanded list over itself, so
     * nothing is needed here.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Handing over a list does not stop the current track; with auto-start on and the player
        // stopped, the new list starts at its current index.
        this.playlist = playlist;
        if (autoStart && playlist != null && state == PlayerState.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    /**
     * When set, a list handed over while stopped starts playing its current track.
     */
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True while the track comes from the network rather than from the app or the cache.
     */
    boolean isStreaming() {
        // stop does not reset the flag, so the state check keeps a stopped player from reporting
        // streaming.
        return streaming && state != PlayerState.Stopped;
    }

    boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    private boolean isPrepared() {
        // Preparing is excluded because MediaPlayer's duration, position and seeking are not valid
        // before preparation completes.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            // POSITION_CHANGED reports the requested position right after the seek is started, not
            // when it finishes.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            send(intent);
        }
    }

    String getNowPlayingText() {
        if (!hasTrack()) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the list's track at index: resumes it when it is the paused track, else prepares it
     * from the app's assets, the download cache or the network.
     */
    private void play(int index) {
        // A null item, which covers having no playlist, ends the call with no state change or
        // broadcast.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Made current first, so NEXT, PREVIOUS and completion carry on from this track even if
        // preparing fails.
        playlist.setCurrentIndex(index);
        // AudioItem.same compares normalized URIs ignoring case, so a paused track resumes even
        // when the same URI is asked for at another index.
        if (state == PlayerState.Paused && AudioItem.same(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // The old player is released before a new one is made, so at most one player holds audio
        // resources.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Null when no map is registered under that name; then every non-asset track streams.
        AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // With folder "audio" and URI "intro.mp3" the asset path is "audio/intro.mp3";
                // with no folder it is "intro.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cache != null && cache.hasFile(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                player.setDataSource(cache.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Listeners get TRACK_CHANGED, then Preparing, then the new text, all before
            // prepareAsync; Playing follows later from onPrepared.
            send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            setState(PlayerState.Preparing);
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // Ignored unless playing, so PAUSE during Preparing does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Only a real transition broadcasts, so repeated STOP commands stay silent.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
            sendNowPlayingText();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that was released and replaced while it was preparing.
        if (mp == player) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * A finished track repeats, moves on in play order, or stops, by the repeat mode.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            // When next leaves the same item current, the prepared player rewinds and restarts in
            // place instead of being rebuilt.
            if (playlist.getCurrentItem() == currentItem) {
                player.seekTo(0);
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(playlist.getCurrentIndex());
            }
        } else {
            // No next track stops and releases the player.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The text carries MediaPlayer's what and extra codes as given, such as "Playback error 1
        // (-1004)".
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        // Stopped is set even when already stopped, so each failure broadcasts a state change
        // before ERROR.
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Only the current list is updated; a list replaced by setPlaylist keeps the last
            // state it was given.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        send(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        // The text is empty when no track is loaded or the player is stopped.
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private void send(Intent intent) {
        // Each broadcast carries CATEGORY_DEFAULT, and LocalBroadcastManager delivers it only
        // inside this app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
