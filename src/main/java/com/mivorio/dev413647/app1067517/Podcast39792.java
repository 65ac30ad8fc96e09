/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService; both services are bound in onStart and unbound
 * in onStop. The playlist is built straight from string-array resources, unless
 * Playlist.isExpandable reports it can be expanded. In that case Podcast39792_PlaylistManager
 * loads, expands and saves it in the background and answers with local broadcasts, which
 * PlaylistManagerReceiver handles. Four local-broadcast receivers, the two service connections and
 * PlaylistCacheTask share the playlist, audioService and audioCacheService fields, and each
 * redraws the adapter when playback or cache state changes. The options menu and the row context
 * menu send play, pause, stop, download and share requests, and ringtone requests wait on
 * write-settings and storage permissions tracked in pendingPermissionType and
 * pendingPermissionTrack.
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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the transport buttons handled in onClick, and as the adapter's
 * row-click and context-menu listener, since refreshAdapter passes this activity three times to
 * the EpisodeAdapter constructor.
 */
public class Podcast39792 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuListener {
	/**
	 * Ids for the dialogs managed through showDialog, onCreateDialog and onPrepareDialog.
	 * DIALOG_GET_TRACK_INFO is the indeterminate progress dialog shown while metadata loads, and
	 * DIALOG_TRACK_INFO is the result dialog that replaces it once the fields are filled.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Holds -1 until onCreate fills it from AppInfo.getAppNameResId; the share paths pass it to
	 * AppInfo.getAppName to name the app when no track text can be built.
	 */
	int defaultSwatch = -1;

	/**
	 * Request code for the system write-settings screen opened by ensureWriteSettingsPermission;
	 * onActivityResult matches it to continue a pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * The request kind and list row of a ringtone, notification or alarm request that is waiting
	 * on a permission. They are kept in fields because the rationale dialog, the permission prompt
	 * and the settings screen each return through separate callbacks. A value of -1 in either
	 * means nothing is pending, and each outcome path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	// region Context menu group ids
	private static final int REQ_RINGTONE_PERMISSION = 1;
	/**
	 * The three REQ_ values serve both as context-menu group ids and as the request codes passed
	 * to requestPermissions, so onRequestPermissionsResult can switch on the code to learn which
	 * ringtone type was asked for.
	 */
	private static final int REQ_NOTIFICATION_PERMISSION = 2;
	private static final int REQ_ALARM_PERMISSION = 3;
	/**
	 * Each context-menu entry is added with its group set to one of these ids and its item id set
	 * to the list position, so onContextItemSelected reads the action from getGroupId and the row
	 * from getItemId.
	 */
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Static, so every instance of this screen in the process shares it; onCreateItemContextMenu
	 * offers the download entries only while it is true.
	 */
	private static boolean sRingtoneSetupDone;

	/**
	 * Shared checker consulted by isParentReachable with the key "material"; being static, its
	 * state outlives any single activity instance.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
	@Override
	protected boolean isParentReachable() {
		return  parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the parent class names from a string-array resource, so the list can differ per
		// resource configuration.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39792_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before anything else because onStart registers all four receivers through it
		// and onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39792_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// If the content size of the RecyclerView does not change when the contents change, set to true
		// for a performance boost.
		recyclerView.setHasFixedSize(true);
		// Kept in a field because restoreListPosition scrolls it and saveListPosition reads the
		// first fully visible row from it.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Fills the default only once; a value other than -1 is left alone.
		if (defaultSwatch == -1) {
			defaultSwatch = AppInfo.getAppNameResId(this);
		}

		// True while the track info dialog is showing or being prepared
		boolean trackInfoActive;
		// Each key read here is written by onSaveInstanceState under the same name, so renaming
		// one side without the other silently restores a default of false, 0 or null.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved item means a track-info request was still active when the old instance went
			// away; marking the dialog as active makes the playlist load below use a zero maximum
			// age.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoActive = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A non-null saved status text, such as an error message from the audio service, is
			// written back into the track title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}

			// These three flags drive the refresh action. needRefreshAction keeps the refresh item
			// in the menu, startProgressWhenReady tells onCreateOptionsMenu to start the spinner,
			// and playlistExpandable decides whether onRestart and onStop contact the playlist
			// manager.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A non-negative AutoPlayTrack extra names a track to start. Whichever of
			// refreshAdapter or the audio service connection first has both a playlist and a bound
			// service plays it and sets the field back to -1.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared so that only an explicit AutoPlayTrack index, not the first track, can start
		// playback automatically.
		pendingAutoPlayStart = false;

		// Get the playlist, either from the last saved file, or build a default one
		if (!Podcast39792_PlaylistManager.isLoadingOrExpanding(this)) {
			// Runs only when the playlist manager is idle. While it is still loading or expanding,
			// this instance waits for its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast instead
			// of sending a second request.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39792_track_types, R.array.Podcast39792_track_files);
			// An expandable list is loaded from the saved file by the manager in the background,
			// so the playlist field stays null until PlaylistManagerReceiver receives the loaded
			// list.
			if (playlistExpandable) {
				// We may have to expand the playlist, force refresh button onto action bar
				needRefreshAction = true;

				long maxAgeMillis;
				// While track info is showing or being fetched, the load asks for a zero maximum
				// age. Otherwise the saved expansion may be up to 24 * 60 * 60 * 1000 = 86,400,000
				// milliseconds old.
				if (showingTrackInfo || trackInfoActive) {
					maxAgeMillis = 0;
				} else {
					// Max age of saved expanded playlist = 24 hours
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Just add tracks from resources to playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// A non-expandable list is built synchronously from four parallel string arrays,
				// with manual advance, repeat off, the shuffle mode from getPlayOrder, and the
				// detail class name pointing at the episode screen.
				builder.fileName = "Podcast39792/podcast_playlist_2";
				builder = builder.addTracks(this, R.array.Podcast39792_track_files, R.array.Podcast39792_track_titles, R.array.Podcast39792_track_descriptions, R.array.Podcast39792_track_types);
				builder.advanceMode = Playlist.AdvanceMode2.MANUAL;
				builder.shuffleMode = getPlayOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39792_Episode";
				playlist = builder.build();
				// On a new instance audioService is still null here, because binding starts in
				// onStart, so any autoplay index waits for onServiceConnected.
				refreshAdapter();
			}
		} else {
			// With no saved state these flags would otherwise stay false, so they are recomputed
			// from the resources while the manager is busy.
			if (savedInstanceState == null) {
				// New instance of activity, playlist may have been loading last time we looked
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39792_track_types, R.array.Podcast39792_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the menu does not exist yet, showRefreshProgress only sets
			// startProgressWhenReady, and the spinner starts later in onCreateOptionsMenu.
			if (Podcast39792_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The current rotation is recorded in displayRotation, which stays -1 when no default
		// display is returned.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Returns "podcast_event", the lowercase of "Podcast" with "_event" appended.
	 */
	private static String eventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	// ----------------------------------------------------------------
	// LIFECYCLE
	// ----------------------------------------------------------------

	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start, so a change made on the PodcastPreferences screen applies when
		// the user comes back.
		playOrderMode = PodcastPreferences.getDefaultPlayMode(this);

