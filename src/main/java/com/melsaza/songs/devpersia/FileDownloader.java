package com.melsaza.songs.devpersia;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one queued intent at a time on a worker
 * thread, and reports by local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR)
 * that carry back the request's URI, path, cache file name and autoplay extras. A CANCEL intent
 * is seen in onStartCommand, ahead of the queue: it stops the running download of its URI and
 * skips the queued ones requested before it; a partial file is removed.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.melsaza.songs.devpersia.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = "com.melsaza.songs.devpersia.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.melsaza.songs.devpersia.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "com.melsaza.songs.devpersia.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.melsaza.songs.devpersia.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.melsaza.songs.devpersia.FileDownloader.broadcast.ERROR";
	private static final String EXTRA_FROM_URI = "com.melsaza.songs.devpersia.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.melsaza.songs.devpersia.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.melsaza.songs.devpersia.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.melsaza.songs.devpersia.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.melsaza.songs.devpersia.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = "com.melsaza.songs.devpersia.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.melsaza.songs.devpersia.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_TIMESTAMP = "com.melsaza.songs.devpersia.extra.TIMESTAMP";
	private static final String EXTRA_PROGRESS_BYTES = "com.melsaza.songs.devpersia.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.melsaza.songs.devpersia.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.melsaza.songs.devpersia.extra.ERROR_MESSAGE";
	private static final int TIMEOUT_MILLIS = 30000;

	/**
	 * URI to the time of its latest CANCEL request; a download requested at or before that time is
	 * cancelled. The entry goes when the CANCEL intent itself leaves the queue.
	 */
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (uri != null) {
				cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Every download queued before this request has been handled.
			if (uri != null) {
				cancels.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
			}
			return;
		}
		String path = intent.getStringExtra(EXTRA_TO_PATH);
		if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
			broadcastError(intent, "Nothing to download");
			return;
		}
		if (isCancelled(intent)) {
			broadcast(result(intent, BROADCAST_CANCELLED));
			return;
		}
		broadcast(result(intent, BROADCAST_DOWNLOADING));
		File file = new File(path);
		String error = null;
		boolean cancelled = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null && accept.length() > 0) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (code != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + code + " " + uri;
			} else if (refused != null && refused.contains(type)) {
				error = "Unacceptable type " + type + ": " + uri;
			} else {
				cancelled = copy(intent, connection, file);
			}
		} catch (IOException | RuntimeException e) {
			error = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (error != null || cancelled) {
			file.delete();
		}
		if (error != null) {
			broadcastError(intent, error);
		} else if (cancelled) {
			broadcast(result(intent, BROADCAST_CANCELLED));
		} else {
			broadcast(result(intent, BROADCAST_DOWNLOADED));
		}
	}

	/**
	 * Writes the body to the file with PROGRESS broadcasts about every percent (or 64 KB when the
	 * size is unknown). Returns true if a CANCEL stopped it.
	 */
	private boolean copy(Intent intent, HttpURLConnection connection, File file) throws IOException {
		long total = connection.getContentLengthLong();
		long step = total > 0 ? Math.max(total / 100, 1) : 65536;
		long bytes = 0;
		long reported = 0;
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		byte[] buffer = new byte[8192];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				if (isCancelled(intent)) {
					return true;
				}
				out.write(buffer, 0, n);
				bytes += n;
				if (bytes - reported >= step) {
					reported = bytes;
					broadcast(result(intent, BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, bytes)
							.putExtra(EXTRA_TOTAL_BYTES, total));
				}
			}
		}
		return isCancelled(intent);
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancels.get(intent.getStringExtra(EXTRA_FROM_URI));
		return cancelTime != null && intent.getLongExtra(EXTRA_TIMESTAMP, 0L) <= cancelTime;
	}

	/**
	 * A result broadcast carrying back the request's URI, path, cache file name and autoplay
	 * extras.
	 */
	private Intent result(Intent request, String action) {
		Intent i = new Intent(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
		i.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
		i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
		i.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		PendingIntent autoplay = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
		if (autoplay != null) {
			i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
		}
		return i;
	}

	private void broadcastError(Intent request, String message) {
		broadcast(result(request, BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}
}
