package com.melsaza.songs.devpersia;

/**
 * SKELETON (to be written).
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String from, String to, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteListener deleteListener;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void merge(AudioCacheMap other) { }
	public CacheItem getItem(String uri) { return CacheItem.getEmptyItem(); }
	public boolean hasItem(String uri) { return false; }
	public CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
	public void setItemStatus(String uri, CacheItem.Status status) { }
	public void setItemPriority(String uri, int priority) { }
	public void setItemPriorityAndStatus(String uri, int priority, CacheItem.Status status) { }
	public void setItemKeep(String uri, boolean keep) { }
	public boolean isItemCached(String uri) { return false; }
	public String getItemPath(String uri) { return ""; }
	public void setItemPath(String uri, String path) { }
	public String createItemPath(String uri) { return ""; }
	public String getItemFileName(String uri) { return ""; }
	public String getCacheDirectory() { return ""; }
}
