package com.melsaza.songs.devpersia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, from the app's default preferences.
 */
final class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, or STREAM when none is stored.
	 */
	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
