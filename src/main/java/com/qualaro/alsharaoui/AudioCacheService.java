package com.qualaro.alsharaoui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started and bound service that keeps the audio cache map and runs downloads, loads and saves
 * through other services, reporting back through local broadcasts. LocalBroadcastManager receivers
 * and onStartCommand run on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	LocalBroadcastManager broadcaster;

	private AudioCacheSaverReceiver saverReceiver;
	private String savingFilename;

	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFilename;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private long lastSaveTime;
	private long lastChangeTime;

	String currentFilename = "";
	private String queuedFilename = "";

	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private Set<String> pendingUrls;

	/**
	 * Static, so it is shared by every instance of the service and lives on after onDestroy for as
	 * long as the process does.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;


	static final String AudioCache_channel_id = "audio_cache";


	/*
	 *       Instance State
	 */

	private AudioCacheApi.StatusListener externalListener;


	/*
	 *       Callbacks
	 */

	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap
			.DeleteListener() {
		@Override
		public final void onDeleted( String key, String path, boolean deleted)
		{
			if ( deleted) {
				notifyDeleted( key, path);
			} else {
				notifyErrorMessage( key, getString( R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so statusListener is still null when this map is
	 * built. onCreate attaches it to the map before any status change is broadcast.
	 */
	AudioCacheMap cache = new AudioCacheMap( getDefaultCapacity(), deleteListener);

	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi
			.StatusListener() {
		@Override
		public final void setItemStatus(String filename, CacheItem
				.CacheItemStatus status)
		{
			// Every status change marks the cache as changed. hasPendingChanges compares this time
			// against the last confirmed save.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction( "com.qualaro.alsharaoui.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory( Intent.CATEGORY_DEFAULT);
			intent.putExtra( "com.qualaro.alsharaoui.extra.STATUS", status.name());
			intent.putExtra( "com.qualaro.alsharaoui.extra.FILE", filename);
			broadcaster.sendBroadcast( intent);
			if ( externalListener != null) {
				externalListener.setItemStatus( filename,
						status);
			}
		}
	};



	/*
	 *       Methods
	 */


	/**
	 * Sets the percent progress for the item identified by the given key.
	 *
	 * @param fromUri the unique key
	 * @param progressPercent the percent progress
	 */

	public final void setItemProgress( String fromUri, int progressPercent)
	{
		if ( cache == null) {
			return;
		}
		cache.setItemProgress( fromUri, progressPercent);
	}

	/**
	 * Sets the progress and status for the item identified by the given key.
	 *
	 * @param fromUri the unique key
	 * @param progressPercent the percent progress
	 * @param status the new status
	 */

	public final void setItemProgressStatus( String fromUri, int
			progressPercent, CacheItem.CacheItemStatus status)
	{
		if ( cache == null) {
			return;
		}
		cache.setItemProgressStatus( fromUri, progressPercent, status);
	}

	/**
	 * Sets the status for the item identified by the given key.
	 *
	 * @param fromUri the unique key
	 * @param status the new status
	 */

	public final void setItemStatus( String fromUri, CacheItem
			.CacheItemStatus status)
	{
		if ( cache == null) {
			return;
		}
		cache.setItemStatus( fromUri, status);
	}

	/**
	 * Sets a flag to true or false for the item identified by the given key.
	 *
	 * @param fromUri the unique key
	 * @param updated the new flag setting
	 */

	public final void setItemFlag( String fromUri, boolean updated)
	{
		if ( cache == null) {
			return;
		}
		cache.setItemFlag( fromUri, updated);
	}

	/**
	 * Notifies clients that an item has been downloaded.
	 *
	 * @param fromUri the unique key
	 * @param toPath the file path
	 */

	final void notifyDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction( "com.qualaro.alsharaoui.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.qualaro.alsharaoui.extra.FROM_URI", fromUri);
		intent.putExtra( "com.qualaro.alsharaoui.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast( intent);
	}

	/**
	 * Notifies clients that an item has started downloading.
	 *
	 * @param fromUri the unique key
	 * @param toPath the file path
	 */

	private void notifyDownloading( String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction( "com.qualaro.alsharaoui.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.qualaro.alsharaoui.extra.FROM_URI", fromUri);
		intent.putExtra( "com.qualaro.alsharaoui.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast( intent);
	}

	/**
	 * Notifies clients that an error has occurred.
	 *
	 * @param key the unique key
	 * @param message the error as a String
	 */

	final void notifyErrorMessage( String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction( "com.qualaro.alsharaoui.AudioCache.broadcast.ERROR");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.qualaro.alsharaoui.extra.ERROR_MESSAGE", message);
		intent.putExtra( "com.qualaro.alsharaoui.extra.FILE", key);
		broadcaster.sendBroadcast( intent);
	}

	/**
	 * Notifies clients that an error has occurred.
	 */

	final void notifyError()
	{
		Intent intent = new Intent();
		intent.setAction( "com.qualaro.alsharaoui.AudioCache.broadcast.ERROR");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.qualaro.alsharaoui.extra.FILE", "");
		broadcaster.sendBroadcast( intent);
	}

	/**
	 * Notifies clients that an item has been cancelled.
	 *
	 * @param key the unique key
	 */

	final void notifyCancelled( String key)
	{
		Intent intent = new Intent();
		intent.setAction( "com.qualaro.alsharaoui.AudioCache.broadcast.CANCELLED");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.qualaro.alsharaoui.extra.FILENAME", key);
		broadcaster.sendBroadcast( intent);
	}

	/**
	 * Notifies clients that a file has been deleted.
	 *
	 * @param key the unique key
	 * @param path the file path
	 */

	final void notifyDeleted( String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction( "com.qualaro.alsharaoui.AudioCache.broadcast.DELETED");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.qualaro.alsharaoui.extra.FROM_URI", key);
		intent.putExtra( "com.qualaro.alsharaoui.extra.TO_PATH", path);
		broadcaster.sendBroadcast( intent);
	}

	/**
	 * Notifies clients that a file has been loaded.
	 *
	 * @param filename the file name
	 */

	final void notifyLoaded( String filename)
	{
		Intent intent = new Intent();
		intent.setAction( "com.qualaro.alsharaoui.AudioCache.broadcast.LOADED");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.qualaro.alsharaoui.extra.FILENAME", filename);
		broadcaster.sendBroadcast( intent);
	}

	/**
	 * Notifies clients that a cache file has been saved.
	 *
	 * @param filename the file name
	 */

	private void notifySaved( String filename)
	{
		Intent intent = new Intent();
		intent.setAction( "com.qualaro.alsharaoui.AudioCache.broadcast.SAVED");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.qualaro.alsharaoui.extra.FILENAME", filename);
		broadcaster.sendBroadcast( intent);
	}

	/**
	 * Notifies clients that an already downloaded file was being requested.
	 *
	 * @param fromUri the unique key
	 * @param toPath the file path
	 */

	private void notifyAlreadyInCache( String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction( "com.qualaro.alsharaoui.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory( Intent.CATEGORY_DEFAULT);
		intent.putExtra( "com.qualaro.alsharaoui.extra.FROM_URI", fromUri);
		intent.putExtra( "com.qualaro.alsharaoui.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast( intent);
	}

	/**
	 * Gets the directory path of the current cache.
	 *
	 * @return the directory path
	 */

	public final String getPackDirectory()
	{
		if ( cache != null) {
			return cache.directory();
		}
		return "";
	}

	/**
	 * Gets the item for the given key, or an empty item if there is no cache.
	 *
	 * @param key the key
	 * @return the item
	 */

	public final CacheItem getItem( String key)
	{
		if ( cache != null) {
			return cache.item( key);
		}
		return CacheItem.empty();
	}

	/**
	 * Returns whether the cache has an entry for the given key, downloaded or not.
	 *
	 * @param key the key
	 * @return whether there is an entry
	 */

	public final boolean hasCacheItem( String key)
	{
		return ( cache != null) && cache.hasItem( key);
	}

	/**
	 * Returns the path of the file that a cache entry's path or key stands for.
	 *
	 * @param path an entry's file path, or a key
	 * @return the file path
	 */

	public final String getCachedFilePath( String path)
	{
		if (( cache != null) && cache.hasItem( path)) {
			return cache.filePath( path);
		}
		return ( path == null) ? "" : path;
	}

	/**
	 * Sets the saved playback position of the item identified by the given key.
	 *
	 * @param key the unique key
	 * @param positionMs the position in milliseconds
	 */

	public final void setPosition( String key, int positionMs)
	{
		if ( cache != null) {
			cache.setItemPosition( key, positionMs);
		}
	}

	/**
	 * Lets go of the map registered under the given file name: it stays registered, so a save
	 * still running can find it, but no longer calls back into this service.
	 *
	 * @param filename the cache file name
	 */

	final void unloadCache( String filename)
	{
		AudioCacheMap map = getCache( filename);
		if ( map != null) {
			map.statusListener = null;
			map.deleteListener = null;
		}
	}

	/**
	 * Returns whether a file exists for the given key.
	 *
	 * @param key the key
	 * @return whether a file exists for the given key
	 */

	public final boolean isCached( String key)
	{
		boolean success = false;
		if ( cache != null) {
			success = cache.isCached( key);
		}
		return success;
	}

	/**
	 * Returns the file name derived from the path of the audio file
	 * corresponding to the given key.
	 *
	 * @param key the key
	 * @return the file name
	 */

	public final String getFileName( String key)
	{
		String path = "";
		if ( cache != null) {
			path = cache.fileName( key);
		}
		return path;
	}

	/**
	 * Returns the file path of the audio file corresponding to the given key.
	 *
	 * @param key the key
	 * @return the file path
	 */

	public final String getFilePath( String key)
	{
		String path = "";
		if ( cache != null) {
			path = cache.filePath( key);
		}
		return path;
	}



	/**
	 * Returns whether the cache reports the given key as downloading.
	 *
	 * @param key the key
	 * @return whether the item is downloading
	 */

	public final boolean isDownloading( String key)
	{
		if ( cache != null) {
			return cache.isDownloading( key);
		}
		return false;
	}

	/**
	 * Requests download of an audio file for the given key. The file will be
	 * downloaded if it can not be accessed locally. If the file is already
	 * present and no overwrite is requested, its status is set to READY and
	 * clients are notified.
	 *
	 * @param key          the unique key
	 * @param overwrite    whether to overwrite any existing file
	 * @param autoplay     whether to play the file
	 * @param autoplayIntent a PendingIntent to send after the download
	 * @return true if the file will be downloaded or has been downloaded
	 */
	public final boolean download( String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A key that is already queued or downloading returns here, before the notification step,
		// so repeat requests do not increase activeDownloads.
		if ( isPending( key)) {  // Downloading or queued
			return true;
		}

		if (( cache == null) || ( key == null) || ( key.length() <= 0)) {
			return false;
		}

		// If we find the file and don't want to overwrite, we're done
		if ( !overwrite && cache.isCached( key)) {
			// If the map lists the key but the file is gone from disk, execution falls through and
			// the file is downloaded again.
			String filePath = cache.filePath( key);
			if ( new File( filePath).exists()) {
				cache.setItemStatus( key, CacheItem.CacheItemStatus.READY);
				notifyAlreadyInCache( key, filePath);
				return true;
			}
		}

		if ( !ConnectivityUtil.isAvailable()) {
			return false;
		}

		Notification notification = getNotificationBuilder()
				.setContentText( "")
				.build();

		// The foreground notification starts, and activeDownloads goes up, only once the key,
		// cache and connectivity checks above have passed and the download is queued.
		startForegroundNotification( notification);

		cache.setItemStatus( key, CacheItem.CacheItemStatus.QUEUED);

		// The return value of mkdirs is ignored. An existing directory is left as it is.
		File filesDir = new File( cache.directory());
		filesDir.mkdirs();
		String filePath = cache.createFilePath(key);
		cache.addItem( key, filePath);

		Intent downloadIntent = new Intent( this, FileDownloader.class);
		downloadIntent.putExtra( "com.qualaro.alsharaoui.extra.FROM_URI", key);
		downloadIntent.putExtra( "com.qualaro.alsharaoui.extra.TO_PATH", cache.filePath( key));
		downloadIntent.putExtra( "com.qualaro.alsharaoui.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra( "com.qualaro.alsharaoui.extra.AUTOPLAY", autoplay);
		// The downloader echoes this name back in its broadcasts. FileDownloaderReceiver uses it
		// to tell downloads for the current cache file from downloads for another one.
		downloadIntent.putExtra( "com.qualaro.alsharaoui.extra.AUDIO_CACHE_FILENAME", currentFilename);
		downloadIntent.putExtra( "com.qualaro.alsharaoui.extra.TIMESTAMP", System.currentTimeMillis());
		if ( autoplayIntent != null) {
			downloadIntent.putExtra( "com.qualaro.alsharaoui.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader is always told not to overwrite, whatever value overwrite has.
		downloadIntent.putExtra( "com.qualaro.alsharaoui.extra.OVERWRITE", false);

		ArrayList<String> excludedTypes = new ArrayList<>();
		excludedTypes.add( "text/html");
		downloadIntent.putStringArrayListExtra( "com.qualaro.alsharaoui.extra.UNACCEPTABLE_MIME_TYPES", excludedTypes);

		this.startService( downloadIntent);
		// The key stays pending until a DOWNLOADED, CANCELLED or ERROR broadcast removes it. Every
		// request in between returns true at the top of this method.
		addPendingUrl( key);

		return true;
	}

	/**
	 * Requests download of the given URL without overwrite or autoplay.
	 *
	 * @param url the URL
	 * @return whether a request to download url has been initiated
	 */

	public final boolean requestDownload( String url)
	{
		return download(url, false, false, null);
	}

	/**
	 * Returns whether a download is pending for the given key.
	 *
	 * @param fromUrl the key
	 * @return whether a download is pending for the given key
	 */

	final boolean isPending( String fromUrl)
	{
		return ( pendingUrls != null) && ( fromUrl != null) && pendingUrls
				.contains( fromUrl);
	}

	/**
	 * Adds a pending download for the given key.
	 *
	 * @param fromUrl the key
	 */

	private void addPendingUrl( String fromUrl)
	{
		if ( pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add( fromUrl);
	}

	/**
	 * Deletes an audio file matching the given key.
	 *
	 * @param key the unique key
	 * @return true if the request will be carried out
	 */

	public final boolean delete( String key)
	{
		// Returns false, with no notification, for a null or empty key, no cache, no connectivity,
		// or a key that is not cached.
		if (( cache == null) || ( key == null) || ( key.length() <= 0)
				|| !ConnectivityUtil.isAvailable() || !cache.isCached( key)) {
			return false;
		}

		final String path = cache.filePath( key);
		if (( path != null) && ( path.length() > 0)) {
			if ( new File( path).exists()) {
				AsyncFileDeleter deleter = new AsyncFileDeleter(
						(boolean success) -> {
							if ( success) {
								cache.setItemFlag( key, false);
								cache.setItemStatus( key, CacheItem.CacheItemStatus.READY);
								notifyDeleted( key, path);
							} else {
								notifyErrorMessage( key, getString( R.string
										.unable_to_delete_file, path));
							}
						});
				deleter.execute( path);
			} else {
				// The file is already gone, so only the item state is reset and no DELETED
				// broadcast is sent.
				cache.setItemFlag( key, false);
				cache.setItemStatus( key, CacheItem.CacheItemStatus.READY);
			}
		}
		return true;
	}

	/**
	 * With no map registered for filename, an empty map is used at once and the file is loaded in
	 * the background. Otherwise the registered map is reused. When mergeCurrent is true, the entries
	 * of the map being replaced are merged into it.
	 */
	final void switchCache(String filename, boolean mergeCurrent) {
		AudioCacheMap newCache = AudioCacheService.getCache(filename);
		if (newCache == null) {
			cache = new AudioCacheMap
					(getDefaultCapacity(), deleteListener);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			load(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (mergeCurrent && (cache != null) && (newCache != cache)) {
				newCache.mergeAndPurge(cache);
			}
			cache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * Loading the same file again while its load is running is skipped. loadingFilename is cleared
	 * by the loader's reply handlers.
	 */
	final void load(String filename) {
		if ((filename == null) || filename.isEmpty() || filename.equals
				(loadingFilename)) {
			return;
		}
		Intent loadIntent = new Intent( this, AudioCacheLoader.class);
		loadIntent.putExtra( "com.qualaro.alsharaoui.extra.FILENAME", filename);
		loadingFilename = filename;
		this.startService(loadIntent);
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	final void save(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * The save intent carries only the filename, so the map is first registered under that name in
	 * the static registry. A second request for a file whose save is still running is dropped
	 * until savingFilename is cleared by a SAVED, CANCELLED or ERROR reply.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if ((filename == null) || filename.isEmpty() || (map == null)
				|| filename.equals(savingFilename)) {
			return;
		}
		Intent saveIntent = new Intent( this, AudioCacheSaver.class);
		registerCache(filename, map);
		saveIntent.putExtra( "com.qualaro.alsharaoui.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, saveIntent);
	}

	private void saveIfModified()
	{
		if ( hasPendingChanges()) {
			startSaver( currentFilename, cache);
		}
	}

	private boolean hasPendingChanges()
	{
		// lastSaveTime starts at 0, so any change before the first save counts as pending.
		return( lastChangeTime > lastSaveTime);
	}

	private void startForegroundNotification( Notification notification)
	{
		// activeDownloads counts calls to startForeground. It goes down only on DOWNLOADED,
		// CANCELLED or ERROR replies for a download that is current or pending, and the
		// notification is removed when it reaches 0.
		activeDownloads++;
		startForeground( R.id.audio_download_notification, notification);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if ( notificationBuilder == null) {
			// The builder is created once and reused. Content text and progress set by one caller
			// stay in place for the next build, so download() resets the text to "" but leaves the
			// last progress values.
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), AudioCache_channel_id)
					.setContentTitle( getString( R.string
							.status_downloading))
					.setCategory( NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon( android.R.drawable.stat_sys_download)
					.setTicker( "")
					.setOnlyAlertOnce( true)
					.setOngoing( true)
					.setShowWhen( false);
		}
		return notificationBuilder;
	}


	/*
	 *       Class Methods
	 */


	static boolean isNotFound( Context context, String filename)
	{
		// An empty name is never reported as not found.
		int count = filename.length();
		if ( count <= 0) {
			return false;
		}

		// The preferences file is named after the class's simple name. Renaming the class points
		// this and markNotFound at a new, empty file. The "notfound_" prefix must match
		// markNotFound.
		SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
		if ( settings == null) {
			return false;
		}
		return settings.getBoolean( "notfound_" + filename, false);
	}

	public static void registerCache(String key, AudioCacheMap aCache) {
		if ( ( key == null) || ( key.length() <= 0)) {
			return;
		}

		// ConcurrentHashMap rejects null keys and values, which is why null and empty keys return
		// early and a null map is removed instead of put.
		if ( cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap <>();
		}

		if ( cacheMaps != null) {
			if ( aCache != null) {
				cacheMaps.put( key, aCache);
			} else {
				cacheMaps.remove( key);
			}
		}
	}

	public static AudioCacheMap getCache( String key)
	{
		if (( key == null) || ( key.length() <= 0)) {
			return null;
		}

		if ( cacheMaps == null) {
			return null;
		}

		return cacheMaps.get( key);
	}

	static int getDefaultCapacity()
	{
		return 1024;
	}

	private static void markNotFound(Context context, String aFilename) {
		if ((aFilename == null) || aFilename.isEmpty()) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences
				(AudioCacheService
				.class.getSimpleName(), Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putBoolean("notfound_" + aFilename, true);
		editor.apply();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
		ConnectivityUtil.init(this);
		AudioCacheMap.init(this);

		// Set up our notification channel
		notificationManager = (NotificationManager) getSystemService( Context
				.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. Once a channel exists, calling
		// createNotificationChannel again cannot change its importance, so a changed importance
		// here does not reach existing installs.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel;
			final String name = getString( R.string
					.audio_manager_notification_channel);
			final int importance = NotificationManager.IMPORTANCE_LOW;
			channel = new NotificationChannel(
					AudioCache_channel_id, name, importance);
			channel.setLockscreenVisibility(Notification
					.VISIBILITY_SECRET);
			channel.setShowBadge( false);
			channel.enableLights( false);
			channel.enableVibration( false);
			notificationManager.createNotificationChannel( channel);
		}

		// Replaces a missing map or the shared EMPTY map, so that listeners are never attached to
		// EMPTY.
		if (( cache == null) || ( cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap( AudioCacheService.getDefaultCapacity(),
					deleteListener);
		}
		cache.statusListener = statusListener;

		// Register our downloaded file broadcast receiver
		if ( downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.qualaro.alsharaoui.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction( "com.qualaro.alsharaoui.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction( "com.qualaro.alsharaoui.FileDownloader.broadcast.PROGRESS");
			filter.addAction( "com.qualaro.alsharaoui.FileDownloader.broadcast.CANCELLED");
			filter.addAction( "com.qualaro.alsharaoui.FileDownloader.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null) {
				broadcaster.registerReceiver( downloaderReceiver, filter);
			}
		}

		// Register our saver broadcast receiver
		if ( saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.qualaro.alsharaoui.AudioCacheSaver.broadcast.SAVED");
			filter.addAction( "com.qualaro.alsharaoui.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction( "com.qualaro.alsharaoui.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null) {
				broadcaster.registerReceiver( saverReceiver, filter);
				// Start with no save in progress, so the first save request is not blocked by a
				// stale name.
				savingFilename = "";
			}
		}

		// Register our loader broadcast receiver
		if ( loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.qualaro.alsharaoui.AudioCacheLoader.broadcast.LOADED");
			filter.addAction(
					"com.qualaro.alsharaoui.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction( "com.qualaro.alsharaoui.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction( "com.qualaro.alsharaoui.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null) {
				broadcaster.registerReceiver( loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		// Register our updater broadcast receiver
		if ( updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.qualaro.alsharaoui.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction( "com.qualaro.alsharaoui.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction( "com.qualaro.alsharaoui.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null) {
				broadcaster.registerReceiver( updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onLowMemory() {
	   super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action.
		String action=intent.getAction();
		if ( action.equals( "com.qualaro.alsharaoui.AudioCache.action.START")) {
			// Starting the service needs no further action
		} else if ( action.equals( "com.qualaro.alsharaoui.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra(
					"com.qualaro.alsharaoui.extra.FILENAME");
			if (((filename == null) || filename.isEmpty())
					&& (currentFilename != null) && !currentFilename.isEmpty
					()) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra(
					"com.qualaro.alsharaoui.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the cache is saved even when nothing has changed.
			if (!onlyIfChanged || hasPendingChanges()) {
				save(filename);
			}
		} else if ( action.equals( "com.qualaro.alsharaoui.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra(
					"com.qualaro.alsharaoui.extra.FILENAME");
			if (((filename == null) || filename.isEmpty())
					&& (currentFilename != null) && !currentFilename.isEmpty
					()) {
				filename = currentFilename;
			}
			load(filename);
		} else if (action.equals("com.qualaro.alsharaoui.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals( "com.qualaro.alsharaoui.AudioCache.action.DOWNLOAD")) {
			download( intent.getStringExtra( "com.qualaro.alsharaoui.extra.FROM_URI")
					, intent.getBooleanExtra( "com.qualaro.alsharaoui.extra.OVERWRITE"
							, false)
					, intent.getBooleanExtra( "com.qualaro.alsharaoui.extra.AUTOPLAY"
							, false)
					, intent.getParcelableExtra(
							"com.qualaro.alsharaoui.extra.AUTOPLAY_INTENT"));
		} else if (action.equals( "com.qualaro.alsharaoui.AudioCache.action.DELETE")) {
			delete( intent.getStringExtra( "com.qualaro.alsharaoui.extra.FROM_URI"));
		}
		// The service is not recreated after the system kills it, so a start intent is never
		// redelivered as null.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved( Intent intent)
	{
		super.onTaskRemoved( intent);
	}

	@Override
	public boolean onUnbind( Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This must run before cache is set to null, because startSaver returns without doing
		// anything when the map is null. The receivers are already unregistered, so the SAVED
		// reply for this save is not seen here.
		saveIfModified();
		if ( cache != null) {
			// The map stays in the static registry after the service is gone. Clearing the
			// listeners keeps it from calling back into this destroyed instance.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Receives a broadcast from AudioCacheSaver.
	 */

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive( Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.qualaro.alsharaoui.AudioCacheSaver.broadcast.SAVED".equals( action)) {
				String filename = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FILENAME");
				// Replies that do not match the save in progress are ignored. Only SAVED moves
				// lastSaveTime forward.
				if (( filename != null) && filename.equals( savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					notifySaved( filename);
					savingFilename = "";
					if (( queuedFilename != null) && ( queuedFilename.length()
							> 0)) {
						// A load queued behind this save starts once the save finishes, whatever
						// the outcome.
						load( queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ( "com.qualaro.alsharaoui.AudioCacheSaver.broadcast.CANCELLED".equals
					( action)) {
				String filename = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FILENAME");
				if (( filename != null) && filename.equals( savingFilename)) {
					notifyCancelled( filename);
					savingFilename = "";
					if (( queuedFilename != null) && ( queuedFilename.length()
							> 0)) {
						load( queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ( "com.qualaro.alsharaoui.AudioCacheSaver.broadcast.ERROR".equals( action))
			{
				String filename = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FILENAME");
				if (( filename != null) && filename.equals( savingFilename)) {
					notifyError();
					savingFilename = "";
					if (( queuedFilename != null) && ( queuedFilename.length()
							> 0)) {
						load( queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Receives a broadcast from AudioCacheLoader.
	 */

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive( Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.qualaro.alsharaoui.AudioCacheLoader.broadcast.LOADED".equals( action)) {
				String filename = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FILENAME");
				if (( filename != null) && ( filename.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.qualaro.alsharaoui.extra.MERGE_AND_DELETE", false
					);
					if ( mergeAndDelete) {
						mergeAndDeleteCache( filename);
					} else {
						// A load result for a file that is no longer current is ignored, but
						// its load has ended.
						if ( filename.equals( currentFilename)) {
							// If a map is registered under this name, entries collected in the
							// current map in the meantime are merged into it.
							switchCache( filename, true);
							if ( filename.equals( queuedFilename)) {
								queuedFilename = "";
							}
							// The merged map counts as changed, so the next conditional save
							// writes it.
							lastChangeTime = System.currentTimeMillis();
							notifyLoaded( filename);
						}
						loadingFilename = "";
					}
				}
			} else if ( "com.qualaro.alsharaoui.AudioCacheLoader.broadcast.CANCELLED".equals(
					action)) {
				String filename = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FILENAME");
				if (( filename != null) && filename.equals( loadingFilename)) {
					notifyCancelled( filename);
					loadingFilename = "";
				}
			} else if ( "com.qualaro.alsharaoui.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
					equals( action)) {
				String filename = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.qualaro.alsharaoui.extra.MERGE_AND_DELETE", false);
				if ( mergeAndDelete) {
					// For a merge load, a missing file is recorded in preferences so that
					// isNotFound reports it.
					markNotFound( AudioCacheService.this, filename);
				} else {
					if ((filename != null) && filename.equals
							(loadingFilename)) {
						notifyError();
						loadingFilename = "";
					}
				}
			} else if ( "com.qualaro.alsharaoui.AudioCacheLoader.broadcast.ERROR".equals( action)
					) {
				String filename = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FILENAME");
				// Errors from merge loads are not reported to clients.
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.qualaro.alsharaoui.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete && (filename != null) && filename.equals
						(loadingFilename)) {
					notifyError();
					loadingFilename = "";
				}
			}
		}

		/**
		 * Merges the current cache into the loaded cache of another file,
		 * makes it current, and deletes the other file.
		 *
		 * @param filename the loaded cache file name
		 * @return whether the merge took place
		 */

		private boolean mergeAndDeleteCache( String filename) {
			if ((filename == null) || (filename.length() <= 0)
					|| filename.equals(currentFilename)) {
				return false;
			}
			AudioCacheMap newCache = getCache(filename);
			if (newCache == null) {
				return false;
			}
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if ((newCache != cache) && (cache != null)) {
				newCache.mergeAndPurge(cache);
			}
			cache = newCache;
			// The merged map is registered under the current name before the other name's entry is
			// removed, so it stays reachable in the registry throughout.
			registerCache(currentFilename, cache);
			// getFileStreamPath resolves the name inside the app's private files directory. The
			// deletion result is ignored, and the file is marked not found either way.
			File file = getFileStreamPath(filename);
			String path = file.getAbsolutePath();
			if (file.exists()) {
				AsyncFileDeleter deleter = new AsyncFileDeleter(
						(boolean success) -> {});
				deleter.execute(path);
			}
			markNotFound( AudioCacheService.this, filename);
			removeCacheForMap(filename);
			lastChangeTime = System.currentTimeMillis();
			// The LOADED broadcast carries the name of the file that was merged away, not
			// currentFilename.
			notifyLoaded(filename);
			return true;
		}
	}

	private void removeCacheForMap(String filename) {
		if ( ( filename == null) || ( filename.length() <= 0)) {
			return;
		}

		if ( cacheMaps != null) {
			cacheMaps.remove( filename);
		}
	}

	/**
	 * Receives a broadcast from FileDownloader.
	 */

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive( Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra(
					"com.qualaro.alsharaoui.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = (cacheFilename != null)
					&& cacheFilename.equals(currentFilename);
			if ( "com.qualaro.alsharaoui.FileDownloader.broadcast.DOWNLOADING".equals( action)
					) {
				String fromUri = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FROM_URI");
				if (( fromUri != null) && ( fromUri.length() > 0) &&
						(isCurrentCache || cache.isDownloading(fromUri))) {
					String path=intent.getStringExtra(
							"com.qualaro.alsharaoui.extra.TO_PATH");
					cache.setItemStatus( fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
					// Downloads that were not started through download() are also tracked as
					// pending from this point on.
					addPendingUrl( fromUri);
					notifyDownloading( fromUri, path);
				}
			}
			if ( "com.qualaro.alsharaoui.FileDownloader.broadcast.DOWNLOADED".equals( action)) {
				String fromUri = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cache.isDownloading(fromUri)) {
						String toPath = intent.getStringExtra(
								"com.qualaro.alsharaoui.extra.TO_PATH");
						cache.setItemFlag( fromUri, true);
						cache.setItemStatus( fromUri, CacheItem.CacheItemStatus
								.DOWNLOADED);

						if ( intent.getBooleanExtra(
								"com.qualaro.alsharaoui.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent
									.getParcelableExtra(
											"com.qualaro.alsharaoui.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignored
								}
							}
						}

						// downloadingThis must be worked out before the key leaves pendingUrls
						// below, since isPending turns false once it is removed.
						boolean downloadingThis = isCurrentCache || isPending(fromUri);
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								// The set is dropped once it is empty. isPending and addPendingUrl
								// both accept null.
								pendingUrls = null;
							}
						}

						notifyDownloaded(fromUri, toPath);

						// The count is clamped at 0. When the last counted download ends, unsaved
						// changes are saved and the notification is removed.
						if (downloadingThis) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded by AudioCacheUpdater
					if (!isCurrentCache) {
						String key = intent.getStringExtra(
								"com.qualaro.alsharaoui.extra.FROM_URI");
						String path = intent.getStringExtra(
								"com.qualaro.alsharaoui.extra.TO_PATH");
						if ((cacheFilename != null)
								&& !cacheFilename.isEmpty()
								&& (key != null) && !key.isEmpty()
								&& (path != null) && !path.isEmpty()) {
							Intent updateIntent = new Intent
									("com.qualaro.alsharaoui.AudioCacheUpdater.action.SET_DOWNLOADED"
											, null,
											getApplicationContext(),
											AudioCacheUpdater.class
									);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra(
									"com.qualaro.alsharaoui.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updateIntent.putExtra(
									"com.qualaro.alsharaoui.extra.KEY", key);
							updateIntent.putExtra(
									"com.qualaro.alsharaoui.extra.PATH", path);
							// From API 26 a background app cannot start a plain service. A service
							// started this way has to call startForeground soon after it starts.
							if (Build.VERSION.SDK_INT >= Build
									.VERSION_CODES.O) {
								startForegroundService( updateIntent);
							} else {
								startService( updateIntent);
							}
						}
					}
				}
			} else if ( "com.qualaro.alsharaoui.FileDownloader.broadcast.PROGRESS".equals(
					action)) {
				String fromUri = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FROM_URI");
				if (( fromUri != null) && ( fromUri.length() > 0) &&
						(isCurrentCache || cache.isDownloading(fromUri))) {
					long fileBytesDownloaded = intent.getLongExtra(
							"com.qualaro.alsharaoui.extra.PROGRESS_BYTES", 0);
					long fileBytesTotal = intent.getLongExtra(
							"com.qualaro.alsharaoui.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra(
							"com.qualaro.alsharaoui.extra.TO_PATH");
					String filename = "";
					if ( toPath != null) {
						int slashPos = toPath.lastIndexOf('/');
						if ( slashPos < 0) {
							slashPos = toPath.lastIndexOf('\\');
						}
						// For example, "/sdcard/audio/abc.mp3" gives "abc.mp3". With no slash of
						// either kind, the whole path is used.
						filename = ( slashPos < 0) ? toPath : toPath.substring
								( slashPos + 1);
					}
					// Both byte counts are cast to int, so sizes above Integer.MAX_VALUE (about 2
					// GB) wrap. For example, 1,250,000 bytes of 5,000,000 shows as 25%.
					Notification notification = getNotificationBuilder()
							.setContentText( filename)
							.setProgress( (int) fileBytesTotal, (int)
									fileBytesDownloaded, false)
							.build();
					// The same id as startForeground is used, so this replaces the foreground
					// notification instead of adding a second one.
					downloadNotification( notification);
				}
			} else if ( "com.qualaro.alsharaoui.FileDownloader.broadcast.CANCELLED".equals(
					action)) {
				String fromUri = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FROM_URI");
				if (( fromUri != null) && ( fromUri.length() > 0) &&
						(isCurrentCache || cache.isDownloading(fromUri))) {
					cache.setItemStatus( fromUri, CacheItem.CacheItemStatus.CANCELLED);
					if (isCurrentCache || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground( true);
						}
					}
				}
			} else if ( "com.qualaro.alsharaoui.FileDownloader.broadcast.ERROR".equals(
					action)) {
				String fromUri = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.FROM_URI");
				if (( fromUri != null) && ( fromUri.length() > 0) &&
						(isCurrentCache || cache.isDownloading(fromUri))) {
					cache.setItemStatus( fromUri, CacheItem.CacheItemStatus.ERROR);
					String errorMessage = intent.getStringExtra(
							"com.qualaro.alsharaoui.extra.ERROR_MESSAGE");
					if (( errorMessage != null) && ( errorMessage.length() > 0)
							) {
						notifyErrorMessage( fromUri, errorMessage);
					} else {
						notifyError();
					}
					if (isCurrentCache || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground( true);
						}
					}
				}
			}
		}

		private void downloadNotification( Notification notification) {
			notificationManager.notify( R.id.audio_download_notification,
					notification);
		}
	}

	/**
	 * Receives a broadcast from AudioCacheUpdater.
	 */

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override public void onReceive( Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.qualaro.alsharaoui.AudioCacheUpdater.broadcast.SAVED".equals( action)) {
				String key = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.KEY");
				if (( key != null) && ( key.length() > 0)) {
					String path = intent.getStringExtra(
							"com.qualaro.alsharaoui.extra.PATH");
					if ( intent.getBooleanExtra(
							"com.qualaro.alsharaoui.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent
								.getParcelableExtra(
										"com.qualaro.alsharaoui.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignored
							}
						}
					}
					// Downloaded is broadcast either way. Only a pending key changes the pending
					// set and the counter.
					boolean downloadingThis = isPending(key);
					if (downloadingThis) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						notifyDownloaded( key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground( true);
						}
					} else {
						notifyDownloaded( key, path);
					}
				}
			} else if ( "com.qualaro.alsharaoui.AudioCacheUpdater.broadcast.CANCELLED".equals(
					action)) {
				String key = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.KEY");
				if (( key != null) && ( key.length() > 0)) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground( true);
						}
					}
				}
			} else if ( "com.qualaro.alsharaoui.AudioCacheUpdater.broadcast.ERROR".equals(
					action)) {
				String key = intent.getStringExtra(
						"com.qualaro.alsharaoui.extra.KEY");
				if (( key != null) && ( key.length() > 0)) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground( true);
						}
					}
				}
			}
		}
	}


}
