package com.melsaza.songs.devpersia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream. It travels in intents
 * and in the saved instance state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of track, named in the playlist's track types array ("audio" or "stream").
	 */
	public enum Type {
		AUDIO, STREAM;

		/**
		 * Live streams have no end and no file to download or keep.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Reads a track type word; anything but "stream" is an audio file.
		 */
		static Type fromName(String name) {
			return "stream".equalsIgnoreCase(name != null ? name.trim() : null) ? STREAM : AUDIO;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type != null ? type : Type.AUDIO;
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		uri = in.readString();
		description = in.readString();
		type = Type.valueOf(in.readString());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * The shared item with no URI, used where no track applies.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * An http or https URI: streamed or downloaded rather than read from the app.
	 */
	public boolean isRemote() {
		String u = uri != null ? uri.toLowerCase() : "";
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/**
	 * A path without a scheme names a file among the app's bundled assets.
	 */
	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
	}

	/**
	 * The asset's path among the app's assets: in the folder, or at the root when it is empty.
	 */
	public String getAssetPath(String folder) {
		return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
	}

	/**
	 * Only remote files can be downloaded into the cache; live streams never end.
	 */
	public boolean isDownloadable() {
		return isRemote() && !type.isLiveStream();
	}

	/**
	 * Trims the URI and drops a trailing slash, so spellings of one address compare alike.
	 */
	public static String normalizeUri(String uri) {
		String result = uri != null ? uri.trim() : "";
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Both null, or both the same track by normalized URI.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
				&& ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(album, other.album)
				&& ObjectUtils.areEqual(year, other.year) && ObjectUtils.areEqual(description, other.description)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(type.name());
	}
}
