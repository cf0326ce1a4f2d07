/*
 * Writes the map through a buffered DataOutputStream in the format of AudioCacheMap.write, which
 * AudioCacheLoader reads back from the same FILENAME, and answers with one broadcast per intent.
 */
package com.lanvirel.slap.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map it is given to the app's file FILENAME, then broadcasts SAVED or
 * ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FILENAME");
		// The map arrives as a Parcelable rebuilt from its own file-format bytes, so it carries no
		// status listener.
		final AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.lanvirel.slap.sounds.extra.AUDIO_CACHE");
		
		String action;
		try
		{
			// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
			try
			{
				cache.write(out);
			}
			finally
			{
				// Closing flushes the buffer, so a failing flush also ends in ERROR.
				out.close();
			}
			action = "com.lanvirel.slap.sounds.AudioCacheSaver.broadcast.SAVED";
		}
		catch (IOException e)
		{
			// ERROR carries no message, only the FILENAME.
			action = "com.lanvirel.slap.sounds.AudioCacheSaver.broadcast.ERROR";
		}
		
		final Intent responseIntent = new Intent();
		responseIntent.setAction(action);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FILENAME", fileName);
		sendBroadcast(responseIntent);
	}
}
