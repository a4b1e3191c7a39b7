package com.melsaza.songs.devpersia;

/**
 * The tags read from an audio file.
 */
public class TrackTags {
	public String artist;
	public String album;
	public String year;
}
