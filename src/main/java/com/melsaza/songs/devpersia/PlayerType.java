package com.melsaza.songs.devpersia;

/**
 * How the player reaches its tracks.
 */
public enum PlayerType {
	STREAM
}
