package com.lanvirel.slap.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;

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
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			Bundle bundle = new Bundle();
			putTag(bundle, MediaStore.EXTRA_MEDIA_TITLE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
			putTag(bundle, MediaStore.EXTRA_MEDIA_ARTIST, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
			putTag(bundle, MediaStore.EXTRA_MEDIA_ALBUM, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
			return bundle;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
