/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, cancel,
 * rewind, share or delete it. The work is done by two bound services: an audio service that owns
 * playback and a cache service that keeps a state and a saved position for each URI. onStart binds
 * both services and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters, so the service references are usable only between those two calls. showTrack fills
 * the views for trackIndex and then syncs with the service, while the receivers and a one-second
 * poller keep the seek bar, status text, buttons and menu items current.
 */
package com.mivorio.dev413647.app1067517;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast39792_Episode extends MivorioActivity {
	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These ids are only handled in onContextItemSelected; they are added through addMenuItem,
	 * which skips an id that is already in the menu.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * -1 means the id has not been looked up yet; onCreate replaces it once, and showTrack passes
	 * it to AppInfo.getAppName.
	 */
	int analyticsId = -1;
	/**
	 * Index of the track shown in this activity.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item; otherwise the item is pinned to the
	 * action bar with a share icon.
	 */
	private boolean shareItemEnabled = true;
	/**
	 * Set from the binder in audioServiceConnection and cleared on disconnect and in onStop, so it
	 * is null until the first bind completes and again after the activity stops; every use checks
	 * it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Looked up once in onCreateOptionsMenu; updateGoToTrackItem and updateDownloadMenuItems
	 * change their visibility and rebuild the menu only when a visibility actually changes.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	/**
	 * May be replaced by the service's own instance when isSamePlaylist reports a match; the
	 * activity and the service then share one object, including its current index and playback
	 * state.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Bound only becomes true once a non-null service arrives, while starting is set as soon as
	 * bindService is called. Together they stop onStart from binding twice and make onStop unbind
	 * even before the connection callback has run.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceStarting;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * cacheBound is set by the connection callback and cacheStarted as soon as the cache service
	 * is started and bound; onStop clears both after unbinding.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * Mode used by the play button and the Play context item; onStart reloads it from preferences
	 * on every start, so this initial STREAM value only holds until then.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Flipped on each blinker tick, so while playback is paused the current time alternates
	 * between visible and invisible.
	 */
	private boolean statusVisible;
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	private final Handler handler = new Handler();
	/**
	 * Gates the download items in the options menu and the download entries of the context menu;
	 * being static, the flag is shared by every instance of this activity.
	 */
	private static boolean downloadEnabled;
	private int toolbarColor;
	/**
	 * Tint for the play and pause icons and the time, status, track and date texts; applyColor
	 * replaces it from the theme or from the toolbar swatch.
	 */
	private int accentColor = -536870913;
	private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

	/**
	 * On connect it reconciles the activity's playlist with the service's; on disconnect it only
	 * drops the reference and the bound flag.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder's reference may give null; the connection is then not marked bound, but
			// onStop still unbinds it because the starting flag is set.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			// Refreshing first makes the seek bar and buttons reflect the service before the
			// playlist is reconciled below.
			refreshPlayback();
			// With a playlist already loaded there are three cases: the service holds the same
			// playlist, so its instance is adopted; it holds another playlist but is not
			// preparing, playing or paused, so it is given this one; or it holds none or an empty
			// one, so it is given this one too. A busy service with a different playlist is left
			// alone.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// The service is idle, so hand it this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuild the options menu so the go-to-current-track item reflects the reconciled
				// playlist.
				supportInvalidateOptionsMenu();
				// If the shown track is the service's paused current item, the current time starts
				// blinking at once, matching what a Paused broadcast would do.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						startBlink();
					}
				}
				return;
			}
			// No playlist yet: adopt the service's playlist if it was started from this activity
			Playlist servicePlaylist = audioService.getPlaylist();
			// The service's playlist is adopted only when its player type is 2 and its recorded
			// activity class name equals this class or is contained in it through the stored
			// fragment; the activity then shows the service's current track.
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				String className = Podcast39792_Episode.this.getClass().getName();
				if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment)) {
					playlist = servicePlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the reference and flag are cleared; onStop still unbinds because the starting
			// flag stays set.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// cacheBound is set even when the reference is null, so onStart will not bind again
			// and onStop still unbinds.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// The shared cache file is made current and the podcast's own file is loaded if it
				// exists, before any state is read for the shown episode.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadIfNotMissing("Podcast39792_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						if (audioService != null) {
							// When the audio service is on this very track its live position wins;
							// only otherwise is the saved cache position shown, so the stored
							// value does not overwrite the live one.
							boolean isServicePlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex;
							if (!isServicePlayingTrack) {
								updateSeekFromCache(item.uri);
							}
						} else {
							updateSeekFromCache(item.uri);
						}
					}
					// Download items can only be decided once the cache is bound, so they are
					// refreshed here.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick flips the current-time view; stopBlink forces the view back to visible so a stop
	 * never leaves it hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (statusVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Polls the service once per second. The seek bar is updated only when the service holds this
	 * playlist and the shown track, but the poll reschedules itself whenever the service is
	 * playing, whatever the track. The chain ends once playback pauses or stops, or once onStop
	 * clears seekBar and audioService.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isServicePlayingTrack = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentTrackIndex == trackIndex;
				if (isServicePlayingTrack) {
					int pos = audioService.getPosition();
					// A position of 0 or less shows 0:00 instead of a formatted time.
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// refreshPlayback starts this chain; posting on the seek bar ties each tick to
					// that view.
					seekBar.postDelayed(Podcast39792_Episode.this.progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable when the shared checker accepts this activity with the
		// key "material".
		return reachabilityChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
 		Resources res = getResources();
 		// The possible parent activity class names come from a string array resource.
 		return res.getStringArray(R.array.activity_000_classes); 		
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		// Same title resource as the toolbar title set in onCreate.
		return getString(R.string.Podcast39792_activity_title); 
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	/**
	 * Called when the activity is first created. 
	 * Sets up the views and shows the requested track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receivers are registered through this manager in onStart, so it has to exist before
		// then.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39792_activity_title);
		// The controls stub is replaced by the episode controls layout; with NO_ID the inflated
		// root keeps its own id, and a failed inflate hides the stub.
		ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
		if (layoutStub != null) {
			layoutStub.setLayoutResource(R.layout.episode_controls);
			layoutStub.setInflatedId(ViewStub.NO_ID);
			View stubInflated = layoutStub.inflate();
			if (stubInflated == null) {
				layoutStub.setVisibility(View.GONE);
			}
		}
		// Play and pause get the shared click listeners and the long-press context menu; the
		// buttons area's click listener is swapped later by updatePlayPauseButtons.
		if (playButton == null) { 
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) { 
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) { 
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) { 
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Looked up only while still -1, so a value already set is kept.
		if (analyticsId == -1) {
			analyticsId = AppInfo.getId(this, "com.mivorio.dev413647.app1067517.Podcast39792");
		}
		// After recreation the saved index is restored; it is shown here only if a playlist is
		// already set, otherwise onStart shows it once the playlist is loaded.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex !=  -1) {
				showTrack(trackIndex);
			}
		}
		// With a playlist but no restored index, the intent's TRACK_INDEX is shown against the
		// manager's current playlist.
		if (playlist != null && trackIndex ==  -1) {
			Intent intent = getIntent();
			if (intent != null ) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39792_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    // -1 asks applyColor to read the colour from the toolbar theme.
	    applyColor(-1);
	}

	/**
	 * Applies the given colour to the controls; -1 takes it from the toolbar theme.
	 */
	private void applyColor(int color) {
		// When the theme attribute resolves to 0, accentColor keeps its previous value and the
		// views are still tinted with it.
		if (color == -1) {
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.resolveAttrValue(this, themeRes);
				accentColor = ThemeUtils.getColorValue(color);
			}
		} else {
			accentColor = color;
		}
		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			// SRC_IN keeps each icon's shape and replaces its colour with the accent.
			playImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null) {
			pauseImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		// A colour of -1 leaves the stored toolbar colour and both backgrounds alone; the accent
		// is applied in every case, and an accent of -1 makes applyColor read the theme instead.
		if (color !=  -1) {
			this.toolbarColor = color;
		}
		if (color !=  -1) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColor(accentColor);
	}
	
	/**
	 * Called after onCreate or after onRestart when the activity had been stopped, 
	 * but is now again being displayed to the user. 
     * It will be followed by onResume.
     */
	@Override
	public void onStart() {
		super.onStart();
		// The manager's playlist is only taken when none is held, so a playlist adopted from the
		// service survives a stop and restart.
		if (playlist == null) {
			playlist = Podcast39792_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A known index, restored or shown before, wins over the intent extra; an extra of -1
			// shows nothing.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Reloaded on every start so a change made in the preferences screen takes effect on
		// return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds at most once per start cycle; the bind intent carries the START action and player
		// type 2, and the starting flag stays set until onStop unbinds.
		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
			Intent playIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is both started and bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises the priority of the bound service. If it is still bound, only the
		// cache files are reloaded.
		if (!cacheBound && !cacheStarted) { 
			cacheStarted = true;
			Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Podcast39792_cache.dat");
		}
		
		// Each receiver is created and registered only while null; onStop unregisters and clears
		// all three, so repeated start and stop cycles never register one twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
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
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		// refreshPlayback acts only when audioService is set; the connection callback calls it
		// again once binding completes.
		refreshPlayback();
	}

	/**
	 * Called when the activity starts interacting with the user.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Called when the activity is started again while it is at the top of the activity stack.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// The new intent replaces the stored one so later getIntent calls see it; unlike onStart,
		// the manager's playlist is taken even when one is already held.
		if (intent != null) {
			setIntent(intent);
			Playlist currentPlaylist = Podcast39792_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}			
		}
	}
	/**
	 * Called when the system is about to start resuming another activity. 
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Called when the activity is no longer visible to the user. 
	 * Unbinds the services and unregisters the receivers; 
	 * playback goes on in the service.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Cache state is saved before the cache reference is cleared below.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		// The starting flag covers a bind whose callback has not run yet, so that binding is
		// released too.
		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
			audioService = null;
		}
		// Unbinding does not stop the cache service, since onStart also started it.
		if (cacheBound || cacheStarted) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Drop references that reference this activity.
		statusText = null;
		seekBar = null;
	}

	/**
	 * The final call you receive before your activity is destroyed. 
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Called when the activity has detected the user's press of the back key
	 */
	@Override
	public void onBackPressed() {
		// The activity is finished explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Overrides the default delayed ad loading method
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads an ad into the same container onCreate used.
		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the index of the shown track.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back under the key Track in onCreate; -1 is saved when no track has been shown.
		savedInstanceState.putInt("Track", trackIndex);
	}
	/**
	 * Called after onStart() when the activity is being re-initialized from a previously 
	 * saved state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The item references are kept so their visibility can be changed later outside the menu
        // callbacks.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		if (shareItemEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
			}
		} else{
			menu.removeItem(R.id.share);
		}
        
        // The base class's own overload receives the inflater and the menu, and its result is
        // returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
	
	/**
	 * Called prior to onOptionsItemSelected
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is shown only when the service holds this playlist, the playlist has
		// a current index, and that index differs from the shown track. Example: current index 4
		// with track 2 shown → visible; with track 4 shown → hidden.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		// Download shows for a remote item the cache has not queued and whose state allows
		// download; cancel for a remote, not queued item whose state is QUEUED or DOWNLOADING;
		// delete for a remote item the cache has queued. Without download enabled, a bound cache
		// and a playlist, all three are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isQueued(fileUri);
			if (downloadItem != null) { 
				downloadItem.setVisible(canDownload && canDownload(fileUri));
			}
			if (cancelDownloadItem != null) { 
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) { 
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isQueued(getCurrentFileUrl()));
			}
		} else {
			if (downloadItem != null) { 
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) { 
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) { 
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * This callback is called when an action button is clicked. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    // Jumps to the playlist's current index; a toast explains when there is no current
		    // track or no playlist.
		    case R.id.goto_current_track: 
		    	if (playlist != null) {
			    	int index = playlist.getCurrentIndex();
			    	if (index != -1) {
			    		showTrack(index);
			    	} else {
			    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			    	}
		    	} else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
		        return true;
			case R.id.download:
				// Download the file that is currently displayed			
		    	if (audioCacheService != null) {
		    		audioCacheService.download(getCurrentFileUrl(), false);
		    	} else {
					Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
		    		cacheIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFileUrl());
		    		cacheIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
		    		startService(cacheIntent);	
		    	}
				return true;
			case R.id.stop: 
				// Stop playback
				if (isPlaylistActive()) {
					Intent playIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(playIntent);
				}
				return true;
			case R.id.cancel_download:
				// Cancel the download/queued action			
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}  
				return true;
			case R.id.delete: 
				// Delete the file that is currently displayed			
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUrl());
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);				
					cacheIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFileUrl());
					startService(cacheIntent);
				}  
				return true;
			case R.id.rewind: 
				// Set the music player to the beginning 
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isServicePlayingTrack()) { 
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.share: 
				// Share the episode
				String title = "";
				String titleToShare = getTitle().toString(); 
		    	if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		    		if (audioItem != null) {
		    			String trackTitle = audioItem.title;
		    			String artist = audioItem.artist;
		    			String album = audioItem.album;
		    			String pubDate = audioItem.date;
		    			boolean hasArtist = artist != null && artist.length() > 0;
		    			boolean hasAlbum = album != null && album.length() > 0;
		    			boolean hasDate = pubDate != null && pubDate.length() > 0;
		    			if (hasArtist || hasAlbum || hasDate) {
		    				title = trackTitle + " (";
		    				if (hasArtist) { 
		    					title += artist;
			    				if (hasAlbum) { 
			    					title += ", " + album;
			    				}
			    				if (hasDate) {
			    					Date date = DateParser.parse(pubDate);
			    					if (date != null) {
			    						title += ", " + DateUtils.formatDateTime(this, date.getTime(),
				    							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    					}
			    				}
		    				} else if (hasAlbum) {
			    				title += album;
			    				if (hasDate) {
			    					Date date = DateParser.parse(pubDate);
			    					if (date != null) {
			    						title += ", " + DateUtils.formatDateTime(this, date.getTime(),
				    							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    					}
			    				}
		    				} else if (hasDate) {
			    				Date date = DateParser.parse(pubDate);
			    				if (date != null) {
			    					title += DateUtils.formatDateTime(this, date.getTime(),
			    							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			    				}
			    			}
		    				title += ")";
		    			} else {
		    				title = trackTitle;
		    			}
		    			title += " ";
		    			title += audioItem.uri;
		    		}
		    	} else {
		    		title = titleToShare; 
		    	}
		    	// ACTION_SEND with text/plain lets the user pick any app that accepts shared text;
		    	// the text is wrapped in the listening_to string.
		    	Intent intent = new Intent(Intent.ACTION_SEND);
		    	intent.setType("text/plain");
		    	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
		    	startActivity(intent);
			    return true;
			case R.id.preferences: 
				// Open preferences
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
			    return true;
		    default:
			    return super.onOptionsItemSelected(item);      	
		}
    }
	
	private static void addMenuItem(ContextMenu menu, int itemId, int labelId) {
		// Adds the item only if its id is absent, so an id reached from more than one branch
		// appears once.
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, labelId);
		}
	}
	
    /**
     * Create the long click context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	if (menu == null) {
    		return;
    	}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Nothing beyond the header is added unless the cache is bound and a playlist is loaded.
		// For a remote item the cache has not queued, the choices are download, cancel, stream,
		// pause and stop as their states allow; otherwise, with the audio service bound, play,
		// pause and stop; without it, only play. Rewind follows a non-zero seek bar and delete a
		// queued item.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isQueued(getCurrentFileUrl());
			if (canDownload) { 
				if (downloadEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUrl())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				if (canStream(getCurrentFileUrl())) {
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}					
				// Pause appears only while the service is playing this exact track; stop also
				// appears while it is paused on it.
				if (isServicePlayingTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isServicePlayingTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);				
				}
				if (isServicePlayingTrack() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// audioService is null in this branch, so isServicePlayingTrack is false and the
				// check short-circuits before audioService is touched; Play is always added here.
				if (!isServicePlayingTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);				
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isQueued(getCurrentFileUrl())) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
    }

    /**
     * Handle the context menu item selected for the play/pause button
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_PLAY:
		    	// Plays in the mode loaded from preferences, whereas the Stream item forces
		    	// STREAM.
		    	playWithMode(playbackMode);
				getActivityTitleForAnalytics();
		        return true;
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {					
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps each play PendingIntent distinct. The intent
						// goes to the cache with autoplay on, either directly or through the
						// extras of a DOWNLOAD intent when the cache is not bound.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent =
							Podcast39792.buildPlayPendingIntent(Podcast39792_Episode.this,
							playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.downloadFile(getCurrentFileUrl(), false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFileUrl());
							cacheIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);							
						}
						getActivityTitleForAnalytics();
					}				
				}
		        return true;
			case MENU_DOWNLOAD:
		    	if (audioCacheService != null) {
		    		audioCacheService.download(getCurrentFileUrl(), false);
		    	} else {
					Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
		    		cacheIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFileUrl());
		    		cacheIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
		    		startService(cacheIntent);	
		    	}
		        return true;
			case MENU_STREAM:
		        playWithMode(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
		        return true;
			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}  
		        return true;
			case MENU_PAUSE: 
				// togglePlayPause repeats this check itself and only ever pauses.
				if (isServicePlayingTrack()) {
					togglePlayPause();
				}
				return true;
			case MENU_STOP: 
				if (isPlaylistActive()) {
					Intent playIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(playIntent);
				}
		        return true;
			case MENU_REWIND: 
				// Same steps as the rewind item in the options menu.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isServicePlayingTrack()) { 
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}	
				}
		        return true;
			case MENU_DELETE: 
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUrl());
				} else {
					Intent cacheIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);				
					cacheIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFileUrl());
					startService(cacheIntent);
				}
		        return true;
			default:
		    	return super.onContextItemSelected(item);
		}
    } 

    /**
     * Returns the seek bar, looking it up if needed.
     */
    private SeekBar getSeekBar() {
    	// Finds the seek bar lazily and returns null when the layout has none; callers go on to
    	// use the seekBar field after a non-null result.
    	if (seekBar == null) {       	
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
		if (seekBar != null) {
			return seekBar;
		}
		return null;
    }

    private boolean isPlaylistActive() {
	    // True when the service is bound and holds the same playlist as the activity, whatever
	    // track it is on.
	    return audioService != null && playlist != null
			    && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean isCurrentTrack() {
	    // Compares the playlist's own current index with the shown index; the service is not
	    // consulted.
	    return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }
    
    private boolean isServicePlayingTrack() {
	    // Checks only that the service holds this playlist and that its current index is the shown
	    // track, so it is true whatever the playback state on that track.
	    return audioService != null && playlist != null && 
			    playlist.isSamePlaylist(audioService.getPlaylist()) &&
			    audioService.currentTrackIndex == trackIndex;
    }
    
    private boolean canDownload(String uri) {
    	// Allowed in every state but QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, including NONE;
    	// false whenever the cache service is not bound.
    	boolean result = false;
    	if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getCacheState(uri);
			result = status != CacheItem.CacheState.QUEUED &&
					 status != CacheItem.CacheState.DOWNLOADING &&
				     status != CacheItem.CacheState.DOWNLOADED &&
					 status != CacheItem.CacheState.PLAYING; 
    	}
		return result;
    }

    private boolean isDownloading(String uri) {
    	// Used for the cancel item in updateDownloadMenuItems, which, unlike onPrepareOptionsMenu,
    	// does not count the QUEUED state.
    	boolean result = false;
    	if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getCacheState(uri);
			result = (status == CacheItem.CacheState.DOWNLOADING);
    	}
		return result;
    }

    private boolean isQueuedOrDownloading(String uri) {
    	// True for QUEUED or DOWNLOADING, so a download waiting in the queue can also be cancelled
    	// from the context menu.
    	boolean result = false;
    	if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getCacheState(uri);
			result = (status == CacheItem.CacheState.QUEUED ||
					 status == CacheItem.CacheState.DOWNLOADING);
    	}
		return result;
    }
    
    private boolean canStream(String uri) {
    	// Streaming is offered unless the item is already streaming, downloading, downloaded,
    	// playing or paused; QUEUED and NONE allow it, and an unbound cache does not.
    	boolean result = false;
    	if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getCacheState(uri);
			result = (status != CacheItem.CacheState.STREAMING &&
					 status != CacheItem.CacheState.DOWNLOADING &&
				     status != CacheItem.CacheState.DOWNLOADED &&
					 status != CacheItem.CacheState.PLAYING &&
					 status != CacheItem.CacheState.PAUSED);
    	}
		return result;
    }

    private void togglePlayPause() {
    	// Only pauses, never resumes: when the service is on this playlist and track it marks the
    	// cache entry PAUSED and sends a PAUSE intent; otherwise it does nothing.
    	boolean playlistActive = isPlaylistActive();
		boolean isServicePlayingTrack = playlistActive && audioService.currentTrackIndex == trackIndex;

		if (isServicePlayingTrack) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
			}
			Intent playIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(playIntent);
		} 
	}

    /**
     * Get the current seek bar progress
     */
    private int getSeekProgress() {
		// Returns 0 when there is no seek bar, so playback then starts from the beginning.
		SeekBar localSeekBar = getSeekBar();
		int seekTo = 0;
		if (localSeekBar != null) {
			seekTo = localSeekBar.getProgress();
		}
		return seekTo;
    }

    /**
     * Play the current episode
     */
    private void playWithMode(PlaybackMode mode) {
		boolean isSamePlaylist = false;
		if (playlist != null) {
			// isSamePlaylist here only means trackIndex is a valid index into the playlist.
			isSamePlaylist = playlist.isValidIndex(trackIndex);
		}
		if (isSamePlaylist) {
			// The service is handed the playlist with autoplay on before any PLAY intent is sent,
			// so the intent's track index refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Downloaded or cached items play at once. A remote item that is not stream-only
				// plays if the cache has queued it or the mode is STREAM; otherwise it is
				// downloaded, if allowed, with a pending intent to play it. Stream-only or local
				// items not downloaded fall through with no action.
				if (item.isDownloaded() || item.isCached()) {
					Intent playIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
					// The seek bar position becomes the start offset and is also stored as the
					// item's cache progress.
					int seekTo = getSeekProgress();
					playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekTo);
					}
					setCacheStatus(CacheItem.CacheState.PLAYING);
					startAndBind(playIntent);
				}  else if (!item.isStreamOnly() && item.isRemote()) {
					if (audioCacheService != null) {
						if (audioCacheService.isQueued(item.uri)) {
							Intent playIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// The status line follows the service: STREAMING if the service is
							// already streaming this same URI, otherwise PLAYING.
							if (audioService != null && isCurrentItemUrl(audioService.getCurrentItem().uri) &&
									audioService.isStreaming()) {
								setCacheStatus(CacheItem.CacheState.STREAMING);
							} else {
								setCacheStatus(CacheItem.CacheState.PLAYING);
							}
							startAndBind(playIntent);
						} else if (mode == PlaybackMode.STREAM) {
							Intent playIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekProgress();
							playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress(item.uri, seekTo);
							// The reverse case: PLAYING if the service is already playing this URI
							// locally, otherwise STREAMING.
							if (audioService != null && isCurrentItemUrl(audioService.getCurrentItem().uri) &&
									audioService.isPlayingLocal()) {
								setCacheStatus(CacheItem.CacheState.PLAYING);
							} else {
								setCacheStatus(CacheItem.CacheState.STREAMING);
							}
							startAndBind(playIntent);
						} else if (canDownload(item.uri)) {
							String url = item.uri;
							boolean isValidUri = url != null && url.length() > 0;
							if (isValidUri) {
								if (NetworkSettings.isStorageAvailable()) {
									audioCacheService.setProgress(item.uri, getSeekProgress());
									// downloadFile returns false when the download could not be
									// started.
									if (!audioCacheService.downloadFile(url, false, true, Podcast39792.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
										Toast.makeText(Podcast39792_Episode.this,
											R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();										
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
								}
							}	
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private String getCurrentFileUrl() {
    	// Returns the shown item's URI, or an empty string without a playlist or item; the
    	// receivers first require a non-empty broadcast URI, so the fallback never matches one.
    	if (playlist != null) {
		    AudioItem audioItem = playlist.getItem(trackIndex);
		    if (audioItem != null) {
			    return audioItem.uri;
		    }
	    }
	    return "";
    }

	private boolean isCurrentItemUrl(String fileUrl)
	{
		boolean result = false;
		// A null or empty URL is never the current item.
		if (fileUrl != null && fileUrl.length() > 0) {
			result = fileUrl.equals(getCurrentFileUrl());
		}
		return result;
	}
	
	private void setCacheStatus(CacheItem.CacheState status)
	{
		// STOPPED and READY clear the status line; every other state shows its display text.
		if (statusText == null)	 {
	    	statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)	 {
			if (status == CacheItem.CacheState.STOPPED ||
				status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}
	
	private CacheItem.CacheState getCacheStatus(String fileUrl) {
		// NONE when the cache is not bound, so an unbound cache reads like a file it does not
		// know.
		if (audioCacheService != null) {
			return audioCacheService.getCacheState(fileUrl);
		}
		return CacheItem.CacheState.NONE;
	}

	private void setStatusText(String text)
	{
		if (statusText == null)	 {
	    	statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)	 {
			statusText.setText(text);
		}
	}
	
	private void hideDownloadProgress()
	{
		// The progress bar is looked up lazily and stays cached for later calls.
		if (downloadProgress == null)	 {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)	 {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	private void showTrack(int index) {
		// Does nothing for an index with no item, leaving trackIndex unchanged. Otherwise it makes
		// that index current and refreshes the texts, the status, the seek position, the duration
		// and the menus, and then syncs with the service.
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				this.trackIndex = index;
				String title = audioItem.title;
				String description = audioItem.description;
				String pubDate = null;

				// No artist is shown for episodes
				String artist = null;

				// A parseable date becomes an abbreviated span relative to now, with minutes as
				// the finest unit; a date that does not parse is shown as it was stored.
				pubDate = audioItem.date;
				if (pubDate != null && pubDate.length() > 0) {
					Date date = DateParser.parse(pubDate); 
					Date now = new Date();
					if (date != null) {
						pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
							now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						pubDate = audioItem.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Positions are one-based on screen: index 0 in a playlist of 12 passes 1 and
					// 12 to the x_of_y string.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (textView != null) {
						textView.setText(pubDate);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description text instead of leaving the
					// previous episode's description.
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}
				
				{
					TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
					View artistLine = findViewById(R.id.artist_line);
					TextView artistText = (TextView) findViewById(R.id.artist_text);
					// artist is always null here, so the artist heading, line and text are always
					// hidden.
					if (artist != null && artist.length() > 0) {
						if (artistHeading != null) { 
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) { 
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) { 
							artistText.setText(artist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) { 
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) { 
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) { 
							artistText.setVisibility(View.GONE);
						}
					}
				}
				
				updateStatusFor(audioItem.uri);
				// Download progress stays visible only while the cache reports DOWNLOADING, so
				// switching tracks does not leave another episode's bar on screen.
				if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				// The saved cache position is shown first; syncWithService may replace it through
				// refreshPlayback.
				updateSeekFromCache(audioItem.uri);

				// The item duration is multiplied by 1000 for the seek bar maximum, e.g. 90 gives
				// 90000; a duration of 0 or less leaves both the total time and the maximum as
				// they were.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				updateGoToTrackItem();
				updateDownloadMenuItems();
				// Syncing last lets the service's live state override the values just set from the
				// item and the cache.
				syncWithService();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppInfo.getAppName(this, analyticsId)).append(")");
			}
		}
	}

    private void updateGoToTrackItem() {
    	// Shows the item when the service holds this playlist and the playlist's current index is
    	// not the shown track; the menu is rebuilt only when the visibility changes.
    	if (goToCurrentTrackItem != null) {
        	boolean show = false;
        	boolean isVisible = goToCurrentTrackItem.isVisible();
        	if (audioService != null && trackIndex != - 1) {
        		boolean isSamePlaylist = isPlaylistActive();
        		if (isSamePlaylist && !isCurrentTrack()) {
    				show = true;
        		}
        	}
    		if (isVisible != show) {
				goToCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
    		}
    	}
    }
	
	private void updateDownloadMenuItems() {
		// Follows the same rules as onPrepareOptionsMenu, except that cancel uses isDownloading;
		// only items whose visibility differs are changed, and the menu is invalidated once if any
		// changed.
		boolean updated = false;
		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isQueued(fileUri);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldShow = canDownload && canDownload(fileUri);
				if (isVisible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					updated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldShow = canDownload && isDownloading(fileUri);
				if (isVisible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					updated = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldShow = item != null && item.isRemote() && audioCacheService.isQueued(getCurrentFileUrl());
				if (isVisible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					updated = true;
				}
			}
		} else {
			if (downloadItem != null &&
				downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
			}
			if (cancelDownloadItem != null &&
				cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			if (deleteItem != null &&
				deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
			}
		}
		if (updated) {
			supportInvalidateOptionsMenu();
		}
	}

	private CacheItem.CacheState resolveCacheState(String fileUrl, CacheItem.CacheState defaultState)
	{
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getCacheState(fileUrl);
		}
		if (status == CacheItem.CacheState.NONE) {
			status = defaultState;
		} 
		return status;
	}

	/**
	 * (Re)synchronize activity with service state.
	 */
	private void syncWithService() {
		// Applies the same per-state handling as the STATE_CHANGED broadcast, using the service's
		// current playback state; the buttons follow the service's overall isPlaying.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			
			AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				refreshPlayback();
				stopBlink();
				setCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlink();
				setCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				setCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// Buffering is shown only for a remote item the cache has not queued;
					// otherwise the status line is left as it was.
					if (item != null && item.isRemote() &&
						(audioCacheService == null ||
						!audioCacheService.isQueued(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	private void updateStatusFor(String fileUrl) {
		// Without a bound cache the status line is left unchanged.
		if (audioCacheService != null) {
			setCacheStatus(audioCacheService.getCacheState(fileUrl));
		}
	}
	
	private void updateSeekFromCache(String fileUrl) {
		if (audioCacheService != null) {
			// Only a positive saved position is applied; 0 or an unknown file leaves the seek bar
			// as it was.
			int seekTo = audioCacheService.getProgress(fileUrl);
			if (seekTo > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.formatTime(seekTo));
				}
			}
		}
	}
	
	private void resetSeekBar() {
		// clears out playback progress
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text is reset even when the layout has no seek bar.
		setCurrentTime("0:00");
	}

	/**
	 * Updates the seek bar, times and buttons from the audio service state
	 * and hooks up seeking.
	 */
	private void refreshPlayback() {
		// Looked up afresh on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null) {
				boolean playlistSynchronised = playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = playlistSynchronised &&
					audioService.currentTrackIndex == trackIndex;
				// Live values are used only when the service is prepared and on this playlist and
				// track; the maximum is then the service's duration and the one-second poller
				// starts if it is playing. Otherwise the cache's saved position for the shown item
				// is shown.
				if (audioService.isPrepared() && isCurrentTrack) {
					seekBar.setMax(audioService.getDuration());
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration > 0) {
						String text = TimeFormatter.formatTime(duration);
						setTotalTime(text);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					AudioItem item = null;
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
					}
					if (audioCacheService != null && item != null) {
						int seekTo = audioCacheService.getProgress(item.uri);
						if (seekTo > 0) {
							seekBar.setProgress(seekTo);
							setCurrentTime(TimeFormatter.formatTime(seekTo));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}
				// A new listener replaces the old one on each refresh. Only user drags act: they
				// seek the service when it is on this track, and always update the time text and
				// the cache progress, so a drag on an idle track sets where playWithMode will
				// start.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							boolean isSamePlaylist = playlist != null &&
									playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isSamePlaylist &&
									audioService.currentTrackIndex == trackIndex;
							if (isCurrentTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentFileUrl(), progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The pause button shows only when the service is playing the shown track.
				boolean isServicePlayingTrack = audioService.isPlaying() && isCurrentTrack;
				updatePlayPauseButtons(isServicePlayingTrack);
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible, and a click on the buttons area does what the
		// visible button does.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String text) {
    	// Looked up lazily and kept for later calls.
    	if (totalTimeText == null) {       	
    		totalTimeText = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeText != null) {       	
			totalTimeText.setText(text);
    	}
    }
    
	private void setCurrentTime(String text) {
    	// Looked up lazily; the blinker and stopBlink use the same field.
    	if (currentTimeText == null) {       	
    		currentTimeText = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null) {       	
    		currentTimeText.setText(text);
    	}
    }
	
	private void startAndBind(Intent playIntent) {
		// The service is started with the play intent and bound with the same intent if not yet
		// bound; when already bound only a refresh is needed, since the connection callback will
		// not run again.
		startService(playIntent);
		if (!audioServiceBound) {
			audioServiceStarting = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);		
		} else {
			refreshPlayback();
		}
	}

	private void startBlink() {
		if (blinker != null) { 
			blinker.start();
		}
	}
	private void stopBlink() {
		// Does nothing until the current-time view has been found, because the view is made
		// visible again right after stopping.
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Receives playback broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);				
				AudioItem currentItem =	(AudioItem) intent.getParcelableExtra("com.mivorio.dev413647.app1067517.extra.CURRENT_ITEM");
				// A state change is applied only when it comes from player type 2, concerns the
				// playlist's current item, and that current index is the shown track; any other
				// change resets the seek bar, shows play and stops blinking.
				if (playerType == 2 && 
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameItem(playlist.getCurrentItem())) {
					// valueOf throws if the state extra is missing or is not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing) {
						refreshPlayback();
						stopBlink();
						setCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setCacheStatus(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
		                setCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() &&
								(audioCacheService == null ||
								!audioCacheService.isQueued(item.uri))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					// The go-to-track item is only re-evaluated on Playing.
					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else { // the state is not for the shown track
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
	        } else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
	                // Position broadcasts carry the file URI, so they are matched by URI rather
	                // than by index, and the position is also stored as the cache progress.
	                String fileUrl = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
	                if (isCurrentItemUrl(fileUrl)) {
		                int seekTo = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);
						if (getSeekBar() != null) {
							seekBar.setProgress(seekTo);
							setCurrentTime(TimeFormatter.formatTime(seekTo));
						}
						if (audioCacheService != null) {
							audioCacheService.setProgress(fileUrl, seekTo);
						}
	                }
	        } else if ("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                // Nothing to show for this broadcast
	        } else if ("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED".equals(action)) {
                    // Follows the service to its new track only when the index differs and the
                    // service holds this playlist with player type 2.
                    int currentTrack = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", -1);
                    if (currentTrack != trackIndex && isPlaylistActive()
                            && audioService.getPlayerType() == 2) {
                        showTrack(currentTrack);
                    }
	        } else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
	        	// A playback error is shown only while the service is bound.
	        	if (audioService != null) {
		            setCacheStatus(CacheItem.CacheState.ERROR);
	        	}
	        }
	    }
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
				// Only loads of the two cache files this activity opens refresh the menu.
				String filename = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
					filename.equals("Podcast39792_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download of the shown URI hides the progress and updates the menu and
				// the status, then records DOWNLOADED in the cache.
				String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setCacheStatus(CacheItem.CacheState.DOWNLOADED);
					if (audioCacheService != null && playlist != null) {
						// -1 marks that the service is not on this track; then only the state is
						// recorded, without a position.
						int seekTo = -1;
						if (audioService != null && isServicePlayingTrack()) {
							seekTo = audioService.getPosition();
						}
						if (seekTo != -1) {
							audioCacheService.setProgressState(fileUri, seekTo,
									CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fileUri,
									CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
					// The deleted status shows for 4.5 seconds; the runnable then restores a
					// status from the service's play state, or else the cache state, and updates
					// the menu.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setCacheStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setCacheStatus(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											setCacheStatus(audioCacheService.getCacheState(getCurrentFileUrl()));
										}
									} else if (audioCacheService != null) {
										setCacheStatus(audioCacheService.getCacheState(getCurrentFileUrl()));
									}
									updateDownloadMenuItems();
								}
							},
							4500L);
					}
					Toast.makeText(Podcast39792_Episode.this, context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
					setCacheStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty error message is shown in the status line; otherwise the generic
				// ERROR state text is shown.
				String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMsg));						
					} else { 
						setCacheStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
					String statusStr = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATUS");
					if (statusStr != null) {
						// valueOf throws if the status is not a CacheState name; a missing status
						// is skipped by the null check above.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusStr);
						setCacheStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	/**
	 * Used by the play button and, while nothing plays, by the buttons area; it plays in the
	 * preferred mode.
	 */
	class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * Used by the pause button and, while playing, by the buttons area; it only ever pauses.
	 */
	class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			togglePlayPause();
		}
	}
	/**
	 * Receives download progress broadcasts from the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        // With a known total, the status shows bytes of total and the progress bar, in
	        // progress units, is hidden once progress reaches the maximum; with a total of 0 only
	        // the downloaded bytes are shown.
	        if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS".equals(action)) {
		        String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
		        if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
		        	long progressBytes = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.PROGRESS_BYTES", 0);
		        	long totalBytes = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.TOTAL_BYTES", 0);
		        	if (totalBytes > 0) {
						setStatusText(TimeFormatter.formatProgress(context,
								progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
		        		int max = TimeFormatter.toProgressUnits(totalBytes);
		        		int progress = TimeFormatter.toProgressUnits(progressBytes);
		    			if (downloadProgress == null)
		    			{
		    				downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		    			}
		    			if (downloadProgress != null)
		    			{
		    				downloadProgress.setMax(max);
		    				downloadProgress.setProgress(progress);
		    				downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		    			}				        		
		        	} else {
						setStatusText(TimeFormatter.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
		        	}
					updateDownloadMenuItems();
		        }
	        } else if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED".equals(action)) {
		        String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
		        // A cancelled or failed download of the shown URI hides the progress bar and
		        // updates the menu, like the cache service's own broadcasts.
		        if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
		        	setCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
		        }
	        } else if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR".equals(action)) {
		        String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
		        if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUrl())) {
					String errorMsg = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
					if (errorMsg != null && errorMsg.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMsg));						
					} else {
				        setCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
		        }
	        }
		}
	}
}
