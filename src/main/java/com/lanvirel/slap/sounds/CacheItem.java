package com.lanvirel.slap.sounds;

/**
 * One entry of the audio cache: where the file goes, whether it is on disk, and what is
 * happening to it.
 */
public class CacheItem {
	public enum ItemStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	// returned for unknown URIs; never changed
	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public ItemStatus status = ItemStatus.NONE;
	// playback progress kept for the item
	public int progress;
	// "" until a path is set
	public String filePath = "";

	public static CacheItem empty() {
		return EMPTY;
	}
}