		// mStartBound is set before bindService so that a repeated onStart, or a playTrack before
		// the connection callback arrives, does not bind a second time; mBound becomes true only
		// in onServiceConnected.
		if (!mBound && !mStartBound) {
			mStartBound = true;
			// Player type 2 is the same value put in audioService.playerType and in play intents from
			// this screen.
			Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null, this, AudioService.class);
			// The START action and player type 2 travel with the bind intent, so the service
			// receives them when it is created for this screen.
			serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds
		// it. When it is already bound, the cache files are reselected the same way its
		// onServiceConnected does.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent cacheServiceIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Podcast39792_cache.dat");
		}

		// setup audio cache service broadcast receiver
		if (cacheReceiver == null)
		{
			// Each receiver is created and registered only when its field is null, and onStop
			// unregisters it and sets the field back to null, so each start and stop pair
			// registers exactly once. These are local broadcasts, so only senders inside this
			// process reach them.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Setup audio service broadcast receiver
		if (audioServiceReceiver == null) {
			// Receives player state, position, now-playing text, track change and error
			// broadcasts; AudioServiceReceiver drops all of them unless the player holds this
			// screen's playlist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Setup ringtone setter receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Setup playlist load/save receiver
		if (playlistReceiver == null) {
			// Receives the playlist manager's answers to the LOAD, SAVE and EXPAND requests sent
			// by loadPlaylist, savePlaylist and expandPlaylist.
			IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onRestart() {
		// On return from the stopped state, an expandable playlist is refreshed from the status
		// the manager last wrote. EXPANDED starts a new expansion, SAVED reloads the file with a
		// 24-hour maximum age, and any other status leaves the list as it is.
		super.onRestart();

		// Check for a saved playlist file
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Podcast39792_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		// The scroll position is stored on every pause so restoreListPosition can return to it
		// after the adapter is rebuilt or the activity recreated. retainingConfig, set by
		// onRetainCustomNonConfigurationInstance, is cleared here on each pause.
		super.onPause();

		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on each stop unless the manager is already saving or
		// expanding, so two writes to the playlist file do not run together.
		if (playlistExpandable) {
			if (!Podcast39792_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync task reads audioService and audioCacheService, and this method releases both
		// below, so the task is cancelled first.
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never arrived, and clears
		// both flags so the next onStart binds again.
		if (mBound || mStartBound) {
			unbindService(audioServiceConnection);
			mBound = false;
			mStartBound = false;
		}

		// The adapter's cache source is detached before the cache service is unbound and
		// audioCacheService set to null, so rows drawn afterwards do not query a released service.
		EpisodeAdapter ea = ((EpisodeAdapter)recyclerView.getAdapter());
		if (ea != null) {
			ea.setCacheSource(null);
		}

		// The cache is asked to save while the service reference is still held; audioCacheService
		// may already be null here, and requestSaveCache receives it as its second argument either
		// way.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (cacheBound || cacheStarted) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so showStatusText looks its view up again after the next start;
		// hideRefreshProgress also clears any spinner still waiting for the menu.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished metadata task and forgets the item it was loading before the base
		// class tears the activity down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being replaced across a configuration change; onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only an active request stores its item; onCreate treats the key's presence as an active
		// track-info request and forces a fresh playlist load.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's ScrollView only while the dialog is showing;
		// otherwise the key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Stored so an error shown in the title view survives recreation; onCreate writes it back
		// through showStatusText.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}



	/**
	 * Hands the manager a track-less playlist carrying only settings: file name, manual advance,
	 * shuffle from getPlayOrder, repeat off and the detail screen. It then asks the manager to
	 * fill that playlist from the four resource arrays and save it as Podcast39792_playlist.json.
	 * The answer arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		Intent playlistServiceIntent;
		playlistServiceIntent = new Intent("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39792_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.fileName = "Podcast39792/podcast_playlist_2";
		builder.advanceMode = Playlist.AdvanceMode2.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39792_Episode";

		// The built playlist must be registered with setCurrentPlaylist before startService,
		// because the intent itself carries only resource ids, the file name and the save flag.
		Podcast39792_PlaylistManager.setCurrentPlaylist(builder.build());

		playlistServiceIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39792_track_files);
		playlistServiceIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39792_track_titles);
		playlistServiceIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39792_track_descriptions);
		playlistServiceIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39792_track_types);
		playlistServiceIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39792_playlist.json");
		playlistServiceIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistServiceIntent);
		showRefreshProgress();
	}

	private void refreshAdapter() {
		// Returns early when called before onCreate has found the RecyclerView.
		if (recyclerView == null) {
			// Too soon.
			return;
		}

		// The first call creates the adapter with the current playlist and cache service, either
		// of which may still be null. Later calls swap the playlist in place and attach the cache
		// service only once it is bound.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39792));
		} else {
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		// Scrolls back to the saved position after every adapter change.
		restoreListPosition();

		// Autoplay needs both a playlist and a bound player. A requested track is played only if
		// the player is stopped, or is paused on a different playlist. For example, with
		// autoPlayTrackIndex 3 and the player paused on this same list, nothing starts, and the
		// index is still reset to -1 so a later refresh does not retry it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				// Play specified track
				boolean sameAsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsLoaded)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (pendingAutoPlayStart) {
				// Play first track in playlist
				boolean sameAsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 is played under the same stopped-or-paused-elsewhere rule, and
				// pendingAutoPlayStart is cleared afterwards either way.
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsLoaded)) {
					playTrack(0);
				}
			} else {
				// Not an autoplay situation
				return;
			}
			pendingAutoPlayStart = false;
		}
	}

	/**
	 * Called when a track in the list is clicked; opens the episode screen for it.
	 * @param index
	 */
	@Override
	public final void onItemClick(int index) {
		// Negative positions are ignored. The playlist reaches the episode screen through the
		// manager's static current playlist, while the intent carries only the index. CLEAR_TOP
		// reuses an episode screen already on the back stack, and the intent is handed to
		// AdManager.showInterstitial inside an AdLoadAction rather than being started directly.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast39792_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast39792_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.showInterstitial(this, new AdLoadAction(this, intent));
		}
	}

	// ----------------------------------------------------------------
	// AUDIO SERVICE (START/STOP/PAUSE/SKIP)
	// ----------------------------------------------------------------

	private void playTrack(int index) {
		// Moves the playlist's current index before looking up the row, then returns without
		// contacting the player when there is no adapter or no item at that position.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

        AudioItem ai = null;
        if (adapter != null) {
            ai = (AudioItem) adapter.getItem(index);
        }

        if (ai == null) {
			return;
		}

		// The player receives this playlist object, the screen's player type and autoplay before
		// the play intent is sent, so the intent only has to name the track.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", index);
			// A non-negative position saved by the cache for this uri is sent as SEEK_TO, so
			// playback resumes where it stopped; the rewind context action sets that position to
			// 0.
			if (audioCacheService != null) {
				int position = audioCacheService.getProgress(ai.uri);
				if (position >= 0) {
					serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", position);
				}
			}
			startService(serviceIntent);
			// The title view is dropped so the next status text looks it up again. If the
			// connection has not arrived yet, the play intent is also used to bind, with
			// mStartBound marking the bind as requested.
			trackTitleView = null;

			if (!mBound) {
				mStartBound = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	// ----------------------------------------------------------------
	// REPEAT MODE
	// ----------------------------------------------------------------

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Applies the mode to the player and the local playlist, then stores its enum name under
		// REPEAT_MODE with a synchronous commit. A single toast instance is reused, so repeated
		// taps replace the text instead of queuing new toasts. A null or empty toastText, as the
		// menu callers pass, shows nothing.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save in shared prefs
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067517.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(toastText);
					statusToast.show();
				}
			}
		}
	}

	/**
	 * Set only by onServiceConnected and cleared in onDestroy. onServiceDisconnected leaves the
	 * reference in place, so a non-null value does not prove the binding is live.
	 */
	private AudioService audioService;
	/**
	 * mStartBound records that a bind was requested and mBound that the connection arrived; onStop
	 * resets both.
	 */
	private boolean mBound = false;
	private boolean mStartBound = false;
	/**
	 * When true, the first point with both a playlist and a bound player starts track 0.
	 */
	private boolean pendingAutoPlayStart;
	private boolean retainingConfig;
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSource adapterItemsSource;
	private PlaybackMode playOrderMode = PlaybackMode.STREAM;

	/**
	 * -1 means no pending autoplay track; onCreate reads it from the AutoPlayTrack extra.
	 */
	private int autoPlayTrackIndex = -1;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * Audio service connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The binder is a ServiceBinder whose serviceReference yields the running
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			mBound = true;

			// If the player already holds a non-empty playlist that isSamePlaylist matches, the
			// screen adopts the player's object so the rows show its current index and state. If
			// the player holds nothing, it receives this screen's list. A different non-empty list
			// in the player is left untouched.
			if (playlist != null && audioService != null) {
				Playlist loadedList = audioService.getPlaylist();
				if (loadedList != null && loadedList.size() != 0) {
					if (playlist.isSamePlaylist(loadedList)) {
						playlist = loadedList;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(loadedList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				// The cache sync is restarted because the player's track may differ from what the
				// rows show, and any earlier run is cancelled first so at most one runs.
				if (playlistCacheTask != null) {
					playlistCacheTask.cancel(true);
				}
				playlistCacheTask = new PlaylistCacheTask();
				if (playlistCacheTask != null) {
					playlistCacheTask.execute();
				}
				// An explicit autoplay index wins over pendingAutoPlayStart; both are consumed
				// here so refreshAdapter does not play again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					pendingAutoPlayStart = false;
				} else  if (pendingAutoPlayStart) {
					playTrack(0);
					pendingAutoPlayStart = false;
				}
			}

			// Rebuilds the options menu so goto_current_track can become visible now that the
			// player is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the connected flag is cleared; audioService keeps its last reference.
			mBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheStarted;
	private boolean notificationSoundEnabled = false;

	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName class_name, IBinder binder) {
			// Selects the general cache file and then loads Podcast39792_cache.dat if it exists,
			// the same pair onStart uses when already bound; AudioCacheServiceReceiver resyncs
			// when a LOADED broadcast names either file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Podcast39792_cache.dat");

			// Autoplay is re-enabled on the player only when the player holds this screen's
			// playlist.
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setAutoPlay(true);
				}
			}

			// Rows start showing cache and download state once the adapter has the service, and
			// the sync task then re-derives each item's state from the files on disk.
			EpisodeAdapter ea = ((EpisodeAdapter)recyclerView.getAdapter());
			if (ea != null) {
				ea.setCacheSource(audioCacheService);
			}

			if (playlistCacheTask != null) {
				playlistCacheTask.cancel(true);
			}
			playlistCacheTask = new PlaylistCacheTask();
			if (playlistCacheTask != null) {
				playlistCacheTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// The adapter is detached from the cache so rows stop querying it; audioCacheService
			// itself keeps its reference until onStop.
			cacheBound = false;
			adapterItemsSource = null;
			EpisodeAdapter ea = ((EpisodeAdapter)recyclerView.getAdapter());
			if (ea != null) {
				ea.setCacheSource(null);
			}
		}
	};
	/**
	 * At most one sync task is kept: each restart cancels the previous run before starting a new
	 * one.
	 */
	private Podcast39792.PlaylistCacheTask playlistCacheTask;
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private View trackInfoView;

	// Toggles the current time label on and off
	private Blinker blinker = new Blinker(new Runnable() {
		// Each run shows or hides the current-time label and then flips blinkVisible, so
		// successive ticks alternate; nothing happens until the label has been found.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and time label every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Posts itself again one second later only while the player is playing, so the updates
			// stop by themselves on pause or stop. A position of -1 is written to the seek bar as
			// is, and the label shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast39792.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks the label up on first use and caches it; if the layout has no such view, the text is
	 * dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Syncs the cache states of the playlist items with the cache and the player.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Reconciles each playlist item's cache entry with the files on disk and with the player's
		 * state on a background thread, and redraws the list afterwards only if some entry
		 * changed.
		 */
		public PlaylistCacheTask() {
		}

		@Override
		protected Boolean doInBackground(Void[] aVoid) {
			boolean itemUpdated = false;
			// Copies the service reference into a local so the loop keeps using one reference even
			// if onStop sets the field to null meanwhile.
			final AudioCacheService audioCacheService = Podcast39792.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// Both network settings are read once per run rather than once per item.
				boolean wifiOnly = NetworkSettings.isWifiOnly();
				boolean downloadAfterStream = NetworkSettings.shouldResumeDownloads();

				if (audioService != null) {
					// When the player holds another playlist, nowPlaying is the empty item and
					// sameAsLoaded is false, so each loaded-item branch below is skipped.
					boolean sameAsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem nowPlaying;
					if (sameAsLoaded) {
						nowPlaying = audioService.getCurrentItem();
					} else {
						nowPlaying = AudioItem.empty();
					}

					String localPath;
					int c = playlist.size();
					CacheItem item;
					CacheItem.CacheState state;
					AudioItem i;
					// Stops between items once cancelled; items are looked up by their uri, which
					// is the cache key.
					for (int ix = 0; ix < c && !isCancelled(); ix++) {
						i = playlist.getItem(ix);
						if (i == null) {
							continue;
						}
						localPath = i.uri;
						boolean thisItemLoaded = i.isSameItem(nowPlaying);
						if (audioCacheService.isCached(localPath)) {
							item = audioCacheService.getCacheItem(localPath);
							if (item.downloaded) {
								// canWriteLocalFile is true only when wifiOnly is set, the entry
								// has a non-empty file name and that file exists; when it is
								// false, an entry marked downloaded loses its cache flag.
								boolean canWriteLocalFile = wifiOnly && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists();
								// transition from "some cache" to "no cache"
								if (!canWriteLocalFile) {
									audioCacheService.setCacheFlag(localPath, false);
									itemUpdated = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean canWriteLocalFile = wifiOnly && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists();
								if (canWriteLocalFile) {
									audioCacheService.setCacheFlag(localPath, true);
								} else {
									audioCacheService.setState(localPath, CacheItem.CacheState.NONE);
								}
								itemUpdated = true;
							}

							state = item.state;
							// With downloadAfterStream on, a queued remote item that is not a live
							// stream is downloaded. An item still marked PLAYING or STREAMING that
							// the player is not on is set to STOPPED.
							if (downloadAfterStream && state == CacheItem.CacheState.QUEUED) {
								if (i.isRemote()) {
									if (!i.type.isLiveStream()) {
										audioCacheService.download(i.uri, false);
									}
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsLoaded || !thisItemLoaded)) {
								audioCacheService.setState(localPath, CacheItem.CacheState.STOPPED);
								itemUpdated = true;
							}
						}

						// The item the player is on is marked STREAMING or PLAYING while playing
						// and PAUSED while paused, and is left unchanged when stopped.
						if (sameAsLoaded && thisItemLoaded) {
							boolean isPlaying = audioService.isPlaying();
							if (isPlaying) {
								boolean isStreaming = audioService.isStreaming();
								if (isStreaming) {
									audioCacheService.setState(localPath, CacheItem.CacheState.STREAMING);
								} else {
									audioCacheService.setState(localPath, CacheItem.CacheState.PLAYING);
								}
								itemUpdated = true;
							} else {
								boolean isPaused = audioService.isPaused();
								if (isPaused) {
									audioCacheService.setState(localPath, CacheItem.CacheState.PAUSED);
									itemUpdated = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run, and play states are left as
					// they are.
					String localPath;
					CacheItem item;

					int c = playlist.size();
					AudioItem i;
					for (int ix = 0; ix < c && !isCancelled(); ix++) {
						i = playlist.getItem(ix);
						if (i == null) {
							continue;
						}
						localPath = i.uri;
						if (audioCacheService.isCached(localPath)) {
							item = audioCacheService.getCacheItem(localPath);
							if (item.downloaded) {
								boolean canWriteLocalFile = wifiOnly && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists();
								// transition from "some cache" to "no cache"
								if (!canWriteLocalFile) {
									audioCacheService.setCacheFlag(localPath, false);
									itemUpdated = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED){
								boolean canWriteLocalFile = wifiOnly && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists();
								if (canWriteLocalFile) {
									audioCacheService.setCacheFlag(localPath, true);
								} else {
									audioCacheService.setState(localPath, CacheItem.CacheState.NONE);
								}
								itemUpdated = true;
							}
						}
					}
				}
			}
			return itemUpdated;
		}

		/**
		 * Refreshes the list if any item was updated.
		 *
		 * @param aBoolean The result of the operation computed by {@link #doInBackground}.
		 */
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// A cancelled run never redraws, even if it had changed entries before being
			// cancelled.
			if (!isCancelled() && aBoolean) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns the playlist manager's broadcasts into screen updates. A loaded or expanded list
	 * replaces the field, a missing saved list starts an expansion, and an error stops the spinner
	 * only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the player is free or already on this screen's list is decided before
				// the field is replaced, because afterwards the comparison would be made against
				// the new list.
				boolean playlistAppliedtoPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode sm = getPlayOrder();

				// The new list is read from the manager's static current playlist, and a null
				// there leaves the screen unchanged. The loaded list is saved again right away, so
				// the saved file holds the repeat and shuffle modes just applied.
				Playlist newList = Podcast39792_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					applyLoadedPlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (playlistAppliedtoPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist not loaded - auto refresh
				expandPlaylist();
			} else if ("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same handover as PLAYLIST_LOADED but without an extra save, since
				// expandPlaylist already asked the manager to save after expanding. The spinner is
				// stopped whether or not a list came back.
				boolean playlistAppliedtoPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode sm = getPlayOrder();
				Playlist newList = Podcast39792_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;
					applyLoadedPlaylist(playlist);
					refreshAdapter();
					if (playlistAppliedtoPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any other string.
				String status = intent.getStringExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

		/**
		 * Hands the new playlist to the player, keeping the player's current track when it plays the same list.
		 */
		private void applyLoadedPlaylist(Playlist newList) {
			// Callers assign the new list to the playlist field before calling, so playlist and
			// newList are the same object here. Without a bound player nothing is handed over.
			if (audioService != null && newList != null) {
				Playlist loadedList = audioService.getPlaylist();
				if (loadedList != null) {
					Playlist.reset();
					// If the player's list is a different object, the handover continues only when
					// isSamePlaylist matches newList, and the player's track is then carried into
					// newList.
					if (!loadedList.sameAs(playlist)) {
						if (!loadedList.isSamePlaylist(newList)) {
							return;
						}
						// The player's own index is kept while it still points at the item the
						// player is on; otherwise that item is searched in newList as an item and
						// then by uri. For example, an index of 4 that no longer matches the
						// current item, with the item found at 6 in newList, sets newList's
						// current index to 6. An invalid result leaves the index alone.
						int index = loadedList.getCurrentIndex();
						if (index == -1 || !AudioItem.isSameItem(loadedList.getItem(index), audioService.getCurrentItem())) {
							AudioItem current = audioService.getCurrentItem();
							if (current != null) {
								index = newList.indexOf(current);
								if (index == -1) {
									index = newList.indexOf(current.uri);
								}
							} else {
								index = -1;
							}
						}
						if (newList.isValidIndex(index)) {
							newList.setCurrentIndex(index);
						}
					}
					// The playback state is copied so the rows reflect whether the player is
					// playing, paused or stopped.
					newList.playbackState = audioService.getPlaybackState();
				}
				audioService.setPlaylist(newList);
				audioService.playerType = 2;
			}
		}
	}

	/**
	 * Audio cache service receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps the rows in step with the cache service. STATUS_CHANGE redraws, DELETED warns
			// only when the uri belongs to this playlist, a LOADED of one of this screen's cache
			// files restarts the sync task, and ERROR shows a non-empty message.
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOf(fromUri);
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (playlist != null) {
							int ix = playlist.indexOf(fromUri);
							if (ix != -1) {
								Toast.makeText(Podcast39792.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				if (fileName != null) {
					// Only the two files this screen loads trigger a resync; loads of other cache
					// files are ignored.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39792_cache.dat")) {
						if (playlistCacheTask != null) {
							playlistCacheTask.cancel(true);
						}
						playlistCacheTask = new PlaylistCacheTask();
						if (playlistCacheTask != null) {
							playlistCacheTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast39792.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Audio receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receive intents.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles player broadcasts only while the player holds this screen's playlist;
			// broadcasts about other lists are dropped before the action is examined.
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			// Each state change can affect the list
			if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED moves the seek bar and time label, and is dropped when no seek
				// bar is present.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if ("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
				// Player errors replace the track title text through showStatusText, which also
				// keeps the message for onSaveInstanceState.
				String message = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatusText(message);
				}
			}
		}
	}

	private void showStatusText(String message) {
		// The text is stored before the view lookup, so it is saved even when the view is not
		// present yet.
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	// ----------------------------------------------------------------
	// SHARED PREFERENCES
	// ----------------------------------------------------------------

	private Playlist.ShuffleMode getPlayOrder() {
		// Supplies the shuffle mode given to each playlist built or loaded here.
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Restore the last known position in the list view.
	 */
	private void restoreListPosition() {
		// Reads listIndex from this activity's own preferences, defaulting to the first row.
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the current list position in shared preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// The first completely visible row is -1 when no row is fully visible, for example
			// with an empty list, and then 0 is stored. When a playlist exists, the playback state
			// name and current track index are stored too, all with a synchronous commit.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    // ----------------------------------------------------------------
    // OPTIONS MENU
    // ----------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is on, the share item is forced onto the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

		// The refresh item is kept only for expandable lists, and its reference is stored so
		// showRefreshProgress can put a spinner in it. A spinner requested before the menu existed
		// starts now.
		if (needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is shown only when the player holds this screen's list and that list
        // has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
			if (playlist == null || audioService == null) {
				item.setVisible(false);
			} else {
				item.setVisible(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1);
			}
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// canceled means the item was handled here; when it is false, the item is passed on to the
		// base class.
		boolean canceled = true;

		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.refresh:
			// The list position is saved before expanding so the scroll position can be restored
			// when the refreshed list reaches the adapter.
			saveListPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			String str = "";
			// When the player is on a track, the text is the localized listening_to string around
			// the now-playing text, unless that text equals the no_track string. The current
			// item's uri follows after a space.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0) {
					String none = getString(R.string.no_track);
					if (!trackName.equals(none)) {
						str = getString(R.string.listening_to, trackName);
					}
				}
				AudioItem item1;
				if ((item1 = audioService.getCurrentItem()) != null) {
					if (str.length() > 0) {
						str = str + " ";
					}
					str = str + item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// When the player has no current track, the playlist's current item is described
				// with describeItem. If no text was built at all, the app's name fills the
				// listening_to string.
				AudioItem ai2 = playlist.getCurrentItem();
				str = describeItem(ai2);
			}
			if (str.length() == 0) {
				String name = AppInfo.getAppName(this, defaultSwatch);
				str = getString(R.string.listening_to, name);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, str);
			startActivity(sendIntent);
			break;
		// Opens the episode screen for the player's current track, passing the list through the
		// manager as onItemClick does. A toast is shown instead when this list has no current
		// track in the player.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentPlaylist && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast39792_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast39792_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		// Without a playlist, the repeat items are left unhandled and passed to the base class.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				canceled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				canceled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				canceled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			canceled = false;
			break;
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode shuffleMode1 = Playlist.ShuffleMode.SHUFFLE;
			canceled = false;
			break;
		// Sends the player's stop action as a service intent; nothing happens without a bound
		// player.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			canceled = false;
		}

		return canceled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a player is bound, a playlist exists and isSamePlaylist matches the player's
	 * list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// ----------------------------------------------------------------
	// CONTEXT MENU (LONG PRESS TRACK LIST ITEM)
	// ----------------------------------------------------------------

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for a list row; positions outside the playlist get no menu,
		// and each entry's item id is the row position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The play, download and rewind entries need the cache service for state lookups, so
			// without it only the share entry can be offered.
			if (audioCacheService != null) {
				boolean playing;

				// Remote items that are not local and not queued receive the download-oriented
				// entries. For example, an item in cache state NONE that the player is not on gets
				// Download and play and Download when sRingtoneSetupDone is true, then Stream. It
				// also gets Rewind if the cache holds progress above 0, and Share while sharing is
				// enabled.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isQueued(item.uri)) {
					if (sRingtoneSetupDone) {
						CacheItem.CacheState downloadState = audioCacheService.getCacheState(item.uri);
						boolean canDownload = downloadState != CacheItem.CacheState.QUEUED && downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED && downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getCacheState(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getCacheState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = audioCacheService.getCacheState(item.uri);
					boolean canStream = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					// playing means this row is the current item of the list the player holds.
					// Pause needs the player to be playing, and Stop needs it playing or paused.
					// Rewind appears for a player position above 0, or otherwise for cached
					// progress above 0.
					playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (playing && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (playing && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local or queued items use the playlist's stored playback state. Play is
					// offered unless this row is current and Playing, Pause for Playing or
					// Preparing, Stop for any state but Stopped, and Delete when the cache has the
					// uri queued.
					playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					AudioService.PlaybackState state = playlist.playbackState;
					if (!playing || state != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (playing) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isQueued(item.uri)) {
						menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for every valid row while contextShareEnabled is true.
			if (contextShareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1 means the entry
		// carries no position and goes to the base class.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_GET_TRACK_INFO:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(index);
						if (infoItem != null) {
							pendingTrackInfoItem = infoItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				// Ringtone-style requests need write-settings access first and storage access
				// second. With settings access, the storage step runs now; otherwise the settings
				// screen is offered, and onActivityResult continues with the storage step.
				case REQ_RINGTONE_PERMISSION:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQ_RINGTONE_PERMISSION, index);
						} else {
							ensureWriteSettingsPermission(REQ_RINGTONE_PERMISSION, index);
						}
					}
					break;
				case REQ_NOTIFICATION_PERMISSION:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQ_NOTIFICATION_PERMISSION, index);
						} else {
							ensureWriteSettingsPermission(REQ_NOTIFICATION_PERMISSION, index);
						}
					}
					break;
				case REQ_ALARM_PERMISSION:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(REQ_ALARM_PERMISSION, index);
						} else {
							ensureWriteSettingsPermission(REQ_ALARM_PERMISSION, index);
						}
					}
					break;
				case CONTEXT_MENU_SHARE:
					if (contextShareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String str = describeItem(audioItem);

								if (str.length() == 0) {
									String name = AppInfo.getAppName(this, defaultSwatch);
									str = getString(R.string.listening_to, name);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, str);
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
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent from matching an
							// earlier one, since PendingIntent treats intents that differ only in
							// extras as the same.
							int reqCode = RequestCodes.next();
							PendingIntent intent = buildPlayPendingIntent(this, playlist, index, ai.title, reqCode);
							if (intent != null) {
								if (audioCacheService != null) {
									// Queue the download and start playing when the file becomes available
									audioCacheService.downloadFile(ai.uri, false, true, intent);
								} else {
									// Without a bound cache service, the same request is sent as a
									// DOWNLOAD intent carrying the uri, the autoplay flag and the
									// PendingIntent.
									Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", ai.uri);
									serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", intent);
									startService(serviceIntent);
								}
								eventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null && ai.isRemote() && !ai.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(ai.uri, false);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", ai.uri);
								serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							audioCacheService.cancelDownload(ai.uri);
						}
					}
					break;
				case CONTEXT_MENU_STREAM:
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PLAY:
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_PAUSE:
					// Pause and Stop act only when the row is the player's current item in this
					// screen's list, so choosing them on another row does nothing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Rewind seeks the player to 0 when the row is its current track, and resets the
				// cached progress to 0 whenever the cache is bound, so the next playTrack resumes
				// from 0.
				case CONTEXT_MENU_REWIND:
					boolean updateAdapter = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							updateAdapter = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								updateAdapter = true;
							}
						}
						if (updateAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy through the bound service, or through a DELETE intent
				// when the service is not bound.
				case CONTEXT_MENU_DELETE:
					if (playlist != null) {
						final AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(ai.uri);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", ai.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Wraps the play intent from buildPlayIntent in a service PendingIntent under the caller's
	 * request code, with no flags.
	 */
	static PendingIntent buildPlayPendingIntent(Context ctx, Playlist playlist, int selectedItem, String title, int reqCode) {
		Intent playIntent = Podcast39792.buildPlayIntent(ctx, playlist, selectedItem, title);
		PendingIntent controllerIntent = PendingIntent.getService(ctx, reqCode, playIntent, 0);
		return controllerIntent;
	}

	/**
	 * Builds a PLAY intent for AudioService naming the track index, player type 2, the playlist id
	 * when a playlist is given, and the manager's action prefix.
	 */
	private static Intent buildPlayIntent(Context ctx, Playlist selectedPlaylist, int selectedItem, String title) {
		Intent startIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, ctx, AudioService.class);
		startIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", selectedItem);
		startIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
		if (selectedPlaylist != null) {
			startIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_ID", selectedPlaylist.id);

		}

		startIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_MANAGER_PREFIX", Podcast39792_PlaylistManager.getActionPrefix());
		// The title can be shown in the notification before the service has loaded the playlist
		if (title != null && !title.isEmpty()) {
			startIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TITLE", title);
		}
		// Also attaches a PendingIntent for a playlist manager load of Podcast39792_playlist.json,
		// created under its own fresh request code.
		Intent i = Podcast39792_PlaylistManager.createLoadIntent(ctx, "Podcast39792_playlist.json");
		PendingIntent pi = PendingIntent.getService(ctx, RequestCodes.next(), i, 0);
		startIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_LOAD_INTENT", pi);

		return startIntent;
	}

	/**
	 * Records the pending request first, because the rationale dialog and the permission prompt
	 * both return through callbacks that only know the request kind.
	 */
	private void ensureStoragePermission(final int requestType, final int position) {
		pendingPermissionType = requestType;
		pendingPermissionTrack = position;

		String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// When the permission is missing and a rationale is due, a confirm dialog comes first. Its
		// OK button sends the request with pendingPermissionType as the code, which equals
		// requestType, and Cancel or backing out clears the pending request.
		if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
			// Check to see if it would be a good idea to show rationale
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case android.content.DialogInterface.BUTTON_NEGATIVE:
								// User clicked Cancel
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							case android.content.DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast39792.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case android.content.DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				// With no rationale due, the request goes straight to the system prompt, which
				// answers in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				// When the permission is already granted, the request kind maps to the
				// RingtoneManager type and the item is set at once; then the pending request is
				// cleared.
				case REQ_RINGTONE_PERMISSION:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQ_NOTIFICATION_PERMISSION:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQ_ALARM_PERMISSION:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button constant;
	 * backing out goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code names the ringtone type, and the row comes from pendingPermissionTrack,
		// since the code carries no position.
		switch (requestCode) {
			case REQ_RINGTONE_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQ_NOTIFICATION_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQ_ALARM_PERMISSION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared after every result, including codes handled by the base class.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks whether to open the system write-settings screen for this package. That screen returns
	 * to onActivityResult under REQUEST_CODE_WRITE_SETTINGS_PERMISSION, where canWriteSettings is
	 * checked again.
	 */
	private void ensureWriteSettingsPermission(final int requestType, final int position) {
		pendingPermissionType = requestType;
		pendingPermissionTrack = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case android.content.DialogInterface.BUTTON_NEGATIVE:
						// User clicked Cancel
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					case android.content.DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067517"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					case android.content.DialogInterface.BUTTON_NEUTRAL:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(message, onClickListener, onCancelListener);
		return;
	}

	/**
	 * Settings.System.canWrite exists from API 23 on; earlier versions are treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The item whose info is being fetched; it is saved in onSaveInstanceState while set, and
	 * cleared when a result or error is shown.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * isNewStatusText compares a live stream's uri with this value, and an equal uri skips the
	 * fetch and shows empty stream stats; saved and restored under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the track info dialog, saved while the dialog shows and reapplied by
	 * onPrepareDialog; each new result resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment a result dialog is requested until OK or cancel closes it.
	 */
	boolean showingTrackInfo;

	/**
	 * Fills the track info fields from the item and the stream stats, then shows the track info dialog.
	 *
	 * @param item The track
	 * @param info The stream stats
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clears the pending task and item first, so a later cancel of the progress dialog finds
		// nothing to cancel. The dialog work then runs on the handler's thread.
		pendingTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// A null or empty stats object gives the item title alone and no stats
					// section. Otherwise a song title is appended after two line separators. The
					// stats text then lists online or offline (any status other than 0 means
					// online), current and unique listeners, peak, maximum and bitrate, one per
					// line.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						int lineFeedRes = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						int currentListenersRes = R.string.metadata_current_listeners;
						int peakListenersRes = R.string.metadata_peak_listeners;
						int maxListenersRes = R.string.metadata_max_listeners;
						int stationBitrateRes = R.string.metadata_bitrate;

						trackInfoShoutcast =
								getString(lineFeedRes) + lineSep +
								getString(currentListenersRes, info.currentListeners, info.uniqueListeners) + lineSep +
								getString(peakListenersRes, info.peakListeners) + lineSep +
								getString(maxListenersRes, info.maxListeners) + lineSep +
								getString(stationBitrateRes, info.bitrate);
					}
					// Artist, album and year are blank for streams, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewStatusText(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null text or one equal to lastBadHtml, and true otherwise.
	 */
	private boolean isNewStatusText(String text) {
		return text != null && !text.equals(lastBadHtml);
	}

	/**
	 * Last status or error text shown in the title view, kept for onSaveInstanceState.
	 */
	private String statusText;

	/**
	 * Filled before showDialog(DIALOG_TRACK_INFO) and read by onPrepareDialog; all six are saved
	 * and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset; both OK and cancel clear
			// showingTrackInfo.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops the running fetch and discards the dialog with
			// removeDialog, so no result dialog follows; with no running task, cancelling only
			// closes it.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
                        pendingTrackInfoItem = null;
						removeDialog(DIALOG_GET_TRACK_INFO);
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
		// onPrepareDialog runs on every showDialog, so the track info view is refilled from the
		// fields each time it opens.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView stv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (stv != null) {
					// An empty title shows the track_has_no_title string. The artist, album, year,
					// stats and description sections below each hide their heading, divider and
					// text when their field is null or empty.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						stv.setText(trackInfoTitle);
					} else {
						stv.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView atv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (atv != null) {
						atv.setText(trackInfoArtist);
						atv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (atv != null) {
						atv.setVisibility(View.GONE);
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
				View shoutercastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutercastLine != null) {
						shoutercastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutercastLine != null) {
						shoutercastLine.setVisibility(View.GONE);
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

						// The scroll is posted so it runs after the view has been laid out with
						// the new text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Showing the progress dialog is what starts the fetch, so each showing of it starts a
			// new fetch for pendingTrackInfoItem; a null item just removes the dialog.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams fetch stream stats with FetchTrackInfoTask unless isNewStatusText
				// rejects the uri, in which case the result dialog opens straight away with empty
				// stats.
				if (item.type.isLiveStream()) {
					if (isNewStatusText(item.uri)) {
						pendingTrackInfoItem = item;
						TrackInfoTask.Listener info = new TrackInfoTask.Listener() {
							@Override
							public void onStreamInfoLoaded(final StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(info);
						pendingTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					// For files, the listener prefers fetched metadata and falls back to the
					// item's own fields, then to an empty string. For example, a fetched title of
					// Intro with item title Ep 1 becomes Intro, two line separators, then Ep 1. An
					// empty fetched artist with item artist Host gives Host.
					TrackInfoTask.Listener trackMetadataListener = new TrackInfoTask.Listener() {
						@Override
						public void onStreamInfoLoaded(final StreamInfo track) {
							pendingTask = null;
							pendingTrackInfoItem = null;
							// Both callbacks clear the pending state and post their dialog work to
							// the handler, which was created with the activity and so runs on the
							// main thread.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										if (track != null) {
											String lineSep = System.getProperty("line.separator");
											if (track.title.length() > 0) {
												trackInfoTitle = track.title + lineSep + lineSep + item.title;
											} else {
												trackInfoTitle = item.title;
											}
											if (track.band.length() > 0) {
												trackInfoArtist = track.band;
											} else {
												if (item.artist.length() > 0) {
													trackInfoArtist = item.artist;
												} else {
													trackInfoArtist = "";
												}
											}

											if (track.album.length() > 0) {
												trackInfoAlbum = track.album;
											} else {
												if (item.album.length() > 0) {
													trackInfoAlbum = item.album;
												} else {
													trackInfoAlbum = "";
												}
											}

											if (track.year.length() > 0) {
												trackInfoYear = track.year;
											} else {
												if (item.date.length() > 0) {
													trackInfoYear = item.date;
												} else {
													trackInfoYear = "";
												}
											}

											trackInfoDescription = item.description;
										} else {
											trackInfoTitle = item.title;
											trackInfoArtist = item.artist;
											trackInfoAlbum = item.album;
											trackInfoYear = item.date;
											trackInfoDescription = item.description;
										}

										trackInfoShoutcast = "";
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}

						// A metadata error shows the item's own fields with no stats.
						@Override
						public void onTrackMetadataError() {
							pendingTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoArtist = item.artist;
										trackInfoAlbum = item.album;
										trackInfoYear = item.date;
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						// The pending task must be set before the task is executed
						AssetInfoTask at = new AssetInfoTask(trackMetadataListener);
						pendingTask = at;
						try {
							String path = item.uri;
							// Asset paths are prefixed with the playlist folder when one is set;
							// for example, folder audio and uri ep1.mp3 open audio/ep1.mp3.
							String fol = playlist.folder;
							if (fol != null && !"".equals(fol)) {
								path = fol + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							at.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// An asset that cannot be opened falls back to the item's own fields,
							// the same way a metadata error does.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GET_TRACK_INFO);

										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoArtist = item.artist;
										trackInfoAlbum = item.album;
										trackInfoYear = item.date;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// The pending task must be set before the task is executed
						MetadataFetchTask metadataTask = new MetadataFetchTask(trackMetadataListener);
						// Non-asset files are read by MetadataFetchTask from the item's uri.
						pendingTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The result code is not consulted; canWriteSettings is checked again instead. When access
		// is now allowed and a request is still pending, the storage step runs for the stored type
		// and row; otherwise the pending request is dropped.
		case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks whether this device reports a phone radio.
	 *
	 * @return True unless the device reports no phone type
	 */
	private boolean hasPhoneService() {
		// Returns true unless the telephony service reports PHONE_TYPE_NONE; a missing
		// TelephonyManager also counts as phone-capable.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean phoneCapable = true;
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				phoneCapable = false;
			}
		}
		return phoneCapable;
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the row is valid and
	 * the item is not a live stream, and shows a toast for the first check that fails. A ringtone,
	 * unlike a notification or alarm sound, also needs a phone radio. On success the item, the
	 * playlist folder and the type go to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_ITEM", audioItem);
							String fol = playlist.folder;
							intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_FOLDER", fol);
							intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					} else {
						String name = ringtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, name);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String name = ringtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get (possibly localized) name for a ringtone edit mode
	 *
	 * @param editMode Should be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 * @return (Possibly localized) name for the edit mode
	 */
	private String ringtoneTypeName(int editMode) {
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException, so callers must pass one of the three.
		switch (editMode) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + editMode);
		}
	}

	/**
	 * True only for the MEDIA_MOUNTED state; a read-only mount counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Gate the ringtone and alarm context actions in onContextItemSelected; both start false here,
	 * like notificationSoundEnabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean alarmSoundEnabled = false;

	/**
	 * Last valid swatch from onToolbarSwatchReady.
	 */
	private int toolbarSwatch;

	/**
	 * Created lazily by setRepeatMode and reused for each repeat-mode toast.
	 */
	private Toast statusToast = null;

	/**
	 * Gate the share action in the options menu and the share entry in the context menu.
	 */
	private boolean shareActionEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean needRefreshAction;
	/**
	 * Set when a spinner is asked for before refreshMenuItem exists, and cleared once the spinner
	 * starts or is hidden.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null whenever the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	private int trackInfoScrollYUnused = 0xDFFFFFFF;
	private int defaultTintColor = 0xDFFFFFFF;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; the metadata
	 * callbacks use it for each dialog change.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the share text: the title, then in parentheses whichever of the artist, album and a
	 * parseable date are present, then the uri, all inside the listening_to string. For example,
	 * title Ep 1, artist Host, no album and a parseable date give Ep 1 (Host, short date) followed
	 * by the uri. Without a title only the uri is used, and a null item or empty uri yields
	 * listening_to around an empty string.
	 */
	private String describeItem(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				// A null from DateParser.parse means the date text is unusable, and then no date
				// is shown; dates are shown with DateUtils, date only and abbreviated, after being
				// parsed again where formatted.
				boolean hasYear = DateParser.parse(year) != null;

				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = trackTitle + " ";

					int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
					if (hasArtist) {
						trackTitle = trackTitle + "(" + artist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + album;
						}
						if (hasYear) {
							final long date = DateParser.parse(year).getTime();
							trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date, flags);
						}
					} else if (hasAlbum) {
						trackTitle = trackTitle + "(" + album;
						if (hasYear) {
							final long date = DateParser.parse(year).getTime();
							trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, date, flags);
						}
					} else if (hasYear) {
						final long date = DateParser.parse(year).getTime();
						trackTitle = trackTitle + "(" + DateUtils.formatDateTime(this, date, flags);
					}

					trackTitle = trackTitle + ")";
				}

				if (trackTitle.length() > 0) {
					trackTitle = trackTitle + " ";
				}
				result = trackTitle + audioItem.uri;
			} else {
				// do our best
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					result = audioItem.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);

		return result;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the player and starts the list's current index, or index
			// 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the player is on this list, previous and next go to the player. Otherwise
				// only the local current index moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// showing a toast for the new mode; without a playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	// Shows the refresh progress now, or once the refresh menu item exists
	private void showRefreshProgress() {
		// Swaps the refresh item's icon for the refresh_progress layout.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	/**
	 * Restores the refresh icon and drops any spinner still waiting for the menu.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load Podcast39792_playlist.json, passing maxAgeMillis along. The answer
	 * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.action.LOAD", null, this, Podcast39792_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39792_playlist.json");
		intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev413647.app1067517.Podcast39792.PlaylistManager.action.SAVE", null, this, Podcast39792_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39792_playlist.json");
		// The list travels through the manager's static current playlist rather than the intent,
		// so it is registered before the SAVE request is sent.
		Podcast39792_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Rotation recorded in onCreate; -1 until a display is found.
	 */
	private int displayRotation = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int calculatedSwatch, int overriddenSwatch) {
		// A calculated swatch of -1 keeps the previous value.
		if (calculatedSwatch != -1) {
			toolbarSwatch = calculatedSwatch;
		}
	}
}
