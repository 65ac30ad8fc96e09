/*
 * Keeps an in-memory cache map of audio entries keyed by source URI for one current cache file,
 * and drives helper services that download, save, load and update those entries. Requests arrive
 * as start intents or as direct calls from bound clients. Results return as local broadcasts,
 * which the four inner receivers turn into state changes and into this service's own broadcasts. A
 * static registry keyed by cache file name passes maps to the saver and loader and holds maps for
 * files that are not current. activeDownloadCount, downloadingUris and the saving and loading
 * names track work in flight, and the service leaves the foreground when the last download ends.
 */
package com.mivorio.dev413647.app1067517;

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
 * Implements CacheSource, whose getProgress and getCacheState are overridden below and read from
 * the current map.
 */
public class AudioCacheService extends Service implements CacheSource {
	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder around this instance, so bound clients call the
		// public methods directly.
		return new ServiceBinder<>(this);
	}
	@Override
	public boolean onUnbind(Intent intent){
		// Returning true asks Android to call onRebind when a client binds again after every
		// client has unbound.
		return true;
	}

	/**
	 * Shared by every instance and reached through putCacheMap and getCacheMap. It starts as null
	 * and putCacheMap creates it as a ConcurrentHashMap on first use.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Names a cache file to load once the running save ends. Every saver outcome starts it and
	 * then clears it, and startLoader clears it when it starts that same file.
	 */
	private String pendingFileName = "";

	/**
	 * Name of the cache file whose entries cacheMap holds. It stays empty until switchCacheMap
	 * sets it. It is the default file for SAVE_CACHE and LOAD_CACHE, and each download is tagged
	 * with it so results can be matched to the current map.
	 */
	private String currentFileName = "";
	/**
	 * Stamped on every status change and after every load. isCacheChanged compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Names of the save and load in flight, or empty when idle. startSaver and startLoader drop a
	 * request for the same name, and the receivers ignore results for any other name.
	 */
	private String savingFileName;
	private String loadingFileName;

	private NotificationManager notificationManager;

	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Turns delete results reported by AudioCacheMap into a DELETED broadcast, or into an ERROR
	 * broadcast whose message names the file.
	 */
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
		@Override
		public void onDeleteResult(String uri, String file, boolean deleted)
		{
			if (deleted)
				AudioCacheService.this.broadcastDeleted(uri, file);
			else
				AudioCacheService.this.broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, file));
		}
	};

	/**
	 * The field initializer builds a default map, and onCreate builds another if this one is null
	 * or AudioCacheMap.EMPTY.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

	/**
	 * Size given to every AudioCacheMap created in this class.
	 */
	static int defaultCacheSize(){
		return 1024;
	}

	/**
	 * Optional extra callback. When it is non-null, it receives each status change after the
	 * broadcast is sent.
	 */
	private CacheSource.CacheStatusCallback statusListener;
	/**
	 * Installed as statusCallback on every map this service adopts. Stamping lastChangeTime is
	 * what makes isCacheChanged report unsaved work, so a later save-if-changed has something to
	 * write.
	 */
	private CacheSource.CacheStatusCallback cacheStatusListener = new CacheStatusCallback() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheState newState) {

			lastChangeTime = System.currentTimeMillis();

			{
				// Sent as STATUS_CHANGE, with the state's enum name in STATUS and the URI in FILE.
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.STATUS", newState.name());
				broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FILE", uri);
				localBroadcastManager.sendBroadcast(broadcast);
			}

			if (statusListener != null)
				statusListener.onStatusChanged(uri, newState);
		}
	};

	/**
	 * Built once and reused, so the start notification and later progress updates all share one
	 * builder and the values set last stay on it.
	 */
	private NotificationCompat.Builder downloadNotificationBuilder;
	/**
	 * Counts downloads started through startDownloadForeground. Each terminal result seen below
	 * lowers it, and at zero or below it is reset to 0, the cache is saved if changed and the
	 * service leaves the foreground.
	 */
	private int activeDownloadCount;
	/**
	 * Every call posts under the same notification id, so repeated starts replace one foreground
	 * notification rather than adding more.
	 */
	private void startDownloadForeground(Notification notification){
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public void onCreate(){
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later a channel must exist before anything is posted on "audio_cache".
		// It is created with low importance, hidden on the lock screen, and with no badge, lights
		// or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Covers an instance whose map was cleared or set to the EMPTY placeholder before onCreate
		// runs.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
		// Attaching the callback here is what makes status changes in the initial map produce
		// broadcasts and mark the cache as changed.
		cacheMap.statusCallback = cacheStatusListener;

		// Each receiver is registered only while its field is null, so a second onCreate on the
		// same instance does not register it twice. onDestroy clears the fields again.
		if (downloaderReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with an empty name so the first save request for any non-empty file name
				// is not taken for a duplicate.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Same reset for loads, so the first startLoader call is accepted.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action chooses the work. Returning START_NOT_STICKY means Android does not restart
		// the service on its own after it is killed.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev413647.app1067517.AudioCache.action.START")){
			// A plain start needs no further work.
		}
		else if (action.equals("com.mivorio.dev413647.app1067517.AudioCache.action.SAVE_CACHE")){
			String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
			// Falls back to the current file when the extra is missing or empty. If both are
			// empty, startSaver receives an empty or null name and does nothing.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			// Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
			// lastChangeTime is later than lastSaveTime.
			if (!intent.getBooleanExtra("com.mivorio.dev413647.app1067517.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
				saveCache(fileName);
			}
		}
		else if (action.equals("com.mivorio.dev413647.app1067517.AudioCache.action.LOAD_CACHE")){
			String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;

			// startLoader ignores an empty name and a name that is already loading.
			startLoader(fileName);
		}
		else if (!action.equals("com.mivorio.dev413647.app1067517.AudioCache.action.SET_ITEM")){
			if (action.equals("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD")) {
				final String uri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev413647.app1067517.extra.OVERWRITE", false);
				final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
				// May be null. downloadFile forwards it only when it is present.
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT");
				downloadFile(uri, overwrite, autoplay, autoplayIntent);
			}
			else if (action.equals("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE")) {
				final String uri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				deleteCache(uri);
			}
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * The broadcasters below send local broadcasts in CATEGORY_DEFAULT. Each carries the URI or
	 * the cache file name its listeners match on.
	 */
	void broadcastDownloaded(String uri, String path){
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", uri);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Sent in place of a download when the entry's file is already on disk.
	 */
	private void broadcastAlreadyInCache(String uri, String path){
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", uri);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String fileName){
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastCancelled(String fileName){
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastDeleted(String uri, String path){
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", uri);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Generic error, with an empty FILE extra and no message. broadcastErrorMessage instead
	 * carries a message and puts the URI under FROM_URI.
	 */
	final void broadcastError(){
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcast);
	}
	final void broadcastErrorMessage(String file, String message){
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", file);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Saves under currentFileName only when changed. With no current file, startSaver ignores the
	 * request.
	 */
	private void saveCurrentIfChanged(){
		if (isCacheChanged()) {
			System.currentTimeMillis();
			startSaver(currentFileName, cacheMap);
		}
	}

	private void saveCache(String fileName){
		startSaver(fileName, cacheMap);
	}

	private void startSaver(String fileName, AudioCacheMap map){
		// A second request for the file already being saved is dropped, not queued. Requests with
		// no name or no map are ignored.
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered before the saver starts, so the saver can fetch it by name
			// through getCacheMap.
			putCacheMap(fileName, map);
			intent.putExtra("com.mivorio.dev413647.app1067517.extra.FILENAME", fileName);
			savingFileName = fileName;
			// On Android O and later ContextCompat starts this as a foreground service, and as a
			// plain service on older versions.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A null map removes the file's entry, and an empty name is ignored. Example: putCacheMap("a",
	 * null) removes "a".
	 */
	public static void putCacheMap(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null){
				if (map != null)
					cacheMaps.put(fileName, map);
				else cacheMaps.remove(fileName);
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before any map is registered, or for an unknown name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
	}

	final void startLoader(String fileName){
		// loadingFileName is set before the loader starts, so a repeated request for the same file
		// made while it loads is dropped.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev413647.app1067517.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			// Clearing here stops the saver receiver from starting the same load a second time.
			if (fileName.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * fileName must be non-null. The load is skipped for the current file and for files flagged
	 * missing. Example: "song" is checked under the key "notfound_song". This path does not set
	 * loadingFileName. The MERGE_AND_DELETE extra makes the loader receiver merge the loaded
	 * entries into the current map, delete the file and flag it missing.
	 */
	public final void loadIfNotMissing(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			if (preferences != null)
				notFound = preferences.getBoolean(KEY_NOT_FOUND_PREFIX + String.valueOf(fileName), false);
			if (!notFound && !fileName.equals(currentFileName)){
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev413647.app1067517.extra.FILENAME", fileName);
				intent.putExtra("com.mivorio.dev413647.app1067517.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * With no map registered under the name, a fresh empty map becomes current, is registered and
	 * starts loading. Otherwise the registered map is reused with this service's callbacks, and
	 * with merge set the old current entries are copied into it. currentFileName changes last in
	 * both cases.
	 */
	private void switchCacheMap(String fileName, boolean merge){
		AudioCacheMap map = getCacheMap(fileName);
		if (map == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
			cacheMap.statusCallback = cacheStatusListener;
			putCacheMap(fileName, cacheMap);
			startLoader(fileName);
		}
		else{
			map.listener = mapListener;
			map.statusCallback = cacheStatusListener;
			if (merge && cacheMap != null && map != cacheMap)
				map.mergeFrom(cacheMap);
			cacheMap = map;
		}
		currentFileName = fileName;
	}

	/**
	 * fileName must be non-null, and the same name is a no-op. The first file chosen takes over
	 * the current map's entries through a merge. Otherwise the old map is registered and saved
	 * under its own name before the switch, and the switch does not merge. With cacheMap null, the
	 * code switches without saving.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName))
					return;
				if (currentFileName == null || currentFileName.length() <= 0){
					switchCacheMap(fileName, true);
					return;
				}
				putCacheMap(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			switchCacheMap(fileName, false);
		}
	}

	/**
	 * Example: a change at 1500 after a save at 1200 means changed. After a SAVED result stamps a
	 * later time, it is unchanged until the next status change.
	 */
	private boolean isCacheChanged(){
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so results of the save started just below are not delivered
		// to this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrentIfChanged();

		// The map may stay reachable through the static registry, so its callbacks are detached to
		// stop it calling into this destroyed service.
		if (cacheMap != null){
			cacheMap.statusCallback = null;
			cacheMap.listener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * URIs with a download this instance started or saw reported as DOWNLOADING. The set is
	 * replaced by null whenever it empties, which is why readers check for null first.
	 */
	private Set<String> downloadingUris;
	private void addDownloading(String uri){
		if (downloadingUris == null)
			downloadingUris = new ArraySet<>();
		downloadingUris.add(uri);
	}
	final boolean isDownloading(String uri){
		return downloadingUris != null && uri != null && downloadingUris.contains(uri);
	}
	/**
	 * Downloads without overwriting and without an autoplay intent.
	 */
	public final boolean download(String uri, boolean autoplay){
		return downloadFile(uri, false, autoplay, null);
	}
	private NotificationCompat.Builder buildDownloadNotification(){
		// Ongoing, alerts only once and shows no time. Content text and progress are set by each
		// caller on this shared builder.
		if (downloadNotificationBuilder == null)
			downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return downloadNotificationBuilder;
	}
	/**
	 * Returns true when the URI is already downloading, is already on disk, or a download was
	 * started. Returns false for no map, an empty URI, or when NetworkSettings forbids downloads.
	 */
	public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
		if (isDownloading(uri))
			return true;

		if (cacheMap != null && uri != null && uri.length() > 0) {

			// An entry whose file still exists is marked READY and reported without any network
			// use. An entry whose file is gone falls through to a new download.
			if (!overwrite && cacheMap.hasEntry(uri)){
				String path = cacheMap.getTargetPath(uri);
				File file = new File(path);
				if (file.exists()) {

					cacheMap.setState(uri, CacheItem.CacheState.READY);

					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}

			if (NetworkSettings.isDownloadAllowed()) {
				// The service enters the foreground and counts the download before the downloader
				// starts, so a terminal result always finds a count to lower.
				startDownloadForeground(buildDownloadNotification()
						.setContentText("").build());
				cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
				// Ensures the cache directory exists. An existing directory is fine, and the
				// result is not checked.
				new File(cacheMap.getDirectory()).mkdirs();
				// A new target path is stored on the entry, and the intent reads it back through
				// getTargetPath.
				String path = cacheMap.newTargetPath(uri);
				cacheMap.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev413647.app1067517.extra.TO_PATH", cacheMap.getTargetPath(uri));
				intent.putExtra("com.mivorio.dev413647.app1067517.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", autoplay);
				// The cache file tag lets FileDownloaderReceiver tell whether a result still
				// belongs to the current map after a file switch.
				intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev413647.app1067517.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader always receives false here, whatever the caller passed. overwrite
				// only decides whether the on-disk shortcut above is skipped.
				intent.putExtra("com.mivorio.dev413647.app1067517.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				final String htmlMime = "text/html";
				unacceptableMimeTypes.add(htmlMime);
				intent.putStringArrayListExtra("com.mivorio.dev413647.app1067517.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);
				// The DOWNLOADING broadcast also adds the URI. The set ignores the duplicate.
				addDownloading(uri);
				return true;
			}
		}
		return false;
	}
	public final void cancelDownload(String uri){
		if (cacheMap != null && uri != null && uri.length() > 0) {

			CacheItem.CacheState state = cacheMap.getState(uri);
			// Only QUEUED or DOWNLOADING entries are cancelled. The outcome returns as a CANCELLED
			// broadcast, whose handler adjusts the count.
			if (state == CacheItem.CacheState.QUEUED ||
					state == CacheItem.CacheState.DOWNLOADING) {

				Intent cancelDownloadIntent = new Intent("com.mivorio.dev413647.app1067517.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelDownloadIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", uri);
				cancelDownloadIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TIMESTAMP", System.currentTimeMillis());
				cancelDownloadIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUDIO_CACHE_FILENAME", currentFileName);

				startService(cancelDownloadIntent);
			}
		}
	}
	public final boolean deleteCache(final String uri){
		// Also requires NetworkSettings.isDownloadAllowed(). Returns true for any existing entry,
		// even when its path is empty and nothing is deleted.
		if (cacheMap != null && uri != null && uri.length() > 0 && NetworkSettings.isDownloadAllowed() && cacheMap.hasEntry(uri)){

			final String path = cacheMap.getTargetPath(uri);
			if (path != null && path.length() > 0) {

				File file = new File(path);
				if (file.exists()){
					// CacheFileDeleter runs the deletion and reports through the callback. On
					// success the flag is cleared, the state becomes READY and DELETED is
					// broadcast.
					CacheFileDeleter deleter = new CacheFileDeleter(new CacheFileDeleter.CacheFileDeleterCallback() {
						@Override
						public void onDeleted(boolean deleted) {
							if (deleted) {
								cacheMap.setFlag(uri, false);
								cacheMap.setState(uri, CacheItem.CacheState.READY);
								AudioCacheService.this.broadcastDeleted(uri, path);
							}
							else
								AudioCacheService.this.broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
					});
					deleter.execute(path);
				}
				else {
					// A file that is already gone is cleared quietly, with no broadcast.
					cacheMap.setFlag(uri, false);
					cacheMap.setState(uri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * These accessors pass through to the current map. After onDestroy the map is null, and they
	 * return fallbacks instead: "", CacheItem.empty(), false, -1 or NONE.
	 */
	public final String getCurrentPath(){
		if (cacheMap != null)
			return cacheMap.getDirectory();
		return "";
	}

	public final CacheItem getCacheItem(String uri) {
		if (cacheMap != null)
			return cacheMap.getItem(uri);
		return CacheItem.empty();
	}
	public final boolean isCached(String uri){
		if (cacheMap != null)
			return cacheMap.isCached(uri);
		return false;
	}
	public final boolean isQueued(String uri){
		if (cacheMap != null)
			return cacheMap.hasEntry(uri);
		return false;
	}
	public final void setCacheFlag(String uri, boolean flag){
		if (cacheMap != null)
			cacheMap.setFlag(uri, flag);
	}
	@Override
	public final int getProgress(String uri) {
		if (cacheMap != null)
			return cacheMap.getProgress(uri);
		return -1;
	}
	public final void setProgress(String uri, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(uri, progress);
	}
	@Override
	public final CacheItem.CacheState getCacheState(String uri){
		if (cacheMap != null)
			return cacheMap.getState(uri);
		return CacheItem.CacheState.NONE;
	}
	public final void setState(String uri, CacheItem.CacheState state) {
		if (cacheMap != null)
			cacheMap.setState(uri, state);
	}
	public final void setProgressState(String uri, int progress, CacheItem.CacheState state){
		if (cacheMap != null) {
			cacheMap.setProgressState(uri, progress, state);
		}
	}
	public final String getFilePath(String uri) {
		if (cacheMap != null)
			return cacheMap.getTargetPath(uri);
		return "";
	}

	public final String getFileUri(String localUri){
		if (cacheMap != null)
			return cacheMap.getFileUri(localUri);

		return "";
	}


	/**
	 * Handles FileDownloader results. Each handler acts only when the result is tagged with the
	 * current file or the URI is cached in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
		}

		/**
		 * A missing tag counts as not current.
		 */
		private boolean isCurrent(Intent intent){
			String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.AUDIO_CACHE_FILENAME");
			return fileName != null && fileName.equals(currentFileName);
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			final boolean current = isCurrent(intent);

			if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				// Marks the entry DOWNLOADING and tracks the URI, so downloadFile will not start
				// it a second time.
				if (uri != null && uri.length() > 0 && (current || cacheMap.isCached(uri))) {
					String path = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.TO_PATH");

					cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
					addDownloading(uri);

					broadcastDownloading(uri, path);
				}
			}

			if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (current || cacheMap.isCached(uri)) {
						String path = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.TO_PATH");

						// Setting the state fires cacheStatusListener, which broadcasts
						// STATUS_CHANGE and marks the cache changed.
						cacheMap.setFlag(uri, true);
						cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);

						boolean wasDownloading = false;
						if (intent.getBooleanExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT");
							// A cancelled autoplay intent is ignored so the bookkeeping below
							// still runs.
							if (autoplayIntent != null) try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
						// Only a download tagged current or tracked in downloadingUris lowers the
						// count. Otherwise a result for someone else's download could leave the
						// foreground early.
						if (!current && !isDownloading(uri))
							wasDownloading = false;
						else
							wasDownloading = true;

						// The URI is removed before DOWNLOADED is sent, so listeners calling
						// isDownloading already see false.
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}

						broadcastDownloaded(uri, path);

						if (wasDownloading) {
							activeDownloadCount--;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
					// Downloads for another cache file are recorded by the updater service.
					if (!current){
						String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.AUDIO_CACHE_FILENAME");
						String path = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty() && uri != null && !uri.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent updater = new Intent("com.mivorio.dev413647.app1067517.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updater.putExtras(intent.getExtras());
							updater.putExtra("com.mivorio.dev413647.app1067517.extra.AUDIO_CACHE_FILENAME", fileName);
							updater.putExtra("com.mivorio.dev413647.app1067517.extra.KEY", uri);
							updater.putExtra("com.mivorio.dev413647.app1067517.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}
			if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (current || cacheMap.isCached(uri))) {

					// Byte counts are cast to int for the notification's progress bar.
					long progress = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.TOTAL_BYTES", 0);

					String fileName = "";
					String path = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.TO_PATH");
					if (path != null) {
						// Takes the last path segment. Example: "/cache/a.mp3" gives "a.mp3". A
						// backslash is tried only when there is no slash.
						int lastSlash = path.lastIndexOf('/');
						if (lastSlash < 0)
							lastSlash = path.lastIndexOf('\\');
						if (lastSlash >= 0)
							fileName = path.substring(lastSlash + 1);
						else fileName = path;
					}

					Notification notification = buildDownloadNotification()
							.setContentText(fileName)
							.setProgress((int) total, (int) progress, false)
							.build();

					// Same id as the foreground notification, so this replaces its content.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (current || cacheMap.isCached(uri))){

					cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
					// This CANCELLED carries FROM_URI, while a cancelled save or load carries
					// FILENAME instead.
					localBroadcastManager.sendBroadcast(new Intent("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", uri));

					if (current || isDownloading(uri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (current || cacheMap.isCached(uri))){
					cacheMap.setState(uri, CacheItem.CacheState.ERROR);

					final String message = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
					// Forwards the downloader's message when there is one, and falls back to the
					// generic ERROR.
					if (message != null && message.length() > 0){
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE", message);
						broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", uri);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					else broadcastError();

					if (current || isDownloading(uri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	void broadcastDownloading(String uri, String path){
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", uri);
		broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Acts only on results for savingFileName. Each outcome clears it, and any pending load starts
	 * only after the save has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver(){
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.mivorio.dev413647.app1067517.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				final String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {

					// Taken at receipt, so isCacheChanged stays false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();

					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.SAVED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FILENAME", fileName);
						localBroadcastManager.sendBroadcast(broadcast);
					}

					// Cleared before the pending load starts, so a later save of the same file is
					// accepted.
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067517.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				final String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {

					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev413647.app1067517.extra.FILENAME", fileName);
						localBroadcastManager.sendBroadcast(broadcast);
					}

					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0){
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067517.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				final String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0){
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Stores true under "notfound_" plus the name. apply writes it in the background, and
	 * loadIfNotMissing reads it back.
	 */
	private static void markNotFound(Context context, String fileName){
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null){
					String key = KEY_NOT_FOUND_PREFIX + String.valueOf(fileName);
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver(){
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.mivorio.dev413647.app1067517.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				final String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				// A merge load of another file folds the current entries into that file's
				// registered map, then keeps it current under the current file name. The source
				// file is then deleted from the app's private files directory, flagged missing and
				// dropped from the registry, so it is not merged again.
				if (intent.getBooleanExtra("com.mivorio.dev413647.app1067517.extra.MERGE_AND_DELETE", false)){
					if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)){
						AudioCacheMap map = getCacheMap(fileName);
						if (map != null) {

							if (map != null) {
								map.listener = mapListener;
								map.statusCallback = cacheStatusListener;
								if (map != cacheMap && cacheMap != null)
									map.mergeFrom(cacheMap);
								cacheMap = map;
								putCacheMap(currentFileName, cacheMap);
							}

							File file = getFileStreamPath(fileName);
							final String path = file.getAbsolutePath();
							if (file.exists()){
								CacheFileDeleter deleter = new CacheFileDeleter(new CacheFileDeleter.CacheFileDeleterCallback() {
									@Override
									public void onDeleted(boolean deleted) {
										// The merged file's deletion result is not reported.
									}
								});
								deleter.execute(path);
							}
							markNotFound(AudioCacheService.this, fileName);

							if (fileName.length() > 0 && cacheMaps != null)
								cacheMaps.remove(fileName);

							// Marks the merged result as unsaved, so the next save-if-changed
							// writes it.
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);
						}
					}
				}
				else {
					// Ordinary loads are applied only when they are still for the current file. A
					// result for a file the user has since left is ignored.
					if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {

						// Merging keeps entries added to the placeholder map while the load was
						// running.
						switchCacheMap(fileName, true);

						if (fileName.equals(pendingFileName))
							pendingFileName = "";

						{
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);

							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067517.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				final String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				// Only the load in flight is reported as cancelled.
				if (fileName != null && fileName.equals(loadingFileName)) {

					broadcastCancelled(fileName);

					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev413647.app1067517.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				final String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				// For merge loads a missing file is only flagged, so loadIfNotMissing stops
				// retrying it, and no error is broadcast.
				if (intent.getBooleanExtra("com.mivorio.dev413647.app1067517.extra.MERGE_AND_DELETE", false)){
					markNotFound(AudioCacheService.this, fileName);
				}
				else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}

			}
			else if ("com.mivorio.dev413647.app1067517.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				final String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				// Errors from merge loads are dropped. Errors from ordinary loads are reported and
				// clear loadingFileName.
				if (!intent.getBooleanExtra("com.mivorio.dev413647.app1067517.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}

		}
	}

	/**
	 * With a live instance the save runs directly. Otherwise a SAVE_CACHE intent with
	 * ONLY_IF_CHANGED starts the service, which saves only if its own stamps show a change.
	 */
	static void requestSaveCache(Context context, AudioCacheService service){
		if (service != null)
			service.saveCurrentIfChanged();
		else {
			Intent saveIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.SAVE_CACHE", null,
					context.getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev413647.app1067517.extra.ONLY_IF_CHANGED", true);
			context.startService(saveIntent);
		}
	}


	/**
	 * Shared preferences file and key prefix for the missing-file flags.
	 */
	static final String PREFERENCES = "AudioCacheService";
	static final String KEY_NOT_FOUND_PREFIX = "notfound_";

	/**
	 * Handles AudioCacheUpdater outcomes for downloads forwarded from other cache files, with the
	 * URI in KEY. Only URIs this instance still tracks lower the download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver(){
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.mivorio.dev413647.app1067517.AudioCacheUpdater.broadcast.SAVED".equals(action)){

				String key = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.KEY");
				if (key != null && key.length() > 0){
					final String path = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.PATH");
					// Autoplay is sent here for forwarded downloads, and a cancelled intent is
					// ignored.
					if (intent.getBooleanExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false)){
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}

					if (isDownloading(key)) {
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}

						// DOWNLOADED is broadcast for every SAVED result, whether or not the URI
						// was tracked.
						broadcastDownloaded(key, path);

						activeDownloadCount--;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if ("com.mivorio.dev413647.app1067517.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){

				String key = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.KEY");
				// A cancelled update sends no broadcast. It only ends the tracking for a tracked
				// key.
				if (key != null && key.length() > 0 && isDownloading(key)) {
					if (downloadingUris != null) {
						downloadingUris.remove(key);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev413647.app1067517.AudioCacheUpdater.broadcast.ERROR".equals(action)){

				String key = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.KEY");
				// Errors are handled like cancels: the key is untracked and the count lowered,
				// with no ERROR broadcast.
				if (key != null && key.length() > 0 && isDownloading(key)) {
					if (downloadingUris != null) {
						downloadingUris.remove(key);
						if (downloadingUris.isEmpty())
							downloadingUris = null;
					}

					activeDownloadCount--;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveCurrentIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
