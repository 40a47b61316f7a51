/*
 * Shows one playlist of audio tracks and drives two bound services: a player that does the
 * playback and a cache service that downloads tracks to storage. On start the screen binds to both
 * services and registers local broadcast receivers. The player's broadcasts move the seek bar,
 * time labels, title and play/pause buttons, and the playlist manager's broadcasts replace the
 * held playlist, which is then handed to the player. A fixed playlist is built straight from
 * resource arrays, while an expandable one is loaded or expanded in the background by the manager
 * service and answered by broadcast. When the cache service connects, a background task checks
 * each track's cache entry against the files on storage and against what the player is doing. Menu
 * entries send track actions to the services, and setting a track as a ringtone, notification or
 * alarm sound first passes through the permission steps.
 */
package com.garriza.jozz;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the control buttons, set in onCreate, and it is also
 * handed to TrackListAdapter as both its row-tap and row-context-menu listener. Row taps therefore
 * arrive in onTrackClick and row menus are built in onCreateItemContextMenu, which keeps the list
 * and the controls on one object that holds the playlist and service references.
 */
public class Audio466180 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener {
    /**
     * Background color of the music control bar. Only onToolbarSwatchReady writes it, and only
     * when the swatch is not -1, so it keeps its default of 0 until a swatch arrives.
     */
    private int toolbarColor;

    /**
     * Background pass that brings each track's cache entry in line with the files on storage and
     * with the player's current track. It returns true when any entry changed, and onPostExecute
     * then redraws the list. doInBackground reads the activity's playlist and service fields from
     * a worker thread, so the activity field must be set before execute is called, as the cache
     * connection does. onStop cancels the task, and the loops check isCancelled between tracks so
     * that a cancel stops the walk early.
     */
    final class CacheRefreshTask extends AsyncTask<String, Void, Boolean> {
        Audio466180 activity;

