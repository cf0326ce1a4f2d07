package com.lanvirel.slap.sounds;

/**
 * The operations on the audio cache, shared by AudioCacheService and the AudioCacheMap it
 * delegates to. Items are keyed by the URI they are downloaded from.
 */
public interface CacheServiceHandle {
	CacheItem getItem(String fromUri);

	String getCacheDirectory();

	void setStatusListener(StatusListener listener);

	void setItemProgress(String fromUri, int newProgress);

	void setItemState(String fromUri, int progress, CacheItem.ItemStatus status);

	void setStatus(String fromUri, CacheItem.ItemStatus status);

	void setFilePath(String fromUri, String toPath);

	void setDownloaded(String fromUri, boolean downloaded);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	CacheItem.ItemStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	String generatePath(String fromUri);

	/**
	 * Told of every change of an item's status.
	 */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.ItemStatus status);
	}
}
