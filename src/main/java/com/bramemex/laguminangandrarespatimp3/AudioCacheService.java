/*
 * Keeps an in-memory map of downloaded audio files keyed by URL and hands the slow work to other
 * services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read
 * whole cache files, and AudioCacheUpdater records a download in a cache file that is not the
 * current one. Requests arrive either through the binder or as action intents in onStartCommand,
 * and each reply comes back as a local broadcast to one of four inner receivers, which update item
 * states and resend results under AudioCache action names. The static cacheMaps registry passes
 * maps between these services by cache file name. activeDownloads and pendingDownloads decide when
 * the foreground download notification can be dropped, and lastChangeTime against lastSaveTime
 * decides whether a save is needed.
 */
package com.bramemex.laguminangandrarespatimp3;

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

import com.bramemex.laguminangandrarespatimp3.CacheItem.ItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// ********************************************************************************************** //
// PUBLIC CLASS
// ********************************************************************************************** //
public class AudioCacheService extends Service implements CacheApi
{
	/**
	 * Static registry shared by every instance and by the saver and loader services, keyed by
	 * cache file name; putCache creates it on first use as a ConcurrentHashMap, so it stays null
	 * until then and getCache must check that.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	/**
	 * URLs whose download is in flight. It is set back to null whenever the last entry is removed,
	 * so any read has to go through isPending or check for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * savingFileName and loadingFileName hold the name of the save or load now running, or "" when
	 * idle, and a second request for the same name is skipped. Only queuedFileName has an
	 * initializer; the other two get "" in onCreate. queuedFileName names a cache to load once the
	 * running save replies.
	 */
	private String savingFileName, loadingFileName, queuedFileName = "";
	/**
	 * Count of downloads that called startForegroundNotification. Every finishing reply lowers it,
	 * the count is clamped back to 0, and at 0 the service saves and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Name of the cache file that currentMap belongs to. It is sent with each download so the
	 * reply can be matched against it, and it is the default target for save and load requests.
	 */
	String currentFileName = "";

	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	android.support.v4.content.LocalBroadcastManager localBroadcaster;
	/**
	 * Map that every item getter and setter works on. switchCache replaces it, and so does a
	 * merge-and-delete load; it is null only after onDestroy.
	 */
	AudioCacheMap currentMap;
	/**
	 * lastChangeTime is set on each item state change and after each load, and lastSaveTime on
	 * each SAVED reply for the running save. A later change than save means the cache has unsaved
	 * changes.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Optional client listener. It is called after the STATUS_CHANGE broadcast for the same
	 * change.
	 */
	private CacheApi.StateListener listener;

	// ********************************************************************************************** //
	// COMMUNICATION
	// ********************************************************************************************** //

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a fresh ServiceBinder wrapping this instance, so clients call the
		// CacheApi methods directly on the service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	// ********************************************************************************************** //
	// SERVICE LIFECYCLE
	// ********************************************************************************************** //

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// given to the builder in getNotificationBuilder, and the channel is created
		// low-importance with no badge, lights or vibration so progress updates stay quiet.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A fresh instance has no map yet; AudioCacheMap.EMPTY is also replaced, so that items can
		// be stored before any cache file is loaded.
		if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
		{
			currentMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
		}
		// Hooking statusListener here makes every state change stamp lastChangeTime and go out as
		// a broadcast.
		currentMap.stateListener = statusListener;

