package com.melsaza.songs.devpersia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound. The track (a bundled asset, the
 * cached download or the remote file) is copied into the public folder for that kind of sound,
 * registered with the media store and made the default of its type. RINGTONE_SET is broadcast
 * when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	static final String EXTRA_AUDIO_ITEM = "com.melsaza.songs.devpersia.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.melsaza.songs.devpersia.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
	static final String EXTRA_RINGTONE_TYPE = "com.melsaza.songs.devpersia.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.melsaza.songs.devpersia.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.melsaza.songs.devpersia.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = BROADCAST_ERROR;
		if (intent != null) {
			AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
			String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
			int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
			try {
				if (item != null && !item.type.isLiveStream()) {
					File file = copyTrack(item, folder, getPublicDirectory(type));
					RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
					action = BROADCAST_RINGTONE_SET;
				}
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "Could not set the tone", e);
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * The public folder on external storage for the kind of sound.
	 */
	private static File getPublicDirectory(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				name = Environment.DIRECTORY_ALARMS;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return Environment.getExternalStoragePublicDirectory(name);
	}

	/**
	 * Copies the track into the folder under its own file name; a partly written copy is removed.
	 */
	private File copyTrack(AudioItem item, String folder, File dir) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			throw new IOException("No file name in " + item.uri);
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot make " + dir);
		}
		File file = new File(dir, name);
		try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		}
		return file;
	}

	/**
	 * Opens the bundled asset (folder "" is the assets root), the cached download, or the remote file.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(item.getAssetPath(folder));
		}
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
		String cachedPath = cache != null ? cache.getCachedPath(item.uri) : null;
		if (cachedPath != null) {
			return new FileInputStream(cachedPath);
		}
		URLConnection connection = new URL(item.uri).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		return connection.getInputStream();
	}

	/**
	 * Adds the file to the media store as a sound of the type; the file's own URI when the store
	 * gives or takes none.
	 */
	private Uri register(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri = null;
		try {
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
		} catch (IllegalArgumentException | SecurityException e) {
			// A media store that takes no file paths (scoped storage) keeps no entry for it.
			Log.w(TAG, "Not registered: " + path, e);
		}
		return uri != null ? uri : Uri.fromFile(file);
	}
}
