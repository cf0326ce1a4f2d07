/*
 * Keeps a map of cached audio items keyed by source URI and answers every CacheServiceHandle call
 * by passing it to that map, with empty, false or NONE results when the map is null. Downloads,
 * cache saves and cache loads are each handed to a separate started service (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader). Their result broadcasts return through three inner receivers
 * registered in onCreate, which update item status and rebroadcast AudioCache actions to outside
 * listeners. Saves and loads are tracked by a pending file name and an in-progress flag, and a
 * load asked for during a save waits until the saver replies. A finished load replaces the whole
 * map, and onDestroy unregisters the receivers, saves under the last loaded name and drops the
 * map.
 */
package com.lanvirel.slap.sounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * A Service responsible for its own local disk-cache of downloaded
 * audio files.
 */
public class AudioCacheService extends Service implements CacheServiceHandle
{
	// used to avoid repeatedly saving/loading cached data
	private String pendingSaveFileName;
	/**
	 * Holds the name handed to the running loader. loadCache refuses that same name again, and the
	 * loader receiver drops any reply whose FILENAME differs. Both pending names start as null,
	 * and onCreate sets them to empty when it registers the receivers.
	 */
	private String pendingLoadFileName;
	/**
	 * Set only when a LOADED reply is accepted. onDestroy saves to this name, and saveCache
	 * returns at once on an empty name, so nothing is saved on destroy unless a load has finished.
	 */
	String loadedFileName = "";
	/**
	 * A load name held back while a save is in progress. The saver receiver starts it after any
	 * SAVED, CANCELLED or ERROR reply for the pending save. Only one name is kept, so a later
	 * deferred request overwrites an earlier one.
	 */
	String deferredLoadFileName = "";

	// cache operations are delegated to this container
	CacheServiceHandle cache = new AudioCacheMap();
	/**
	 * The single outside listener. The forwarding listener attached to each map calls
	 * broadcastStatusChange first and then this listener when it is non-null. Setting a new
	 * listener replaces the old one.
	 */
	private CacheServiceHandle.StatusListener statusListener;
	private final Handler handler = new Handler();
	/**
	 * Each receiver is created and registered once in onCreate, then unregistered and nulled in
	 * onDestroy. The null checks keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Set when a save is handed off. It is cleared by a saver reply carrying the pending name, or
	 * by onCreate and onDestroy. While it is true, loadCache defers a load instead of starting it.
	 */
	private boolean saveInProgress;
	/**
	 * Set when a load is handed off and cleared together with pendingLoadFileName on any loader
	 * reply for that name.
	 */
	private boolean loadInProgress;
	
	// implementation of the CacheService interface
	@Override
	public final CacheItem getItem(String fromUri) { return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty(); }
	
	/**
	 * Each handle method follows the same pattern: when the map is null, getters return an empty
	 * string, false, NONE or CacheItem.empty(), and setters do nothing.
	 */
	@Override
	public final String getCacheDirectory() { return (cache != null) ? cache.getCacheDirectory() : ""; }
	
	/**
	 * The listener is only stored here and is never given to the map; the forwarding listener on
	 * the map reaches it.
	 */
	@Override
	public final void setStatusListener(CacheServiceHandle.StatusListener listener) { statusListener = listener; }
	
	@Override
	public final void setItemProgress(String fromUri, int newProgress) { if (cache != null) { cache.setItemProgress(fromUri, newProgress); } }
	
	@Override
	public final void setItemState(String fromUri, int progress, CacheItem.ItemStatus status) { if (cache != null) { cache.setItemState(fromUri, progress, status); } }
	
	@Override
	public final void setStatus(String fromUri, CacheItem.ItemStatus status) { if (cache != null) { cache.setStatus(fromUri, status); } }
	
	@Override
	public final void setFilePath(String fromUri, String toPath) { if (cache != null) { cache.setFilePath(fromUri, toPath); } }
	
	@Override
	public final void setDownloaded(String fromUri, boolean downloaded) { if (cache != null) { cache.setDownloaded(fromUri, downloaded); } }
	
