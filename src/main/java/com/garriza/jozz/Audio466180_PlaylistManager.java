/*
 * Loads, expands and saves playlists on an IntentService worker thread, handling one LOAD, EXPAND
 * or SAVE intent at a time in onHandleIntent. CANCEL is also seen in onStartCommand on the main
 * thread, so it can flag the running loader or builder before the queue reaches it. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, and other
 * components poll it through readStatus and the is* helpers. Results go out as local broadcasts
 * carrying the filename, the playlist identifier or the status name. The static currentPlaylist
 * links the steps: a successful load or expansion sets it, and EXPAND and SAVE read it.
 */
package com.garriza.jozz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio466180_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by static callers; replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Local broadcasts stay inside this process; set in onCreate, before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	public Audio466180_PlaylistManager() {
		super("Audio466180_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off, because loadPlaylist tests age only when
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio466180_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Used as the max age when a LOAD intent has no max age extra, so such a load reports STALE
	 * for files older than 86,400,000 ms.
	 */
	private static final long DEFAULT_EXPIRATION_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private static final String PREFS_CLASS = "com.garriza.jozz.Audio466180.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.garriza.jozz.PlaylistManager";
	public static String getPrefsName() {
		return PREFS_CLASS + '.';
	}
	private static final String STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD = PREFS_CLASS + ".action.LOAD";
	private static final String ACTION_SAVE = PREFS_CLASS + ".action.SAVE";
	
	private static final String ACTION_CANCEL = PREFS_CLASS + ".action.CANCEL";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_LOADED = PREFS_CLASS + ".broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = PREFS_CLASS + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = PREFS_CLASS + ".broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PREFS_CLASS + ".broadcast.ERROR";

	static final String EXTRA_PLAYLIST_IDENTIFIER = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// The CANCEL intent is handled here because onHandleIntent would reach it only after
			// the current work ends. Marking the loader and the builder lets their running work
			// stop, and the intent is still queued, where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
		
	}
	
	@Override
	public void onDestroy() {
		// A save in progress keeps running through shutdown, while a pending or running load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
						|| loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.PlaylistBuilder.ExpandState.PENDING
					|| expander.state == Playlist.PlaylistBuilder.ExpandState.RUNNING) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Reads the stored status, so any ContextWrapper can ask without a service instance; an
	 * expansion counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_CLASS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes the change before it returns, so a readStatus that follows sees
				// this status.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_CLASS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// The stored string always comes from name() in putStatus; valueOf throws for a string
			// that names no constant.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every failure uses the one ERROR action, so receivers tell cases apart by the status name,
	 * such as ERROR_SAVING or CANCELLED_LOADING. The filename and identifier extras are left out
	 * when null.
	 */
	private void broadcastError(String filename, String identifier) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (identifier != null) {
			intent.putExtra(EXTRA_PLAYLIST_IDENTIFIER, identifier);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(intent);
	}
	
	private static final String ACTION_EXPAND = PREFS_CLASS + ".action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_EXPANDED = PREFS_CLASS + ".broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * A null or empty filename fails at once. Otherwise the playlist is wrapped in a
	 * PlaylistLoader, which writes the file. The loader is stored in the field, so onStartCommand
	 * and onDestroy see this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age counts from the start of the request.
				// Example: a maxAge of 86,400,000 and a file timestamp two days old give an age of
				// 172,800,000, so STALE and null are returned. A timestamp in the future gives a
				// negative age and is stale too.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status the caller set,
				// LOADING.
				if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
					// Nothing loaded; no playlist is returned
				} else {
					long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent broadcasts
						// ACTION_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, this.status);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRATION_MILLISECS);

			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				playlist = loadPlaylist(filename, maxAge);
			}

			// Cancellation wins even if a playlist loaded: it is dropped, currentPlaylist keeps
			// its old value and an error is broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist == null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_NOT_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
				// ERROR_LOADING or LOADING after a failed load.
				resultIntent.putExtra(EXTRA_STATUS, status.name());
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(resultIntent);
			} else {

				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_LOADED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast, so receivers that call
				// getCurrentPlaylist get the new playlist.
				currentPlaylist = playlist;								
				resultIntent.putExtra(EXTRA_FILENAME, filename);
				resultIntent.putExtra(EXTRA_PLAYLIST_IDENTIFIER, playlist.identifier);
				broadcaster.sendBroadcast(resultIntent);
				
			}

			return;
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			String playlistIdentifier = null;
			Playlist playlist;
			// Expansion rebuilds the current playlist with tracks from four string-array
			// resources, whose ids come from the intent extras.
			final Playlist originalPlaylist = currentPlaylist;
			if (originalPlaylist != null) {
				playlistIdentifier = originalPlaylist.identifier;
			}
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving is requested only when the extra is true and the filename is not the empty
			// string.
			boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					: false;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.identifier);
				playlist = null;
				return;
			} else {
				Resources res = getResources();
				if (res == null) {
					playlist = null;
				} else {
					expander = new Playlist.PlaylistBuilder(originalPlaylist.identifier, originalPlaylist.title);
					if (expander == null) {
						playlist = null;
					} else {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The built playlist keeps the original's identifier, title, description,
						// website, author and image URL; only the tracks come from the resource
						// arrays.
						expander.description = originalPlaylist.description;
						expander.website = originalPlaylist.website;
						expander.author = originalPlaylist.author;
						expander.imageUrl = originalPlaylist.imageUrl;
						playlist = expander.addTracks(files,
								titles, descriptions, trackTypes).build();
					}
				}
			}
			// onStartCommand may have cancelled the builder while it ran, and then the result is
			// dropped without an update to currentPlaylist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIdentifier);
				return;
			}

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistIdentifier);
				return;
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
			}
			
			if (playlist != null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_EXPANDED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				resultIntent.putExtra(EXTRA_PLAYLIST_IDENTIFIER, playlist.identifier);
				broadcaster.sendBroadcast(resultIntent);
			}
			
			// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so a combined
			// expand and save ends in a save status, not EXPANDED.
			if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			}
			
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			return;
		} else {
			return;
		}

	}
	
}
