package com.lanvirel.slap.sounds;

/**
 * How remote tracks are played: streamed, or downloaded to the cache first.
 */
public enum PlayerType {
	STREAM, DOWNLOAD
}
