/*
 * onStartCommand runs on the main thread and marks the running Download as cancelled, while
 * onHandleIntent runs queued intents one by one on the worker thread. The two share only the
 * volatile current field, which holds a download from just before its first broadcast until its
 * finally block. Each outcome goes out through newBroadcast, which gives every broadcast the
 * default category, FROM_URI and TO_PATH so receivers can match it to its cache item.
 */
package com.lanvirel.slap.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file per intent over HTTP, one at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written to TO_PATH + ".part" and renamed when
 * complete, so an unfinished download never looks like a cached file.
 */
public class FileDownloader extends IntentService
{
	// the download running on the worker thread, or null
	private volatile Download current;

	/**
	 * One per download; cancelled is volatile because the main thread sets it while the worker
	 * reads it between reads.
	 */
	private static final class Download
	{
		final String fromUri;
		volatile boolean cancelled;

		Download(String fromUri)
		{
			this.fromUri = fromUri;
		}
	}

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here, on the main thread, since the worker is busy downloading
		if ("com.lanvirel.slap.sounds.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			final String fromUri = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FROM_URI");
			final Download download = current;
			// Only the running download can be cancelled; a cancel for a URI still waiting in the
			// queue finds no match, and that download runs later.
			if (download != null && download.fromUri.equals(fromUri))
			{
				download.cancelled = true;
			}
		}
		// every intent is still queued, so the service stops itself as usual
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCEL intents reach the worker too, because super queues them, but they have nothing
		// left to do.
		if ("com.lanvirel.slap.sounds.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return;
		}
		
		final String fromUri = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.lanvirel.slap.sounds.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.lanvirel.slap.sounds.extra.ACCEPT_HEADER");
		final boolean overwrite = intent.getBooleanExtra("com.lanvirel.slap.sounds.extra.OVERWRITE", false);
		final boolean autoplay = intent.getBooleanExtra("com.lanvirel.slap.sounds.extra.AUTOPLAY", false);
		// When null, no content-type check is made.
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lanvirel.slap.sounds.extra.UNACCEPTABLE_MIME_TYPES");
		
		final File file = new File(toPath);
		// an existing file is kept unless told to overwrite it
		if (!overwrite && file.exists())
		{
			// No request is made; the existing file counts as downloaded and autoplay is passed
			// on.
			broadcastDownloaded(fromUri, toPath, autoplay);
			return;
		}
		
		final Download download = new Download(fromUri);
		// Set before the first broadcast, so a cancel sent in answer to DOWNLOADING finds this
		// download.
		current = download;
		final File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try
		{
			broadcast("com.lanvirel.slap.sounds.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath);
			
			// A malformed URI throws MalformedURLException, an IOException, and so ends in ERROR.
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (acceptHeader != null && acceptHeader.length() > 0)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			
			// This sends the request; any code but 200, e.g. 404, gives ERROR "HTTP 404 for
			// <uri>".
			final int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				broadcastError(fromUri, toPath, "HTTP " + responseCode + " for " + fromUri);
				return;
			}
			
			// compare the MIME type without parameters such as charset
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null)
			{
				// For example "audio/mpeg; charset=x" gives "audio/mpeg".
				final String mimeType = contentType.split(";", 2)[0].trim();
				for (String unacceptable : unacceptableMimeTypes)
				{
					if (mimeType.equalsIgnoreCase(unacceptable))
					{
						broadcastError(fromUri, toPath, "Unacceptable content type " + mimeType + " for " + fromUri);
						return;
					}
				}
			}
			
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(partFile);
			try
			{
				final byte[] buffer = new byte[8192];
				int count;
				// cancelled is checked before each read, so a cancel takes effect once the read in
				// progress returns.
				while (!download.cancelled && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			
			if (download.cancelled)
			{
				partFile.delete();
				broadcast("com.lanvirel.slap.sounds.FileDownloader.broadcast.CANCELLED", fromUri, toPath);
				return;
			}
			
			// The complete file only appears under toPath through this rename.
			if (!partFile.renameTo(file))
			{
				partFile.delete();
				broadcastError(fromUri, toPath, "Unable to write " + toPath);
				return;
			}
			
			broadcastDownloaded(fromUri, toPath, autoplay);
		}
		catch (IOException e)
		{
			// No partial file is left behind, whichever step failed.
			partFile.delete();
			// a cancel during a failing read still counts as a cancel
			if (download.cancelled)
			{
				broadcast("com.lanvirel.slap.sounds.FileDownloader.broadcast.CANCELLED", fromUri, toPath);
			}
			else
			{
				broadcastError(fromUri, toPath, "Download failed: " + e);
			}
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
			// Cleared on every path, early returns included, so a later cancel cannot touch a
			// finished download.
			current = null;
		}
	}
	
	private void broadcast(String action, String fromUri, String toPath)
	{
		sendBroadcast(newBroadcast(action, fromUri, toPath));
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
	{
		final Intent responseIntent = newBroadcast("com.lanvirel.slap.sounds.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath);
		// Only DOWNLOADED carries AUTOPLAY.
		responseIntent.putExtra("com.lanvirel.slap.sounds.extra.AUTOPLAY", autoplay);
		sendBroadcast(responseIntent);
	}
	
	private void broadcastError(String fromUri, String toPath, String errorMessage)
	{
		final Intent responseIntent = newBroadcast("com.lanvirel.slap.sounds.FileDownloader.broadcast.ERROR", fromUri, toPath);
		responseIntent.putExtra("com.lanvirel.slap.sounds.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(responseIntent);
	}
	
	private Intent newBroadcast(String action, String fromUri, String toPath)
	{
		final Intent responseIntent = new Intent();
		responseIntent.setAction(action);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FROM_URI", fromUri);
		responseIntent.putExtra("com.lanvirel.slap.sounds.extra.TO_PATH", toPath);
		return responseIntent;
	}
}
