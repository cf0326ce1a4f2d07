package com.lanvirel.slap.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	/**
	 * The player type saved under "player_type" (a PlayerType name), STREAM when none is saved.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
