package com.lanvirel.slap.sounds;

import android.os.Bundle;

/**
 * Reads the tags of a remote audio file from its URL.
 */
class StreamTrackInfoLoader extends TrackInfoTask<String> {
	StreamTrackInfoLoader(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(String... params) {
		return readTags(null, params[0]);
	}
}
