/*
 * Reads the player type from the app's private shared preferences file.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.content.Context;

/**
 * The app's stored player preferences.
 */
final class PodcastPreferences {
	private static final String PREFS_NAME = "com.nortetec.Sholawat.Nissa.Sabyan.PodcastPreferences";

	private PodcastPreferences() {
	}

	// Streaming until a player type has been stored.
	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
