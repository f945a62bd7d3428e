package com.cyrivel.sounds.cat;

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
 *
 * Utility service to store audio urls locally.
 *
 * All persistent operations happen on local application storage.
 *
 * Downloaded audio is integrated in the local storage and
 * available after closing and reopening the app.
 *
 */

public class AudioCacheService extends Service implements CacheEventListener {

	/*
	 * Field for storing the currently selected cache file name.
	 */
	String currentFilename = "";

	/*
	 * Field for holding a reference to the LocalBroadcastManager.
	 */
	LocalBroadcastManager broadcaster;
	/*
	 * Field for storing the statically registered map objects.
	 */
	private static Map<String, AudioCacheMap> mapRegistry;
	/*
	 * Field for storing the optional delegate: its object methods get called when data changes.
	 */
	private CacheEventListener.Listener listener;
	/*
	 * Field for storing the file name currently being saved.
	 */
	private String savingFilename;
	/*
	 * Field for storing the filename to be loaded next.
	 */
	private String pendingFilename = "";
	/*
	 * Field for storing the currently loading file name.
	 */
	private String loadingFilename;
	/*
	 * Field referencing the broadcast receiver which receives the events about completed file downloads.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	/*
	 * Field referencing the broadcast receiver which receives the events about completed cache saving.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/*
	 * Field referencing the broadcast receiver which receives the events about completed cache loading.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Field referencing the broadcast receiver which receives the events about updating urls.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	/*
	 * Field for storing the time of last file value change.
	 */
	private long lastChangeTime;
	/*
	 * Field for storing the time of the last save.
	 */
	private long lastSaveTime;
	/*
	 * Field for storing the time the save in progress started.
	 */
	private long saveStartTime;
	/*
	 * Field referencing the mapListener used to keep track of deleted files in AudioCacheMap.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(String item, String path, boolean status) {
			// On failure the error broadcast carries the path inside the message text.
			if (status) {
				broadcastDeleted(item, path);
			} else {
				broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/*
	 * Field for storing the database representation.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

	/*
	 * Field for storing the keys whose download is still in progress.
	 */
	private Set<String> pendingDownloads;

	/*
	 * Field counting the downloads that keep the service in the foreground.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;

	/*
	 * Field referencing the listener that broadcasts item status changes and forwards them to the delegate.
	 */
	private CacheEventListener.Listener statusListener = new CacheEventListener.Listener() {
		@Override
		public final void onStatusChanged(String url, CacheItem.Status status) {
			// Every status change stamps lastChangeTime, which hasPendingChanges compares with the
			// last save.
			lastChangeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.cyrivel.sounds.cat.extra.STATUS", status.name());
			statusIntent.putExtra("com.cyrivel.sounds.cat.extra.FILE", url);
			broadcaster.sendBroadcast(statusIntent);
			if (listener != null) {
				listener.onStatusChanged(url, status);
			}
		}
	};

