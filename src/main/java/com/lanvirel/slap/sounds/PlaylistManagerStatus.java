package com.lanvirel.slap.sounds;

/**
 * What Audio267991_PlaylistManager last did. The names are stored in SharedPreferences and sent
 * in broadcasts, so they must not change.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
