package com.melsaza.songs.devpersia;

/**
 * What the player asks of the download cache.
 */
public interface AudioCacheApi {
	void setItemPriority(String uri, int priority);

	void setItemPriorityAndStatus(String uri, int priority, CacheItem.Status status);

	void setItemStatus(String uri, CacheItem.Status status);

	boolean downloadDefault(String from);
}
