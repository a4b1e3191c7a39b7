package com.melsaza.songs.devpersia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stores a finished download (KEY uri, PATH) into the cache map of AUDIO_CACHE_FILENAME, a map
 * that is not current: the registered one, else the one in its file (registered then). The item
 * is kept, DOWNLOADED and given the path, the map is saved, and SAVED or ERROR is broadcast with
 * KEY, PATH, FILENAME and the incoming extras (AUTOPLAY, AUTOPLAY_INTENT). It is started as a
 * foreground service, so it shows a small notification while it works.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.melsaza.songs.devpersia.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_SAVED = "com.melsaza.songs.devpersia.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.melsaza.songs.devpersia.AudioCacheUpdater.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.melsaza.songs.devpersia.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_FILENAME = "com.melsaza.songs.devpersia.extra.FILENAME";
	private static final String EXTRA_KEY = "com.melsaza.songs.devpersia.extra.KEY";
	private static final String EXTRA_PATH = "com.melsaza.songs.devpersia.extra.PATH";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			stopForeground(true);
			return;
		}
		String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		boolean saved = false;
		if (name != null && name.length() > 0 && key != null && key.length() > 0 && path != null
				&& path.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(name);
				if (map == null) {
					try {
						map = AudioCacheLoader.load(this, name);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
					}
					AudioCacheService.registerCache(name, map);
				}
				map.setItemPath(key, path);
				map.setItemKeep(key, true);
				map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
				AudioCacheSaver.save(this, name, map);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		Bundle extras = intent.getExtras();
		if (extras != null) {
			i.putExtras(extras);
		}
		i.putExtra(EXTRA_FILENAME, name);
		i.putExtra(EXTRA_KEY, key);
		i.putExtra(EXTRA_PATH, path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		stopForeground(true);
	}
}
