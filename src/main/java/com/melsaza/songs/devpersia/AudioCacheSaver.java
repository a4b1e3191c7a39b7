package com.melsaza.songs.devpersia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME (AudioCacheService.getCache) to the app's private
 * file of that name, on a worker thread, and broadcasts SAVED or ERROR with FILENAME. It is
 * started as a foreground service, so it shows a small notification while it works.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "com.melsaza.songs.devpersia.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.melsaza.songs.devpersia.AudioCacheSaver.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.melsaza.songs.devpersia.extra.FILENAME";
	private static final String NOTIFICATION_CHANNEL = "audio_cache";
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
		AudioCacheMap map = AudioCacheService.getCache(name);
		boolean saved = false;
		if (map != null) {
			try {
				save(this, name, map);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		stopForeground(true);
	}

	/**
	 * Writes the map to the private file name.
	 */
	static void save(Context context, String name, AudioCacheMap map) throws IOException {
		try (DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
			map.write(out);
		}
	}

	/**
	 * The quiet notification of the cache helpers, on AudioCacheService's "audio_cache" channel.
	 */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true).setShowWhen(false).build();
	}
}
