package com.melsaza.songs.devpersia;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its Shoutcast server's /7.html page, on the stream's host
 * and port, and hands it to the callback on the UI thread. On a failure the callback hears the
 * error and the info dialog opens with the track's title and description alone.
 */
public class UrlMetadataTask extends MetadataTask<String> {
	/** The page is one short line; a server that answers with the stream itself is not read on. */
	private static final int MAX_CHARS = 8192;
	private static final int TIMEOUT_MILLIS = 10000;

	private final TrackInfoRequest.Callback callback;
	private ShoutcastInfo info;
	private String errorContent;
	private int errorCode;

	public UrlMetadataTask(TrackInfoRequest.Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... params) {
		String streamUri = params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUri);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				fail(streamUri, -3);
				return null;
			}
			StringBuilder body = new StringBuilder();
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				char[] buffer = new char[1024];
				int n;
				while (body.length() < MAX_CHARS && (n = reader.read(buffer)) > 0) {
					body.append(buffer, 0, n);
				}
			}
			info = parse(body.toString());
			if (info == null) {
				fail(streamUri, -1);
			}
		} catch (IOException e) {
			fail(e.getMessage(), -2);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	private void fail(String content, int code) {
		errorContent = content;
		errorCode = code;
	}

	/**
	 * Reads the page's one line (tags stripped): current listeners, stream status, peak, max,
	 * unique listeners, bitrate, song title (which may itself hold commas); null when the page
	 * is not such a line.
	 */
	static ShoutcastInfo parse(String html) {
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}

	/**
	 * Runs on the UI thread, and not at all once the task is cancelled.
	 */
	@Override
	protected void onPostExecute(Void result) {
		if (info != null) {
			callback.onTrackInfo(info);
			return;
		}
		callback.onError(errorContent, errorCode);
		if (callback instanceof Audio509762_ShoutcastMetadata) {
			Audio509762_ShoutcastMetadata screen = (Audio509762_ShoutcastMetadata) callback;
			new Audio509762_NoShoutcastMetadata(screen.owner, screen.item).run();
		}
	}
}
