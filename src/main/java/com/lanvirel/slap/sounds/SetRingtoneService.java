package com.lanvirel.slap.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try
		{
			File file = copyTrack(item, folder, getSoundDirectory(type));

			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

			// A row left from setting the same file before is replaced.
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri soundUri = getContentResolver().insert(contentUri, values);
			if (soundUri == null)
			{
				broadcastError("Could not add " + path + " to the media store");
				return;
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

			Intent setIntent = new Intent(ACTION_BROADCAST_RINGTONE_SET);
			setIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(setIntent);
		}
		catch (IOException | SecurityException e)
		{
			e.printStackTrace();
			broadcastError(e.toString());
		}
	}

	private static File getSoundDirectory(int type)
	{
		String directoryType;
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			directoryType = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directoryType = Environment.DIRECTORY_ALARMS;
			break;
		default:
			directoryType = Environment.DIRECTORY_RINGTONES;
			break;
		}
		return Environment.getExternalStoragePublicDirectory(directoryType);
	}

	/**
	 * A local item is read from the assets (folder + "/" + url), a remote one from its URL. The
	 * copy is named after the last part of the URL, e.g. "knock.wav".
	 */
	private File copyTrack(AudioItem item, String folder, File directory) throws IOException
	{
		InputStream in;
		if (item.isLocal())
		{
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		}
		else
		{
			in = new URL(item.url).openStream();
		}
		directory.mkdirs();
		File file = new File(directory, new File(AudioItem.getKey(item.url)).getName());
		try
		{
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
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
		finally
		{
			in.close();
		}
		return file;
	}

	private void broadcastError(String message)
	{
		Intent errorIntent = new Intent(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(errorIntent);
	}
}
