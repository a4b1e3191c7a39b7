package com.melsaza.songs.devpersia;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A list of tracks with its current track, play position and the repeat and shuffle modes that
 * decide which track comes next. Built from the app's track arrays by an {@link Expander}, and
 * saved to and loaded from the app's private files as JSON by a {@link Loader}.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/**
	 * Why the playlist moves on: the user asked (MANUAL) or the track ended by itself (COMPLETED).
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String name;
	public String className;
	public String folder = "";
	public ArrayList<AudioItem> items = new ArrayList<>();
	public ArrayList<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public long modifiedTime;
	public AudioService.State playerState = AudioService.State.Stopped;
	public int currentIndex = -1;
	public int position;

	Playlist() {
	}

	/**
	 * The playlist a loader has read.
	 */
	public Playlist(Loader loader, Context context) {
		Playlist p = loader.playlist;
		if (p != null) {
			id = p.id;
			name = p.name;
			className = p.className;
			folder = p.folder;
			items = p.items;
			shuffleOrder = p.shuffleOrder;
			shuffleMode = p.shuffleMode;
			repeatMode = p.repeatMode;
			loadMode = p.loadMode;
			modifiedTime = p.modifiedTime;
			position = p.position;
			setCurrentIndex(p.currentIndex);
		}
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * The item at the index, or null when there is none.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Makes the index current; an index outside the list is ignored, -1 clears it.
	 */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the previous track; false when there is none.
	 */
	public boolean previous() {
		return step(-1);
	}

	/**
	 * Moves on by the repeat and shuffle modes; false when playback is to stop.
	 */
	public boolean advance(AdvanceReason reason) {
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	/**
	 * Moves one place along the play order (the shuffle order while shuffling), wrapping at
	 * either end only when all tracks repeat.
	 */
	private boolean step(int delta) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
		if (shuffling && (shuffleOrder == null || shuffleOrder.size() != count)) {
			shuffle();
		}
		int place = -1;
		if (isValidIndex(currentIndex)) {
			place = shuffling ? shuffleOrder.indexOf(currentIndex) : currentIndex;
		}
		if (place == -1) {
			place = 0;
		} else {
			place += delta;
			if (place < 0 || place >= count) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				place = (place + count) % count;
			}
		}
		currentIndex = shuffling ? shuffleOrder.get(place) : place;
		return true;
	}

	/**
	 * Makes a fresh random play order of all indexes.
	 */
	public void shuffle() {
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	/**
	 * The same playlist (same id), whatever its state.
	 */
	public boolean matches(Playlist other) {
		return other != null && ObjectUtils.areEqual(id, other.id);
	}

	/**
	 * Playlists are compared and swapped on the main thread only.
	 */
	public static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("playlists are compared on the main thread");
		}
	}

	/**
	 * Whether the app's track files name a remote playlist, which the manager expands.
	 */
	public static boolean isExpandable(Context context) {
		for (String file : context.getResources().getStringArray(R.array.Audio509762_track_files)) {
			if (isRemotePlaylist(file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An http(s) address of an .m3u or .pls file.
	 */
	static boolean isRemotePlaylist(String file) {
		String f = file != null ? file.trim().toLowerCase(Locale.US) : "";
		int end = f.indexOf('?');
		f = end >= 0 ? f.substring(0, end) : f;
		return (f.startsWith("http://") || f.startsWith("https://")) && (f.endsWith(".m3u") || f.endsWith(".pls"));
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files.
	 */
	public static class Loader {
		public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		public volatile State state = State.PENDING;
		public long savedAtMillis;
		Playlist playlist;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when it is missing, IOException when unreadable.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist p = new Playlist();
				p.id = str(o, "id");
				p.name = str(o, "name");
				p.className = str(o, "className");
				p.folder = str(o, "folder");
				p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
				p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
				p.modifiedTime = o.getLong("modifiedTime");
				p.currentIndex = o.getInt("currentIndex");
				p.position = o.getInt("position");
				JSONArray order = o.optJSONArray("shuffleOrder");
				if (order != null) {
					p.shuffleOrder = new ArrayList<>();
					for (int i = 0; i < order.length(); i++) {
						p.shuffleOrder.add(order.getInt(i));
					}
				}
				JSONArray list = o.getJSONArray("items");
				for (int i = 0; i < list.length(); i++) {
					JSONObject j = list.getJSONObject(i);
					AudioItem item = new AudioItem(str(j, "uri"), str(j, "title"), str(j, "description"),
							AudioItem.Type.valueOf(j.getString("type")));
					item.artist = str(j, "artist");
					item.album = str(j, "album");
					item.year = str(j, "year");
					p.items.add(item);
				}
				savedAtMillis = o.getLong("savedAtMillis");
				playlist = p;
			} catch (JSONException | IllegalArgumentException ex) {
				state = State.FAILED;
				throw new IOException("bad playlist file " + filename, ex);
			} catch (IOException ex) {
				state = State.FAILED;
				throw ex;
			}
			if (state == State.RUNNING) {
				state = State.DONE;
			}
		}

		/**
		 * Writes the playlist with the time saved.
		 */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				Playlist p = playlist;
				JSONObject o = new JSONObject();
				o.put("id", nul(p.id));
				o.put("name", nul(p.name));
				o.put("className", nul(p.className));
				o.put("folder", nul(p.folder));
				o.put("shuffleMode", p.shuffleMode.name());
				o.put("repeatMode", p.repeatMode.name());
				o.put("loadMode", p.loadMode.name());
				o.put("modifiedTime", p.modifiedTime);
				o.put("currentIndex", p.currentIndex);
				o.put("position", p.position);
				if (p.shuffleOrder != null) {
					o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
				}
				JSONArray list = new JSONArray();
				for (AudioItem item : p.items) {
					JSONObject j = new JSONObject();
					j.put("uri", nul(item.uri));
					j.put("title", nul(item.title));
					j.put("artist", nul(item.artist));
					j.put("album", nul(item.album));
					j.put("year", nul(item.year));
					j.put("description", nul(item.description));
					j.put("type", item.type.name());
					list.put(j);
				}
				o.put("items", list);
				savedAtMillis = System.currentTimeMillis();
				o.put("savedAtMillis", savedAtMillis);
				out.write(o.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException ex) {
				state = State.FAILED;
				throw new IOException("playlist not written", ex);
			} catch (IOException ex) {
				state = State.FAILED;
				throw ex;
			}
			state = State.DONE;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		private static String str(JSONObject o, String key) throws JSONException {
			return o.isNull(key) ? null : o.getString(key);
		}

		private static Object nul(String s) {
			return s != null ? s : JSONObject.NULL;
		}
	}

	/**
	 * Builds a playlist from the app's track arrays: on the spot with {@link #setTracks}, or in
	 * the background with {@link #expand}, which fetches the remote playlists the arrays name.
	 */
	public static class Expander {
		public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		public enum ParseMode { FULL }

		private static final int TIMEOUT_MILLIS = 10000;

		public volatile State state = State.PENDING;
		public String name;
		public String className;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ParseMode parseMode;
		public int currentIndex = -1;
		public int position;
		private String id;
		private final ArrayList<AudioItem> items = new ArrayList<>();

		public Expander(Context context) {
		}

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Takes every entry as a track, as it is.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			items.clear();
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
			}
		}

		/**
		 * Takes the entries, replacing each remote playlist by the tracks it lists; a playlist
		 * that cannot be fetched is left out. FAILED when no track is left.
		 */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			items.clear();
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				String title = at(titles, i);
				String description = at(descriptions, i);
				AudioItem.Type type = AudioItem.Type.fromName(at(types, i));
				if (!isRemotePlaylist(files[i])) {
					items.add(new AudioItem(files[i], title, description, type));
					continue;
				}
				try {
					for (String[] entry : fetch(files[i].trim())) {
						items.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : title, description, type));
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (!isCancelled()) {
				state = items.isEmpty() ? State.FAILED : State.DONE;
			}
			return this;
		}

		/**
		 * The playlist; null when the expansion failed.
		 */
		public Playlist build() {
			if (state == State.FAILED) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = id != null ? id : name;
			p.name = name;
			p.className = className;
			p.loadMode = loadMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.items = new ArrayList<>(items);
			p.position = position;
			p.modifiedTime = System.currentTimeMillis();
			p.setCurrentIndex(currentIndex);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : null;
		}

		/**
		 * Fetches an .m3u or .pls file: its entries as {uri, title or null}.
		 */
		private static List<String[]> fetch(String address) throws IOException {
			URL url = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			List<String[]> entries = new ArrayList<>();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				boolean isPls = url.getPath().toLowerCase(Locale.US).endsWith(".pls");
				TreeMap<Integer, String[]> pls = new TreeMap<>();
				String title = null;
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					int eq = line.indexOf('=');
					String key = eq > 0 ? line.substring(0, eq).toLowerCase(Locale.US) : "";
					if (isPls) {
						if (key.matches("(file|title)\\d+")) {
							Integer n = Integer.valueOf(key.replaceAll("\\D", ""));
							String[] entry = pls.get(n);
							if (entry == null) {
								entry = new String[2];
								pls.put(n, entry);
							}
							entry[key.startsWith("file") ? 0 : 1] = line.substring(eq + 1).trim();
						}
					} else if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						title = comma >= 0 && comma < line.length() - 1 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						entries.add(new String[] { new URL(url, line).toString(), title });
						title = null;
					}
				}
				for (String[] entry : pls.values()) {
					if (entry[0] != null) {
						entries.add(new String[] { new URL(url, entry[0]).toString(), entry[1] });
					}
				}
			} finally {
				connection.disconnect();
			}
			return entries;
		}
	}
}
