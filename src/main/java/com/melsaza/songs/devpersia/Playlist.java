package com.melsaza.songs.devpersia;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

/**
 * SKELETON (to be written).
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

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

	public Playlist(Loader loader, Context context) {
	}

	public int getCount() { return items.size(); }
	public AudioItem getItem(int index) { return null; }
	public String getItemUri(int index) { return null; }
	public boolean isValidIndex(int index) { return false; }
	public int getCurrentIndex() { return currentIndex; }
	public void setCurrentIndex(int index) { }
	public boolean isCurrentIndex(int index) { return false; }
	public AudioItem getCurrentItem() { return null; }
	/** Moves to the previous track; false when there is none. */
	public boolean previous() { return false; }
	/** Moves on by the repeat and shuffle modes; false when playback is to stop. */
	public boolean advance(AdvanceReason reason) { return false; }
	public void shuffle() { }
	public boolean matches(Playlist other) { return false; }
	public static void checkState() { }
	public static boolean isExpandable(Context context) { return false; }

	public static class Loader {
		public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		public volatile State state = State.PENDING;
		public long savedAtMillis;

		public Loader() {
		}

		public Loader(Playlist playlist) {
		}

		public void load(Context context, String filename) throws IOException { }
		public void save(Context context, String filename) throws IOException { }
		public boolean isCancelled() { return state == State.CANCELLED; }
	}

	public static class Expander {
		public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		public enum ParseMode { FULL }

		public volatile State state = State.PENDING;
		public String name;
		public String className;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ParseMode parseMode;
		public int currentIndex = -1;
		public int position;

		public Expander(Context context) {
		}

		public Expander(String id, String name) {
		}

		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { }
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
		public Playlist build() { return new Playlist(); }
		public void cancel() { }
		public boolean isCancelled() { return state == State.CANCELLED; }
	}
}
