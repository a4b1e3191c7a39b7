package com.melsaza.songs.devpersia;

/**
 * One entry of the download cache: the state of a remote track's download and its kept file.
 */
public class CacheItem {
	/**
	 * What the cache and the player are doing with an item.
	 */
	public enum Status {
		READY, NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * The keep flag: the download finished and its file is to be kept.
	 */
	public boolean cached;
	public Status status = Status.NONE;
	/**
	 * The file's name in the cache directory, "" while none was assigned.
	 */
	public String fileName = "";
	/**
	 * The full path of the downloaded file, "" while none was assigned.
	 */
	public String path = "";
	/**
	 * Higher priorities are kept longer when the map grows past its size.
	 */
	public int priority;

	/**
	 * The shared item that stands for "no such entry".
	 */
	public static CacheItem getEmptyItem() {
		return EMPTY;
	}
}
