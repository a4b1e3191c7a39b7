package com.melsaza.songs.devpersia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the app's private cache file FILENAME into a new AudioCacheMap on a worker thread and
 * registers it under that name (AudioCacheService.registerCache). It broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_LOADED = "com.melsaza.songs.devpersia.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.melsaza.songs.devpersia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.melsaza.songs.devpersia.AudioCacheLoader.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.melsaza.songs.devpersia.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.melsaza.songs.devpersia.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String name = intent.getStringExtra(EXTRA_FILENAME);
		String action = BROADCAST_ERROR;
		if (name != null && name.length() > 0) {
			try {
				AudioCacheService.registerCache(name, load(this, name));
				action = BROADCAST_LOADED;
			} catch (FileNotFoundException e) {
				action = BROADCAST_FILE_NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, name);
		i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	/**
	 * Reads the private file name, as AudioCacheSaver wrote it, into a new map of the service's
	 * size.
	 */
	static AudioCacheMap load(Context context, String name) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
			return AudioCacheMap.read(in, AudioCacheService.getMaxCacheSize());
		}
	}
}
