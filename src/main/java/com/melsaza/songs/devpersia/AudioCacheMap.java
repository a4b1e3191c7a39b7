package com.melsaza.songs.devpersia;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's records: a URI-keyed map of CacheItems, kept in insertion order. Each
 * change of an item's status or keep flag is reported to statusListener. Past maxSize entries the
 * lowest-priority items that are not playing or downloading are dropped, and their files deleted
 * and reported to deleteListener. Methods may be called from any thread; the listeners are called
 * outside the map's lock. The map is written and read by AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater with write and read.
 */
public class AudioCacheMap {
	/**
	 * Told of each file the map deletes when it drops an item: from is the item's URI, to its path.
	 */
	public interface DeleteListener {
		void onDelete(String from, String to, boolean success);
	}

	/**
	 * A shared placeholder for "no map"; nothing is stored in it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FORMAT_VERSION = 1;
	private static final String CACHE_DIRECTORY = "Android/data/com.melsaza.songs.devpersia/files/audio_cache";

	public volatile StatusListener statusListener;
	public volatile DeleteListener deleteListener;
	private final int maxSize;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * Adds the other map's entries to this one. For a URI in both, the other's entry wins unless
	 * only this map's entry is kept (cached), so a kept file is never forgotten.
	 */
	public void merge(AudioCacheMap other) {
		if (other == null || other == this) {
			return;
		}
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				entries.add(new AbstractMap.SimpleEntry<>(e.getKey(), copy(e.getValue())));
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : entries) {
				CacheItem mine = items.get(e.getKey());
				if (mine == null || !mine.cached || e.getValue().cached) {
					items.put(e.getKey(), e.getValue());
				}
			}
		}
		trim(null);
	}

	/**
	 * The live item of the URI, or CacheItem.getEmptyItem() when there is none.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item : CacheItem.getEmptyItem();
	}

	public synchronized boolean hasItem(String uri) {
		return uri != null && items.containsKey(uri);
	}

	public CacheItem.Status getStatus(String uri) {
		return getItem(uri).status;
	}

	/**
	 * Creates the item if needed and reports the status if it changed.
	 */
	public void setItemStatus(String uri, CacheItem.Status status) {
		setItemPriorityAndStatus(uri, null, status);
	}

	/**
	 * Changes the priority of an existing item; a URI without an item is ignored.
	 */
	public synchronized void setItemPriority(String uri, int priority) {
		CacheItem item = uri != null ? items.get(uri) : null;
		if (item != null) {
			item.priority = priority;
		}
	}

	public void setItemPriorityAndStatus(String uri, int priority, CacheItem.Status status) {
		setItemPriorityAndStatus(uri, Integer.valueOf(priority), status);
	}

	private void setItemPriorityAndStatus(String uri, Integer priority, CacheItem.Status status) {
		if (uri == null || uri.length() == 0 || status == null) {
			return;
		}
		boolean created;
		boolean changed;
		synchronized (this) {
			created = !items.containsKey(uri);
			CacheItem item = obtain(uri);
			if (priority != null) {
				item.priority = priority;
			}
			changed = item.status != status;
			item.status = status;
		}
		if (created) {
			trim(uri);
		}
		if (changed) {
			report(uri, status);
		}
	}

	/**
	 * Sets the keep flag, creating the item when keep is set, and reports a change with the item's
	 * status.
	 */
	public void setItemKeep(String uri, boolean keep) {
		if (uri == null || uri.length() == 0) {
			return;
		}
		boolean created;
		CacheItem.Status status = null;
		synchronized (this) {
			created = !items.containsKey(uri);
			if (created && !keep) {
				return;
			}
			CacheItem item = obtain(uri);
			if (item.cached != keep) {
				item.cached = keep;
				status = item.status;
			}
		}
		if (created) {
			trim(uri);
		}
		if (status != null) {
			report(uri, status);
		}
	}

	public boolean isItemCached(String uri) {
		return getItem(uri).cached;
	}

	/**
	 * The path of the item's kept download while its file exists, else null.
	 */
	public String getCachedPath(String uri) {
		if (!isItemCached(uri)) {
			return null;
		}
		String path = getItemPath(uri);
		return new File(path).exists() ? path : null;
	}

	/**
	 * The item's file path. A key that is not in the map (such as an item's file name) gives that
	 * name's path in the cache directory.
	 */
	public String getItemPath(String uri) {
		CacheItem item;
		synchronized (this) {
			item = uri != null ? items.get(uri) : null;
		}
		if (item == null) {
			return new File(getCacheDirectory(), uri != null ? uri : "").getPath();
		}
		return pathOf(item);
	}

	/**
	 * Stores the path and its file name, creating the item if needed.
	 */
	public void setItemPath(String uri, String path) {
		if (uri == null || uri.length() == 0) {
			return;
		}
		boolean created;
		synchronized (this) {
			created = !items.containsKey(uri);
			CacheItem item = obtain(uri);
			item.path = path != null ? path : "";
			item.fileName = path != null ? new File(path).getName() : "";
		}
		if (created) {
			trim(uri);
		}
	}

	/**
	 * A new path in the cache directory named after the URI's last segment, made unique by a
	 * number before the extension while a file or another item has the name.
	 */
	public synchronized String createItemPath(String uri) {
		String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		if (name.length() == 0 || name.startsWith(".")) {
			name = "audio" + name;
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File dir = new File(getCacheDirectory());
		File file = new File(dir, name);
		for (int n = 1; file.exists() || isNameTaken(file.getName()); n++) {
			file = new File(dir, base + "-" + n + ext);
		}
		return file.getPath();
	}

	public String getItemFileName(String uri) {
		return getItem(uri).fileName;
	}

	/**
	 * The audio_cache folder of the app's directory on external storage.
	 */
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY).getPath();
	}

	/**
	 * Writes every item: URI, keep flag, status, file name, path and priority.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(FORMAT_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeBoolean(item.cached);
			out.writeUTF(item.status.name());
			out.writeUTF(item.fileName);
			out.writeUTF(item.path);
			out.writeInt(item.priority);
		}
		out.flush();
	}

	/**
	 * Reads a map that write wrote, with no listeners.
	 */
	static AudioCacheMap read(DataInputStream in, int maxSize) throws IOException {
		if (in.readInt() != FORMAT_VERSION) {
			throw new IOException("Unknown audio cache format");
		}
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		for (int count = in.readInt(); count > 0; count--) {
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			item.cached = in.readBoolean();
			try {
				item.status = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				item.status = CacheItem.Status.NONE;
			}
			item.fileName = in.readUTF();
			item.path = in.readUTF();
			item.priority = in.readInt();
			map.items.put(uri, item);
		}
		return map;
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private boolean isNameTaken(String name) {
		for (CacheItem item : items.values()) {
			if (name.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	private String pathOf(CacheItem item) {
		if (item.path.length() > 0) {
			return item.path;
		}
		return item.fileName.length() > 0 ? new File(getCacheDirectory(), item.fileName).getPath() : "";
	}

	private void report(String uri, CacheItem.Status status) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	/**
	 * Drops the lowest-priority items (the oldest first among equals) that are not playing or
	 * downloading, but never keep, until at most maxSize remain, then deletes their files.
	 */
	private void trim(String keep) {
		List<String> uris = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		synchronized (this) {
			while (items.size() > maxSize) {
				String victim = null;
				CacheItem lowest = null;
				for (Map.Entry<String, CacheItem> e : items.entrySet()) {
					CacheItem item = e.getValue();
					if (!e.getKey().equals(keep) && !isBusy(item.status)
							&& (lowest == null || item.priority < lowest.priority)) {
						victim = e.getKey();
						lowest = item;
					}
				}
				if (victim == null) {
					break;
				}
				items.remove(victim);
				uris.add(victim);
				paths.add(pathOf(lowest));
			}
		}
		for (int i = 0; i < uris.size(); i++) {
			String path = paths.get(i);
			File file = new File(path);
			if (path.length() > 0 && file.isFile()) {
				boolean success = file.delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDelete(uris.get(i), path, success);
				}
			}
		}
	}

	private static boolean isBusy(CacheItem.Status status) {
		return status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING
				|| status == CacheItem.Status.PAUSED || status == CacheItem.Status.QUEUED
				|| status == CacheItem.Status.DOWNLOADING;
	}

	private static CacheItem copy(CacheItem from) {
		CacheItem item = new CacheItem();
		item.cached = from.cached;
		item.status = from.status;
		item.fileName = from.fileName;
		item.path = from.path;
		item.priority = from.priority;
		return item;
	}
}