		// Each receiver is created and registered only while its field is null; onDestroy
		// unregisters it and nulls the field, so registration happens once per create and destroy
		// cycle.
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			localBroadcaster.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bramemex.laguminangandrarespatimp3.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcaster.registerReceiver(saverReceiver, intentFilter);
			// With the saver receiver newly registered, no earlier save reply can arrive, so the
			// in-progress marker starts idle.
			savingFileName = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
			// Same reset for loads: with the loader receiver newly registered, the in-progress
			// load marker starts idle.
			loadingFileName = "";
		}
		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.bramemex.laguminangandrarespatimp3.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.bramemex.laguminangandrarespatimp3.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save, so this instance does not see the
		// saver's reply to it.
		if (fileDownloaderReceiver != null)
		{
			localBroadcaster.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// startSaver puts currentMap into the static registry before starting the saver, so the
		// saver can still read the map after currentMap is nulled just below.
		saveIfChanged();
		if (currentMap != null)
		{
			// The map may stay reachable through the static registry; detaching both listeners
			// stops it from calling back into this destroyed service.
			currentMap.stateListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	// ********************************************************************************************** //
	// IMPLEMENTATION
	// ********************************************************************************************** //

	static int getMaxCacheSize()
	{
		// Capacity argument given to every AudioCacheMap this service creates, in onCreate and in
		// switchCache.
		return 1024;
	}

	/**
	 * Each call raises activeDownloads by one. Later calls reuse the same notification id, so
	 * startForeground replaces the shown notification instead of adding another.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty names are ignored. A null map removes the entry, and a map for an existing
	 * name replaces the old one.
	 */
	public static void putCache(String cacheName, AudioCacheMap cacheMap)
	{
		if ((cacheName != null) && (cacheName.length() > 0))
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMap != null)
			{
				cacheMaps.put(cacheName, cacheMap);
			}
			else
			{
				cacheMaps.remove(cacheName);
			}
		}
	}

	/**
	 * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences;
	 * for a name "a" the key is "notfound_a". apply writes asynchronously, and null or empty names
	 * are ignored.
	 */
	private static void markNotFound(Context context, String cacheName)
	{
		if ((cacheName != null) && (cacheName.length() > 0))
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + cacheName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver gets only the file name as an extra, so the map must be in the registry under that
	 * name before the service starts. A save for a name that is already being saved is dropped
	 * until its reply clears savingFileName.
	 */
	private void startSaver(String cacheName, AudioCacheMap cacheMap)
	{
		if ((cacheName != null) && (cacheName.length() > 0) && (cacheMap != null) && (!cacheName.equals(savingFileName)))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCache(cacheName, cacheMap);
			intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME", cacheName);
			savingFileName = cacheName;
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for a null or empty name, and also when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String cacheName)
	{
		return ((cacheName != null) && (cacheName.length() > 0) && (cacheMaps != null) ? cacheMaps.get(cacheName) : null);
	}

	/**
	 * Saves under currentFileName only when a state change or load is newer than the last
	 * confirmed save.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			saveCache(currentFileName);
		}
	}

	/**
	 * Built once and reused; progress updates change its text and progress on this same builder
	 * and rebuild it.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Created on first use as an ArraySet; adding a URL that is already present leaves the set
	 * unchanged.
	 */
	private void addPending(String fileName)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(fileName);
	}

	/**
	 * Always saves currentMap, even when the name differs from currentFileName, so a SAVE_CACHE
	 * request with another name writes the current map under that name.
	 */
	final void saveCache(String cacheFileName)
	{
		startSaver(cacheFileName, currentMap);
	}

	/**
	 * Routes every item state change from the current map: it stamps lastChangeTime so
	 * hasUnsavedChanges turns true, broadcasts STATUS_CHANGE, then forwards the change to the
	 * client listener if one is set.
	 */
	private CacheApi.StateListener statusListener = new CacheApi.StateListener()
	{
		@Override
		public final void onStateChanged(String key, ItemState state)
		{
			lastChangeTime = System.currentTimeMillis();
			// Broadcast
			AudioCacheService.this.broadcastStatusChange(key, state);
			// Forward
			if (listener != null)
			{
				listener.onStateChanged(key, state);
			}
		}
	};

	/**
	 * Reports file deletions started by the map: a DELETED broadcast on success, otherwise an
	 * ERROR broadcast whose message contains the file path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(String keyName, String filePath, boolean success)
		{
			// Broadcast
			if (success)
			{
				AudioCacheService.this.broadcastDeleted(keyName, filePath);
			}
			else
			{
				AudioCacheService.this.broadcastErrorMessage(keyName, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Dispatches on the intent action. START and SET_ITEM only cause the service to be started and
	 * do nothing else here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		// COMMON
		if (action.equals("com.bramemex.laguminangandrarespatimp3.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.bramemex.laguminangandrarespatimp3.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
			if ((fileName == null) || (fileName.length() == 0))
			{
				// A missing or empty FILENAME extra falls back to the current cache file.
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.bramemex.laguminangandrarespatimp3.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is later than
			// lastSaveTime; without it, the save always starts.
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveCache(fileName);
			}
		}
		else if (action.equals("com.bramemex.laguminangandrarespatimp3.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
			if ((fileName == null) || (fileName.length() == 0))
			{
				// Same fallback as for saves: with no FILENAME extra, the current cache file is
				// reloaded.
				fileName = currentFileName;
			}
			loadAudio(fileName);
		}
		else if (action.equals("com.bramemex.laguminangandrarespatimp3.AudioCache.action.SET_ITEM"))
		{
		}
		// SPECIFIC
		else if (action.equals("com.bramemex.laguminangandrarespatimp3.AudioCache.action.DOWNLOAD"))
		{
			String item = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.bramemex.laguminangandrarespatimp3.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.bramemex.laguminangandrarespatimp3.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramemex.laguminangandrarespatimp3.extra.AUTOPLAY_INTENT");
			download(item, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.bramemex.laguminangandrarespatimp3.AudioCache.action.DELETE"))
		{
			String item = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI");
			deleteCache(item);
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service to
		// redeliver these commands.
		return START_NOT_STICKY;
	}

	// Caching

	public final void setItemSize(String key, int size)
	{
		// The four item setters do nothing when there is no current map; the state setters reach
		// statusListener through the map.
		if (currentMap != null)
		{
			currentMap.setSize(key, size);
		}
	}

	public final void setItemSizeAndState(String key, int size, ItemState state)
	{
		if (currentMap != null)
		{
			currentMap.setSizeAndState(key, size, state);
		}
	}

	public final void setItemState(String key, ItemState state)
	{
		if (currentMap != null)
		{
			currentMap.setState(key, state);
		}
	}

	public final void setItemFlag(String key, boolean value)
	{
		if (currentMap != null)
		{
			currentMap.setCached(key, value);
		}
	}

	public final boolean startDownload(String url)
	{
		// Plain download: the cached copy is reused if present, and nothing is autoplayed.
		return download(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, already cached with its file on disk, or newly
	 * queued. It returns false for a null or empty URL, when there is no map, or when the network
	 * is unavailable and no usable cached file exists.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean success = false;
		if (isPending(url))
		{
			success = true;
		}
		else
		{
			if ((currentMap != null) && (url != null) && (url.length() > 0))
			{
				// A cached flag alone is not enough; if the file has been removed from disk, the
				// item falls through and is downloaded again.
				if (!overwrite && currentMap.isCached(url))
				{
					String cachePath = currentMap.getFilePath(url);
					boolean fileExists = (new File(cachePath)).exists();
					if (fileExists)
					{
						currentMap.setState(url, ItemState.READY);
						broadcastAlreadyInCache(url, cachePath);
						success = true;
					}
				}
				// overwrite only skips the cache check above; it is not passed on as overwrite to
				// the downloader.
				if (!success && NetworkChecker.isAvailable())
				{
					// Only a queued download raises the count that its reply lowers.
					startForegroundNotification(getNotificationBuilder().setContentText("").build());
					currentMap.setState(url, ItemState.QUEUED);
					// Creates the cache directory before the downloader needs to write into it.
					new File(currentMap.getPath()).mkdirs();
					// The file name must be stored in the map before getFilePath below, because
					// the target path is built from it.
					String fileName = currentMap.createFileName(url);
					currentMap.setFileName(url, fileName);
					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI", url);
					intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.TO_PATH", currentMap.getFilePath(url));
					intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.AUTOPLAY", autoplay);
					// Tags the request with the current cache name; FileDownloaderReceiver
					// compares it with currentFileName to know which cache the reply belongs to.
					intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
					{
						intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// The downloader is always told not to overwrite, whatever the caller passed.
					intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.OVERWRITE", false);
					// Reject HTML pages served instead of audio
					ArrayList<String> badTypes = new ArrayList<>();
					badTypes.add("text/html");
					intent.putStringArrayListExtra("com.bramemex.laguminangandrarespatimp3.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
					startService(intent);
					// Marked pending only after the downloader has been started, so a repeat call
					// for the same URL returns true without queuing it twice.
					addPending(url);
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Returns true whenever the key is cached in the current map, even if the path is empty or the
	 * deletion later fails. The outcome arrives later as a DELETED or ERROR broadcast from the
	 * callback.
	 */
	public final boolean deleteCache(final String fileUri)
	{
		boolean response = false;
		if ((currentMap != null) && (fileUri != null) && (fileUri.length() > 0))
		{
			if (currentMap.isCached(fileUri))
			{
				final String path = currentMap.getFilePath(fileUri);
				if ((path != null) && (path.length() > 0))
				{
					// Deletion runs as an asynchronous FileDeleteTask. The map is updated in its
					// callback and only when the delete succeeded; a failure leaves the cached
					// flag set.
					if (new File(path).exists())
					{
						(new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public final void onComplete(boolean result)
							{
								// Broadcast
								if (result)
								{
									currentMap.setCached(fileUri, false);
									currentMap.setState(fileUri, ItemState.READY);
									broadcastDeleted(fileUri, path);
								}
								else
								{
									broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						})).execute(path);
					}
					else
					{
						// The file is already gone, so the flag is cleared at once and no DELETED
						// broadcast is sent.
						currentMap.setCached(fileUri, false);
						currentMap.setState(fileUri, ItemState.READY);
					}
				}
				response = true;
			}
		}
		return response;
	}

	public final void setStateListener(CacheApi.StateListener stateListener)
	{
		listener = stateListener;
	}

	public final CacheItem getCacheItem(String key)
	{
		// The getters below return neutral values when there is no map: an empty item, false, or
		// "".
		return (currentMap != null ? currentMap.getItem(key) : CacheItem.empty());
	}

	public final boolean hasItem(String key)
	{
		return (currentMap != null ? currentMap.hasItem(key) : false);
	}

	public final boolean isCached(String key)
	{
		return (currentMap != null ? currentMap.isCached(key) : false);
	}

	public final String getCachedPath(String key)
	{
		return (currentMap != null ? currentMap.getFilePath(key) : "");
	}

	private boolean hasUnsavedChanges()
	{
		// Both stamps start at 0, so a service that has seen no change and no save reports nothing
		// to save.
		return (lastChangeTime > lastSaveTime);
	}

	public final String getCacheFileName(String key)
	{
		return (currentMap != null ? currentMap.getFileName(key) : "");
	}

	public final String getCachePath()
	{
		return (currentMap != null ? currentMap.getPath() : "");
	}

	final boolean isPending(String uri)
	{
		// False whenever the set is null, which is how it is kept after its last entry is removed.
		return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
	}

	final void loadAudio(String cacheFileName)
	{
		// A load of the name already loading is skipped. loadingFileName stays set until a LOADED,
		// CANCELLED, FILE_NOT_FOUND or ERROR reply for it clears it.
		if ((cacheFileName != null) && (cacheFileName.length() > 0) && (!cacheFileName.equals(loadingFileName)))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME", cacheFileName);
			loadingFileName = cacheFileName;
			startService(intent);
			// Loading the queued name directly takes it off the queue, so the next saver reply
			// does not load it a second time.
			if (cacheFileName.equals(queuedFileName))
			{
				queuedFileName = "";
			}
		}
	}

	final void switchCache(String cacheFileName, boolean merge)
	{
		// When the name is not registered, a new empty map is registered and made current, and a
		// load is started. The loader's LOADED reply then calls this again and finds the
		// registered map.
		AudioCacheMap cacheMap = AudioCacheService.getCache(cacheFileName);
		if (cacheMap == null)
		{
			cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
			currentMap = cacheMap;
			currentMap.stateListener = statusListener;
			AudioCacheService.putCache(cacheFileName, currentMap);
			loadAudio(cacheFileName);
		}
		else
		{
			// A registered map may have been filled by the loader, so the listeners of this
			// service are attached to it before it becomes current.
			cacheMap.deleteListener = deleteListener;
			cacheMap.stateListener = statusListener;
			// With merge set, the outgoing map is passed to merge on the incoming one, unless they
			// are the same object or there is no current map.
			if (merge && (currentMap != null) && (cacheMap != currentMap))
			{
				cacheMap.merge(currentMap);
			}
			currentMap = cacheMap;
		}
		currentFileName = cacheFileName;
	}

	// ********************************* Broadcasts ********************************* //

	final void broadcastLoaded(String fileName)
	{
		// Each broadcast carries CATEGORY_DEFAULT and goes only through the local broadcast
		// manager, so only receivers in this process that registered for the action get it.
		Intent intent = new Intent();
		intent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME", fileName);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error sends an empty FILE extra, so listeners cannot tie it to one item.
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FILE", key);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.TO_PATH", filePath);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String cacheFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME", cacheFileName);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastStatusChange(String key, ItemState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum name string, so receivers have to turn it back into an
		// ItemState by name.
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.STATUS", status.name());
		intent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FILE", key);
		localBroadcaster.sendBroadcast(intent);
	}

	// Received from AudioCacheSaver

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Replies for any name other than savingFileName are ignored, so an older save cannot
			// clear the marker of the running one.
			String action = intent.getAction();
			if ("com.bramemex.laguminangandrarespatimp3.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String cacheFileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
				if ((cacheFileName != null) && (cacheFileName.equals(savingFileName)))
				{
					// Only a confirmed save moves lastSaveTime forward; the CANCELLED and ERROR
					// branches leave it, so the changes still count as unsaved.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME", cacheFileName);
					localBroadcaster.sendBroadcast(savedIntent);
					savingFileName = "";
					// Once the saver is idle again, a queued load is started. The same release
					// runs in all three branches.
					if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						loadAudio(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.bramemex.laguminangandrarespatimp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String cacheFileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
				if ((cacheFileName != null) && (cacheFileName.equals(savingFileName)))
				{
					broadcastCancelled(cacheFileName);
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						loadAudio(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.bramemex.laguminangandrarespatimp3.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String cacheFileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
				if ((cacheFileName != null) && (cacheFileName.equals(savingFileName)))
				{
					broadcastError();
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						loadAudio(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	// Received from FileDownloader

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// audioCacheFile is true when the reply is tagged with the current cache name.
			// Otherwise a reply is still handled for the current map if the map already has its
			// URL.
			String fileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.AUDIO_CACHE_FILENAME");
			boolean audioCacheFile = ((fileName != null) && (fileName.equals(currentFileName)));
			if ("com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (audioCacheFile || (currentMap.hasItem(fromUri))))
				{
					String filePath = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.TO_PATH");
					currentMap.setState(fromUri, ItemState.DOWNLOADING);
					// Downloads started elsewhere for a key in this map also become pending here,
					// so isPending is true for them from now on.
					addPending(fromUri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.TO_PATH", filePath);
					localBroadcaster.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (audioCacheFile || (currentMap.hasItem(fromUri)))
					{
						String filePath = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.TO_PATH");
						// The item is flagged cached before its state becomes DOWNLOADED, so a
						// listener reacting to the new state already sees it as cached.
						currentMap.setCached(fromUri, true);
						currentMap.setState(fromUri, ItemState.DOWNLOADED);
						// Play immediately
						boolean autoplay = intent.getBooleanExtra("com.bramemex.laguminangandrarespatimp3.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramemex.laguminangandrarespatimp3.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									// A cancelled PendingIntent is ignored, and the download still
									// completes normally.
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException error)
								{
								}
							}
						}
						// Stop foreground service
						boolean isActive = audioCacheFile || isPending(fromUri);
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, filePath);
						if (isActive)
						{
							// At zero, any unsaved changes are saved before stopForeground(true)
							// removes the notification.
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Add file to the cache it was downloaded for
					if ((!audioCacheFile) && (fileName != null) && (fileName.length() > 0))
					{
						String filePath = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.TO_PATH");
						if ((filePath != null) && (filePath.length() > 0) && (fromUri != null) && (fromUri.length() > 0))
						{
							// Update external cache
							Intent updateIntent = new Intent("com.bramemex.laguminangandrarespatimp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.KEY", fromUri);
							updateIntent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.PATH", filePath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (audioCacheFile || (currentMap.hasItem(fromUri))))
				{
					long progress = intent.getLongExtra("com.bramemex.laguminangandrarespatimp3.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.bramemex.laguminangandrarespatimp3.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.TO_PATH");
					String shownName = "";
					if (toPath != null)
					{
						// Shows only the file name: the text after the last '/', or after the last
						// '\\' if there is no '/'. For example, "/a/b/song.mp3" shows as
						// "song.mp3".
						int separator = toPath.lastIndexOf('/');
						if (separator < 0)
						{
							separator = toPath.lastIndexOf('\\');
						}
						shownName = ((separator >= 0) ? toPath.substring(separator + 1) : toPath);
					}
					// Byte counts are cast to int for setProgress. The notification is updated
					// under the same id that startForeground used, so the foreground notification
					// is the one refreshed.
					Notification notification = getNotificationBuilder()
							.setContentText(shownName)
							.setProgress((int) total, (int) progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (audioCacheFile || (currentMap.hasItem(fromUri)))
					{
						// A cancelled download is marked CANCELLED, and it releases its pending
						// entry and its foreground count just as a finished one does.
						currentMap.setState(fromUri, ItemState.CANCELLED);
						boolean isActive = audioCacheFile || isPending(fromUri);
						if (isActive)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.bramemex.laguminangandrarespatimp3.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (audioCacheFile || (currentMap.hasItem(fromUri)))
					{
						// The ERROR broadcast carries the downloader's message and URL when a
						// message is present, otherwise the generic error without a key.
						currentMap.setState(fromUri, ItemState.ERROR);
						String errorMessage = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.bramemex.laguminangandrarespatimp3.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.bramemex.laguminangandrarespatimp3.extra.FILE", fromUri);
							localBroadcaster.sendBroadcast(errorIntent);
						}
						else
						{
							AudioCacheService.this.broadcastError();
						}
						boolean isActive = audioCacheFile || isPending(fromUri);
						if (isActive)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	// Received from AudioCacheUpdater

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bramemex.laguminangandrarespatimp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String url = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.KEY");
				if ((url != null) && (url.length() > 0))
				{
					String path = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.PATH");
					// Play immediately
					boolean autoplay = intent.getBooleanExtra("com.bramemex.laguminangandrarespatimp3.extra.AUTOPLAY", false);
					// Autoplay for a download that was recorded in another cache file fires only
					// after the updater has saved it.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramemex.laguminangandrarespatimp3.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException error)
							{
							}
						}
					}
					// Stop foreground service if the download is pending
					boolean isActive = isPending(url);
					if (isActive)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(url, path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else broadcastDownloaded(url, path);
				}
			}
			else if ("com.bramemex.laguminangandrarespatimp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.KEY");
				// Updater cancellations and errors only release the pending entry and the
				// foreground count; no state change or broadcast is made.
				boolean isActive = ((url != null) && (url.length() > 0) && isPending(url));
				if (isActive)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.bramemex.laguminangandrarespatimp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.KEY");
				boolean isActive = ((url != null) && (url.length() > 0) && isPending(url));
				if (isActive)
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	// Received from AudioCacheLoader

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String cacheFileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
				if ((cacheFileName != null) && (cacheFileName.length() > 0))
				{
					// MERGE_AND_DELETE marks a cache file that is not the current one: its entries
					// are taken into the current cache and the file is then removed.
					boolean isExternal = intent.getBooleanExtra("com.bramemex.laguminangandrarespatimp3.extra.MERGE_AND_DELETE", false);
					if (isExternal)
					{
						// Merge the loaded cache with the current one and delete its file
						boolean success = false;
						// The loaded map is taken from the registry and the current map is passed
						// to merge on it. It is then registered under currentFileName, so the
						// current cache name now points at the merged map.
						if ((cacheFileName != null) && (cacheFileName.length() > 0) && (!cacheFileName.equals(currentFileName)))
						{
							AudioCacheMap newCache = AudioCacheService.getCache(cacheFileName);
							if (newCache != null)
							{
								newCache.deleteListener = deleteListener;
								newCache.stateListener = statusListener;
								if ((newCache != currentMap) && (currentMap != null))
								{
									newCache.merge(currentMap);
								}
								currentMap = newCache;
								AudioCacheService.putCache(currentFileName, currentMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The file is deleted asynchronously and the
								// result is ignored.
								File cacheFile = getFileStreamPath(cacheFileName);
								final String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists())
								{
									(new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onComplete(boolean result)
										{
										}
									})).execute(path);
								}
								// The file is marked not-found and taken out of the registry, so
								// later lookups for that name see neither the file nor its map.
								AudioCacheService.markNotFound(AudioCacheService.this, cacheFileName);
								if ((cacheFileName != null) && (cacheFileName.length() > 0))
								{
									if (cacheMaps != null)
									{
										cacheMaps.remove(cacheFileName);
									}
								}
								success = true;
							}
						}
						if (success)
						{
							// The merged content has never been saved, so the change stamp makes
							// the next saveIfChanged write it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cacheFileName);
						}
					}
					else if (cacheFileName.equals(currentFileName))
					{
						// A normal load is applied only when it is for the current cache file.
						// switchCache finds the map the loader registered, merges the current map
						// into it and makes it current.
						switchCache(cacheFileName, true);

						if (cacheFileName.equals(queuedFileName))
						{
							queuedFileName = "";
						}
						// The change stamp makes the next saveIfChanged write the merged result.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(cacheFileName);
						loadingFileName = "";
					}
				}
			}
			else if ("com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String cacheFileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
				if ((cacheFileName != null) && (cacheFileName.equals(loadingFileName)))
				{
					broadcastCancelled(cacheFileName);
					loadingFileName = "";
				}
			}
			else if ("com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String cacheFileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
				// For external files, a missing file is only recorded in preferences and no error
				// is broadcast; for the current load, it is reported as an error.
				boolean isExternal = intent.getBooleanExtra("com.bramemex.laguminangandrarespatimp3.extra.MERGE_AND_DELETE", false);
				if (isExternal)
				{
					markNotFound(AudioCacheService.this, cacheFileName);
				}
				else
				{
					if ((cacheFileName != null) && (cacheFileName.equals(loadingFileName)))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.bramemex.laguminangandrarespatimp3.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String cacheFileName = intent.getStringExtra("com.bramemex.laguminangandrarespatimp3.extra.FILENAME");
				boolean isExternal = intent.getBooleanExtra("com.bramemex.laguminangandrarespatimp3.extra.MERGE_AND_DELETE", false);
				// Errors while reading an external file are dropped. Only an error for the load in
				// progress is broadcast, and it frees the loader marker.
				if (!isExternal)
				{
					if ((cacheFileName != null) && (cacheFileName.equals(loadingFileName)))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
}
