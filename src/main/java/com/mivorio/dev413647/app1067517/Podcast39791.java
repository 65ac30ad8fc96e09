/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, offline caching,
 * sharing, ringtone assignment and track-info dialogs. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers; onStop saves the playlist,
 * unbinds and unregisters them, so any code that touches audioService or audioCacheService must
 * cope with null. The playlist is built from resource arrays directly, or, when it is expandable,
 * comes from Podcast39791_PlaylistManager through LOAD and EXPAND service intents whose
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist field and refresh the
 * adapter. Menu, context-menu and button actions become intents to the services, and CacheSyncTask
 * reconciles cache states with the playback state in the background.
 */
package com.mivorio.dev413647.app1067517;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and context-menu callbacks, so list rows call back into
 * onItemClick and onCreateItemContextMenu here, and the transport buttons call back into onClick.
 */
public class Podcast39791 extends MivorioActivity
		implements
		View.OnClickListener,
		EpisodeAdapter.ItemClickListener,
		EpisodeAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the key "material".
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/** Override to indicate which classes to use for parent activities */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Reads the parent class names from a string array resource rather than hard-coding them.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** Maximum age of a saved playlist before it is discarded: one day. */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
	 * the share fallbacks pass it to AppInfo.getAppName.
	 */
	int appNameIndex = -1;

	/**
	 * Gates the "download" and "download and play" context-menu entries; it is static, so one
	 * value holds for every instance of this activity.
	 */
	private static boolean offlineCacheEnabled;

	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheServiceReceiver audioCacheReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * True only between onServiceConnected and onStop or a disconnect, so it shows that
	 * audioService came from a live binding.
	 */
	private boolean audioBound = false;

	/**
	 * Set before bindService so that a second onStart, or playTrack, does not bind again while the
	 * first connection is still pending; onStop unbinds when either flag is set.
	 */
	private boolean audioBindRequested = false;

	/**
	 * Same role as audioBound, for the cache service connection.
	 */
	private boolean cacheBound;

	/**
	 * Same role as audioBindRequested, for the cache service; cleared together with cacheBound in
	 * onStop.
	 */
	private boolean cacheBindRequested;

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	/**
	 * Action code kept across the permission dialogs and results: 1 ringtone, 2 notification, 3
	 * alarm, -1 none. It doubles as the permission request code.
	 */
	private int pendingAction = -1;

	/**
	 * Playlist index that the pending ringtone action applies to; -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart, so a change made in the preferences
	 * screen takes effect when the user returns.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown in the adapter. It is replaced when the manager broadcasts a loaded or
	 * expanded playlist, and by the service's own instance when the service is already playing the
	 * same list.
	 */
	private Playlist playlist;

	private int primaryColor = -536870913;

	private int secondaryColor = -536870913;

	/**
	 * Last toolbar swatch colour reported by onToolbarSwatchReady; a report of -1 leaves it
	 * unchanged.
	 */
	private int swatchColor;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast39791_activity_title);
	}

	/**
	 * A single Toast is reused so that repeated repeat-mode changes replace its text instead of
	 * queueing one toast per tap.
	 */
	private Toast toast = null;

	/**
	 * Together with the next two flags, enables context-menu groups 1 to 3 (ringtone,
	 * notification, alarm) in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;

	private boolean notificationMenuEnabled = false;

	private boolean alarmMenuEnabled = false;

	/**
	 * Adds the share entry (group 4) to each item's context menu and lets onContextItemSelected
	 * act on it.
	 */
	private boolean shareContextEnabled = true;

	/**
	 * When true the share action is pinned to the toolbar with an icon; when false it is removed
	 * from the options menu.
	 */
	private boolean shareOptionVisible = true;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSource cacheStatusSource;

	/**
	 * At most one sync task runs at a time: startCacheSync cancels the old one before starting
	 * another, and onStop cancels it before the cache service reference is dropped.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True when the playlist is managed by Podcast39791_PlaylistManager (saved, loaded, expanded)
	 * rather than built once from resources; it is kept across recreation through the
	 * instance-state bundle.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next point where both the service and the playlist are ready (refreshList or
	 * onServiceConnected) starts track 0 and clears the flag.
	 */
	private boolean startPlaybackPending;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers every receiver through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39791_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Only resolved once per instance; the field starts at -1.
		if (appNameIndex == -1) {
			appNameIndex = AppInfo.getAppNameResId(this);
		}
		// Restores the dialog and refresh state written by onSaveInstanceState; the keys here must
		// match the ones written there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored status message is written back into the track_title view straight away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			// Restoring this lets onCreateOptionsMenu start the refresh spinner if a refresh was
			// requested before the menu existed.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start once the service and the playlist are both available; -1
			// means no auto-play was requested.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every create, so auto-start of track 0 never carries over from a previous
		// instance.
		startPlaybackPending = false;

		// When the manager is busy, the state it owns is left alone and its result broadcast will
		// deliver the playlist; otherwise the playlist source is chosen here.
		if (Podcast39791_PlaylistManager.isLoadingOrExpanding(this)) {
			// If playlist is expanding or loading, don't overwrite the playlist manager state variables.
			if (savedInstanceState == null) {
				// Only on a fresh start; after recreation the restored needsRefresh and
				// playlistExpandable are kept. The same expandability check feeds both fields.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39791_track_types, R.array.Podcast39791_track_files);
			}
			// The spinner is shown for an expansion in progress but not for a plain load.
			if (Podcast39791_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		} else {
			// Playlist is not loading or expanding, so set up the playlist from the static content.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39791_track_types, R.array.Podcast39791_track_files);
			if (playlistExpandable) {
				// The playlist can be downloaded, so load it from the saved file.
				needsRefresh = true;
				// While the track-info dialog is showing or pending, the load is asked for with a
				// maximum age of 0 instead of the one-day limit.
				loadPlaylist((showingTrackInfo || pendingItem != null) ? 0L : PLAYLIST_MAX_AGE_MILLIS);
			} else {
				// The playlist can't be downloaded, so just build it from resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This builder file name is separate from the JSON file name the manager uses to
				// save and load.
				builder.fileName = "Podcast39791/podcast_playlist_1";
				// Reads titles, descriptions, files and types from the four resource arrays into
				// the builder.
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast39791_track_files,
						R.array.Podcast39791_track_titles,
						R.array.Podcast39791_track_descriptions,
						R.array.Podcast39791_track_types);
				// Resource playlists start with manual advance, the current shuffle mode and
				// repeat off, the same settings expandPlaylist uses.
				resourceBuilder.advanceMode = Playlist.AdvanceMode2.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39791_Episode";
				playlist = resourceBuilder.build();

				// The services are usually not bound yet, so refreshList only builds the adapter
				// here and any auto-play waits for onServiceConnected.
				refreshList();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The current rotation is recorded once per create; a missing display leaves the field
			// at -1.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String podcastEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();
		IntentFilter intentFilter;
		// Read on every start rather than once in onCreate.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with the START action and a player type extra; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, and BIND_ADJUST_WITH_ACTIVITY ties its
		// binding priority to this activity's visibility.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is started before binding so that it keeps running on its own.
			Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Podcast39791_cache.dat");
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so every start registers each receiver once.
		if (audioCacheReceiver == null) {
			// These actions match the branches handled in AudioCacheServiceReceiver.
			intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			// These actions match the branches handled in AudioServiceReceiver, which ignores all
			// of them unless this playlist is the one playing.
			intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			// Both actions are received but handled as no-ops by SetRingtoneReceiver.
			intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			// These actions match the branches in PlaylistManagerReceiver; PLAYLIST_LOADED and
			// PLAYLIST_EXPANDED are what replace the playlist field.
			intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Check playlist status in case it was refreshed while we were stopped.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Podcast39791_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Playlist was refreshed.
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Playlist has been saved. Load it if it hasn't expired.
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the scroll position, play state and current track in this activity's preferences
		// before it may be stopped.
		saveListPosition();
		// configurationChanging is true only between onRetainCustomNonConfigurationInstance and
		// the following pause.
		configurationChanging = false;
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into the same layout that onCreate used.
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Make sure the current playlist is saved.
		if (playlistExpandable && !Podcast39791_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled here because the task reads audioCacheService, which is set to null a few
		// steps later.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Either flag means bindService was called, so unbindService is matched to it even when
		// the connection never completed.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// The adapter stops reading cache state before the cache service reference is dropped
		// below.
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		// The save request is made while the service reference is still set; the reference is
		// nulled only after unbinding.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so setStatusText and setCurrentTimeText look the views up again, and so the
		// position broadcast and progress updater find no seek bar after stop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	public void onDestroy() {
		// Cancels an in-flight track-info fetch so its listener does not post a dialog for a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/* ***************************************************************************
	 *
	 * Save and restore changes in configuration.
	 *
	 * ***************************************************************************
	 */

	private boolean configurationChanging;

	/**
	 * Marks that the activity is being destroyed for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// The item whose info is being fetched is saved only when present; onCreate reads it back
		// and onPrepareDialog uses it to restart the fetch.
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the info dialog is
		// showing; otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needsRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	/* *******************************************************************
	 *
	 * Load or refresh the playlist.
	 *
	 * *******************************************************************
	 */
	private void expandPlaylist() {
		// Registers an empty playlist with the manager's static slot before sending EXPAND; the
		// extras name the resource arrays and the JSON file and ask for a save after expanding.
		// The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent refreshIntent = new Intent("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39791_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.fileName = "Podcast39791/podcast_playlist_1";
		builder.advanceMode = Playlist.AdvanceMode2.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39791_Episode";
		Podcast39791_PlaylistManager.setCurrentPlaylist(builder.build());

		refreshIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39791_track_files);
		refreshIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39791_track_titles);
		refreshIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39791_track_descriptions);
		refreshIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39791_track_types);
		refreshIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39791_playlist.json");
		refreshIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);
		// Shows the spinner now, or marks it to be shown when the options menu is created.
		startRefreshing();
	}

	/* ***************************************************************************
	 *
	 * Setup the song list.
	 *
	 * ***************************************************************************
	 */
	private void refreshList() {
		// Nothing to update before onCreate has found the list view.
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter, possibly with a null cache source; later calls only
		// swap in the playlist and attach the cache service if it is bound.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast39791));
		} else {
			EpisodeAdapter listAdapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
				if (audioCacheService != null)
					listAdapter.setCacheSource(audioCacheService);
			}
		}

		// Scrolls to the index saved by saveListPosition, or to 0 when none was saved.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// An explicit auto-play index only starts when the service is stopped, or paused on
			// another playlist; the index is used up either way. Example: AutoPlayTrack 3 while
			// the service is paused on this same list leaves playback alone and resets the index
			// to -1.
			if (autoPlayIndex >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// Without an auto-play index, track 0 starts only when startPlaybackPending was
				// set, under the same stopped-or-paused-elsewhere rule.
				if (!startPlaybackPending) {
					return;
				}
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			// Cleared only on the path where the service and the playlist were both available.
			startPlaybackPending = false;
		}
	}

	/* ***************************************************************************
	 *
	 * Click listeners for list items.
	 *
	 * ***************************************************************************
	 */
	@Override
	public final void onItemClick(int position)
	{
		Intent trackIntent;
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		// CLEAR_TOP reuses an episode screen already on the back stack; the playlist is shared
		// through the manager's static slot rather than passed in the intent.
		trackIntent = new Intent(this, Podcast39791_Episode.class);
		trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		trackIntent.putExtra("TRACK_INDEX", position);
		Podcast39791_PlaylistManager.setCurrentPlaylist(playlist);
		// The episode intent is handed to the interstitial flow wrapped in an AdLoadAction instead
		// of being started directly here.
		AdManager.showInterstitial(this, new AdLoadAction(this, trackIntent));
	}

	/**
	 * Play the track.
	 *
	 */
	private void playTrack(final int pos) {
		Intent audioIntent;
		// The index is set before the adapter lookup, so the playlist's current track matches what
		// is sent to the service.
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(pos) : null;
		// Nothing happens when there is no adapter, the position has no item, or the service is
		// not bound yet.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", pos);
			// When the cache service has saved progress for this URI (0 or more), playback resumes
			// there through SEEK_TO; a negative value means nothing was saved.
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", progress);
				}
			}
			startService(audioIntent);
			// Forces setStatusText to look up the title view again.
			trackTitleView = null;
			// The service is already started by startService, but it is also bound here so the
			// activity gets its reference if onStart's binding is not in place.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, stores it under REPEAT_MODE, then shows
	 * savedStatus as a toast when it is non-empty. The menu handlers pass null, so they change the
	 * mode silently.
	 */
	private void applyRepeatMode(Playlist.RepeatMode newRepeatMode, String savedStatus) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		// Stored in the preferences file named after SoundBoardActivity, not in this activity's
		// own preferences.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067517.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		String text = savedStatus;
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	/**
	 * The local starts as SEQUENTIAL, so the playlist and service fallbacks inside the null check
	 * only apply if that start value is null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
        // getPreferences(0) is this activity's private preference file, the same one
        // saveListPosition writes to.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        int position;
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, for example on an empty list, and it is
            // stored as 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
					// Play state and current index are stored only when a playlist exists; the
					// scroll index is stored regardless.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
                    editor.commit();
                }
            }
        }
    }

	/* ***************************************************************************
	 *
	 * Options menu.
	 *
	 * ***************************************************************************
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		// Pins the share action to the toolbar and gives it an icon; otherwise the item is removed
		// from the menu.
		if (shareOptionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for playlists that need refreshing, and a refresh started
		// before the menu existed shows its spinner now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// If refreshing was requested before the action item was created, start it now.
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the superclass's three-argument overload with the inflater already used here.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// The "go to current track" item shows only when the service is playing this playlist and
		// a current index is set; supportInvalidateOptionsMenu elsewhere makes this run again.
		final MenuItem item_view_player = menu.findItem(R.id.goto_current_track);
		if (item_view_player != null) {
			if (playlist == null || audioService == null) {
				item_view_player.setVisible(false);
			} else {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				item_view_player.setVisible(playingThisPlaylist && current != -1);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		Intent intent;
		boolean handled = false;
		switch (item.getItemId())
		{
		// Opens the episode screen for the current track, or shows a toast when there is no
		// playlist, no service, a different playlist playing, or no current index.
		case R.id.goto_current_track:
			if (playlist == null || audioService == null) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				if (playingThisPlaylist && current != -1) {
					Intent trackIntent = new Intent(this, Podcast39791_Episode.class);
					trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					trackIntent.putExtra("TRACK_INDEX", current);
					Podcast39791_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(trackIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			handled = true;
			break;
		// Builds the share text from the service's now-playing title, skipping the no_track
		// placeholder, followed by the item URI. Example: title "Ep 5" and URI U give
		// listening_to("Ep 5") + " " + U. Without a current service track the playlist's current
		// item is described, and an empty result falls back to the app name.
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		// The repeat entries count as handled only with a playlist; otherwise the selection falls
		// through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// The two shuffle entries only assign a local and are not marked handled, so they also
		// reach the superclass.
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.refresh:
			// The scroll position is saved first so the rebuilt list can be restored to it.
			saveListPosition();
			expandPlaylist();
			podcastEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The stop action is sent only when the service is bound, but the entry always counts as
		// handled.
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.preferences:	//Launch Preferences activity
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		}
		if (handled) {
			return	true;
		}
		else {
			return	super.onOptionsItemSelected(item);
		}
	}

	/**
	 * True only when the bound service is playing this same playlist; the transport buttons and
	 * AudioServiceReceiver use it to pick their path.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions and a missing playlist get no menu at all.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Every playback and download entry needs the cache service; without it only the share
		// entry can be added.
		if (audioCacheService != null) {
			// Remote items that are neither local nor queued get download, stream and transport
			// entries; local or queued items take the else branch below.
			if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isQueued(item.uri)) {
				if (offlineCacheEnabled) {
					boolean canDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheState cacheState = audioCacheService.getCacheState(item.uri);
						// Downloading is offered only when the item is not queued, downloading,
						// downloaded or playing; "download and play" is also hidden while it is
						// streaming.
						canDownload = cacheState != CacheItem.CacheState.QUEUED &&
								cacheState != CacheItem.CacheState.DOWNLOADING &&
								cacheState != CacheItem.CacheState.DOWNLOADED &&
								cacheState != CacheItem.CacheState.PLAYING;
					}
					if (canDownload) {
						if (audioCacheService.getCacheState(item.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				String uri = item.uri;
				if (audioCacheService != null &&
						audioCacheService.getCacheState(uri) == CacheItem.CacheState.DOWNLOADING) {
					// Cancel is offered only while this URI is downloading.
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				uri = item.uri;
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState cacheState = audioCacheService.getCacheState(uri);
					// Streaming is offered when the item is not already streaming, downloading,
					// downloaded or playing.
					canStream = cacheState != CacheItem.CacheState.STREAMING &&
							cacheState != CacheItem.CacheState.DOWNLOADING &&
							cacheState != CacheItem.CacheState.DOWNLOADED &&
							cacheState != CacheItem.CacheState.PLAYING;
				}
				if (canStream) {
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				}
				// An item counts as current only when the service plays this playlist and the
				// position is its current index.
				boolean current = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						&& playlist.isCurrent(position);
				if (current && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				// Stop needs the current item playing or paused, and rewind a position past 0; for
				// other items, rewind appears when the cache holds saved progress above 0.
				if (current && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean current = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						&& playlist.isCurrent(position);
				// This branch reads the playlist's own playbackState instead of asking the
				// service.
				AudioService.PlaybackState currentState = playlist.playbackState;
				// Play is offered unless this row is the current track and is already playing.
				if (!current || currentState != AudioService.PlaybackState.Playing) {
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				}
				if (current) {
					if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (currentState != AudioService.PlaybackState.Stopped) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.uri) > 0) {
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered for queued URIs; each group id here matches a case in
				// onContextItemSelected.
				if (item != null && audioCacheService.isQueued(item.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		// Group 4 is the share action.
		if (shareContextEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean isCurrent;
		// The item id is the list position that onCreateItemContextMenu passed to menu.add, so it
		// identifies the track.
		int pos = item.getItemId();
		if (pos == -1) {
			return	super.onContextItemSelected(item);
		}
		switch(item.getGroupId()) {
			// Group 1 = set as ringtone
			// Group 2 = set as notification
			// Group 3 = set as alarm
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					runWithStoragePermission(1, pos);
				} else {
					runWithSettingsPermission(1, pos);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					runWithStoragePermission(2, pos);
				} else {
					runWithSettingsPermission(2, pos);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					runWithStoragePermission(3, pos);
				} else {
					runWithSettingsPermission(3, pos);
				}
			}
			break;
		// Shares describeItem's text for the selected track; toasts report a missing item or
		// playlist.
		case 4:
			if (shareContextEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item2;
					item2 = playlist.getItem(pos);
					if (item2 != null) {
						String text = describeItem(item2);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Stores the item and shows the progress dialog; onPrepareDialog starts the fetch that
		// eventually replaces it with the info dialog.
		case 6:		// Track info.
			if (playlist != null) {
				AudioItem item2;
				item2 = playlist.getItem(pos);
				if (item2 != null) {
					pendingItem = item2;
					showDialog(GET_TRACK_INFO_ID);
				}
			}
			break;
		// Live streams and local items are skipped. The autoplay pending intent gets a fresh
		// request code from RequestCodes, so separate downloads do not share one PendingIntent.
		case 11:	// Download and start playback.
			if (playlist != null) {
				AudioItem item2;
				item2 = playlist.getItem(pos);
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
					PendingIntent autoplayIntent;
					int id = RequestCodes.next();
					autoplayIntent = createPlayPendingIntent(this, playlist, pos, item2.title, id);
					if (autoplayIntent != null) {
						// The pending intent starts playback once the file has been downloaded.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item2.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						podcastEventName();
						getActivityTitleForAnalytics();
					} else {
						// Unable to start audio service.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Plain download, with the same live-stream and remote checks and no autoplay.
		case 12:	// Download.
			if (playlist != null) {
				AudioItem item2;
				item2 = playlist.getItem(pos);
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(item2.uri, false);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", item2.uri);
						downloadIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		case 13:	// Cancel download.
			if (playlist != null && audioCacheService != null) {
				AudioItem item2 = playlist.getItem(pos);
				if (item2 != null) {
					audioCacheService.cancelDownload(item2.uri);
				}
			}
			break;
		// Streaming and playing both go through playTrack; only the context-menu entry differs.
		case 14:	// Stream.
			playTrack(pos);
			podcastEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:	// Play.
			playTrack(pos);
			podcastEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause is sent only when this row is the service's current track.
		case 16:	// Pause.
			isCurrent = (audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrent(pos));
			if (isCurrent) {
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playIntent);
			}
			break;
		case 17:	// Stop.
			isCurrent = (audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrent(pos));
			if (isCurrent) {
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// Rewinding the current track seeks the service to 0 and resets the cache progress; any
		// other track only has its saved progress reset. Either way the list is redrawn so
		// progress indicators update.
		case 18: // Rewind.
			if (audioService != null &&
					playlist != null) {
				boolean rewindingCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(pos));
				boolean progressReset = false;
				if (rewindingCurrent) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(pos), 0);
					}
					progressReset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(pos), 0);
					progressReset = true;
				}
				if (progressReset) {
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			}
			break;
		// Deletes the cached copy directly through the bound service, or sends a DELETE intent
		// when the cache service is not bound.
		case 19:	// Delete cached file.
			if (playlist != null) {
				AudioItem item2;
				item2 = playlist.getItem(pos);
				if (item2 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(item2.uri);
					} else {
						Intent deleteIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", item2.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every group handled above returns true, even when its checks skipped the action.
		return true;
	}

	/**
	 * Wraps the PLAY service intent in a PendingIntent with flags 0, keyed by the caller's request
	 * code.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String title, int requestCode) {
		PendingIntent autoplayIntent;
		Intent autoplayServiceIntent = createPlayIntent(context, playlist, position, title);
		int flags = 0;
		autoplayIntent = PendingIntent.getService(context, requestCode, autoplayServiceIntent, flags);
		return autoplayIntent;
	}

	/**
	 * The PLAY intent carries the track index, player type, playlist id when there is one, the
	 * manager's action prefix, an optional title, and a nested pending LOAD intent for the JSON
	 * playlist.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int position, String title) {
		Intent audioIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, context, AudioService.class);
		audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", position);
		audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_ID", playlist.id);
		}
		audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_MANAGER_PREFIX", Podcast39791_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TITLE", title);
		}

		Intent loadIntent = Podcast39791_PlaylistManager.createLoadIntent(context, "Podcast39791_playlist.json");
		// Each call takes another request code, so the nested load intent is distinct from the one
		// made by an earlier call.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return audioIntent;
	}

	private void runWithStoragePermission(int action, int trackIndex) {
		// The pending pair is stored first so the dialog and permission-result callbacks can pick
		// it up later.
		pendingAction = action;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested once the user agrees.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The action code is used as the request code so
								// onRequestPermissionsResult can map it back to the sound type.
								ActivityCompat.requestPermissions(Podcast39791.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// canceled
							default:
								pendingAction = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// canceled...
						pendingAction = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// No rationale needed: the permission is requested straight away and the result is
			// handled in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
			return;
		}
		// The permission is already held, so the action runs at once and the pending pair is
		// cleared.
		switch (action) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingAction = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the action codes set by runWithStoragePermission; a grant runs
		// the sound change for pendingTrackIndex, and a denial does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every request code, including ones handed to the
		// superclass.
		pendingAction = -1;
		pendingTrackIndex = -1;
	}

	private void runWithSettingsPermission(int action, int trackIndex) {
		// Shows a dialog; OK opens the system write-settings screen for this package, and the
		// result comes back through onActivityResult with REQUEST_SETTINGS_PERMISSION.
		pendingAction = action;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067517"));
						startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// canceled
					default:
						pendingAction = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// canceled...
				pendingAction = -1;
				pendingTrackIndex = -1;

			}
		});
	}

	private boolean canWriteSettings() {
		boolean result;
		// Write-settings access is a runtime check only from API 23; earlier versions report true.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Set just before the info dialog is shown and cleared by its OK and cancel listeners; it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;

	private View trackInfoView;

	/**
	 * Saved scroll offset of the info dialog, reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info is being fetched; it survives recreation through the bundle so the fetch
	 * can restart.
	 */
	AudioItem pendingItem;

	/**
	 * The running fetch; onDestroy and the progress dialog's cancel listener cancel it.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Compared against a stream URI by isStatusChanged to decide whether a live stream is fetched
	 * again.
	 */
	volatile String lastBadHtml;

	private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		// Clears the pending state first, then posts the dialog work to the main-thread handler.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, and
					// showingTrackInfo is set first because onPrepareDialog checks it.
					removeDialog(GET_TRACK_INFO_ID);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					// Once we have everything, show the dialog.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_ID);
					isStatusChanged(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo trackInfo) {
		// With stream info, the title gets the song title after a blank line; for example "Show"
		// and "Tune" give "Show", an empty line, then "Tune". The stream block lists status,
		// listeners, peak, maximum and bitrate on five lines.
		if (trackInfo != null && trackInfo != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = getString(trackInfo.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners) + newline +
					getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners) + newline +
					getString(R.string.metadata_bitrate,
							trackInfo.bitrate);
		} else {
			// Without stream info only the item title is used and the stream section is left
			// empty, which hides it.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections; only
		// the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isStatusChanged(String uri) {
		// A null URI always counts as unchanged.
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog pdialog;
		Dialog dialog;
		switch(id) {
		case TRACK_INFO_ID:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		// Indeterminate progress dialog; cancelling it cancels the fetch and removes the dialog so
		// the next showDialog creates a new one.
		case GET_TRACK_INFO_ID:
			pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(GET_TRACK_INFO_ID);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleTextView;
		// Each section (artist, album, year, stream, description) is shown when its string is
		// non-empty and hidden with its heading and divider otherwise.
		if (id == TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				titleTextView= (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its text.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_ID) {
			// Chooses the fetcher for the pending item: live streams, bundled assets, and
			// everything else each use a different task.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched again only when its URI differs from lastBadHtml;
					// otherwise empty info is shown at once.
					if (isStatusChanged(item.uri)) {
						pendingItem = item;
						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onStreamInfoLoaded(StreamInfo trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						FetchTrackInfoTask task = new FetchTrackInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onStreamInfoLoaded(StreamInfo trackInfo) {
							showTrackInfo(item, trackInfo);
						}
					};
					AssetInfoTask assetTask;
					MetadataFetchTask fetchTask;
					// Assets are opened relative to the playlist folder when one is set; for
					// example folder "audio" and URI "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {
						assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try {
							String name = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor fd = getAssets().openFd(name);
							assetTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						// Any other item has its metadata read from its URI by MetadataFetchTask.
						fetchTask = new MetadataFetchTask(listener);
						pendingTask = fetchTask;
						fetchTask.execute(item.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GET_TRACK_INFO_ID);
						removeDialog(TRACK_INFO_ID);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the system settings screen: if write access is now granted and an action
		// is pending, the storage permission step continues; otherwise the pending action is
		// dropped.
		if (requestCode == REQUEST_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingTrackIndex != -1) {
					runWithStoragePermission(pendingAction, pendingTrackIndex);
				}
			} else {
				pendingAction = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean hasPhoneService() {
		// Defaults to true when there is no telephony manager; only PHONE_TYPE_NONE counts as no
		// phone service.
		boolean hasService = true;
		TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager != null) {
			int phoneType = tManager.getPhoneType();
			hasService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasService;
	}

	private void setAsRingtone(int position, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid item, not a live
		// stream, and phone service for the ringtone type; the first failure shows a toast and
		// stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		} else {
			item = null;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// The work is done by SetRingtoneService, which reports back through the broadcasts
		// SetRingtoneReceiver listens for.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String ringtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types used by this activity are accepted; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static boolean cachedFileExists(AudioCacheService audioCacheService, String path) {
		// False for a null service or an empty path; otherwise the path is resolved by the cache
		// service and checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private void startCacheSync() {
		// Any running sync is cancelled before a new one starts, so onPostExecute only runs for
		// the latest task.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Loaded and expanded playlists always start with repeat off.
	 */
	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Hands the new playlist to the audio service, carrying over the current track
	 * and playback state when the service is playing a matching playlist.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist, nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist previousPlaylist = audioService.getPlaylist();
			if (previousPlaylist != null) {
				Playlist.reset();
				// When the service holds a different object from the playlist field and not the
				// same playlist as newPlaylist, it is left alone; otherwise the current track is
				// carried over.
				if (!previousPlaylist.sameAs(playlist)) {
					if (!previousPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int current = previousPlaylist.getCurrentIndex();
					// When the old index is unset or no longer matches the service's item, the
					// item is looked up in the new list, first by item and then by URI. Example:
					// URI U at old index 4 and new index 5 gives current 5.
					if (current == -1 ||
							!AudioItem.isSameItem(previousPlaylist.getItem(current), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							current = newPlaylist.indexOf(item);
							if (current == -1) {
								current = newPlaylist.indexOf(item.uri);
							}
						} else {
							current = -1;
						}
					}
					// An index not found in the new list (-1) leaves its current index unchanged.
					if (newPlaylist.isValidIndex(current)) {
						newPlaylist.setCurrentIndex(current);
					}
				}
				// The service's playback state is copied whenever the service had a playlist,
				// before the new list is handed over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}


	/* ********************************************************************
	 *
	 * Background sync of the cache states.
	 *
	 * ********************************************************************
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void ...args) {
			boolean statusChanged = false;
			// Snapshot of the field, so the loop keeps one reference even if onStop clears the
			// field meanwhile.
			final AudioCacheService audioCacheService = Podcast39791.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// shouldBeCached takes the value of NetworkSettings.isWifiOnly(), and queued items
				// are downloaded only when shouldResumeDownloads is true.
				boolean shouldBeCached = NetworkSettings.isWifiOnly();
				boolean shouldAutoDownload = NetworkSettings.shouldResumeDownloads();
				int count;
				boolean sameList;
				if (audioService != null) {
					sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// An empty item when another playlist is playing, so no row matches as the
					// current track.
					AudioItem file = sameList ? audioService.getCurrentItem() : AudioItem.empty();
					count = playlist.size();
					// The loop checks isCancelled on each pass so a cancelled task stops early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameItem(file);
							if (audioCacheService.isCached(uri)) {
								// Remove the track from the cache if it shouldn't be cached.
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// A downloaded entry loses its cache flag when caching is off or
								// its file is gone; a DOWNLOADED state without the flag gets the
								// flag back if the file exists, and is reset to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!shouldBeCached || !cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setCacheFlag(uri, false);
										statusChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (shouldBeCached && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setCacheFlag(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									statusChanged = true;
								}
								// If the file is queued for download and should be auto downloaded, start downloading it.
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote items, except live streams, start downloading when
								// auto-download is on; stale PLAYING or STREAMING states on tracks
								// that are not current become STOPPED.
								if (shouldAutoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!sameList || !currentTrack)) {
									// Set state to STOPPED if an item might still think it's playing.
									audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									statusChanged = true;
								}
							}
							// If the current track is playing or paused, update the corresponding state.
							if (sameList && currentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								statusChanged = true;
							}
						}
					}
				} else {
					// Without an audio service, only clean up cached items which should not be cached.
					count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (audioCacheService.isCached(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (!shouldBeCached || !cachedFileExists(audioCacheService, cacheItem.fileName)) {
									audioCacheService.setCacheFlag(uri, false);
									statusChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (shouldBeCached && cachedFileExists(audioCacheService, cacheItem.fileName)) {
									audioCacheService.setCacheFlag(uri, true);
								} else {
									audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								statusChanged = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return statusChanged;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder audioBinder = (ServiceBinder)binder;
			// The binder holds the service through a reference; if that reference has been
			// cleared, audioService is null and the playlist steps below are skipped.
			audioService = (AudioService)audioBinder.serviceReference.get();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service gets this playlist; a service already playing the same list
				// lends its instance, so index and state match; any other playlist is left
				// playing.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					EpisodeAdapter listAdapter = (EpisodeAdapter) recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(currentPlaylist);
					}
				}
				// Cache states are synced against the now-known playback state.
				startCacheSync();
				// An auto-play index wins over startPlaybackPending, and both are cleared once
				// used.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// Re-evaluates the "go to current track" item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)cacheBinder.serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and loads this podcast's cache file when it is
			// present; the LOADED broadcast for either name triggers another sync.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Podcast39791_cache.dat");
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				// If this playlist is already the one playing, the service's auto-play is turned
				// on.
				audioService.setAutoPlay(true);
			}
			// The adapter starts reading cache states from the bound service.
			EpisodeAdapter listAdapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setCacheSource(audioCacheService);
			}
			startCacheSync();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The adapter stops reading cache state from the lost service; audioCacheService
			// itself is left set.
			cacheBound = false;
			cacheStatusSource = null;
			EpisodeAdapter listAdapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setCacheSource(null);
			}
		}
	};

	/* ********************************************************************
	 *
	 * Broadcast receivers.
	 *
	 * ********************************************************************
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any status change redraws every row.
			if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE only look the URI up in the playlist; the index
				// is not used.
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOf(uri);
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action)) {
				// The toast appears only when the deleted URI belongs to this playlist.
				String uri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (uri != null && uri.length() > 0 &&
						playlist != null && playlist.indexOf(uri) != -1) {
					Toast.makeText(Podcast39791.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
				// A sync and a redraw run only for the two cache files this activity uses.
				String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				if (fileName != null &&
						(fileName.equals("audio_cache.dat") ||
								fileName.equals("Podcast39791_cache.dat"))) {
					startCacheSync();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do here.
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {
				// Errors with an empty or missing message are ignored.
				String message = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast39791.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone results are received and ignored.
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET".equals(action))  {
				// Nothing to do here
			} else
			if ("com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do here
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String	action = intent.getAction();
			if ("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// list against the old playlist.
				final boolean autoUpdate = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = defaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast39791_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The new list gets repeat off and the current shuffle mode, takes over the
					// service's track and state, refreshes the view, and is saved again.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (autoUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the current list if we failed to load it.
				expandPlaylist();
			} else if ("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as PLAYLIST_LOADED, but without a save request; the spinner is
				// stopped at the end.
				final boolean autoUpdate = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = defaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Podcast39791_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (autoUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshing();
			} else if ("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// no-op
			} else if ("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.STATUS");
				if (null != errorMessage) {
					// The status extra is parsed with PlaylistStatus.valueOf, so it must be one of
					// the enum names; only ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
					switch(status) {
						case ERROR_SAVING:
							return;

						case ERROR_LOADING:
							return;

						case ERROR_EXPANDING:
							stopRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver	{

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist.
			if (!isPlaybackActive())
				return;
			if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);
				// State changes redraw every row so play indicators update.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates reach the seek bar and time text only while a seek bar is set;
				// onStop clears it.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
			} else if ("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do here.
			} else if ("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here.
			} else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
				if (null != errorMessage) {
					// Service errors are shown in the track title view and kept for the
					// instance-state bundle.
					setStatusText(errorMessage);
				}
			}
		}

	}

	/**
	 * Created with the activity, on the thread that builds it; showTrackInfo and onPrepareDialog
	 * post their dialog work here.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * -1 means no auto-play is pending; refreshList and onServiceConnected reset it after use.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Dialog ids for showDialog: the info dialog and the progress dialog shown while its data is
	 * fetched.
	 */
	private static final int TRACK_INFO_ID = 2;

	private static final int GET_TRACK_INFO_ID = 3;

	/**
	 * Kept apart from request codes 1 to 3, which onRequestPermissionsResult uses as action codes.
	 */
	private static final int	REQUEST_SETTINGS_PERMISSION = 50;


	@Override
	protected void onToolbarSwatchReady(int rgb, int palette) {
		// A reported value of -1 leaves the last swatch colour in place.
		if (rgb != -1) {
			swatchColor = rgb;
		}
	}

	/**
	 * Found lazily by setCurrentTimeText; the blink runnable only works once it is set.
	 */
	TextView timeCurrentView;

	/**
	 * Builds the share text wrapped in the listening_to string: title, optional details in
	 * parentheses, then the URI. Example: title "Ep 5", album "A", artist "B" and a parseable date
	 * give "Ep 5 (A, B, date) U".
	 */
	private String describeItem(AudioItem item) {
		String result;
		String title;
		String album;
		String artist;
		String year;
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasYear;
		StringBuilder builder;
		result = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				album = item.album;
				artist = item.artist;
				year = item.date;
				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				// A year only counts when DateParser can parse it; it is then formatted as an
				// abbreviated date.
				hasYear = (DateParser.parse(year) != null);
				if (hasAlbum || hasArtist || hasYear) {
					builder = new StringBuilder();
					builder.append(title)
							.append(" (");
					if (hasAlbum) {
						builder.append(album);
						if (hasArtist) {
							builder.append(", ")
									.append(artist);
						}
						if (hasYear) {
							builder.append(", ")
									.append(DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						}
					} else if (hasArtist) {
						builder.append(artist);
						if (hasYear) {
							builder.append(", ")
									.append(DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						}
					} else if (hasYear) {
						builder.append(DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					}
					builder.append(")");
					title = builder.toString();
				}
				if (title.length() > 0) {
					title += " ";
				}
				result = title + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		final String	text = getString(R.string.listening_to, result);
		return	text;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the playlist to the service and starts its current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play) {
			final Intent trackIntent;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				trackIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				trackIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
				startService(trackIntent);
				podcastEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go through the service when it plays this playlist; otherwise only
			// the local current index moves and the list is redrawn.
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaybackActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		if (id == R.id.indicator_shuffle) {
			// Works out the opposite of currentShuffleMode into a local and looks up the matching
			// message string.
			Playlist.ShuffleMode shuffleMode;
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else
		if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step; without a playlist it starts from OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Set in onCreateOptionsMenu only when needsRefresh is true; otherwise null.
	 */
	private MenuItem refreshMenuItem;

	private void startRefreshing() {
		// When the menu item exists its action view becomes the progress layout; otherwise
		// startProgressWhenReady defers this until onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			// Restores the normal action view and drops any deferred start.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Set when a refresh starts before the menu exists; saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needsRefresh;

	private void loadPlaylist(long discardAfterMillisecs) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age is 0 or one
		// day, as chosen by the caller.
		Intent loadIntent = new Intent("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.action.LOAD", null, this, Podcast39791_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39791_playlist.json");
		loadIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.MAX_AGE_MILLISECS", discardAfterMillisecs);
		startService(loadIntent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev413647.app1067517.Podcast39791.PlaylistManager.action.SAVE", null, this, Podcast39791_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39791_playlist.json");
		// The SAVE intent carries only the file name, so the list to save is handed over through
		// the manager's static slot first.
		Podcast39791_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private TextView trackTitleView;

	private SeekBar seekBar;

	private String statusText;

	private	boolean blinkVisible = false;
	/**
	 * Each run flips the time view between visible and invisible; it does nothing until
	 * timeCurrentView has been found.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void setStatusText(String text) {
		// The text is stored first so onSaveInstanceState keeps it even when the view is not
		// found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static String formatTime(int position) {
		// Formats a position through TimeFormatter; used by the position broadcast and the
		// progress updater.
		return TimeFormatter.formatTime(position);
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Does nothing without a service; without a seek bar it also stops rescheduling.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 shows "0:00" in the time text, while the seek bar is still
				// given -1.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// Reschedules itself every 1000 ms through the seek bar, but only while the
				// service reports playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Overridden with an empty body, so leaving the app through Home runs no action here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

}