        @Override
        protected final Boolean doInBackground(String[] args) {
            boolean executeCacheUpdate = true;
            boolean notifyChanged = false;
            AudioItem currentItem = null;
            // Without a playlist or a bound cache service there is nothing to check, and the task
            // returns false, so the list is not redrawn.
            if (activity.playlist == null || activity.cacheService == null) {
                executeCacheUpdate = false;
            } else {
                String state = Environment.getExternalStorageState();
                // Storage counts as usable when it is mounted or mounted read-only. When it is not
                // usable, every cached or downloaded entry below is treated as having no file and
                // is reset.
                boolean isWriteable = "mounted".equals(state) || "mounted_ro".equals(state);
                // Network availability is read once for the whole pass. It only decides whether
                // queued downloads are handed to the cache service again.
                boolean isNetworkAvailable = NetworkChecker.isAvailable();
                // With a player bound, the loop also writes the PLAYING, STREAMING, PAUSED and
                // STOPPED states for each track. Without a player, the loop at the else branch
                // only runs the file checks.
                if (activity.audioService != null) {
                    // The player's current item is used only when the player holds this same list.
                    // Otherwise isCurrentPlaylist is false, and neither the player-state step at
                    // the end of the loop nor the current-track exemption can apply to this list's
                    // rows.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = false;
                            // Tracks are matched by normalized URI, ignoring case, so two
                            // spellings of the same address match. Any null URI leaves
                            // isCurrentTrack false.
                            if (!(currentItem == null || item.uri == null || currentItem.uri == null)) {
                                isCurrentTrack = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            // A URI that the cache does not track skips the file checks but can
                            // still receive the player state further down.
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // An entry marked cached loses that mark when storage is unusable,
                                // when it has no file name, or when the file at the cache
                                // service's path no longer exists. For example, a file deleted
                                // outside the app is found here and the row is redrawn as not
                                // cached.
                                if (cacheItem.cached) {
                                    if (!isWriteable || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getPath(fromUri)).exists()) {
                                        activity.cacheService.setCached(fromUri, false);
                                        notifyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!isWriteable || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getPath(fromUri)).exists()) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setCached(fromUri, true);
                                    }
                                    notifyChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are handed to the cache service again only while
                                // the network is up, and only when the item is cacheable and not a
                                // live stream.
                                if (isNetworkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.enqueue(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    notifyChanged = true;
                                }
                            }
                            // The track the player is on gets STREAMING or PLAYING while the
                            // player plays, depending on isStreaming, and PAUSED while it is
                            // paused. In any other player state, continue moves on to the next
                            // track and leaves the entry as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setState(fromUri, newState);
                                notifyChanged = true;
                            }
                        }
                    }
                } else {
                    // No player is bound, so only the file-existence checks run, with the same
                    // rules as the branch above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!isWriteable || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getPath(fromUri)).exists()) {
                                        activity.cacheService.setCached(fromUri, false);
                                        notifyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!isWriteable || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getPath(fromUri)).exists()) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setCached(fromUri, true);
                                    }
                                    notifyChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            if (!executeCacheUpdate && activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return Boolean.valueOf(notifyChanged);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player's broadcasts. Every action is ignored unless the player holds this
     * screen's playlist, so playback from another list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio466180.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.garriza.jozz.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must carry a PlayerState constant name, because valueOf throws
                // on a missing or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.garriza.jozz.extra.STATE"));
                intent.getIntExtra("com.garriza.jozz.extra.PLAYER_TYPE", 0);
                // Playing refreshes the whole bar and shows the pause button. Preparing puts up
                // the new title and resets the position to zero. Stopped resets the time and
                // clears the title. Paused shows the play button and starts the blinking time
                // label. In every case the time label stops blinking unless the state is Paused.
                switch (state) {
                    case Playing:
                        Audio466180.this.refreshPlaybackUi();
                        Audio466180.this.updatePlayPauseButtons(true);
                        Audio466180.this.stopBlink();
                        break;
                    case Preparing:
                        if (Audio466180.this.audioService != null) {
                            Audio466180.this.setTrackTitle(Audio466180.this.audioService.getNowPlayingText());
                        }
                        Audio466180.this.updatePlayPauseButtons(true);
                        Audio466180.this.stopBlink();
                        if (Audio466180.this.seekBar != null) {
                            Audio466180.this.seekBar.setProgress(0);
                        }
                        Audio466180.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar can be null here, because onStop clears it, so it is looked up
                        // again before it is reset.
                        if (Audio466180.this.seekBar == null) {
                            Audio466180.this.seekBar = (SeekBar) Audio466180.this.findViewById(R.id.seekbar);
                        }
                        if (Audio466180.this.seekBar != null) {
                            Audio466180.this.seekBar.setProgress(0);
                        }
                        Audio466180.this.setCurrentTime("0:00");
                        Audio466180.this.updatePlayPauseButtons(false);
                        Audio466180.this.stopBlink();
                        // statusText mirrors the text last shown by setTrackTitle. The title is
                        // cleared on stop unless it already shows the no_track text, which stays.
                        if (Audio466180.this.statusText != null && !Audio466180.this.statusText.equals(Audio466180.this.getString(R.string.no_track))) {
                            Audio466180.this.setTrackTitle("");
                        }
                        break;
                    case Paused:
                        Audio466180.this.updatePlayPauseButtons(false);
                        Audio466180.this.startBlink();
                        break;
                }
                // After any state change the adapter rebinds its rows, so each row's state can
                // follow the player. recyclerView is read without a null check and relies on
                // onCreate having set it.
                RecyclerView.Adapter adapter = Audio466180.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garriza.jozz.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio466180.this.seekBar != null) {
                    // A missing position extra reads as 0. The same value moves the seek bar and,
                    // through TimeFormatter, the current-time label.
                    int position = intent.getIntExtra("com.garriza.jozz.extra.SEEK_POSITION", 0);
                    Audio466180.this.seekBar.setProgress(position);
                    Audio466180.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.garriza.jozz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garriza.jozz.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Non-empty text that arrives
                // while the player is stopped, and while the title already shows something other
                // than no_track, becomes an empty title, so a stopped player does not bring back a
                // track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio466180.this.getString(R.string.no_track);
                } else if (Audio466180.this.audioService != null && Audio466180.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio466180.this.statusText != null && !Audio466180.this.statusText.equals(Audio466180.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio466180.this.setTrackTitle(nowPlayingText);
            } else if ("com.garriza.jozz.broadcast.TRACK_CHANGED".equals(action)) {
            } else {
                if ("com.garriza.jozz.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.garriza.jozz.extra.ERROR_MESSAGE");
                    // A missing error message leaves the current title in place.
                    if (errorMessage != null) {
                        Audio466180.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results for this screen's playlist file. It swaps in the
     * loaded or expanded list, hands it to the player, and ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garriza.jozz.Audio466180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent is computed before this.playlist is replaced. It is true when the
                // player holds no list or holds the list this screen showed so far, so in those
                // cases the player takes up the new list too.
                boolean isCurrent = Audio466180.this.audioService != null && (Audio466180.this.audioService.getPlaylist() == null || Audio466180.this.audioService.getPlaylist().isSameAs(Audio466180.this.playlist));
                // The modes are read before the swap, so the incoming list takes on the modes this
                // screen is using, not the ones stored with the loaded list.
                Playlist.RepeatMode repeatMode = Audio466180.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio466180.this.getShuffleMode();
                Playlist newPlaylist = Audio466180_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio466180.this.playlist = newPlaylist;
                    Audio466180.this.playlist.repeatMode = repeatMode;
                    Audio466180.this.playlist.shuffleMode = shuffleMode;
                    // this.playlist already points at the new list, so syncServicePlaylist
                    // compares the player's list against it. When it is the same list, the
                    // player's current track index is kept.
                    Audio466180.this.syncServicePlaylist(Audio466180.this.playlist);
                    Audio466180.this.refreshPlaylistView();
                    Audio466180.this.updateShuffleIndicator(Audio466180.this.getShuffleMode());
                    Audio466180.this.updateRepeatIndicator(Audio466180.this.getRepeatMode());
                    // The freshly loaded list, now carrying the current modes, is written back
                    // through the manager with savePlaylist.
                    Audio466180.this.savePlaylist();
                    if (isCurrent) {
                        Audio466180.this.audioService.setPlaylist(Audio466180.this.playlist);
                        Audio466180.this.audioService.playerType = 0;
                    }
                    Audio466180.this.refreshPlaybackUi();
                    // Play/pause state is redrawn for the new list, and a paused player on this
                    // list gets the blinking time label back.
                    if (Audio466180.this.audioService != null && Audio466180.this.isPlayingCurrentPlaylist() && Audio466180.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio466180.this.startBlink();
                    }
                }
            } else if ("com.garriza.jozz.Audio466180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again from the resource
                // arrays through the manager.
                Audio466180.this.expandPlaylist();
            } else if ("com.garriza.jozz.Audio466180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded list, except that no save is started here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean isCurrent = Audio466180.this.audioService != null && (Audio466180.this.audioService.getPlaylist() == null || Audio466180.this.audioService.getPlaylist().isSameAs(Audio466180.this.playlist));
                Playlist.RepeatMode repeatMode = Audio466180.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio466180.this.getShuffleMode();
                Playlist newPlaylist = Audio466180_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio466180.this.playlist = newPlaylist;
                    Audio466180.this.playlist.repeatMode = repeatMode;
                    Audio466180.this.playlist.shuffleMode = shuffleMode;
                    Audio466180.this.syncServicePlaylist(Audio466180.this.playlist);
                    Audio466180.this.refreshPlaylistView();
                    Audio466180.this.updateShuffleIndicator(Audio466180.this.getShuffleMode());
                    Audio466180.this.updateRepeatIndicator(Audio466180.this.getRepeatMode());
                    if (isCurrent) {
                        Audio466180.this.audioService.setPlaylist(Audio466180.this.playlist);
                        Audio466180.this.audioService.playerType = 0;
                    }
                }
                // The refresh indicator ends whether or not an expanded list came back.
                Audio466180.this.hideRefreshItem();
            } else if ("com.garriza.jozz.Audio466180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Only the ERROR_EXPANDING status ends the refresh indicator, and any other status
                // is ignored. The status extra must be a PlaylistStatus constant name, because
                // valueOf throws otherwise.
                if ("com.garriza.jozz.Audio466180.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.garriza.jozz.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_EXPANDING:
                                Audio466180.this.hideRefreshItem();
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garriza.jozz.SetRingtoneService.RINGTONE_SET".equals(action) || "com.garriza.jozz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio466180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A toolbarSwatchColor of -1 leaves the control bar background as it is. The card color goes to
     * applyToolbarTheme, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int cardToolbarSwatchColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(cardToolbarSwatchColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static ParentChecker under
        // the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // This layout holds the views that onCreate looks up: the music_controls stub, the
        // recycler, the control buttons and the ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Position of this class in activity_000_classes, or -1 when it is not listed. The share
     * actions pass it to ActivityTitles when there is no track text to share.
     */
    int activityIndex = -1;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with no_track to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that
     * is waiting on a permission. Both fields are set together and go back to -1 together once the
     * request finishes or is dropped.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists and
     * survives recreation through saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen. OK or cancel clears it, and
     * onSaveInstanceState stores it so the dialog's contents come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh indicator was asked for before the menu item existed.
     * onCreateOptionsMenu replays the request once the item is created.
     */
    private boolean progressPending;
    /**
     * Expandable lists are loaded and saved through the manager service. onRestart and onStop
     * check this flag to keep the saved copy in step.
     */
    private boolean playlistExpandable;
    private AudioCacheController pendingLoader;
    /**
     * Asks for track 0 to start once both the list and the player are ready. Each place that
     * handles the request clears it.
     */
    private boolean startFromFirstPending;
    private boolean configChanging;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by all instances because the field is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Tint colors for the controls. activeColor marks an enabled control and inactiveColor a
     * disabled shuffle or repeat mode. Both keep this starting value until applyToolbarTheme
     * replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceStarted is
     * set as soon as a bind to the player is requested, so that onStart and playTrack do not
     * request a second bind before the first connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags decide which sound and share entries the menus offer. No code in this class
     * assigns them after this point.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * The list shown on screen. After onServiceConnected it can be the very object the player
     * holds, and in that case changes to its current index or modes are seen by the player as
     * well.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu is built and when the menu has dropped the
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * The player, reached through the binder's reference. It is null until the first connection
     * and after onDestroy, and onServiceDisconnected leaves the old reference in place.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onSaveInstanceState stores
     * them, and onCreate restores them so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for progress dialog 3. It is saved across recreation, so
     * onPrepareDialog can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    MetadataTask metadataTask;
    /**
     * When a live stream's URI equals this value, the info dialog opens with empty info instead of
     * starting a fetch. It is restored from saved state in onCreate.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The current cache check. A new task is made on each cache connection, and onStop cancels it.
     */
    private CacheRefreshTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private boolean blinkState = false;
    /**
     * Created while the activity is being constructed on the main thread, so the runnables posted
     * through it run there.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up lazily by the methods that show and hide them.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
     * played once both the list and the player are ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Switches the current-time label between visible and invisible on each tick. It runs
     * while this list is paused in the service.
     */
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (Audio466180.this.currentTimeView != null) {
                boolean visible = Audio466180.this.blinkState;
                Audio466180.this.currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                Audio466180.this.blinkState = !visible;
            }
        }
    });
    /**
     * Connection to the player service, bound from onStart or playTrack. On connect it decides
     * which side's playlist wins, then starts any playback that was waiting for the player.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference can yield null, which is why every later step checks
            // audioService first.
            Audio466180.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio466180.this.serviceBound = true;
            Audio466180.this.refreshPlaybackUi();
            if (Audio466180.this.audioService != null && Audio466180.this.isPlayingCurrentPlaylist() && Audio466180.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio466180.this.startBlink();
            }
            // A player with no list or an empty list takes this screen's list. A player already
            // holding the same list is adopted instead: the screen and the adapter switch to the
            // player's object, so both share one current index and player state. A player holding
            // a different list is left as it is.
            if (Audio466180.this.playlist != null && Audio466180.this.audioService != null) {
                Playlist p = Audio466180.this.audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    Audio466180.this.audioService.setPlaylist(Audio466180.this.playlist);
                    Audio466180.this.audioService.playerType = 0;
                    Audio466180.this.audioService.setAutoStart(false);
                } else {
                    if (Audio466180.this.playlist.isSameAs(p)) {
                        Audio466180.this.playlist = p;
                        Audio466180.this.audioService.playerType = 0;
                        Audio466180.this.audioService.setAutoStart(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) Audio466180.this.recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(p);
                        }
                    }
                }
                // A track requested by the launching intent takes precedence over starting from
                // the first track. Both requests are cleared once one of them has run.
                if (Audio466180.this.autoPlayTrack >= 0) {
                    Audio466180.this.playTrack(Audio466180.this.autoPlayTrack);
                    Audio466180.this.autoPlayTrack = -1;
                    Audio466180.this.startFromFirstPending = false;
                } else if (Audio466180.this.startFromFirstPending) {
                    Audio466180.this.playTrack(0);
                    Audio466180.this.startFromFirstPending = false;
                }
            }
            // The indicators are redrawn last because the list may have been swapped for the
            // player's copy above.
            Audio466180.this.updateShuffleIndicator(Audio466180.this.getShuffleMode());
            Audio466180.this.updateRepeatIndicator(Audio466180.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps pointing at the old object until
            // onDestroy.
            Audio466180.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it points the service at the shared file
     * audio_cache.dat, folds in this screen's own cache file, and starts a cache check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio466180.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio466180.this.cacheBound = true;
            AudioCacheService activeService = Audio466180.this.cacheService;
            if ("audio_cache.dat".length() > 0) {
                // A service that already holds a map for another non-empty file has that map
                // registered under its old name and saved before it switches, so its entries are
                // not lost. A service with no map, or with no file name yet, switches directly.
                if (activeService.cache != null) {
                    if (!"audio_cache.dat".equals(activeService.currentFile)) {
                        if (activeService.currentFile == null || activeService.currentFile.length() <= 0) {
                            activeService.switchFile("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerMap(activeService.currentFile, activeService.cache);
                            activeService.startSave(activeService.currentFile);
                            activeService.switchFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    activeService.switchFile("audio_cache.dat", false);
                }
            }
            // When this screen's own cache file exists and is not the active one, AudioCacheLoader
            // is started with that file name and the MERGE_AND_DELETE flag.
            if ("Audio466180_cache.dat".length() > 0 && !AudioCacheService.isNotFound(activeService, "Audio466180_cache.dat") && !"Audio466180_cache.dat".equals(activeService.currentFile)) {
                Intent loadFileIntent = new Intent(activeService, AudioCacheLoader.class);
                loadFileIntent.putExtra("com.garriza.jozz.extra.FILENAME", "Audio466180_cache.dat");
                loadFileIntent.putExtra("com.garriza.jozz.extra.MERGE_AND_DELETE", true);
                activeService.startService(loadFileIntent);
            }
            // The task reads the activity field from its worker thread, so the field has to be set
            // before execute.
            Audio466180.this.cacheTask = new CacheRefreshTask();
            Audio466180.this.cacheTask.activity = Audio466180.this;
            Audio466180.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingLoader is cleared together with the bound flag when the cache service goes
            // away.
            Audio466180.this.cacheBound = false;
            Audio466180.this.pendingLoader = null;
        }
    };

    /**
     * Builds share text for one track, wrapped in the listening_to string. With a title, the
     * available album, artist and year are joined in that order inside parentheses, and the URI is
     * added when the item has a public one. For example, title "Song", no album, artist "Ann" and
     * year "1999" give "Song (Ann, 1999)". Without a title, the bare URI is used even when it is
     * not public. A null item or an item with no title and no URI formats listening_to with an
     * empty name.
     */
    private String describeItem(AudioItem item) {
        String itemName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = "";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = title + " (" + details + ")";
                }
                if (item.hasPublicUri()) {
                    // The title is non-empty at this point, so the separator is always added
                    // before the URI.
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                itemName = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                itemName = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{itemName});
    }

    /**
     * Storage permission step for setting a track as ringtone, notification or alarm sound.
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the values
     * getTypeLabel accepts. The pending code and item are stored first so the dialog and
     * onRequestPermissionsResult can finish or cancel the request. -1 in both means nothing is
     * pending.
     */
    private void checkPermissionAndSet(int requestCode, int itemIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog goes first. Its positive button asks the system for the
                // permission using the request code stored above.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button goes on to the system request; anything
                            // else drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio466180.this.pendingPermissionType = -1;
                                Audio466180.this.pendingPermissionItem = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio466180.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio466180.this.pendingPermissionType);
                                return;
                            default:
                                Audio466180.this.pendingPermissionType = -1;
                                Audio466180.this.pendingPermissionItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio466180.this.pendingPermissionType = -1;
                        Audio466180.this.pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which starts the service on a
            // grant and resets the pending fields in every case.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            // The permission is already held, so the sound is set straight away and nothing is
            // left pending.
            switch (requestCode) {
                case 1:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON copy of this playlist, passing maxAgeMillis as the
     * age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garriza.jozz.Audio466180.PlaylistManager.action.LOAD", null, this, Audio466180_PlaylistManager.class);
        intent.putExtra("com.garriza.jozz.PlaylistManager.extra.FILENAME", "Audio466180_playlist.json");
        intent.putExtra("com.garriza.jozz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info dialog from a finished fetch and swaps the progress dialog for the info
     * dialog. The fetch fields are cleared at once, so a save in between does not restart the
     * fetch. The dialog work is posted through handler, so it runs on the main thread whatever
     * thread the listener reports on.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio466180.this.removeDialog(3);
                    String status = "";
                    // The empty TrackInfo is recognised by identity. Missing or empty info shows
                    // only the track title, with no status block.
                    if (info != null && info != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            // When the stream reports its own title, it goes below the track title
                            // after a blank line.
                            Audio466180.this.trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                        } else {
                            Audio466180.this.trackInfoTitle = item.title;
                        }
                        // The status block is five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        status = Audio466180.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + Audio466180.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine + Audio466180.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine + Audio466180.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine + Audio466180.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        Audio466180.this.trackInfoTitle = item.title;
                    }
                    Audio466180.this.trackInfoShoutcast = status;
                    // Artist, album and year are emptied so that onPrepareDialog hides those rows.
                    // The description comes from the item itself.
                    Audio466180.this.trackInfoArtist = "";
                    Audio466180.this.trackInfoAlbum = "";
                    Audio466180.this.trackInfoYear = "";
                    Audio466180.this.trackInfoDescription = item.description;
                    Audio466180.this.trackInfoScrollY = 0;
                    Audio466180.this.showingTrackInfo = true;
                    Audio466180.this.showDialog(2);
                    Audio466180.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both this screen's list and the player's list, then redraws the
     * indicator, stores the mode under PLAYLIST_MODE, and shows message when there is one. Turning
     * shuffle on reshuffles this screen's list first, so its new order can be copied.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist2 = null;
        if (this.audioService != null) {
            playlist2 = this.audioService.getPlaylist();
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                // The player's list copies this screen's order unless the player has items and
                // their count differs from the order's length. In that case, or when this screen
                // has no order, the player shuffles on its own. For example, an order of 10 and 10
                // player items are copied, while an order of 10 against 12 player items makes the
                // player shuffle itself.
                if (!(this.playlist == null || this.playlist == null || this.playlist.shuffleOrder == null || (playlist2.items != null && playlist2.items.size() != 0 && this.playlist.shuffleOrder.size() != playlist2.items.size()))) {
                    playlist2.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    playlist2.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so a getShuffleMode call straight after reads the new mode.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL draws the plain icon in the inactive color and SHUFFLE tints the current icon in
     * the active color. Any other mode also gets the plain icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed and ONE_TRACK switches to the repeat-one icon in the
     * active color. ALL_TRACKS shows the plain icon in the active color. Any other mode gets the
     * dimmed plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the player first and then to this screen's list, so both agree. It is
     * stored under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A back press
     * or an outside tap reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows and play hides only when animate is true and this list is the one in the
     * service.
     */
    private void updatePlayPauseButtons(boolean animate) {
        boolean isCurrent = animate && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI counts as not different, so such an item never starts a fetch of this kind.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * A single toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Needed on Android M and later, where changing system sounds requires the write-settings
     * grant. The positive button opens the system screen for this package under request code 50,
     * and onActivityResult then continues with the storage step using the stored type and item.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionItem = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio466180.this.pendingPermissionType = -1;
                        Audio466180.this.pendingPermissionItem = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garriza.jozz"));
                        Audio466180.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio466180.this.pendingPermissionType = -1;
                        Audio466180.this.pendingPermissionItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio466180.this.pendingPermissionType = -1;
                Audio466180.this.pendingPermissionItem = -1;
            }
        });
    }

    /**
     * -1 takes the primary text color of the resolved toolbar theme. When the theme cannot be
     * resolved, activeColor keeps its previous value. inactiveColor starts equal to activeColor
     * and becomes the theme's secondary text color derived from it. The buttons, time and title
     * labels take activeColor, and the shuffle and repeat indicators start dimmed until their
     * update methods run.
     */
    private void applyToolbarTheme(int mainThemeColor) {
        if (mainThemeColor == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.activeColor = mainThemeColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Sends the chosen track to SetRingtoneService. It needs mounted storage, a playlist, a valid
     * index and a non-live item. The ringtone type also needs a phone radio. Each failure shows a
     * long toast instead.
     */
    private void startRingtoneService(int itemIndex, int ringtoneType) {
        // Only a fully mounted volume passes. Any other storage state falls through to the
        // no-external-storage toast at the end.
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garriza.jozz.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist's audio folder goes with the item, because asset tracks are
                        // stored relative to that folder.
                        intent.putExtra("com.garriza.jozz.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.garriza.jozz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * The total-time view is looked up on first use and kept from then on.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * index is a position in the list. The list's current index is set even when no player is
     * bound, but a play request is sent only when the adapter has an item there and the player
     * exists. The whole list is handed over first, so the player's TRACK_INDEX refers to this
     * list.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.garriza.jozz.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes refreshPlaybackUi treat the title as unset and write the
            // new track's text.
            this.titleView = null;
            // The play intent is also used to bind; the controls then refresh from
            // onServiceConnected.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Only the ringtone, notification and alarm types are valid; any other value throws.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when no title view is found, so saved state still carries the
     * text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Starts a full rebuild of the list from the four resource arrays. A new empty list with this
     * screen's path, modes and class becomes the manager's current list, and the manager fills it
     * in and saves it to the JSON file. The refresh indicator stays up until a PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garriza.jozz.Audio466180.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio466180_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio466180/playlist_893955_591227_466180";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        Audio466180_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garriza.jozz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio466180_track_files);
        intent.putExtra("com.garriza.jozz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio466180_track_titles);
        intent.putExtra("com.garriza.jozz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio466180_track_descriptions);
        intent.putExtra("com.garriza.jozz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio466180_track_types);
        intent.putExtra("com.garriza.jozz.PlaylistManager.extra.FILENAME", "Audio466180_playlist.json");
        intent.putExtra("com.garriza.jozz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Puts this.playlist into the adapter, creating the adapter the first time, and scrolls back
     * to the saved row. It then runs a pending auto-play request only when a player exists.
     * Without a player the requests stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            boolean pausedOnOtherList = true;
            if (this.recyclerView.getAdapter() == null) {
                // The adapter receives this activity, which implements both TrackListAdapter
                // listener interfaces.
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
            } else {
                TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListIndex();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean isStopped = this.audioService.isStopped();
                    // pausedOnOtherList ends up true only when the player is paused on a different
                    // list. The track therefore plays when the player is stopped or paused
                    // elsewhere. For example, a player paused on this same list keeps its pause,
                    // and a player playing another list is not interrupted.
                    if (!this.audioService.isPaused() || isCurrent) {
                        pausedOnOtherList = false;
                    }
                    if (isStopped || pausedOnOtherList) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.startFromFirstPending) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean isStopped = this.audioService.isStopped();
                    if (!this.audioService.isPaused() || isCurrent) {
                        pausedOnOtherList = false;
                    }
                    if (isStopped || pausedOnOtherList) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.startFromFirstPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which holds this screen's list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.garriza.jozz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. The list's mode, then the player's mode, then OFF are used only
     * when no preferences object is available. A key that was never written reads as OFF, not as
     * the list's own mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the default for a key that was never
     * written.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The stored string must be a RepeatMode constant name, which setRepeatMode writes, because
     * valueOf throws otherwise.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * A position that was never saved reads as 0, the top of the list. Nothing happens before
     * onCreate has created layoutManager.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's own preferences. These are separate from the com.garriza.jozz.AudioActivity file
     * that holds the modes.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, and it is stored as 0 so the next restore scrolls
            // to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a player is bound and it holds a list that isSameAs this screen's. The
     * broadcast handling and the seek and skip controls use it as their gate.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime grant exists, so writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Read-only storage does not count here, unlike in CacheRefreshTask.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item does not exist yet, progressPending records the request so
     * onCreateOptionsMenu can expand the item later.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }
        this.progressPending = this.refreshMenuItem == null;
    }

    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Redraws the whole control bar from the player. When the player is missing or on another
     * list, the bar is reset: seek bar disabled, times at 0:00, the no_track title, the play
     * button shown. Otherwise the seek bar is enabled, scaled to the duration and filled from the
     * position, and progressUpdater is started while playing. The seek bar is fetched again on
     * every call because onStop clears it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The player's now-playing text replaces the title only when no title is shown yet
                // or it shows no_track, so an error or current text already on screen stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String currentTime = "0:00";
                int position = this.audioService.getPosition();
                // -1 from the player means the position is unknown, and it shows as 0 and 0:00.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);
                String totalTime = "0:00";
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                }
                setTotalTime(totalTime);
                if (this.audioService.isPlaying()) {
                    // The first tick is a second away, and progressUpdater then reschedules itself
                    // each second while the player keeps playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are acted on. Calls to setProgress from the code
                    // report fromUser false, so the updates made here do not loop back into
                    // seekTo. On another list the label follows the drag but the player is not
                    // moved.
                    if (fromUser && Audio466180.this.audioService != null) {
                        if (Audio466180.this.isPlayingCurrentPlaylist()) {
                            Audio466180.this.audioService.seekTo(progress);
                        }
                        Audio466180.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons follow the player's actual playing state, so a paused player on this
            // list shows the play button.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager saves whatever list is current on it, so this list is made current before the
     * SAVE request starts. The reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garriza.jozz.Audio466180.PlaylistManager.action.SAVE", null, this, Audio466180_PlaylistManager.class);
        intent.putExtra("com.garriza.jozz.PlaylistManager.extra.FILENAME", "Audio466180_playlist.json");
        Audio466180_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                Playlist current = this.playlist;
                // unchanged is true when the player's list is this screen's object or matches it
                // in every listed field. In that case the player's index is left alone and only
                // the player state is copied. The callers set this.playlist to newPlaylist
                // beforehand, so the comparison is with the incoming list.
                boolean unchanged = current == servicePlaylist
                        || current != null
                        && EqualsHelper.equal(servicePlaylist.source, current.source)
                        && EqualsHelper.equal(servicePlaylist.id, current.id)
                        && EqualsHelper.equal(servicePlaylist.path, current.path)
                        && EqualsHelper.equal(servicePlaylist.audioFolder, current.audioFolder)
                        && EqualsHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                        && EqualsHelper.equal(servicePlaylist.expandState, current.expandState)
                        && EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
                        && EqualsHelper.equal(servicePlaylist.activityClass, current.activityClass)
                        && EqualsHelper.equal(servicePlaylist.items, current.items)
                        && EqualsHelper.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                if (!unchanged) {
                    // The player is on a different list, so the method returns here. Nothing is
                    // handed over and the player keeps its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the player's stored index still points at the item it is playing, that
                    // index is applied to the new list. Otherwise the new list is searched for the
                    // playing item, first by equals and then by URI ignoring case. For example, a
                    // playing track that moved from position 3 to position 5 is found at 5.
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    if (targetIndex == -1 || !AudioItem.same(servicePlaylist.getItem(targetIndex), this.audioService.getCurrentItem())) {
                        targetIndex = -1;
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        targetIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (targetIndex == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            targetIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index.
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                // The new list takes on the player's state, so the list shows what the player is
                // doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Keeps the seek bar and time label in step while the player plays. It reposts itself every
     * 1000 ms and stops once the player is not playing, or once the player or seek bar has been
     * cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio466180.this.audioService != null && Audio466180.this.seekBar != null) {
                int position = Audio466180.this.audioService.getPosition();
                if (position != -1) {
                    Audio466180.this.seekBar.setProgress(position);
                    Audio466180.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio466180.this.seekBar.setProgress(position);
                    Audio466180.this.setCurrentTime("0:00");
                }
                if (Audio466180.this.audioService.isPlaying()) {
                    Audio466180.this.seekBar.postDelayed(Audio466180.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The running flag keeps a second start from posting a second chain of blink ticks.
     */
    private void startBlink() {
        if (this.blinker != null) {
            if (!this.blinker.running) {
                this.blinker.handler.postDelayed(this.blinker.task, this.blinker.delay);
                this.blinker.running = true;
            }
        }
    }

    /**
     * The label is forced visible, so a stop during an invisible phase does not leave the time
     * hidden. Nothing happens before currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // A negative position from the adapter is ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, and
     * onContextItemSelected reads both back. The group ids are 6 info, 14 play, 16 pause, 17 stop,
     * 18 restart, 11 download and play, 12 download, 13 cancel download, 19 delete download, 1
     * ringtone, 2 notification sound, 3 alarm sound and 4 share. Download entries appear only for
     * cacheable, non-live tracks, and the sound and share entries are added even when the item
     * could not be read.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
                if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report a phone radio, matching
            // the check in startRingtoneService.
            if (this.showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. With the grant in place and a request pending, the flow
        // continues to the storage permission step. Without the grant the pending request is
        // dropped. Every result still reaches the superclass.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingPermissionType == -1 || this.pendingPermissionItem == -1)) {
                        checkPermissionAndSet(this.pendingPermissionType, this.pendingPermissionItem);
                        break;
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionItem = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop are sent as intents to
     * the player, while previous and next act on the player only when it holds this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list to the player and starts at the list's current index,
                    // or at 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int startingIndex = 0;
                    if (this.playlist != null) {
                        startingIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.garriza.jozz.extra.TRACK_INDEX", startingIndex);
                    intent.putExtra("com.garriza.jozz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the player is on another list, previous and next only move this list's
                // cursor and redraw the rows. Nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the button switches it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // An item id of -1 carries no track position and is passed to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // The sound entries first check the write-settings grant. Without it the settings
            // dialog comes first, and onActivityResult resumes with the storage step. The menu
            // event counts as handled even when the entry is turned off.
            case 1:
                if (this.showRingtoneMenu) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, id);
                        return true;
                    }
                    requestWriteSettingsPermission(1, id);
                    return true;
                }
                return true;
            case 2:
                if (this.showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, id);
                        return true;
                    }
                    requestWriteSettingsPermission(2, id);
                    return true;
                }
                return true;
            case 3:
                if (this.showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, id);
                        return true;
                    }
                    requestWriteSettingsPermission(3, id);
                    return true;
                }
                return true;
            case 4:
                if (this.showShareMenu) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(id);
                        if (item != null) {
                            String description = describeItem(item);
                            // The activity title is the fallback subject when the description
                            // comes out empty.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, new Object[]{ActivityTitles.getTitle(this, this.activityIndex)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    return true;
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(id);
                    if (item != null) {
                        // The item is stored before the dialog is shown, because onPrepareDialog
                        // for dialog 3 reads it to start the fetch.
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        // Download-and-play builds a PendingIntent that later starts the player
                        // with PLAY for this track, carrying this list's id, the manager's
                        // preferences prefix, the title, and a second PendingIntent that reloads
                        // the list from its file. Each PendingIntent gets its own request code
                        // from IdGenerator, so separate requests do not collapse into one
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.garriza.jozz.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garriza.jozz.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.garriza.jozz.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.garriza.jozz.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.garriza.jozz.extra.PLAYLIST_MANAGER_PREFIX", Audio466180_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garriza.jozz.extra.TITLE", title);
                        }
                        Intent plmIntent = Audio466180_PlaylistManager.createLoadIntent(this, "Audio466180_playlist.json");
                        playIntent.putExtra("com.garriza.jozz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plmIntent, 0));
                        PendingIntent result = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (result != null) {
                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent with autoplay set. With a bound service the download
                            // starts through a direct call.
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent("com.garriza.jozz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garriza.jozz.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.garriza.jozz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garriza.jozz.extra.AUTOPLAY_INTENT", result);
                                startService(downloadIntent);
                            } else {
                                this.cacheService.download(item.uri, false, true, result);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.garriza.jozz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garriza.jozz.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.garriza.jozz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            // A plain download joins the cache service's queue when it is bound,
                            // and otherwise is sent as a DOWNLOAD intent without autoplay.
                            this.cacheService.enqueue(item.uri);
                        }
                    }
                }
                return true;
            case 13:
                // Cancel needs a bound cache service, and acts only on downloads that are QUEUED
                // or DOWNLOADING. The request goes to FileDownloader with the URI, the current
                // time and the active cache file name.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(id);
                    if (item != null) {
                        String fromUri = item.uri;
                        if (this.cacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheState state = this.cacheService.cache.getState(fromUri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent requestCancelIntent = new Intent("com.garriza.jozz.FileDownloader.action.CANCEL", null, this.cacheService.getApplicationContext(), FileDownloader.class);
                                requestCancelIntent.putExtra("com.garriza.jozz.extra.FROM_URI", fromUri);
                                requestCancelIntent.putExtra("com.garriza.jozz.extra.TIMESTAMP", System.currentTimeMillis());
                                requestCancelIntent.putExtra("com.garriza.jozz.extra.AUDIO_CACHE_FILENAME", this.cacheService.currentFile);
                                this.cacheService.startService(requestCancelIntent);
                            }
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                // Pause and stop act only when the chosen row is the player's current track on
                // this list, and are otherwise ignored.
                boolean currentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                if (!currentTrack) {
                    return true;
                }
                this.audioService.playerType = 0;
                this.audioService.setAutoStart(false);
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            case 17:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean currentTrack2 = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                if (!currentTrack2) {
                    return true;
                }
                this.audioService.playerType = 0;
                this.audioService.setAutoStart(false);
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            case 18:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                // Restarting the current track seeks the player to 0 and clears its stored
                // progress. For any other track the stored progress is cleared only when the cache
                // service is bound. The rows are redrawn whenever something changed.
                boolean currentTrack3 = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                if (currentTrack3) {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoStart(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(id), 0);
                    }
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.playlist.getUri(id), 0);
                    currentTrack3 = true;
                }
                if (!currentTrack3) {
                    return true;
                }
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) {
                    return true;
                }
                adapter.notifyDataSetChanged();
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(id);
                    if (item != null) {
                        // Without a bound cache service the delete request goes out as a DELETE
                        // intent, and otherwise through a direct call.
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.garriza.jozz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garriza.jozz.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the screen in a fixed order. The controls are inflated before the buttons are looked
     * up, the list view is prepared before any playlist can reach it, and saved state is restored
     * before the playlist source is chosen. The list then either waits on a load already running,
     * starts a load through the manager, or is built at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio466180_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the list view's own size, so the list can skip a full relayout
        // when its contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Position of this class in activity_000_classes, or -1 when it is not listed. Entries are
        // relative to the package, so "Audio466180" matches com.garriza.jozz.Audio466180.
        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int i = 0;
            while (true) {
                if (i >= classNames.length) {
                    i = -1;
                    break;
                } else if (!thisClass.equals(packagePrefix + classNames[i])) {
                    i++;
                } else {
                    break;
                }
            }
            this.activityIndex = i;
        }
        boolean gettingTrackInfo = false;
        // A restored pendingTrackItem means a track info fetch was running, and onPrepareDialog
        // starts it again. gettingTrackInfo also sets the load age limit below to 0. The keys read
        // here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means the launching intent asked for no track.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.startFromFirstPending = false;
        // The manager is already loading, so no second request is started and the screen waits for
        // its broadcasts. The refresh flags are worked out afresh only when there is no saved
        // state, and the indicator shows while an expand is still running.
        if (Audio466180_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this);
                this.playlistExpandable = expandable;
                this.refreshNeeded = expandable;
            }
            if (Audio466180_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            boolean expandable = Playlist.isExpandable(this);
            this.playlistExpandable = expandable;
            if (expandable) {
                this.refreshNeeded = true;
                // A day is the age limit passed to the manager. 0 is passed instead when a
                // track-info dialog is open or pending.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed list is built at once from the four resource arrays, with FIXED as its
                // expand state and the stored modes, so no broadcast is needed.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio466180/playlist_893955_591227_466180";
                builder.expandState = Playlist.Builder.ExpandState.FIXED;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio466180_track_files), resources.getStringArray(R.array.Audio466180_track_titles), resources.getStringArray(R.array.Audio466180_track_descriptions), resources.getStringArray(R.array.Audio466180_track_types));
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClass = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        // The volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once, when the activity is created.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Theme colors are applied once here, and onToolbarSwatchReady can apply them again later
        // with a swatch color.
        applyToolbarTheme(-1);
    }

    /**
     * The platform's managed dialogs call this once per id and reuse the dialog until removeDialog
     * drops it, while onPrepareDialog runs on every showDialog. Id 2 is the track info dialog and
     * id 3 the progress dialog shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio466180.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio466180.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item. The dialog is removed, so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio466180.this.metadataTask != null) {
                            Audio466180.this.metadataTask.cancel(true);
                            Audio466180.this.metadataTask = null;
                            Audio466180.this.pendingTrackItem = null;
                            Audio466180.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as a toolbar action with its own icon, or removed when the share action
        // is turned off.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when a refresh is needed, and a request made before the menu
        // existed is replayed here. Otherwise the item is removed and its reference cleared.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded into the same content ad container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Any running fetch is cancelled and the player reference is dropped. Unbinding and
        // unregistering have already happened in onStop.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Tapping go-to-current-track only shows a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll position first and then rebuilds the list from
                // resources through the manager.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String itemName = "";
                // When the player has a track, the share text is built from the player's
                // now-playing text and public URI, even if the player is on another list.
                // Otherwise the list's current item is described. The activity title is used when
                // both come out empty.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        itemName = describeItem(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        itemName = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (itemName.length() > 0) {
                            itemName = itemName + " ";
                        }
                        itemName = itemName + currentItem.uri;
                    }
                }
                if (itemName.length() == 0) {
                    itemName = getString(R.string.listening_to, new Object[]{ActivityTitles.getTitle(this, this.activityIndex)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", itemName);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop counts as handled even when no player is bound.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause stores the scroll position, player state and current track in this activity's
        // own preferences.
        saveListIndex();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields. Each of artist, album, year, status and
        // description hides its heading, rule and text when empty and shows them otherwise. An
        // empty title shows the track_has_no_title text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView valueView5 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (valueView5 != null) {
                    valueView5.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView6 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView6 != null) {
                        valueView6.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView6 != null) {
                        valueView6.setText(this.trackInfoArtist);
                        valueView6.setVisibility(View.VISIBLE);
                    }
                }
                View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
                View line2 = this.trackInfoView.findViewById(R.id.album_line);
                TextView valueView7 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading2 != null) {
                        heading2.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (valueView7 != null) {
                        valueView7.setVisibility(View.GONE);
                    }
                } else {
                    if (heading2 != null) {
                        heading2.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (valueView7 != null) {
                        valueView7.setText(this.trackInfoAlbum);
                        valueView7.setVisibility(View.VISIBLE);
                    }
                }
                View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
                View line3 = this.trackInfoView.findViewById(R.id.year_line);
                TextView valueView8 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading3 != null) {
                        heading3.setVisibility(View.GONE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.GONE);
                    }
                    if (valueView8 != null) {
                        valueView8.setVisibility(View.GONE);
                    }
                } else {
                    if (heading3 != null) {
                        heading3.setVisibility(View.VISIBLE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }
                    if (valueView8 != null) {
                        valueView8.setText(this.trackInfoYear);
                        valueView8.setVisibility(View.VISIBLE);
                    }
                }
                View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView valueView9 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading4 != null) {
                        heading4.setVisibility(View.GONE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.GONE);
                    }
                    if (valueView9 != null) {
                        valueView9.setVisibility(View.GONE);
                    }
                } else {
                    if (heading4 != null) {
                        heading4.setVisibility(View.VISIBLE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }
                    if (valueView9 != null) {
                        valueView9.setText(this.trackInfoShoutcast);
                        valueView9.setVisibility(View.VISIBLE);
                    }
                }
                View heading5 = this.trackInfoView.findViewById(R.id.description_heading);
                View line5 = this.trackInfoView.findViewById(R.id.description_line);
                TextView valueView10 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading5 != null) {
                        heading5.setVisibility(View.GONE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.GONE);
                    }
                    if (valueView10 != null) {
                        valueView10.setVisibility(View.GONE);
                    }
                } else {
                    if (heading5 != null) {
                        heading5.setVisibility(View.VISIBLE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.VISIBLE);
                    }
                    if (valueView10 != null) {
                        valueView10.setText(this.trackInfoDescription);
                        valueView10.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied through post, after the dialog
                            // has laid out its new text, so the offset is not lost on a view that
                            // has not been measured yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio466180.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for progress dialog 3. Non-live asset tracks are read from an asset
            // file descriptor, other non-live tracks from their URL, and live streams through
            // MetadataFetchTask, unless the stream's URI equals lastBadHtml, in which case the
            // info dialog opens with empty info at once. Both the success and the error callbacks
            // go through showTrackInfo.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (!item.type.isLive()) {
                    this.pendingTrackItem = item;
                    MetadataTask.OnMetadataReadyListener readyListener = new MetadataTask.OnMetadataReadyListener() {
                        @Override
                        public final void onTrackInfoReady(TrackInfo trackInfo) {
                            Audio466180.this.showTrackInfo(item, trackInfo);
                        }

                        @Override
                        public final void onTrackInfoError(TrackInfo info) {
                            Audio466180.this.showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(readyListener);
                        this.metadataTask = task;
                        try {
                            String assetPath = item.uri;
                            // A dialog restored after a rotation is prepared before this screen's
                            // list loads again; the manager's current list has the same folder.
                            Playlist folderPlaylist = this.playlist != null ? this.playlist : Audio466180_PlaylistManager.getCurrentPlaylist();
                            String audioFolder = folderPlaylist != null ? folderPlaylist.audioFolder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared, and the
                            // progress dialog is closed with an error toast from the main thread.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio466180.this.removeDialog(3);
                                        Toast.makeText(Audio466180.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(readyListener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                } else if (isDifferentFromLastHtml(item.uri)) {
                    this.pendingTrackItem = item;
                    MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.OnMetadataFetchedListener() {
                        @Override
                        public final void onMetadataFetchError(TrackInfo info) {
                            Audio466180.this.showTrackInfo(item, info);
                        }

                        @Override
                        public final void onMetadataFetched(TrackInfo trackInfo) {
                            Audio466180.this.showTrackInfo(item, trackInfo);
                        }
                    });
                    this.metadataTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                } else {
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
            } else if (this.handler != null) {
                // Dialog 3 was shown without a pending item, so it is closed again with an error
                // toast.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio466180.this.removeDialog(3);
                        Toast.makeText(Audio466180.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries that match the current shuffle and repeat modes. These are
        // read the same way as the toggle buttons, so both menus agree.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem mi = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int settingId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        settingId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        settingId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        settingId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = subMenu.findItem(settingId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkPermissionAndSet and start the service for the stored track
        // when permission is granted. Denial does nothing more, and the pending fields are reset
        // afterwards for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user comes back to an expandable list, the manager's last status decides the
        // step: EXPANDED rebuilds the list through the manager, SAVED reloads the saved copy with
        // a one-day age limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio466180_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is torn down for a configuration change, before the superclass
        // keeps its retained object.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running. The keys written here must
        // match those read in onCreate.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is captured only while the info dialog is showing, and
        // otherwise the previous value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and the cache service and registers the three receivers, then redraws the
     * bar from whatever state is known. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getStreamType(this);
        // serviceStarted blocks a second bind before the first connection arrives. Binding
        // creates the service if needed.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.garriza.jozz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garriza.jozz.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so a download outlives the screen.
        startService(new Intent("com.garriza.jozz.AudioCache.action.START", null, this, AudioCacheService.class));
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop clears the
        // fields, so every start registers them exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garriza.jozz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garriza.jozz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garriza.jozz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garriza.jozz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garriza.jozz.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garriza.jozz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garriza.jozz.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garriza.jozz.Audio466180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garriza.jozz.Audio466180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garriza.jozz.Audio466180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garriza.jozz.Audio466180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garriza.jozz.Audio466180.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Undoes onStart. An expandable list is saved unless the manager is already saving, the
        // cache check is cancelled, and both services are unbound. serviceStarted is reset, so the
        // next onStart binds the player again.
        super.onStop();
        if (this.playlistExpandable && !Audio466180_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blink starts again when the service connects after the next start.
        stopBlink();
        // The title view and seek bar are cleared, so they are looked up again on the next start.
        // progressUpdater then stops at its null check.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }
}
