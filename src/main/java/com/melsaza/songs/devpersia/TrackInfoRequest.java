package com.melsaza.songs.devpersia;

/**
 * A request for a live stream's status.
 */
public final class TrackInfoRequest {
	private TrackInfoRequest() {
	}

	/**
	 * Receives the stream's status, or an error: the content or message, and a negative code
	 * (-1 not a status page, -2 no connection, -3 an HTTP error).
	 */
	public interface Callback {
		void onTrackInfo(ShoutcastInfo info);

		void onError(String content, int errorCode);
	}
}
