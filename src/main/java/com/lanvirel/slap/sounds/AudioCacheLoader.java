package com.lanvirel.slap.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved by AudioCacheSaver from the app's file FILENAME and broadcasts LOADED
 * with it as AUDIO_CACHE, or ERROR. A missing file loads as an empty map, since nothing has
 * been cached yet.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FILENAME");
		
		final Intent responseIntent = new Intent();
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FILENAME", fileName);
		try
		{
			AudioCacheMap cache;
			try
			{
				final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
				try
				{
					cache = AudioCacheMap.read(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (FileNotFoundException e)
			{
				cache = new AudioCacheMap();
			}
			responseIntent.setAction("com.lanvirel.slap.sounds.AudioCacheLoader.broadcast.LOADED");
			responseIntent.putExtra("com.lanvirel.slap.sounds.extra.AUDIO_CACHE", cache);
		}
		catch (IOException | IllegalArgumentException e)
		{
			// unreadable file or unknown status name
			responseIntent.setAction("com.lanvirel.slap.sounds.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(responseIntent);
	}
}
