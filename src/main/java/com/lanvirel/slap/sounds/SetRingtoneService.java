/*
 * Reads the track, its asset folder and a RingtoneManager type from the intent, then maps the type
 * to a public folder with getDirectoryType. It opens the track with openTrack and writes it with
 * copy. The write and MediaStore insert run in one order from Android 10 on and the other order
 * before it. Only a non-null content URI is set as the default for that type.
 */
package com.lanvirel.slap.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public folder for its sound type, adds it to the MediaStore as that kind
 * of sound and makes it the default. Broadcasts RINGTONE_SET when done, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.lanvirel.slap.sounds.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.lanvirel.slap.sounds.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.lanvirel.slap.sounds.SetRingtoneService.RINGTONE_TYPE";
	private static final String EXTRA_ERROR_MESSAGE = "com.lanvirel.slap.sounds.SetRingtoneService.ERROR_MESSAGE";
	private static final String ACTION_BROADCAST_RINGTONE_SET = "com.lanvirel.slap.sounds.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_BROADCAST_ERROR = "com.lanvirel.slap.sounds.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means a ringtone; any type besides notification or alarm also lands
		// in the Ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directoryType = getDirectoryType(type);
		// The copy is named after the last part of the URL, e.g. "knock.wav".
		String name = new File(AudioItem.getKey(item.url)).getName();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the file extension of the copy's name.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// At most one of the three flags is true; a type other than the three known ones stores
		// all three as false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		try
		{
			Uri soundUri;
			InputStream in = openTrack(item, folder);
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					// Since Android 10 the MediaStore makes the file in the public folder and the
					// track is written through its content URI.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
					// The row is inserted before anything is written; a null URI skips the copy
					// and ends in the error broadcast below.
					soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (soundUri != null)
					{
						copy(in, getContentResolver().openOutputStream(soundUri));
					}
				}
				else
				{
					File directory = Environment.getExternalStoragePublicDirectory(directoryType);
					// The file is written before the insert, so the DATA path given to the
					// MediaStore already holds the track.
					directory.mkdirs();
					File file = new File(directory, name);
					copy(in, new FileOutputStream(file));
					String path = file.getAbsolutePath();
					values.put(MediaStore.MediaColumns.DATA, path);
					// getContentUriForPath chooses the content URI of the storage volume that
					// holds this path.
					soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
				}
			}
			finally
			{
				// The input is closed even when the copy throws; copy closes the output stream
				// itself.
				in.close();
			}
			// Both branches reach this check, and a null URI here means the MediaStore insert gave
			// no row.
			if (soundUri == null)
			{
				broadcastError("Could not add " + name + " to the media store");
				return;
			}
			// The same type that chose the folder and flags selects which default is replaced.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

			Intent setIntent = new Intent(ACTION_BROADCAST_RINGTONE_SET);
			setIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(setIntent);
		}
		catch (IOException | IllegalArgumentException | SecurityException e)
		{
			e.printStackTrace();
			// The broadcast message is the exception's class name followed by its message.
			broadcastError(e.toString());
		}
	}

	private static String getDirectoryType(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * A local item is read from the assets (folder + "/" + url), a remote one from its URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isLocal())
		{
			// With folder "audio" and url "knock.wav" this opens "audio/knock.wav"; a null or
			// empty folder opens the url alone.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		}
		return new URL(item.url).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			// Copies in 8192-byte chunks until read returns -1, and closes the output in the
			// finally block even when a read or write fails.
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
		}
	}

	private void broadcastError(String message)
	{
		Intent errorIntent = new Intent(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(errorIntent);
	}
}
