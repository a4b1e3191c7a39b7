package com.melsaza.songs.devpersia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer: bundled assets, downloads kept in the
 * audio cache, or remote files streamed. Started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions and bound (START) by the screens, it reports its state by local broadcasts. All state
 * is changed on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.melsaza.songs.devpersia.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.melsaza.songs.devpersia.audio.action.PAUSE";
	static final String ACTION_STOP = "com.melsaza.songs.devpersia.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.melsaza.songs.devpersia.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.melsaza.songs.devpersia.audio.action.NEXT";
	static final String BROADCAST_STATE_CHANGED = "com.melsaza.songs.devpersia.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.melsaza.songs.devpersia.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.melsaza.songs.devpersia.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.melsaza.songs.devpersia.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.melsaza.songs.devpersia.broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = "com.melsaza.songs.devpersia.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.melsaza.songs.devpersia.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.melsaza.songs.devpersia.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.melsaza.songs.devpersia.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.melsaza.songs.devpersia.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.melsaza.songs.devpersia.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.melsaza.songs.devpersia.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.melsaza.songs.devpersia.extra.ERROR_MESSAGE";
	/** The cache whose downloads are played from their files. */
	static final String CACHE_FILE = "audio_cache.dat";
	/** Failed remote tracks are prepared again this many times before the error is reported. */
	private static final int MAX_RETRIES = 2;

	/** The running instance, for the playlist manager's static calls. */
	private static volatile AudioService instance;

	/** Failed tries of the current track; the screens reset it before each request. */
	public int retryCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private boolean streaming;
	private int playerType;
	/** A PLAY request waiting for its playlist, carried out while autoStart stays set. */
	private Intent pendingPlay;
	private boolean autoStart;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		release();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the requested track; a request for a playlist this service does not hold has the
	 * playlist loaded first (see onPlaylistLoaded).
	 */
	private void play(Intent intent) {
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			pendingPlay = intent;
			autoStart = true;
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (load != null) {
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					pendingPlay = null;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (!playlist.isValidIndex(index)) {
			if (!intent.hasExtra(EXTRA_TRACK_INDEX) && state == State.Paused) {
				resume();
				return;
			}
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		if (state == State.Paused && AudioItem.isSame(currentItem, playlist.getItem(index))) {
			resume();
			return;
		}
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	/**
	 * Starts preparing the playlist's current track.
	 */
	private void playCurrent() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			stop();
			return;
		}
		release();
		currentItem = item;
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		setState(State.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
			String cachedPath = item.isRemote() && cache != null ? cache.getCachedPath(item.uri) : null;
			if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				streaming = item.isRemote();
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			player.start();
			setState(State.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		retryCount = 0;
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			if (currentItem != null && currentItem.isRemote() && retryCount < MAX_RETRIES) {
				retryCount++;
				playCurrent();
			} else {
				fail();
			}
		}
		return true;
	}

	/**
	 * Stops, then reports the track that could not be played.
	 */
	private void fail() {
		String title = currentItem != null ? currentItem.title : "";
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title)));
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void resume() {
		if (state == State.Paused) {
			player.start();
			setState(State.Playing);
		}
	}

	private void stop() {
		release();
		currentItem = null;
		streaming = false;
		if (state != State.Stopped) {
			setState(State.Stopped);
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Takes a new copy of a playlist: the one a waiting PLAY request asked for, or the one being
	 * played, keeping the playing track current.
	 */
	private void takePlaylist(Playlist newPlaylist, boolean loaded) {
		Intent request = pendingPlay;
		if (loaded && autoStart && request != null
				&& newPlaylist.id != null && newPlaylist.id.equals(request.getStringExtra(EXTRA_PLAYLIST_ID))) {
			pendingPlay = null;
			autoStart = false;
			playlist = newPlaylist;
			play(request);
		} else if (playlist != null && playlist != newPlaylist && playlist.matches(newPlaylist)) {
			if (currentItem != null) {
				for (int i = 0; i < newPlaylist.getCount(); i++) {
					if (AudioItem.isSame(currentItem, newPlaylist.getItem(i))) {
						newPlaylist.setCurrentIndex(i);
						break;
					}
				}
			}
			playlist = newPlaylist;
		}
	}

	private static void handOver(final Playlist playlist, final boolean loaded) {
		final AudioService service = instance;
		if (service != null && playlist != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(playlist, loaded);
				}
			});
		}
	}

	/**
	 * The playlist manager has loaded a playlist (called on its worker thread).
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist, true);
	}

	/**
	 * The playlist manager has expanded a playlist (called on its worker thread).
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist, false);
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * A track is prepared while it plays or is paused.
	 */
	public boolean isPrepared() {
		return state == State.Playing || state == State.Paused;
	}

	/**
	 * Playing a remote track that is not in the cache.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * false drops a PLAY request still waiting for its playlist.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The position in the prepared track, -1 when there is none.
	 */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The length of the prepared track, -1 when there is none.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
		}
	}

	/**
	 * The current track's title, "" when there is none.
	 */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