	/**
	 * The downloader receiver drops any reply whose URI this reports as absent from the current
	 * map.
	 */
	@Override
	public final boolean hasItem(String fromUri) { return (cache != null) ? cache.hasItem(fromUri) : false; }
	
	@Override
	public final boolean isCached(String fromUri) { return (cache != null) ? cache.isCached(fromUri) : false; }
	
	@Override
	public final CacheItem.ItemStatus getStatus(String fromUri) { return (cache != null) ? cache.getStatus(fromUri) : CacheItem.ItemStatus.NONE; }
	
	@Override
	public final String getFilePath(String fromUri) { return (cache != null) ? cache.getFilePath(fromUri) : ""; }
	
	@Override
	public final String getFileName(String fromUri) { return (cache != null) ? cache.getFileName(fromUri) : ""; }
	
	/**
	 * downloadItem stores this result as the item's file path before it starts the downloader.
	 */
	@Override
	public final String generatePath(String fromUri) { return (cache != null) ? cache.generatePath(fromUri) : ""; }
	
	// public methods for this Service
	
	public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay)
	{
		// Returns false for a missing map or an empty URI. A true result means either an
		// ALREADY_IN_CACHE broadcast was sent or a FileDownloader start was requested; it does not
		// mean a download succeeded.
		if (cache == null || fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}
		
		// if cached (and not set to overwrite), send immediate response
		if (!overwrite && cache.isCached(fromUri))
		{
			// A cached entry whose file has gone from disk falls through to a fresh download
			// instead of being answered from the cache.
			final String toPath = cache.getFilePath(fromUri);
			
			// check if file actually exists
			File cachedFile = new File(toPath);
			if (cachedFile.exists())
			{
				// The item is marked READY before ALREADY_IN_CACHE goes out. The broadcast carries
				// the stored path and hands back the caller's autoplay flag unchanged.
				cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
				final Intent responseIntent = new Intent();
		        responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FROM_URI", fromUri);
		        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.TO_PATH", toPath);
		        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.AUTOPLAY", autoplay);
		        sendBroadcast(responseIntent);
		        
				return true;
			}
		}
		
		// can't download if not connected to network
		if (!ConnectivityChecker.isConnected())
		{
			// The network check comes after the cache check, so a cached file is answered while
			// offline. A download that is actually needed returns false with no status change.
			return false;
		}
		
		// otherwise, kick off new file download process
		
		// set cached status immediately, to dissuade
		// other requests to download while we're still preparing
		cache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
		
		// make directories, if necessary
		File cacheDir = new File(cache.getCacheDirectory());
		// mkdirs also returns false when the folder already exists, so its result is not used as a
		// failure signal here.
		cacheDir.mkdirs();
		
		// store a generated file path for this item
		final String toPath = cache.generatePath(fromUri);
		// The path is stored first and then read back for the intent extra, so the downloader
		// writes exactly where the map points.
		cache.setFilePath(fromUri, toPath);

		final Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
		i.putExtra("com.lanvirel.slap.sounds.extra.FROM_URI", fromUri);
		i.putExtra("com.lanvirel.slap.sounds.extra.TO_PATH", cache.getFilePath(fromUri));
		i.putExtra("com.lanvirel.slap.sounds.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.lanvirel.slap.sounds.extra.AUTOPLAY", autoplay); // will be passed along on completion
		// The downloader always receives OVERWRITE false. The caller's overwrite flag only
		// decides, above, whether an existing cache entry is reused.
		i.putExtra("com.lanvirel.slap.sounds.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		i.putStringArrayListExtra("com.lanvirel.slap.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		
		// Progress and the outcome arrive later through FileDownloaderReceiver as DOWNLOADING,
		// DOWNLOADED, CANCELLED or ERROR.
		startService(i);
		
		return true;
	}
	
	/**
	 * Returns false when the map is absent, the URI is empty, the device is offline or the item is
	 * not cached. Otherwise it returns true when no path is stored, when the file was already off
	 * disk and the item was reset, or when a background delete was started.
	 */
	public final boolean deleteItem(final String fromUri)
	{
		// can't delete anything without a cache or network connection
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityChecker.isConnected() || !cache.isCached(fromUri))
		{
			return false;
		}
		
		final String path = cache.getFilePath(fromUri);
		// With no stored path there is nothing to delete, so true is returned and the item's state
		// is left unchanged.
		if (path == null || path.length() <= 0)
		{
			return true;
		}
		
		// if not on disk then set to READY, but don't execute any file operations
		File file = new File(path);
		if (!file.exists())
		{
			// The flags are reset as if the delete had succeeded, but no DELETED broadcast is sent
			// in this case.
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
			return true;
		}
		
		// delete asynchronously; the callback broadcasts the result
		FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override
			public void onComplete(boolean success)
			{
				// On success the entry stays in the map with downloaded false and status READY. On
				// failure its state is unchanged and an ERROR is broadcast instead.
				if (success)
				{
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
					
					final Intent responseIntent = new Intent();
			        responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.DELETED");
			        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FROM_URI", fromUri);
			        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.TO_PATH", path);
			        sendBroadcast(responseIntent);
				}
				else
				{
					// The localized message is formatted with the file path, while the FILE extra
					// below carries the source URI.
					final String error = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
			    	
			    	// notify other applications that an error has occurred
			    	final Intent responseIntent = new Intent();
			    	responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.ERROR");
			        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.ERROR_MESSAGE", error);
			        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FILE", fromUri);
			        sendBroadcast(responseIntent);
				}
			}
		});
		
		// The method returns true before the delete finishes; the outcome is known only through
		// the callback's broadcast.
		delTask.execute(path);
		
		return true;
	}
	
	/**
	 * Ignores an empty name, a missing map, or the name of the save already pending. For example,
	 * saving A and then B before A replies leaves B pending, so A's SAVED reply is dropped and
	 * saveInProgress stays true until B replies.
	 */
	final void saveCache(String fileName)
	{
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(pendingSaveFileName))
		{
			return;
		}
		
		Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		// The whole map travels as a parcel extra. The cast holds for every map this class
		// assigns, because each one is an AudioCacheMap.
		i.putExtra("com.lanvirel.slap.sounds.extra.AUDIO_CACHE",	(AudioCacheMap)cache);
		i.putExtra("com.lanvirel.slap.sounds.extra.FILENAME", fileName);
		
		saveInProgress = true;
		pendingSaveFileName = fileName;
		startService(i);
	}
	
	final void loadCache(String fileName)
	{
		if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(pendingLoadFileName))
		{
			return;
		}
		// a load waits for a pending save, which runs it when the saver reports back
		if (saveInProgress)
		{
			// Only the latest deferred name survives, so a second load requested during the same
			// save replaces the first.
			deferredLoadFileName = fileName;
			return;
		}
		
		Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		i.putExtra("com.lanvirel.slap.sounds.extra.FILENAME", fileName);

		loadInProgress = true;
		pendingLoadFileName = fileName;
		startService(i);
		
		// A load started directly for a name that was also deferred clears the deferral, so the
		// saver's reply will not start it a second time.
		if (fileName.equals(deferredLoadFileName))
		{
			deferredLoadFileName = "";
		}
	}
    
	// Android specific methods
	@Override
    public IBinder onBind(Intent intent)
    {
    	// Bound clients receive a LocalBinder holding this service, typed as CacheServiceHandle.
    	return new LocalBinder<CacheServiceHandle>(this);
    }
    
    @Override
    public void onCreate()
    {
    	ConnectivityChecker.setContext(getApplicationContext()); // for its static network checks
    	// some safety checks
    	if (cache == null || cache == AudioCacheMap.EMPTY)
    	{
    		// A null map or the shared EMPTY instance is replaced with a fresh map, so onCreate
    		// never attaches its listener to EMPTY.
    		cache = new AudioCacheMap();
    	}
    	
    	// listen for status changes on the cache and pass them on
    	cache.setStatusListener(new StatusListener() {
			@Override
			public void onStatusChanged(String fromUri, CacheItem.ItemStatus status)
			{
				// Each status change is broadcast as STATUS_CHANGE first and then passed to the
				// outside listener. The loader receiver attaches the same forwarding to every
				// loaded map.
				broadcastStatusChange(fromUri, status);
				if (statusListener != null)
				{
					statusListener.onStatusChanged(fromUri, status);
				}
			}
		});
    	
    	// create all BroadcastReceivers (for this Service to listen to other Intent-broadcasting services)
    	// NOTE: FileDownloaderReceiver handles the FileDownloader's DOWNLOADED, DOWNLOADING, CANCELLED and ERROR broadcasts
    	if (downloaderReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.lanvirel.slap.sounds.FileDownloader.broadcast.DOWNLOADED");
    		filter.addAction("com.lanvirel.slap.sounds.FileDownloader.broadcast.DOWNLOADING");
    		filter.addAction("com.lanvirel.slap.sounds.FileDownloader.broadcast.CANCELLED");
    		filter.addAction("com.lanvirel.slap.sounds.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver();
    		if (downloaderReceiver != null)
    		{
    			registerAppReceiver(downloaderReceiver, filter);
    		}
    	}
    	if (saverReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.lanvirel.slap.sounds.AudioCacheSaver.broadcast.SAVED");
    		filter.addAction("com.lanvirel.slap.sounds.AudioCacheSaver.broadcast.CANCELLED");
    		filter.addAction("com.lanvirel.slap.sounds.AudioCacheSaver.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		saverReceiver = new AudioCacheSaverReceiver();
    		if (saverReceiver != null)
    		{
    			registerAppReceiver(saverReceiver, filter);
    			// Save state starts cleared, with the pending name empty rather than null.
    			saveInProgress = false;
    			pendingSaveFileName = "";
    		}
    	}
    	if (loaderReceiver == null)
    	{
    		IntentFilter filter = new IntentFilter("com.lanvirel.slap.sounds.AudioCacheLoader.broadcast.LOADED");
    		filter.addAction("com.lanvirel.slap.sounds.AudioCacheLoader.broadcast.CANCELLED");
    		filter.addAction("com.lanvirel.slap.sounds.AudioCacheLoader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if (loaderReceiver != null)
    		{
    			registerAppReceiver(loaderReceiver, filter);
    			loadInProgress = false;
    			pendingLoadFileName = "";
    		}
    	}
    }
    
    // receivers only listen to broadcasts sent from within this application
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
    	// From API 33 the export flag is passed so that these runtime receivers are not exported
    	// to other apps. Earlier versions have no such flag, so the two-argument form is used
    	// there.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    	{
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	else
    	{
    		registerReceiver(receiver, filter);
    	}
    }
    
    @Override
    public void onDestroy()
    {
    	// make sure all Receivers are unregistered
    	if (downloaderReceiver != null)
    	{
    		unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null)
    	{
    		unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		saveInProgress = false;
    		pendingSaveFileName = "";
    	}
    	if (loaderReceiver != null)
    	{
    		unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadInProgress = false;
    		pendingLoadFileName = "";
    	}
    	
    	// The pending save state was just cleared, so a matching pending name cannot block this
    	// save. It runs only if a load has finished, because loadedFileName stays empty otherwise.
    	saveCache(loadedFileName);
    	
    	// make sure AudioCacheMap is not still holding a listener to this object
    	if (cache != null)
    	{
    		cache.setStatusListener(null);
    	}
    	
    	// From here on every handle method returns its fallback value.
    	cache = null;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
    	// Returning true asks Android to call onRebind when clients bind again, instead of onBind.
    	return true;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// received an Intent, determine what we should do with it
    	final String action = intent.getAction();
    	
    	// we're already started
    	if (action.equals("com.lanvirel.slap.sounds.AudioCache.action.START"))
    	{
    		// START only brings the service up. Every branch returns START_NOT_STICKY, so Android
    		// does not recreate the service after killing it.
    		return START_NOT_STICKY;
    	}
    	else if (action.equals("com.lanvirel.slap.sounds.AudioCache.action.SAVE_CACHE"))
    	{
    		String fileName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FILENAME");
			if (fileName == null || fileName.length() <= 0)
			{
				// Save and load fall back to the same default name, so an unnamed save can be read
				// back by an unnamed load.
				fileName = "com.lanvirel.slap.sounds_cache.dat";
			}
			
    		saveCache(fileName);
    	}
    	else if (action.equals("com.lanvirel.slap.sounds.AudioCache.action.LOAD_CACHE"))
    	{
    		String fileName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FILENAME");
			if (fileName == null || fileName.length() <= 0)
			{
				fileName = "com.lanvirel.slap.sounds_cache.dat";
			}
			
			loadCache(fileName);
    	}
    	else if (action.equals("com.lanvirel.slap.sounds.AudioCache.action.SET_ITEM"))
    	{
    		// not handled
    	}
    	else if (action.equals("com.lanvirel.slap.sounds.AudioCache.action.DOWNLOAD"))
    	{
    		// A missing URI extra is rejected inside downloadItem, and overwrite and autoplay
    		// default to false.
    		final String fromUri = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FROM_URI");
    		final boolean overwrite = intent.getBooleanExtra("com.lanvirel.slap.sounds.extra.OVERWRITE", false);
    		final boolean autoplay = intent.getBooleanExtra("com.lanvirel.slap.sounds.extra.AUTOPLAY", false);
    		downloadItem(fromUri, overwrite, autoplay);
    	}
    	else if (action.equals("com.lanvirel.slap.sounds.AudioCache.action.DELETE"))
    	{
    		final String fromUri = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FROM_URI");
    		// A missing URI is rejected inside deleteItem, which returns false without
    		// broadcasting anything.
    		deleteItem(fromUri);
    	}
    	
        return START_NOT_STICKY;
    }
    
    /**
     * The status travels as its enum name, so READY arrives as the string "READY". The FILE extra
     * holds the source URI, not a disk path.
     */
    final void broadcastStatusChange(final String fromUri, final CacheItem.ItemStatus status)
    {
    	final Intent responseIntent = new Intent();
        responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.STATUS_CHANGE");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.STATUS", status.name());
        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FILE", fromUri);
        sendBroadcast(responseIntent);
    }
    
    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE. It is sent for saver and loader
     * errors and for download errors that carry no message.
     */
    final void broadcastError()
    {
    	final Intent responseIntent = new Intent();
        responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FILE", "");
        sendBroadcast(responseIntent);
    }
    
    /**
     * Carries the cache file name. It is used only for saver and loader cancellations; a cancelled
     * download only has its status updated.
     */
    final void broadcastCancelled(final String fileName)
    {
    	Intent responseIntent = new Intent();
        responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.CANCELLED");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FILENAME", fileName);
        sendBroadcast(responseIntent);
    }
    
    /**
     * Turns FileDownloader broadcasts into map status updates and AudioCache broadcasts. Any reply
     * whose URI is empty or not in the current map is dropped before anything changes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
        	final String action = intent.getAction();
        	if ("com.lanvirel.slap.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
        	{
        		final String fromUri = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FROM_URI");
        		if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri))
        		{
        			return;
        		}
        		final String toPath = intent.getStringExtra("com.lanvirel.slap.sounds.extra.TO_PATH");
        		
        		// update the cache
        		cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
        		
        		// pass on Intent to outside receivers
        		final Intent responseIntent = new Intent();
        		responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.DOWNLOADING");
        		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FROM_URI", fromUri);
        		responseIntent.putExtra("com.lanvirel.slap.sounds.extra.TO_PATH", toPath);
        		sendBroadcast(responseIntent);
        	}
        	if ("com.lanvirel.slap.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
        	{
        		// update the cache
        		final String fromUri = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FROM_URI");
        		if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri))
        		{
        			return;
        		}
        		
        		final String toPath = intent.getStringExtra("com.lanvirel.slap.sounds.extra.TO_PATH");
        		// Marks the item as downloaded and sets its status to DOWNLOADED. It then relays
        		// the path and the autoplay flag that downloadItem originally gave the downloader.
        		cache.setDownloaded(fromUri, true);
        		cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
        		final boolean autoplay = intent.getBooleanExtra("com.lanvirel.slap.sounds.extra.AUTOPLAY", false);
        		
        		// pass on Intent to outside receivers
        		final Intent responseIntent = new Intent();
                responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.DOWNLOADED");
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FROM_URI", fromUri);
                responseIntent.putExtra("com.lanvirel.slap.sounds.extra.TO_PATH", toPath);
                responseIntent.putExtra("com.lanvirel.slap.sounds.extra.AUTOPLAY", autoplay);
                sendBroadcast(responseIntent);
        	}
        	else if ("com.lanvirel.slap.sounds.FileDownloader.broadcast.CANCELLED".equals(action))
        	{
        		final String fromUri = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FROM_URI");
        		if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri))
        		{
        			return;
        		}
        		
        		// A cancelled download only changes the item's status; no AudioCache CANCELLED
        		// broadcast is sent for downloads.
        		cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
        	}
        	else if ("com.lanvirel.slap.sounds.FileDownloader.broadcast.ERROR".equals(action))
        	{
        		final String fromUri = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FROM_URI");
        		if (fromUri == null || fromUri.length() <= 0 || !cache.hasItem(fromUri))
        		{
        			return;
        		}
        		cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
        		
        		// pass on the error message, if any; otherwise send a generic error
        		final String errorMessage = intent.getStringExtra("com.lanvirel.slap.sounds.extra.ERROR_MESSAGE");
        		
        		if (errorMessage != null && errorMessage.length() > 0)
        		{
        			// The downloader's message is relayed with the source URI in FILE, so
        			// listeners can tell which item failed.
        			final Intent responseIntent = new Intent();
        			responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.ERROR");
        			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			responseIntent.putExtra("com.lanvirel.slap.sounds.extra.ERROR_MESSAGE", errorMessage);
        			responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FILE", fromUri);
        			sendBroadcast(responseIntent);
        		}
        		else
        		{
        			broadcastError();
        		}
        	}
        }
    }
    
    /**
     * Acts only on replies whose file name matches the pending save. Every outcome clears the save
     * state and then starts any deferred load, so a load asked for during the save runs whether
     * the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
        	final String action = intent.getAction();
        	if ("com.lanvirel.slap.sounds.AudioCacheSaver.broadcast.SAVED".equals(action))
        	{
        		final String fileName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FILENAME");
        		if (fileName == null || !fileName.equals(pendingSaveFileName))
        		{
        			return;
        		}
        		
        		Intent responseIntent = new Intent();
                responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.SAVED");
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FILENAME", fileName);
                sendBroadcast(responseIntent);
                
                // saveInProgress must be cleared before the deferred load runs; otherwise
                // loadCache would defer that load again.
                saveInProgress = false;
                pendingSaveFileName = "";
                
                // conduct any deferred load operations
	    		if (deferredLoadFileName != null && deferredLoadFileName.length() > 0)
	    		{
	    			loadCache(deferredLoadFileName);
	    			// loadCache does not clear the deferral when it refuses a name that equals the
	    			// pending load, so this reset prevents that name from lingering.
	    			deferredLoadFileName = "";
	    		}
        	}
        	else if ("com.lanvirel.slap.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        	{
        		final String fileName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FILENAME");
        		if (fileName == null || !fileName.equals(pendingSaveFileName))
        		{
        			return;
        		}
        		
        		// Outside listeners receive CANCELLED with the cache file name, the same broadcast
        		// a cancelled load produces.
        		broadcastCancelled(fileName);
                
                saveInProgress = false;
                pendingSaveFileName = "";
                
                // conduct any deferred load operations
	    		if (deferredLoadFileName != null && deferredLoadFileName.length() > 0)
	    		{
	    			loadCache(deferredLoadFileName);
	    			deferredLoadFileName = "";
	    		}
        	}
        	else if ("com.lanvirel.slap.sounds.AudioCacheSaver.broadcast.ERROR".equals(action))
        	{
        		final String fileName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FILENAME");
        		if (fileName == null || !fileName.equals(pendingSaveFileName))
        		{
        			return;
        		}
        		
                // The saver's error reaches outside listeners only as the generic ERROR with an
                // empty FILE.
                broadcastError();
                
                saveInProgress = false;
                pendingSaveFileName = "";
                
                // conduct any deferred load operations
	    		if (deferredLoadFileName != null && deferredLoadFileName.length() > 0)
	    		{
	    			loadCache(deferredLoadFileName);
	    			deferredLoadFileName = "";
	    		}
        	}
        }
    }
    
    /**
     * Acts only on replies whose file name matches the pending load. A LOADED reply swaps in the
     * loaded map, while CANCELLED and ERROR leave the current map in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
    	@Override
        public void onReceive(Context context, Intent intent)
        {
        	final String action = intent.getAction();
        	if ("com.lanvirel.slap.sounds.AudioCacheLoader.broadcast.LOADED".equals(action))
        	{
        		final String fileName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FILENAME");
        		if (fileName == null || !fileName.equals(pendingLoadFileName))
        		{
        			return;
        		}
        		
        		// This name becomes the target of the save that onDestroy performs.
        		loadedFileName = fileName;
        		
        		// The reply's map replaces the current one outright. Items known only to the old
        		// map are no longer found, so later downloader replies for them are dropped.
        		cache = (AudioCacheMap)intent.getParcelableExtra("com.lanvirel.slap.sounds.extra.AUDIO_CACHE");
        		
        		// clear the deferred load request if necessary
        		if (fileName.equals(deferredLoadFileName))
        		{
        			deferredLoadFileName = "";
        		}
        		
        		// set up listener to obtain updates from the loaded AudioCache
        		cache.setStatusListener(new CacheServiceHandle.StatusListener() {
        			@Override
        			public void onStatusChanged(String fromUri, CacheItem.ItemStatus status)
        			{
        				broadcastStatusChange(fromUri, status);
        				if (statusListener != null)
        				{
        					statusListener.onStatusChanged(fromUri, status);
        				}
        			}
        		});
        		
        		Intent responseIntent = new Intent();
                responseIntent.setAction("com.lanvirel.slap.sounds.AudioCache.broadcast.LOADED");
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra("com.lanvirel.slap.sounds.extra.FILENAME", fileName);
                sendBroadcast(responseIntent);
                
                // Load state is cleared only after LOADED is broadcast, so loadCache rejects a
                // repeat of this name until then.
                loadInProgress = false;
                pendingLoadFileName = "";
        	}
        	else if ("com.lanvirel.slap.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        	{
        		final String fileName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FILENAME");
        		if (fileName == null || !fileName.equals(pendingLoadFileName))
        		{
        			return;
        		}
        		
        		// The current map is kept and only the load state is cleared, so the same name can
        		// be loaded again.
        		broadcastCancelled(fileName);
                
                loadInProgress = false;
                pendingLoadFileName = "";
        	}
        	else if ("com.lanvirel.slap.sounds.AudioCacheLoader.broadcast.ERROR".equals(action))
        	{
        		final String fileName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FILENAME");
        		if (fileName == null || !fileName.equals(pendingLoadFileName))
        		{
        			return;
        		}
        		
                // The loader's error reaches outside listeners only as the generic ERROR, and the
                // current map stays in use.
                broadcastError();
                
                loadInProgress = false;
                pendingLoadFileName = "";
        	}
        }
    }
}
