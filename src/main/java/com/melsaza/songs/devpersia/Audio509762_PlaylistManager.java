/*
 * An IntentService that loads, expands and saves the playlist on its worker thread, one intent at
 * a time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so other components can read it through getStatus and
 * the is-helpers. The loaded or expanded playlist sits in a static field shared by the process.
 * Expand and save read that field, so a load or setCurrentPlaylist must happen first. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets a flag and cancels the
 * running loader or expander while the worker is busy.
 */
package com.melsaza.songs.devpersia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio509762_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy change its state on the main thread while the
	 * worker thread is using it.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The last status set. It goes into error and not-loaded broadcasts as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by the whole process. It is set by successful load and expand broadcasts and by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel intent and never cleared in this class.
	 */
	private volatile boolean cancelled;

	/**
	 * Preferences file that holds the last status name under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.melsaza.songs.devpersia.Audio509762.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.melsaza.songs.devpersia.Audio509762.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.melsaza.songs.devpersia.Audio509762.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.melsaza.songs.devpersia.Audio509762.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.melsaza.songs.devpersia.Audio509762.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED =
		"com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED =
		"com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
		"com.melsaza.songs.devpersia.Audio509762.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the action names, so getActionPrefix does not cover
	 * them.
	 */
	private static final String EXTRA_FILENAME = "com.melsaza.songs.devpersia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.melsaza.songs.devpersia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.melsaza.songs.devpersia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.melsaza.songs.devpersia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.melsaza.songs.devpersia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.melsaza.songs.devpersia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.melsaza.songs.devpersia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.melsaza.songs.devpersia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.melsaza.songs.devpersia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio509762_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio509762_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file, so it is not marked cancelled. An
		// expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.state == Playlist.Loader.State.PENDING ||
								   loader.state == Playlist.Loader.State.RUNNING)) {
				loader.state = Playlist.Loader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.state == Playlist.Expander.State.PENDING ||
								 expander.state == Playlist.Expander.State.RUNNING)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				String filename;
				Playlist playlist;
				long maxAgeMillis;

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				playlist = null;

				// By default we keep playlists up to 24 hours old
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A missing or empty filename is reported as ERROR_LOADING. With a null filename,
				// the error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after the load returns. Any cancel, including an
				// expander's, overrides the status loadPlaylist set with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist means the file was missing, stale or unreadable. The not-loaded
				// broadcast carries the status that explains which, such as STALE or NOT_FOUND.
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				}
				else {
					broadcastNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist;
				Playlist expandedPlaylist;
				Resources resources;
				int filenamesId, titlesId, descriptionsId, trackTypesId;
				String filename;
				boolean saveAfterExpanding;

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the static current playlist, not from anything in the
				// intent.
				playlist = Audio509762_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is captured up front so every later error broadcast can carry it.
				final String playlistId = playlist.id;
				// The four array resource ids default to 0, so callers must pass real ids. The
				// arrays are read as parallel lists.
				filenamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename leaves the flag as sent, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = "".equals(filename) ? false :
									 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final String[] filenames;
				final String[] titles;
				final String[] descriptions;
				final String[] trackTypes;

				// A service already cancelled reports CANCELLED_EXPANDING and does no work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
				}
				else if (playlist != null) {
					resources = getResources();
					if (resources == null) {
						expandedPlaylist = null;
					}
					else {
						// The expander is stored in the field so a cancel from onStartCommand or
						// onDestroy can reach it mid-expand.
						expander = new Playlist.Expander(playlist.id, playlist.name);
						if (expander != null) {
							filenames = resources.getStringArray(filenamesId);
							titles = resources.getStringArray(titlesId);
							descriptions = resources.getStringArray(descriptionsId);
							trackTypes = resources.getStringArray(trackTypesId);
							// Copying index, repeat mode, shuffle mode and position carries the
							// playback state into the expanded playlist.
							expander.currentIndex = playlist.currentIndex;
							expander.repeatMode = playlist.repeatMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.position = playlist.position;
							expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
						else {
							expandedPlaylist = null;
						}
					}
				}
				else {
					expandedPlaylist = null;
				}

				// A request that arrived cancelled has been reported above.
				if (!cancelled && expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				String filename;
				Playlist playlist;

				// Saves the static current playlist. A null playlist or filename is reported by
				// savePlaylist as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				playlist = Audio509762_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null whenever there is no fresh playlist, with the status saying why. The loader is
	 * stored in the field so a cancel can mark it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist;
		long currentTimeMillis;

		loader = new Playlist.Loader();
		playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// Statuses recorded here, including FAILED and stale loads, can later be replaced
				// with CANCELLED_LOADING in onHandleIntent.
				if (loader.state == Playlist.Loader.State.FAILED) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.state == Playlist.Loader.State.FAILED) {
					return playlist;
				}
				// A maxAgeMillis of 0, as createLoadIntent sends, turns off the age check. A save
				// time in the future also counts as stale. For example, with the one-day default
				// of 86,400,000 ms, a file saved 25 hours earlier is 90,000,000 ms old, which
				// makes it STALE.
				if (maxAgeMillis > 0 && (currentTimeMillis - loader.savedAtMillis < 0 ||
					currentTimeMillis - loader.savedAtMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// AudioService is told here, but currentPlaylist is only set later, by
				// broadcastLoaded.
				playlist = new Playlist(loader, this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Every failure broadcast from this method carries the filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced with one wrapping the playlist. While the status is SAVING,
		// onDestroy leaves it running.
		loader = new Playlist.Loader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			// SAVED and its broadcast follow only a save that did not throw.
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.Loader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf() with no start id stops the service even with intents still queued,
				// and onDestroy then runs.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each status change is mirrored to preferences with a synchronous commit, so readers in other
	 * components see it straight away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been saved. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences sharedPreferences;
		PlaylistStatus playlistStatus;
		String value;

		playlistStatus = PlaylistStatus.UNKNOWN;
		sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME,
																Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			value = sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(value);
		}

		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus =
			getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
			   playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * SAVING or EXPANDING can be mid-write, since expanding may end in a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus playlistStatus =
			getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
			   playlistStatus == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancel from a failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(final Playlist playlist,
								 final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before broadcasting, so receivers can read it through
			// getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the playlist becomes current before receivers hear of it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 accepts a saved playlist of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context,
								   Audio509762_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Prefix of the action and broadcast names used by this service.
	 */
	public static String getActionPrefix() {
		// This prefix matches the action and broadcast names but not the extra keys.
		return "com.melsaza.songs.devpersia.Audio509762.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		// Lets callers supply the playlist that later expand and save intents will use.
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
