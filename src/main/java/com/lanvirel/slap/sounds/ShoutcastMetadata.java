package com.lanvirel.slap.sounds;

/**
 * Status of a SHOUTcast station. empty() is the one "no metadata" instance; callers compare by
 * identity.
 */
public class ShoutcastMetadata {
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

	private String title = "";
	public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}
}
