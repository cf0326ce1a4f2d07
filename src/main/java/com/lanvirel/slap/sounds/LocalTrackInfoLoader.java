package com.lanvirel.slap.sounds;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads the tags of an asset file. The descriptor is closed when done.
 */
class LocalTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
	LocalTrackInfoLoader(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		try {
			return readTags(afd, null);
		} finally {
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
