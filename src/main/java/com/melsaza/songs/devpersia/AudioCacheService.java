/*
 * Keeps a bounded map of audio items keyed by URI, and has helper services download files and
 * save, load or update cache maps. Requests arrive as start intents or through the AudioCacheApi
 * methods. Download, save, load and update jobs go to separate services by intent. Their results
 * come back as local broadcasts caught by four inner receivers, which update item status and send
 * public events. The active map and its filename live in cache and currentFile, while a static
 * registry holds maps by filename. A count of active downloads keeps the service in the foreground
 * until the last tracked download ends, then starts a save if anything changed.
 */
package com.melsaza.songs.devpersia;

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

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Public events this service sends through LocalBroadcastManager; listeners must register with
	 * the same local manager, since these never leave the process.
	 */
	static final String BROADCAST_ALREADY_IN_CACHE = "com.melsaza.songs.devpersia.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String BROADCAST_DELETED = "com.melsaza.songs.devpersia.AudioCache.broadcast.DELETED";
	static final String BROADCAST_DOWNLOADED = "com.melsaza.songs.devpersia.AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_DOWNLOADING = "com.melsaza.songs.devpersia.AudioCache.broadcast.DOWNLOADING";
	static final String BROADCAST_ERROR = "com.melsaza.songs.devpersia.AudioCache.broadcast.ERROR";
	static final String BROADCAST_LOADED = "com.melsaza.songs.devpersia.AudioCache.broadcast.LOADED";
	static final String BROADCAST_SAVED = "com.melsaza.songs.devpersia.AudioCache.broadcast.SAVED";
	static final String BROADCAST_STATUS_CHANGE = "com.melsaza.songs.devpersia.AudioCache.broadcast.STATUS_CHANGE";
	static final String BROADCAST_CANCELLED = "com.melsaza.songs.devpersia.AudioCache.broadcast.CANCELLED";
	/**
	 * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted but do
	 * nothing beyond starting the service.
	 */
	static final String ACTION_START = "com.melsaza.songs.devpersia.AudioCache.action.START";
	static final String ACTION_SAVE_CACHE = "com.melsaza.songs.devpersia.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE = "com.melsaza.songs.devpersia.AudioCache.action.LOAD_CACHE";
	static final String ACTION_SET_ITEM = "com.melsaza.songs.devpersia.AudioCache.action.SET_ITEM";
	static final String ACTION_DOWNLOAD = "com.melsaza.songs.devpersia.AudioCache.action.DOWNLOAD";
	static final String ACTION_DELETE = "com.melsaza.songs.devpersia.AudioCache.action.DELETE";
	/**
	 * Sent to AudioCacheUpdater when a finished download belongs to a map other than the current
	 * one.
	 */
	private static final String ACTION_SET_DOWNLOADED = "com.melsaza.songs.devpersia.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String EXTRA_ERROR_MESSAGE = "com.melsaza.songs.devpersia.extra.ERROR_MESSAGE";
	static final String EXTRA_FILE = "com.melsaza.songs.devpersia.extra.FILE";
	static final String EXTRA_STATUS = "com.melsaza.songs.devpersia.extra.STATUS";
	static final String EXTRA_FILENAME = "com.melsaza.songs.devpersia.extra.FILENAME";
	static final String EXTRA_ONLY_IF_CHANGED = "com.melsaza.songs.devpersia.extra.ONLY_IF_CHANGED";
	static final String EXTRA_FROM_URI = "com.melsaza.songs.devpersia.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.melsaza.songs.devpersia.extra.TO_PATH";
	static final String EXTRA_AUTOPLAY = "com.melsaza.songs.devpersia.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.melsaza.songs.devpersia.extra.AUTOPLAY_INTENT";
	static final String EXTRA_OVERWRITE = "com.melsaza.songs.devpersia.extra.OVERWRITE";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.melsaza.songs.devpersia.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.melsaza.songs.devpersia.extra.KEY";
	static final String EXTRA_PATH = "com.melsaza.songs.devpersia.extra.PATH";
	static final String EXTRA_TIMESTAMP = "com.melsaza.songs.devpersia.extra.TIMESTAMP";
	static final String EXTRA_MERGE_AND_DELETE = "com.melsaza.songs.devpersia.extra.MERGE_AND_DELETE";
	/**
	 * Extras only passed to or read back from the helper services.
	 */
	private static final String EXTRA_ACCEPT_HEADER = "com.melsaza.songs.devpersia.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melsaza.songs.devpersia.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.melsaza.songs.devpersia.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.melsaza.songs.devpersia.extra.TOTAL_BYTES";
	/**
	 * Incoming events from the helper services, each group caught by its own receiver registered
	 * in onCreate.
	 */
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.melsaza.songs.devpersia.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.melsaza.songs.devpersia.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.melsaza.songs.devpersia.FileDownloader.broadcast.PROGRESS";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.melsaza.songs.devpersia.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.melsaza.songs.devpersia.FileDownloader.broadcast.ERROR";
	private static final String SAVER_BROADCAST_SAVED = "com.melsaza.songs.devpersia.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.melsaza.songs.devpersia.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.melsaza.songs.devpersia.AudioCacheSaver.broadcast.ERROR";
	private static final String LOADER_BROADCAST_LOADED = "com.melsaza.songs.devpersia.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.melsaza.songs.devpersia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED = "com.melsaza.songs.devpersia.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.melsaza.songs.devpersia.AudioCacheLoader.broadcast.ERROR";
	private static final String UPDATER_BROADCAST_SAVED = "com.melsaza.songs.devpersia.AudioCacheUpdater.broadcast.SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = "com.melsaza.songs.devpersia.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = "com.melsaza.songs.devpersia.AudioCacheUpdater.broadcast.ERROR";
	/**
	 * SharedPreferences file and key prefix for the not-found flags; a cache file named "a.cache"
	 * is stored under the key "notfound_a.cache".
	 */
	private static final String PREFS_NAME = "AudioCacheService";
	private static final String KEY_NOTFOUND_PREFIX = "notfound_";
	/**
	 * Passed as the first constructor argument to every AudioCacheMap this class creates.
	 */
	static final int MAX_CACHE_SIZE = 1024;
	private static final String ACCEPT_TYPE = "audio/*";

	/**
	 * Static, so registered maps outlive any single service instance; created on the first
	 * registerCache call with a non-empty name, as a ConcurrentHashMap that tolerates concurrent
	 * reads and writes.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;
	private static final String NOTIFICATION_CHANNEL = "audio_cache";

	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads started under the foreground notification: raised in
	 * showForegroundNotification, lowered as each tracked download finishes, is cancelled or
	 * fails, and clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * Filename of the cache map now in use; empty until switchCache sets it. Download requests
	 * carry it so that results can be matched back to a map.
	 */
	String currentFile = "";
	/**
	 * Filename of the save, and below of the load, now in flight; a second request for the same
	 * name is ignored until the matching receiver resets it to an empty string.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * A filename to load once the current save ends; cleared when that load starts.
	 */
	private String pendingFile = "";
	private StatusListener statusListener;
	/**
	 * Turns the map's deletion results into BROADCAST_DELETED, or into BROADCAST_ERROR with a
	 * message naming the target path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String from, String to, boolean success) {
			if (success) {
				broadcastDeleted(from, to);
			} else {
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
			}
		}
	};
	/**
	 * The active map. It is replaced by switchCache or a merge load and set to null in onDestroy,
	 * so each public accessor checks it for null first.
	 */
	AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
	/**
	 * Change and save stamps in milliseconds; a save is due only while the last change is newer,
	 * for example a change at 5000 after a save at 4000.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Pending downloads
	 */
	private Set<String> pendingDownloads;
	/**
	 * Installed on each map this service adopts. Every item status change stamps lastChangeTime,
	 * which is what lets saveIfChanged write later. It then rebroadcasts the change and forwards
	 * it to statusListener if one is set.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {

		@Override
		public void onStatusChanged(String uri, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(uri, status);
			if (statusListener != null)
				statusListener.onStatusChanged(uri, status);
		}
	};

	static int getMaxCacheSize() {
		return MAX_CACHE_SIZE;
	}

	/**
	 * Each call counts one more active download; startForeground with the same id updates the
	 * single notification instead of adding another.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Maps the filename to the cache in the shared registry, or removes the entry when cache is
	 * null; null or empty filenames are ignored.
	 */
	public static void registerCache(String file, AudioCacheMap cache) {
		if (file != null && file.length() > 0) {
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<>();
			if (cacheRegistry != null) {
				if (cache != null)
					cacheRegistry.put(file, cache);
				else
					cacheRegistry.remove(file);
			}
		}
	}

	/**
	 * Reports whether markNotFound flagged this filename, and false for an empty name. The
	 * filename must not be null, since its length is read first.
	 */
	static boolean wasNotFound(Context context, String filename) {
		boolean result = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getBoolean(KEY_NOTFOUND_PREFIX + filename, false);
			}
		}
		return result;
	}

	/**
	 * Starts AudioCacheSaver for the file unless a save of that same file is already in flight.
	 * The map is registered first, so getCache can find it under that filename while the save
	 * runs.
	 */
	private void startSaving(String file, AudioCacheMap cache) {
		if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			registerCache(file, cache);
			i.putExtra(EXTRA_FILENAME, file);
			savingFile = file;
			ContextCompat.startForegroundService(this, i);
		}
	}

	/**
	 * Returns the registered map for the filename, or null when the name is empty or unknown, or
	 * when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String file) {
		AudioCacheMap result = null;
		if (file != null && file.length() > 0 && cacheRegistry != null) result = cacheRegistry.get(file);
		return result;
	}

	/**
	 * Returns a new binder wrapping this instance on each bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(AudioCacheService.this);
	}

	/**
	 * Sets the not-found flag with apply, which writes to disk asynchronously; nothing here ever
	 * clears the flag.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putBoolean(KEY_NOTFOUND_PREFIX + filename, true);
					ed.apply();
				}
			}
		}
	}

	/**
	 * Sets up the notification channel, the active map and the four receivers; each receiver block
	 * runs only while its field is still null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from Android 8.0. The low-importance channel has no lights,
		// vibration or badge and hides the download notification on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);

		}
		// A missing map or the shared EMPTY map is replaced by a fresh one before the status
		// listener is installed, so the listener never lands on the shared placeholder.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
		cache.statusListener = cacheStatusListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starting from an empty name lets the first startSaving call pass its same-file
				// guard.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			filter.addAction(UPDATER_BROADCAST_CANCELLED);
			filter.addAction(UPDATER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are removed first, so no helper result reaches this instance during teardown.
	 * saveIfChanged then registers the map under currentFile before starting the saver, which
	 * keeps the map reachable after cache is set to null.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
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
		saveIfChanged();
		// Detaching the listeners stops a registered map from calling back into a destroyed
		// service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. A save or load without a filename falls back to
	 * currentFile, and a save flagged EXTRA_ONLY_IF_CHANGED runs only while hasChangedSinceSave
	 * holds. Returning START_NOT_STICKY means the system does not restart the service after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			//nothing
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String name = intent.getStringExtra(EXTRA_FILENAME);
			if ((name == null || name.length() == 0) && currentFile != null && currentFile.length() > 0) name = currentFile;
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) saveCurrent(name);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String name = intent.getStringExtra(EXTRA_FILENAME);
			if ((name == null || name.length() == 0) && currentFile != null && currentFile.length() > 0) name = currentFile;
			loadFile(name);
		} else if (action.equals(ACTION_SET_ITEM)) {
			//nothing
		} else if (action.equals(ACTION_DOWNLOAD)) {
			download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					(PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} else if (action.equals(ACTION_DELETE)) {
			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Saves the active map under currentFile only when a status change is newer than the last
	 * successful save.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaving(currentFile, cache);
		}
	}

	void saveCurrent(String file) {
		startSaving(file, cache);
	}

	@Override
	public void setItemPriority(String uri, int priority) {
		if (cache != null) cache.setItemPriority(uri, priority);
	}

	@Override
	public void setItemPriorityAndStatus(String uri, int priority, CacheItem.Status status) {
		if (cache != null) cache.setItemPriorityAndStatus(uri, priority, status);
	}

	@Override
	public void setItemStatus(String uri, CacheItem.Status status) {
		if (cache != null) cache.setItemStatus(uri, status);
	}

	/**
	 * status must not be null, since its enum name is what travels in EXTRA_STATUS.
	 */
	void broadcastStatusChange(String file, CacheItem.Status status) {
		Intent i = new Intent();
		i.setAction(BROADCAST_STATUS_CHANGE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(i);
	}

	void broadcastDownloaded(String from, String to) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, from);
		i.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(i);
	}

	void broadcastDownloading(String from, String to) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, from);
		i.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(i);
	}

	void broadcastSaved(String name) {
		Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, name);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * lastSaveTime advances only when the saver reports success for the file in flight, so a
	 * cancelled or failed save leaves this true.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Makes the map registered for filename the active one. If none is registered, a fresh empty
	 * map is created, registered and filled by a load. Otherwise the existing map gets this
	 * service's listeners and, when purge is true, is merged with the outgoing map first.
	 * currentFile is updated in both cases.
	 */
	void switchCache(String filename, boolean purge) {
		AudioCacheMap map = getCache(filename);
		if (map == null) {
			cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);
			loadFile(filename);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = cacheStatusListener;
			if (purge && cache != null && map != cache) {
				map.merge(cache);
			}
			cache = map;
		}
		currentFile = filename;
	}

	/**
	 * Built once and reused, so each progress update only changes text and progress;
	 * setOnlyAlertOnce keeps those updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already being downloaded, is already on disk, or a download was
	 * started; returns false for a null map, an empty URI or no connectivity.
	 */
	public boolean download(final String uri, boolean overwrite, boolean autoplay, PendingIntent intent) {
		boolean result;
		// Checked before anything else, so a repeated request never starts a second download or
		// raises the foreground count.
		if (isPendingDownload(uri)) return true;
		if (cache != null && uri != null && uri.length() > 0) {
			// Without overwrite, a cached item whose file still exists is only marked READY; if
			// the file is gone, it is downloaded again.
			if (!overwrite && cache.isItemCached(uri)) {
				String path = cache.getItemPath(uri);
				File f = new File(path);
				if (f.exists()) {
					cache.setItemStatus(uri, CacheItem.Status.READY);
					broadcastAlreadyCached(uri, path);
					return true;
				}
			}
			if (ConnectivityChecker.isConnected()) {
				cache.setItemStatus(uri, CacheItem.Status.QUEUED);
				// The directory is created before the item path is chosen, and the path is stored
				// on the item so the downloader and later lookups use the same file.
				new File(cache.getCacheDirectory()).mkdirs();
				String path = cache.createItemPath(uri);
				cache.setItemPath(uri, path);
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra(EXTRA_FROM_URI, uri);
				i.putExtra(EXTRA_TO_PATH, cache.getItemPath(uri));
				i.putExtra(EXTRA_ACCEPT_HEADER, ACCEPT_TYPE);
				i.putExtra(EXTRA_AUTOPLAY, autoplay);
				i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (intent != null) i.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
				// The downloader is always told not to overwrite, whatever the caller asked.
				i.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> types = new ArrayList<>();
				types.add("text/html");
				i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, types);
				// The notification goes up and the count rises before the downloader starts, so
				// even a quick finish finds a positive count to lower.
				Notification notification = getNotificationBuilder().setContentText("").build();
				showForegroundNotification(notification);
				startService(i);
				trackDownload(uri);
				result = true;
			} else result = false;
		} else result = false;
		return result;
	}

	/**
	 * The set is created when first needed and set back to null once emptied, so isPendingDownload
	 * must check for null.
	 */
	private void trackDownload(String uri) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(uri);
	}

	private void broadcastAlreadyCached(String from, String to) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ALREADY_IN_CACHE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, from);
		i.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public boolean downloadDefault(String from) {
		return download(from, false, false, null);
	}

	/**
	 * Deletes a cached item's file in the background and, on success, clears its keep flag, marks
	 * it READY and broadcasts the deletion. Needs a non-empty URI, a cached item and connectivity;
	 * returns true when these hold, even if the stored path is empty.
	 */
	public boolean deleteItem(final String uri) {
		boolean result;
		if (cache != null && uri != null && uri.length() > 0 && ConnectivityChecker.isConnected()
				&& cache.isItemCached(uri)) {
			String path = cache.getItemPath(uri);
			if (path != null && path.length() > 0) {
				File f = new File(path);
				if (f.exists()) {
					FileDeleteTask.DeleteResultCallback callback = new FileDeleteTask.DeleteResultCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cache.setItemKeep(uri, false);
								cache.setItemStatus(uri, CacheItem.Status.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					};
					// FileDeleteTask runs asynchronously, so success is decided in the callback,
					// not by this method's return value.
					new FileDeleteTask(callback).execute(path);
				} else {
					cache.setItemKeep(uri, false);
					cache.setItemStatus(uri, CacheItem.Status.READY);
				}
			}
			result = true;
		} else result = false;
		return result;
	}

	/**
	 * Falls back to the shared empty item when no map is active.
	 */
	public CacheItem getItem(String uri) {
		CacheItem result;
		if (cache != null) {
			result = cache.getItem(uri);
		} else result = CacheItem.getEmptyItem();
		return result;
	}

	public boolean hasItem(String uri) {
		boolean result;
		if (cache != null) {
			result = cache.hasItem(uri);
		} else result = false;
		return result;
	}

	public boolean isItemCached(String uri) {
		boolean result;
		if (cache != null) result = cache.isItemCached(uri);
		else result = false;
		return result;
	}

	public String getItemPath(String uri) {
		String result;
		if (cache != null) result = cache.getItemPath(uri);
		else result = "";
		return result;
	}

	public String getItemFileName(String uri) {
		String result;
		if (cache != null) result = cache.getItemFileName(uri);
		else result = "";
		return result;
	}

	public String getCacheDirectory() {
		String result;
		if (cache != null) result = cache.getCacheDirectory();
		else result = "";
		return result;
	}

	/**
	 * Starts AudioCacheLoader unless that name is already loading; loadingFile stays set until the
	 * loader reports back. If the name was waiting in pendingFile, the wait ends here.
	 */
	void loadFile(String name) {
		if (name != null && name.length() > 0 && !name.equals(loadingFile)) {
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra(EXTRA_FILENAME, name);
			loadingFile = name;
			startService(i);
			if (name.equals(pendingFile)) pendingFile = "";
		}
	}

	void broadcastLoaded(String name) {
		Intent i = new Intent();
		i.setAction(BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, name);
		broadcastManager.sendBroadcast(i);
	}

	void broadcastCancelled(String name) {
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, name);
		broadcastManager.sendBroadcast(i);
	}

	void broadcastDeleted(String from, String to) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, from);
		i.putExtra(EXTRA_TO_PATH, to);
		broadcastManager.sendBroadcast(i);
	}

	public void setItemKeep(String uri, boolean keep) {
		if (cache != null) cache.setItemKeep(uri, keep);
	}

	/**
	 * Error event with an empty file extra and no message.
	 */
	void broadcastError() {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(i);
	}

	void broadcastErrorMessage(String filename, String errorMessage) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		i.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * True only while the URI is in the pending set.
	 */
	boolean isPendingDownload(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Handles downloader events. An event applies when it is tagged with the current map's
	 * filename or its URI is in the active map. Other events are ignored, except that finished
	 * downloads are handed to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFile);
			// This test is a separate if, so a DOWNLOADING event then runs through the chain below
			// without matching any branch.
			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrentFile || cache.hasItem(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
						// Tracking here as well covers downloads started by another request, so
						// later events find them pending.
						trackDownload(uri);
						broadcastDownloading(uri, path);
					}
				}
			}
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrentFile || cache.hasItem(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// A downloaded item is marked keep before its status changes.
						cache.setItemKeep(uri, true);
						cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pIntent != null) {
								try {
									pIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						boolean callBroadcast;
						// Decided before the URI leaves the pending set; if checked afterwards, a
						// download from another map would never lower the count.
						if (isCurrentFile || isPendingDownload(uri)) callBroadcast = true;
						else callBroadcast = false;
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(uri, path);
						// Count example: two downloads raise it to 2. The first finish lowers it
						// to 1 and the notification stays. The second reaches 0, starts a save if
						// needed and leaves the foreground.
						if (callBroadcast) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs whenever the tag names another filename, whether or not the block above
					// matched.
					if (!isCurrentFile) {
						// The item belongs to another cache map: let the updater store it there
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && uri != null && !uri.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent i = new Intent(ACTION_SET_DOWNLOADED, null, getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// All downloader extras, including the autoplay ones, are copied,
								// then the key and path are set under the updater's names.
								i.putExtras(intent.getExtras());
							}
							i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
							i.putExtra(EXTRA_KEY, uri);
							i.putExtra(EXTRA_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			} else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrentFile || cache.hasItem(uri)) {
						long bytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						String text = "";
						// The notification shows only the last path segment, so /data/x/song.mp3
						// becomes song.mp3; a path without forward slashes is split at its last
						// backslash instead.
						if (path != null) {
							int slash = path.lastIndexOf('/');
							if (slash < 0) slash = path.lastIndexOf('\\');
							if (slash >= 0) {
								path = path.substring(slash + 1);
							}
							text = path;
						}
						Notification notification = getNotificationBuilder().setContentText(text)
								.setProgress((int) total, (int) bytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrentFile || cache.hasItem(uri)) {
						// As with a finished download, the count is lowered only for current-file
						// or pending downloads.
						cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
						if (isCurrentFile || isPendingDownload(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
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
			} else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrentFile || cache.hasItem(uri)) {
						cache.setItemStatus(uri, CacheItem.Status.ERROR);
						// A downloader message is rebroadcast without a file extra; without a
						// message, broadcastError sends an empty file.
						String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (msg != null && msg.length() > 0) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ERROR);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_ERROR_MESSAGE, msg);
							broadcastManager.sendBroadcast(i);
						} else broadcastError();
						if (isCurrentFile || isPendingDownload(uri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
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

	/**
	 * Acts only on results for the file now being saved. Each outcome clears savingFile so the
	 * next save is not blocked, then starts any load waiting in pendingFile. Only success advances
	 * lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (SAVER_BROADCAST_SAVED.equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				if (name != null && name.equals(savingFile)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(name);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				if (name != null && name.equals(savingFile)) {
					broadcastCancelled(name);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			} else if (SAVER_BROADCAST_ERROR.equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				if (name != null && name.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadFile(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A merge load folds the current map into the loaded one, adopts it
	 * and retires the loaded file; a plain load of currentFile becomes active through switchCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				if (name != null && name.length() > 0) {
					final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					boolean success = false;
					// A merge needs a name other than currentFile and a map registered under it;
					// otherwise success stays false and nothing else changes.
					if (merge) {
						if (name.length() > 0 && !name.equals(currentFile)) {
							AudioCacheMap map = getCache(name);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = cacheStatusListener;
								if (map != cache && cache != null) {
									map.merge(cache);
								}
								cache = map;
								// The adopted map is registered under currentFile, the name it
								// will be saved under. The merged file is then deleted from
								// internal storage, flagged as not found and dropped from the
								// registry.
								registerCache(currentFile, cache);
								File f = getFileStreamPath(name);
								final String path = f.getAbsolutePath();
								if (f.exists()) {
									FileDeleteTask.DeleteResultCallback callback =
											new FileDeleteTask.DeleteResultCallback() {
												@Override
												public void onResult(boolean success) {
												}
											};
									// The delete result is ignored.
									new FileDeleteTask(callback).execute(path);
								}
								markNotFound(AudioCacheService.this, name);
								if (name != null && name.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(name);
								}
								success = true;
							}
						}
					}
					if (success) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(name);
					} else if (!merge && name.equals(currentFile)) {
						// switchCache runs while loadingFile still equals name, so if no map was
						// registered, its loadFile call hits the same-name guard and no second
						// load starts.
						switchCache(name, true);
						if (name.equals(pendingFile)) pendingFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(name);
						loadingFile = "";
					}
					// Also clears the guard on the merge path, including a merge that failed.
					if (name.equals(loadingFile)) loadingFile = "";
				}
			} else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				if (name != null && name.equals(loadingFile)) {
					broadcastCancelled(name);
					loadingFile = "";
				}
			} else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				// For a merge, a missing file is only remembered as not found, with no error
				// broadcast.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) markNotFound(AudioCacheService
						.this, name);
				else if (name != null && name.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if (LOADER_BROADCAST_ERROR.equals(action)) {
				String name = intent.getStringExtra(EXTRA_FILENAME);
				// Errors during a merge load are not reported.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if (name != null && name.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the results of storing a download into another map. Success fires the autoplay
	 * intent if asked and always broadcasts the download. For URIs still pending, every outcome
	 * also removes them and lowers the active count, as the downloader receiver does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (UPDATER_BROADCAST_SAVED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent pIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pIntent != null) {
							// A CanceledException from send is swallowed, so a stale autoplay
							// intent does not stop the bookkeeping below.
							try {
								pIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, path);
					}
				}
			} else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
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
			} else if (UPDATER_BROADCAST_ERROR.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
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