	/**
	 * Method called to return the default file cache size.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Method called to count a new download and keep the service in the foreground.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		// The same id is used on every call, so the notification is replaced rather than added.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Method called to register the provided map for future reference.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		// A null or empty name is ignored, and a null map removes the entry. The registry is
		// static, so maps outlive a single service instance.
		if (filename != null && filename.length() > 0) {
			if (mapRegistry == null) {
				mapRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (mapRegistry != null) {
				if (map != null) {
					mapRegistry.put(filename, map);
				} else {
					mapRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * Method called to read the filename not found status from shared preferences.
	 */
	static boolean readNotFoundFlag(Context context, String filename) {
		boolean result = false;
		// filename must not be null. The flag is stored as "notfound_" plus the name in the
		// "AudioCacheService" preferences, and it is false unless markNotFound set it.
		if (filename.length() > 0) {
			SharedPreferences p = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (p != null) {
				result = p.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	/**
	 * Method called to start saving the database in a background job.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		// A save for a name equal to savingFilename is skipped until the saver receiver clears it
		// on SAVED, CANCELLED or ERROR. An empty or null name or a null map starts nothing.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
			Intent audioSaveServiceIntent = new Intent(this, AudioCacheSaver.class);
			// AudioCacheSaver receives only the file name, so the map is published in the static
			// registry first for getMap to return it.
			registerMap(filename, map);
			audioSaveServiceIntent.putExtra("com.cyrivel.sounds.cat.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			// From Android O, a service started this way has to call startForeground soon after it
			// starts.
			ContextCompat.startForegroundService(this, audioSaveServiceIntent);
		}
	}

	/**
	 * Method called to get the static AudioCacheMap associated with the given filename.
	 */
	public static AudioCacheMap getMap(String filename) {
		AudioCacheMap result = null;
		// Returns null for a null or empty name, before any map was registered, or for an unknown
		// name.
		if (filename != null && filename.length() > 0) {
			if (mapRegistry != null) {
				result = mapRegistry.get(filename);
			}
		}
		return result;
	}

	/**
	 * Method called to mark a filename as not found.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences p = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor e = p.edit();
				if (e != null) {
					e.putBoolean("notfound_" + filename, true);
					// apply writes to disk asynchronously, but a read right after it already sees
					// the new value.
					e.apply();
				}
			}
		}
	}

	/**
	 * Method called to save the backing database if it has changed.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaver(currentFilename, currentMap);
		}
	}

	/**
	 * Method called to broadcast the event that the provided key was already in cache.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.ALREADY_IN_CACHE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.FROM_URI", key);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.TO_PATH", path);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Method called to return true if service model has changes that have not been saved yet.
	 */
	private boolean hasPendingChanges() {
		// Both are millisecond timestamps, and lastSaveTime is the start of the last save that ended
		// SAVED. So a change stamped before that start counts as saved, and so does one in the same
		// millisecond: change at 1000 and save at 1000 gives no pending changes.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Method called to lazily create the builder of the download notification.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// Built once and reused, so every progress update changes the same builder.
			// setOnlyAlertOnce keeps each update from alerting again.
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id "audio_cache" must match the id given to the notification builder;
			// from Android O a notification on an unknown channel is not shown. Low importance
			// keeps progress updates silent.
			NotificationChannel audioCacheNotificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			audioCacheNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			audioCacheNotificationChannel.setShowBadge(false);
			audioCacheNotificationChannel.enableLights(false);
			audioCacheNotificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(audioCacheNotificationChannel);
		}
		// currentMap is built by the field initializer; it is rebuilt here if it is null or the
		// shared EMPTY map.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		// statusListener is declared after currentMap, so it is still null when the field
		// initializer builds the map; it is attached here instead. Until then the map has no
		// status listener, and status changes are what set lastChangeTime.
		currentMap.statusListener = statusListener;
		IntentFilter fileDownloaderReceiverFilter;
		if (fileDownloaderReceiver == null) {
			fileDownloaderReceiverFilter = new IntentFilter("com.cyrivel.sounds.cat.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderReceiverFilter.addAction("com.cyrivel.sounds.cat.FileDownloader.broadcast.DOWNLOADING");
			fileDownloaderReceiverFilter.addAction("com.cyrivel.sounds.cat.FileDownloader.broadcast.PROGRESS");
			fileDownloaderReceiverFilter.addAction("com.cyrivel.sounds.cat.FileDownloader.broadcast.CANCELLED");
			fileDownloaderReceiverFilter.addAction("com.cyrivel.sounds.cat.FileDownloader.broadcast.ERROR");
			fileDownloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcaster.registerReceiver(fileDownloaderReceiver, fileDownloaderReceiverFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.cyrivel.sounds.cat.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.cyrivel.sounds.cat.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.cyrivel.sounds.cat.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, saverFilter);
				// A freshly registered receiver starts with no save in progress, so no earlier
				// name blocks startSaver.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.cyrivel.sounds.cat.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.cyrivel.sounds.cat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.cyrivel.sounds.cat.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.cyrivel.sounds.cat.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, loaderFilter);
				// Likewise, no earlier name blocks startLoader.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.cyrivel.sounds.cat.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.cyrivel.sounds.cat.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.cyrivel.sounds.cat.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcaster.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (fileDownloaderReceiver != null) {
			broadcaster.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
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
		// Receivers are already unregistered and savingFilename reset above, so this final save is
		// not blocked by an earlier in-flight name, and its SAVED broadcast is not handled by this
		// instance. The saver finds the map through the static registry, which still holds it
		// after currentMap is cleared below.
		saveIfChanged();
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent needs an action, and unknown actions do nothing. START_NOT_STICKY
		// keeps the system from recreating the service after it is killed unless new start intents
		// are pending.
		String action = intent.getAction();
		if (action.equals("com.cyrivel.sounds.cat.AudioCache.action.START")) {
		} else if (action.equals("com.cyrivel.sounds.cat.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
			// An empty or missing name falls back to currentFilename. If that is empty too,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.cyrivel.sounds.cat.extra.ONLY_IF_CHANGED", false);
			boolean shouldSave = true;
			// With ONLY_IF_CHANGED, nothing is saved unless a status change or a load came after
			// the last save.
			if (onlyIfChanged && !hasPendingChanges()) {
				shouldSave = false;
			}
			if (shouldSave) {
				save(filename);
			}
		} else if (action.equals("com.cyrivel.sounds.cat.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.cyrivel.sounds.cat.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.cyrivel.sounds.cat.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.cyrivel.sounds.cat.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.cyrivel.sounds.cat.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FROM_URI");
			delete(url);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * Method called to update the priority of an item with the given key.
	 */
	public final void setItemPriority(String key, int priority) {
		if (currentMap != null) {
			currentMap.setPriority(key, priority);
		}
	}

	/**
	 * Method called to update the status and priority of an item with the given key.
	 */
	public final void setItemStatusWithPriority(String key, int priority, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setPriorityAndStatus(key, priority, status);
		}
	}

	/**
	 * Method called to update the status of an item with the given key.
	 */
	public final void setStatus(String key, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setStatus(key, status);
		}
	}

	/**
	 * Method called to store the playback position of an item with the given key.
	 */
	public final void setPosition(String key, int position) {
		if (currentMap != null) {
			currentMap.setPosition(key, position);
		}
	}

	/**
	 * Method called to stop the map registered under the given file name from reporting to this service; it stays registered.
	 */
	void closeCache(String filename) {
		AudioCacheMap map = getMap(filename);
		if (map != null) {
			map.statusListener = null;
			map.deleteListener = null;
		}
	}
	/**
	 * Method called to save the file immediately, in the multithreaded saver task.
	 */
	void save(String filename) {
		startSaver(filename, currentMap);
	}

	/**
	 * Method called when a file has downloaded: it broadcasts the event on the Android local broadcast bus.
	 */
	void broadcastDownloaded(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Method for switching tasks between cache files, without need to stop and restart the service.
	 *
	 * @param filename the name of the cache file.
	 * @param merge should the current map be merged into an already registered map of that file?
	 */
	void switchTo(String filename, boolean merge) {
		// With no map registered for the file, an empty map becomes current and is registered
		// before the loader starts. Otherwise the registered map takes over the listeners and,
		// when merge is set, absorbs the current map.
		AudioCacheMap map = getMap(filename);
		if (map == null) {
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			currentMap.statusListener = statusListener;
			registerMap(filename, currentMap);
			startLoader(filename);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = statusListener;
			if (merge && currentMap != null && map != currentMap) {
				map.merge(currentMap);
			}
			currentMap = map;
		}
		// currentFilename changes last, after currentMap. The downloader and loader receivers
		// compare incoming names with it.
		currentFilename = filename;
	}

	/**
	 * Method for downloading the file referred by the given key.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key already being downloaded returns true before the notification is shown, so
		// repeated requests do not raise activeDownloads.
		if (isPending(fromUri)) {
			return true;
		}
		boolean result = false;
		if (currentMap != null && fromUri != null && fromUri.length() > 0) {
			boolean doCache = true;
			if (!overwrite) {
				if (currentMap.isCached(fromUri)) {
					String path = currentMap.getFilePath(fromUri);
					if (new File(path).exists()) {
						doCache = false;
						currentMap.setStatus(fromUri, CacheItem.Status.READY);
						broadcastAlreadyInCache(fromUri, path);
						result = true;
					}
				}
			}
			if (doCache) {
				if (NetworkChecker.isAvailable()) {
					currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
					// mkdirs creates the cache folder before the downloader writes into it. Its
					// result is ignored, since it returns false when the folder already exists.
					new File(currentMap.getCachePath()).mkdirs();
					String filename = currentMap.createFileName(fromUri);
					currentMap.setFileName(fromUri, filename);
					Intent downloaderIntent = new Intent(this, FileDownloader.class);
					downloaderIntent.putExtra("com.cyrivel.sounds.cat.extra.FROM_URI", fromUri);
					downloaderIntent.putExtra("com.cyrivel.sounds.cat.extra.TO_PATH", currentMap.getFilePath(fromUri));
					downloaderIntent.putExtra("com.cyrivel.sounds.cat.extra.ACCEPT_HEADER", "audio/*");
					downloaderIntent.putExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY", autoplay);
					// FileDownloaderReceiver reads the same extra from the downloader's broadcasts
					// and compares it with currentFilename, to tell whether the download still
					// belongs to the active cache after a switchTo.
					downloaderIntent.putExtra("com.cyrivel.sounds.cat.extra.AUDIO_CACHE_FILENAME", currentFilename);
					downloaderIntent.putExtra("com.cyrivel.sounds.cat.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloaderIntent.putExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// The overwrite choice is made above, so the downloader is always asked not to
					// overwrite.
					downloaderIntent.putExtra("com.cyrivel.sounds.cat.extra.OVERWRITE", false);
					ArrayList<String> list = new ArrayList<>();
					list.add("text/html");
					downloaderIntent.putStringArrayListExtra("com.cyrivel.sounds.cat.extra.UNACCEPTABLE_MIME_TYPES", list);
					// setContentText("") clears a file name left on the shared builder by an earlier progress
					// update.
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					// Each started download raises activeDownloads by one. Only completion, cancel
					// or error broadcasts for pending or current-cache keys lower it again, and the foreground
					// notification stays until it reaches zero.
					showForegroundNotification(notification);
					startService(downloaderIntent);
					// The key is marked pending only after the downloader is started. With no
					// network nothing is started and the result is false.
					addPending(fromUri);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Method called to return the cache path.
	 */
	public final String getCachePath() {
		String result = "";
		if (currentMap != null) {
			result = currentMap.getCachePath();
		}
		return result;
	}

	/**
	 * Method called to start a background thread loading the file cache previously persisted.
	 */
	void startLoader(String filename) {
		// A load of the file already in loadingFilename is skipped. The name is cleared on LOADED
		// for the current file, on CANCELLED, and on FILE_NOT_FOUND or ERROR outside merge mode.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent audioLoadServiceIntent = new Intent(this, AudioCacheLoader.class);
			audioLoadServiceIntent.putExtra("com.cyrivel.sounds.cat.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(audioLoadServiceIntent);
			// A queued load of the same file is satisfied by this one.
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Method called when a cached file has been deleted: it broadcasts the event on the Android local broadcast bus.
	 */
	void broadcastDeleted(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.FROM_URI", fromUri);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Method called to set the autodelete property of the provided key.
	 */
	public final void setAutoDelete(String key, boolean autodelete) {
		if (currentMap != null) {
			currentMap.setAutoDelete(key, autodelete);
		}
	}

	/**
	 * Method called to broadcast a generic error event on the Android local broadcast bus.
	 */
	void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.FILE", "");
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Method called to broadcast an error event with a message about the given key on the Android local broadcast bus.
	 *
	 */
	void broadcastErrorMessage(String fromUri, String message) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.ERROR_MESSAGE", message);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.FILE", fromUri);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Method called to return true if the provided key is still pending - in download service, for example.
	 */
	final boolean isPending(String key) {
		// A null key or a missing pending set gives false.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Method for downloading the file referred by the given key, with default properties.
	 */
	public final boolean downloadDefault(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Method called to delete the data pointed by the given key.
	 */
	public final boolean delete(final String filename) {
		boolean result = false;
		if (currentMap != null) {
			if (filename != null && filename.length() > 0) {
				// Deletion needs network and a cached entry; otherwise false is returned and
				// nothing changes. true means the request was accepted, also when the path is
				// empty and nothing is deleted.
				if (NetworkChecker.isAvailable() && currentMap.isCached(filename)) {
					final String path = currentMap.getFilePath(filename);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public final void onComplete(boolean status) {
									if (status) {
										currentMap.setAutoDelete(filename, false);
										currentMap.setStatus(filename, CacheItem.Status.READY);
										broadcastDeleted(filename, path);
									} else {
										broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							// The file is deleted off this thread; the map is updated and DELETED
							// broadcast only from the callback.
							task.execute(path);
						} else {
							// A file that is already gone gets the same map update as a deletion,
							// but no broadcast.
							currentMap.setAutoDelete(filename, false);
							currentMap.setStatus(filename, CacheItem.Status.READY);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Method called to get the data item with the given key.
	 */
	public final CacheItem getItem(String key) {
		if (currentMap != null) {
			return currentMap.getItem(key);
		} else {
			// Without a map, an empty item is returned instead of null.
			return CacheItem.empty();
		}
	}

	/**
	 * Method called to check the existence of an entry with the given key.
	 */
	public final boolean hasItem(String key) {
		if (currentMap != null) {
			return currentMap.hasItem(key);
		} else {
			return false;
		}
	}

	/**
	 * Method called to check the cache presence of the url pointed by the given key.
	 */
	public final boolean isCached(String key) {
		if (currentMap != null) {
			return currentMap.isCached(key);
		} else {
			return false;
		}
	}

	/**
	 * Method called to get the file path of an item with given key.
	 */
	public final String getFilePath(String key) {
		if (currentMap != null) {
			return currentMap.getFilePath(key);
		}
		return "";
	}

	/**
	 * Method called to get the file name of an item with given key.
	 */
	public final String getItemName(String key) {
		if (currentMap != null) {
			return currentMap.getFileName(key);
		}
		return "";
	}

	/**
	 * Method called to broadcast that a filename has been loaded: on the Android local broadcast bus.
	 */
	void broadcastLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.FILENAME", filename);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Method called to broadcast that loading or saving a filename has been cancelled: on the Android local broadcast bus.
	 */
	void broadcastCancelled(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.cyrivel.sounds.cat.extra.FILENAME", filename);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Method called to remember that the given key is being downloaded.
	 */
	private void addPending(String url) {
		if (pendingDownloads == null) {
			// null stands for no pending keys. Every removal sets the field back to null when the
			// set empties.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * Class implementing the broadcast receiver that receives the notification that a file has completed download.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.AUDIO_CACHE_FILENAME");
			// Downloader broadcasts for another cache file are handled only when the current map
			// also has the key; otherwise they are dropped. currentMap is used without a null
			// check because onDestroy unregisters the receivers before clearing it.
			boolean isCurrentCache = filename != null && filename.equals(currentFilename);
			if ("com.cyrivel.sounds.cat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!isCurrentCache && !currentMap.hasItem(fromUri)) {
					} else {
						String toPath = intent.getStringExtra("com.cyrivel.sounds.cat.extra.TO_PATH");
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Adding a key that is already pending leaves the set unchanged.
						addPending(fromUri);
						Intent localIntent = new Intent();
						localIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.DOWNLOADING");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra("com.cyrivel.sounds.cat.extra.FROM_URI", fromUri);
						localIntent.putExtra("com.cyrivel.sounds.cat.extra.TO_PATH", toPath);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			}
			if ("com.cyrivel.sounds.cat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!isCurrentCache && !currentMap.hasItem(fromUri)) {
					} else {
						String toPath = intent.getStringExtra("com.cyrivel.sounds.cat.extra.TO_PATH");
						currentMap.setAutoDelete(fromUri, true);
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// The pending state must be read before the key is removed below. For a
						// download of another cache file that was not pending, the counter stays
						// as is.
						boolean isPending = isPending(fromUri);
						boolean shouldDecrement = true;
						if (!isCurrentCache && !isPending) {
							shouldDecrement = false;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (shouldDecrement) {
							activeDownloads--;
							// Clamped at zero so extra end events cannot make the count negative.
							// At zero the cache is saved if changed, and the notification is
							// removed together with the foreground state.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For another cache file the updater records the download there, even when the
					// current map was also updated above. All downloader extras are copied, so the
					// updater also receives AUTOPLAY and its intent.
					if (!isCurrentCache) {
						// The download belongs to another cache file: let the updater record it there.
						String toPath = intent.getStringExtra("com.cyrivel.sounds.cat.extra.TO_PATH");
						if (filename != null && filename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {
							Intent updateIntent = new Intent("com.cyrivel.sounds.cat.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.cyrivel.sounds.cat.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.cyrivel.sounds.cat.extra.KEY", fromUri);
							updateIntent.putExtra("com.cyrivel.sounds.cat.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			if ("com.cyrivel.sounds.cat.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!isCurrentCache && !currentMap.hasItem(fromUri)) {
					} else {
						long progress = intent.getLongExtra("com.cyrivel.sounds.cat.extra.PROGRESS_BYTES", 0L);
						long size = intent.getLongExtra("com.cyrivel.sounds.cat.extra.TOTAL_BYTES", 0L);
						String fileName = "";
						String path = intent.getStringExtra("com.cyrivel.sounds.cat.extra.TO_PATH");
						if (path != null) {
							fileName = path;
							// Keeps only the last path part for the notification text; for example
							// "/files/cache/a1.mp3" gives "a1.mp3". A backslash is used only when
							// there is no forward slash, and a path with neither is shown whole.
							int slashIndex = path.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = path.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								fileName = path.substring(slashIndex + 1);
							}
						}
						// Progress uses the same notification id as startForeground, so the
						// foreground notification is updated in place. The bar takes ints, so byte
						// counts up to 2,147,483,647 pass unchanged.
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) size, (int) progress, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.cyrivel.sounds.cat.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!isCurrentCache && !currentMap.hasItem(fromUri)) {
					} else {
						currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						boolean isPending = isPending(fromUri);
						boolean shouldDecrement = true;
						if (!isCurrentCache && !isPending) {
							shouldDecrement = false;
						}
						// Unlike DOWNLOADED, a cancelled key stays in the pending set when the
						// counter is not lowered.
						if (shouldDecrement) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.cyrivel.sounds.cat.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (!isCurrentCache && !currentMap.hasItem(fromUri)) {
					} else {
						currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String message = intent.getStringExtra("com.cyrivel.sounds.cat.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.ERROR");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This broadcast carries the downloader's message and the failing URI.
							// With no message, broadcastError sends an empty FILE instead.
							localIntent.putExtra("com.cyrivel.sounds.cat.extra.ERROR_MESSAGE", message);
							localIntent.putExtra("com.cyrivel.sounds.cat.extra.FILE", fromUri);
							broadcaster.sendBroadcast(localIntent);
						} else {
							broadcastError();
						}
						boolean isPending = isPending(fromUri);
						boolean shouldDecrement = true;
						if (!isCurrentCache && !isPending) {
							shouldDecrement = false;
						}
						if (shouldDecrement) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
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

	/**
	 * Class implementing the broadcast receiver that receives the notification that a file has completed saving.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyrivel.sounds.cat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
				// Broadcasts for any name other than the save in progress are ignored. Clearing
				// savingFilename lets the next startSaver for the same file run.
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = saveStartTime;
					Intent localIntent = new Intent();
					localIntent.setAction("com.cyrivel.sounds.cat.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.cyrivel.sounds.cat.extra.FILENAME", filename);
					broadcaster.sendBroadcast(localIntent);
					savingFilename = "";
					// A load queued in pendingFilename waits for the save to end. It is cleared
					// here too when startLoader skips it because that file is already loading.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			if ("com.cyrivel.sounds.cat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			if ("com.cyrivel.sounds.cat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Class implementing the broadcast receiver that receives the notification that a file has completed loading.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyrivel.sounds.cat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.cyrivel.sounds.cat.extra.MERGE_AND_DELETE", false);
					boolean shouldRegisterLoad = false;
					// In merge mode, the loaded map of another file is merged with the current map
					// and becomes the current map under currentFilename. The other file is then
					// deleted from app storage, flagged not found and dropped from the registry.
					// Nothing happens when the file is the current one or has no registered map.
					if (mergeAndDelete) {
						if (!filename.equals(currentFilename)) {
							AudioCacheMap map = getMap(filename);
							if (map != null) {
								map.deleteListener = mapListener;
								map.statusListener = statusListener;
								// Entries of currentMap are merged into the loaded map, not
								// the other way round.
								if (map != currentMap && currentMap != null) {
									map.merge(currentMap);
								}
								currentMap = map;
								registerMap(currentFilename, currentMap);
								File cacheFile = getFileStreamPath(filename);
								final String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onComplete(boolean status) {
										}
									});
									// The result of the deletion is not checked.
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									if (mapRegistry != null) {
										mapRegistry.remove(filename);
									}
								}
								shouldRegisterLoad = true;
							}
						}
						if (shouldRegisterLoad) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A normal load is applied only to the current file; a load for any other
						// name leaves the model unchanged.
						if (filename.equals(currentFilename)) {
							switchTo(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							// Marking a change makes the merged model due for the next
							// saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			if ("com.cyrivel.sounds.cat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			if ("com.cyrivel.sounds.cat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyrivel.sounds.cat.extra.MERGE_AND_DELETE", false);
				// In merge mode a missing file only sets the not-found flag; no error is
				// broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			if ("com.cyrivel.sounds.cat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cyrivel.sounds.cat.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.cyrivel.sounds.cat.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Class implementing the broadcast receiver that receives the events of the cache updater.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cyrivel.sounds.cat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrivel.sounds.cat.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String path = intent.getStringExtra("com.cyrivel.sounds.cat.extra.PATH");
					if (intent.getBooleanExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrivel.sounds.cat.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only a pending key lowers activeDownloads; DOWNLOADED is broadcast either
					// way.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			}
			if ("com.cyrivel.sounds.cat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrivel.sounds.cat.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.cyrivel.sounds.cat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cyrivel.sounds.cat.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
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
