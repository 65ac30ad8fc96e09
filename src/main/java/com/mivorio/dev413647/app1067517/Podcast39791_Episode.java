/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it. onStart loads the playlist from Podcast39791_PlaylistManager, binds to
 * AudioService for playback and to AudioCacheService for cached files and saved positions, and
 * registers three local broadcast receivers. onStop saves the cache, unbinds both services and
 * unregisters the receivers, so each start and stop pair rebuilds that wiring. The fields playlist
 * and trackIndex pick the shown item; showTrack fills the views, and the receivers and service
 * callbacks update the status text, seek bar, play and pause buttons and menu items from service
 * events.
 */
package com.mivorio.dev413647.app1067517;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.mivorio.dev413647.app1067517.AudioService.PlaybackState;
import com.mivorio.dev413647.app1067517.CacheItem.CacheState;

import java.util.Date;

/**
 * Activity for a single episode; most view references are looked up lazily and cached in fields,
 * and every service call is guarded because either service can be unbound at any moment.
 */
public class Podcast39791_Episode extends MivorioActivity {
	/**
	 * Item ids for the context menu built in onCreateContextMenu and matched in
	 * onContextItemSelected; they are only compared against each other, so any distinct values
	 * work.
	 */
	private static final int DOWNLOAD_AND_PLAY_MENU_ITEM = 11;
	private static final int DOWNLOAD_MENU_ITEM = 12;
	private static final int CANCEL_DOWNLOAD_MENU_ITEM = 13;
	private static final int STREAM_MENU_ITEM = 14;
	private static final int PLAY_MENU_ITEM = 15;
	private static final int PAUSE_MENU_ITEM = 16;
	private static final int STOP_MENU_ITEM = 17;
	private static final int REWIND_MENU_ITEM = 18;
	private static final int DELETE_MENU_ITEM = 19;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
	/** Current audio playback and state information. */
	private AudioService audioService;
	/** Current audio file caching state. */
	private AudioCacheService audioCacheService;
	/** Manages broadcasts from AudioService. */
	private AudioServiceReceiver audioServiceReceiver;
	/** If true, a successful connection to AudioService has been made. */
	private boolean audioServiceBound;
	/** If true, and audioService is not bound, we are waiting on a successful binding. */
	private boolean audioServiceStarted;
	/** If true, a successful connection to AudioCacheService has been made. */
	private boolean cacheServiceBound;
	/** If true, and audioCacheService is not bound, we are waiting on a successful binding. */
	private boolean cacheServiceStarted;
	/** Manages file downloader broadcasts. */
	private FileDownloaderReceiver fileDownloaderReceiver;
	/** Manages broadcasts from AudioCacheService. */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/** If true, download is allowed. */
	private static boolean downloadAllowed;

	/**
	 * Set in onCreate and used in onStart and onStop to register and unregister the receivers, so
	 * it must exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/** Object containing the track list and current track. */
	private Playlist playlist;
	/** Index of track to play. */
	private int trackIndex = -1;
	/** Id of the podcast container. */
	int podcastId = -1;
	/** Menu option to go to the current track. */
	private MenuItem gotoCurrentItem;
	/** Menu option to download the current episode. */
	private MenuItem downloadItem;
	/** Menu option to cancel the download of the current episode. */
	private MenuItem cancelDownloadItem;
	/** Menu option to delete the current episode. */
	private MenuItem deleteItem;
	/** If true, we allow the user to share the episode. */
	private boolean shareAllowed = true;
	/** Default play mode, read from the preferences. */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	/** Progress indicator for downloads. */
	private ProgressBar downloadProgress;
	/** The seek bar showing playback progress. */
	private SeekBar seekBar;
	/** Panel showing the elapsed time for the current track. */
	private TextView currentTimeText;
	/** Panel showing the total playback time for the current track. */
	private TextView totalTimeText;
	/** Panel used to display status. */
	private TextView statusText;
	/** Play button. */
	private ImageButton playButton;
	/** Pause button. */
	private ImageButton pauseButton;
	/** Panel containing the action buttons. */
	private View buttonsView;
	/** If true, currentTime panel should be visible. */
	private boolean statusBlinkOn;
	/** Toolbar background color applied to the player controls. */
	private int toolbarColor;
	/** Used for sending delayed commands. */
	private final Handler handler = new Handler();

	/** Toggles the visibility of the current time panel. */
	private Blinker statusBlinker = new Blinker(new Runnable() {
		// Body of the blinker tick for the elapsed time text, producing the flashing time display
		// started by startBlink.
		@Override
		public void run() {
			// currentTimeText is only found lazily by setCurrentTime, so a tick before that lookup
			// does nothing.
			if (currentTimeText != null) {
				if (statusBlinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick alternates the state; starting from false, the first
				// tick hides the text and the second shows it again.
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/** Color applied to the player controls and text. */
	private int themeColor = 0xDFFFFFFF;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}



	@Override
	protected boolean isParentReachable() {
		// The answer comes entirely from the shared static checker for this activity and the key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource, not from code.
		String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39791_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}



	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Layout that holds the header, the seek bar and the ViewStub for the controls inflated in
		// onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before anything else because onStart relies on it to register receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39791_activity_title);

		// Inflate the playback controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// With setInflatedId(View.NO_ID) the inflated root keeps the id from episode_controls
		// instead of taking one from the stub.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);

			final View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Click to start playback
		if (playButton == null) {
			// Looked up only if still null; updatePlayPauseButtons uses the same lazy lookup, so
			// whichever runs first fills the field.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);

			// Registering the buttons and panel for a context menu is what makes a long press open
			// onCreateContextMenu.
			this.registerForContextMenu(playButton);
		}

		// Click to pause playback
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);

			this.registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			this.registerForContextMenu(buttonsView);
		}

		// Resolved once per instance; showTrack uses podcastId to build the app name shown in the
		// title string.
		if (podcastId == -1) {
			// Get the current container id
			podcastId = AppInfo.getId(this, "com.mivorio.dev413647.app1067517.Podcast39791");
		}

		if (savedInstanceState != null) {
			// Restores the index saved under "Track" by onSaveInstanceState; when playlist is
			// still null here, onStart shows this index once the playlist loads.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}
		// This branch only runs if playlist was already set; otherwise onStart reads the
		// TRACK_INDEX extra after loading the playlist.
		if (playlist != null) {
			if (trackIndex == -1) {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					// Replaces playlist with the manager's current one before showing the launch
					// index.
					playlist = Podcast39791_PlaylistManager.getCurrentPlaylist();

					showTrack(index);
				}
			}
		}


		// Loads content ads into the contentAdLayout container; onDelayedAdLoad repeats the same
		// call later.
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyColor to take the color from the toolbar theme instead of a swatch.
		applyColor(-1);
	}

	/**
	 * Picks the control color and paints the play and pause icons and the time, status, track and
	 * date texts. -1 means resolve from the theme; since -1 is the int 0xFFFFFFFF, an opaque white
	 * passed in takes the theme path too.
	 */
	private void applyColor(final int preferredAccentColor) {
		// Apply theme color
		if (preferredAccentColor == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// A zero id means the attribute did not resolve, and themeColor keeps its current
			// value.
			if (themeId != 0) {
				final int c = ThemeUtils.resolveAttrValue(this, themeId);
				this.themeColor = ThemeUtils.getColorValue(c);
			}
		} else {
			this.themeColor = preferredAccentColor;
		}

		// Views are looked up again by id rather than through the fields, so coloring works even
		// before those fields are filled.
		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps the icon shape and replaces its pixels with themeColor.
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}



	/**
	 * Called with a toolbar swatch color; c of -1 leaves backgrounds untouched, but the text and
	 * icon colors are still reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(final int c, final int themeColor) {
		if (c != -1) {
			toolbarColor = c;

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}

			linearLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		// A themeColor of -1 here makes applyColor fall back to the theme attribute.
		applyColor(themeColor);
	}


	@Override
	public void onStart() {
		super.onStart();

		// Only loaded when null, so a playlist adopted from AudioService in onServiceConnected is
		// kept across restarts.
		if (playlist == null) {
			playlist = Podcast39791_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// A track already chosen, from saved state or a previous showTrack, wins over the
			// TRACK_INDEX extra of the launching intent.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// Reread on every start so changes made in PodcastPreferences take effect when returning
		// to this screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags are checked because binding is asynchronous; audioServiceStarted stops a
		// second bind while the first connection is still pending.
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			final Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null, getApplicationContext(), AudioService.class);
			// PLAYER_TYPE 2 is the value this screen uses throughout; the STATE_CHANGED receiver
			// and the service connection compare against the same 2.
			intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds; only bound, it could be destroyed with the last unbind.
			final Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Podcast39791_cache.dat");
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.ERROR");
			// CATEGORY_DEFAULT is added so the filter matches broadcasts sent with that category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = null;
			filter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// On a first start audioService is normally still null because binding is asynchronous, so
		// this only finds the seek bar; onServiceConnected calls it again with the service.
		refreshSeekBar();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Handles a new launch intent while this activity already exists.
	 */
	@Override
	public void onNewIntent(final Intent intent)
	{ // Listen for and handle intents received while the activity is running.
		if (intent != null) {
			// setIntent makes later getIntent calls, such as in onStart, see the new extras.
			setIntent(intent);

			final Playlist pl = Podcast39791_PlaylistManager.getCurrentPlaylist();
			// The current playlist is kept when the manager has none, so a null result cannot
			// blank the screen.
			if (pl != null) {
				playlist = pl;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saved before unbinding, while audioCacheService still holds the connected instance; it
		// may be null if the cache service never connected.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// The started flag counts too, so a bind that never completed is also undone; clearing
		// both flags lets the next onStart bind again.
		if (audioServiceBound || audioServiceStarted) {
			unbindService(audioServiceConnection);

			// Mark this service as unbound.
			audioServiceBound = false;
			audioServiceStarted = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(audioCacheServiceConnection);

			// Mark this service as unbound.
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		// Receivers are unregistered and reset to null so onStart creates fresh ones; leaving them
		// registered would deliver broadcasts to a stopped screen.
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

		// Release cached view references.
		statusText = null;
		// Clearing seekBar also ends the positionUpdater loop, which checks seekBar before
		// rescheduling.
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// finish is called before the base back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Initialize the Content AdView
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save what we need to recreate the view
		super.onSaveInstanceState(savedInstanceState);
		// Only the shown track index is saved; the playlist itself is reloaded from
		// Podcast39791_PlaylistManager in onStart.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore the view
		super.onRestoreInstanceState(savedInstanceState);
	}


	/** Handles connecting and processing broadcasts from AudioService. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles broadcasts from AudioService.
		 * These may signal a change to the Play/Pause state, the current track, etc.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dispatches on the action; each branch matches one of the actions added to the filter
			// in onStart.
			final String action = intent.getAction();
			// A state change is applied in full only when it comes from player type 2 and refers
			// to the shown track, checked by index and by isSameItem. Anything else resets the
			// display to stopped: time 0:00, play button shown, blinking time.
			if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
				// PlaybackState.valueOf is used on this extra below, so the extra must be a
				// PlaybackState constant name; an unknown name throws IllegalArgumentException and
				// a missing one NullPointerException.
				final String state = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.mivorio.dev413647.app1067517.extra.CURRENT_ITEM");
				if (playerType == 2 &&
						playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
					// Update button visibility
					updatePlayPauseButtons(PlaybackState.valueOf(state) == PlaybackState.Playing);
					// Playing restarts position tracking and shows the cache state if the cache
					// knows this file, else plain PLAYING, via resolveCacheState.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						refreshSeekBar();

						startBlink();
						setCacheStatus(resolveCacheState(getCurrentSource(), CacheState.PLAYING));
					} else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
						stopBlink();
						setCacheStatus(CacheState.PAUSED);
					} else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
						// Stopped zeroes the seek bar and time; resolveCacheState yields STOPPED
						// only when the cache has no state, and setCacheStatus shows STOPPED as
						// empty text.
						resetProgress();
						startBlink();
						setCacheStatus(resolveCacheState(getCurrentSource(), CacheState.STOPPED));
					} else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								// Buffering is shown only for remote items not yet queued in the
								// cache; a queued file plays from the cache.
								if (currentItem.isRemote()) {
									// Only show Buffering if the client is streaming
									if (audioCacheService == null || !audioCacheService.isQueued(currentItem.uri)) {
										setStatusText(getString(R.string.buffering)); // The current track may need buffering before playback
									}
								}
							}
						}
					}
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						// Playing may mean the service moved to another track, so the
						// go-to-current menu item is recomputed.
						updateGotoItem();
					}
				} else {
					// Stop incrementing position
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
				// Position changed
				final String file = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
				// Position updates for other files are ignored; isCurrentSource also rejects a
				// null or empty file extra.
				if (isCurrentSource(file)) {
					final int pos = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						// The position is both the seek bar progress and the formatted elapsed
						// time, in the same units as the seek bar maximum.
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					if (audioCacheService != null) {
						// Storing the position in the cache lets restoreProgress resume from it
						// after the screen is recreated.
						audioCacheService.setProgress(file, pos);
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen.
			} else if ("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED".equals(action)) {
				final int newTrackIndex = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while the service plays this screen's
				// playlist, and skips the redraw when the index is unchanged.
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
				// Errors are shown only while AudioService is connected.
				if (audioService != null) {
					setCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/** Handles connecting to the AudioService used to control playback. */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		/**
		 * Called when we successfully bind to AudioService.
		 * Gets the service and inspects the current state and playing track,
		 * so we can update the UI accordingly.
		 */
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The binder is cast to ServiceBinder and its serviceReference read; a null result
			// returns early and leaves audioServiceBound false.
			audioService = (AudioService) ((ServiceBinder)arg1).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			// Now that the service exists, the seek bar can reflect its real duration and
			// position.
			refreshSeekBar();

			//Check for a change in playlist
			if (playlist != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// Reconciles the two playlists: a matching non-empty service playlist replaces
				// ours so index and state come from the service. A different one is replaced by
				// ours only when the service is not Preparing, Playing or Paused; an empty or
				// missing one is always replaced by ours.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(newPlaylist)) {
						// Same playlist, use the service's copy
						playlist = newPlaylist;
					} else {
						// See if we're playing something else
						if (newPlaylist.playbackState != PlaybackState.Preparing
								&& newPlaylist.playbackState != PlaybackState.Playing
								&& newPlaylist.playbackState != PlaybackState.Paused) {
							// If we're not currently playing this playlist,
							// set this playlist and let it start playing
							audioService.setPlaylist(playlist);
							// Marks the service as driven by this player type, the value the
							// STATE_CHANGED receiver checks.
							audioService.playerType = 2;
						}
					}
				} else  {
					// If we're not currently playing this playlist,
					// set this playlist and let it start playing
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// The service state may have changed what the go-to-current item should show, so
				// the menu is rebuilt through onPrepareOptionsMenu.
				supportInvalidateOptionsMenu();
				// When the service is paused on the shown track, the blinker is stopped, matching
				// the Paused branch of the STATE_CHANGED receiver.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
					final AudioItem item =  playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			} else {
				// No playlist set, see if there's one available from the service
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() > 0) {
					// Only adopt the service's playlist if it belongs to the podcast player
					if (audioService.getPlayerType() == 2) {
						// Adopts the service's playlist only if it came from this podcast. That is
						// when its sourceClassName equals this class's name, or this class's name
						// contains its sourceName; for example, sourceName "Podcast39791" is
						// contained in "com.mivorio.dev413647.app1067517.Podcast39791_Episode".
						String playlistFilename = Podcast39791_Episode.this.getClass().getName();
						// sourceName stands for the playlist's classNameFragment field, which is
						// what contains() tests here.
						if (playlistFilename.equals(newPlaylist.activityClassName) || playlistFilename.contains(newPlaylist.classNameFragment)) {
							playlist = newPlaylist;

							// Shows whichever track the adopted playlist marks as current.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		/**
		 * Called when we lose connection to AudioService.
		 */
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the reference and bound flag are cleared; audioServiceStarted stays as it was,
			// so onStart will not bind again until onStop resets it.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it loads the cache files and refreshes status,
	 * progress and menu for the shown track.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// cacheServiceBound becomes true even if the reference resolves to null; every use
			// below is still guarded by a null check.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				// The two file names match those the LOADED broadcast branch checks, so the menu
				// refreshes once either finishes loading.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadIfNotMissing("Podcast39791_cache.dat");

				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Update the status panel
						updateStatusFor(currentItem.uri);

						// Only restore the progress if we're not playing this item
						if (audioService != null) {
							// Stored progress is applied only when the service is not on this
							// track; while it plays, live positions from the service drive the
							// seek bar.
							boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
							if (!playingThis) {
								restoreProgress(currentItem.uri);
							}
						} else {
							restoreProgress(currentItem.uri);
						}
					}
					// Download, cancel and delete visibility depend on the cache state, which is
					// only known now.
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/** Receiver used to listen for file download progress updates. */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Handles download progress, cancellation and errors; each branch acts only when FROM_URI
		 * equals the shown track's uri.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentSource())) {
						long progress = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.TOTAL_BYTES", 0);
						// With a known total the text reads x of y and the bar is updated; a total
						// of 0 means the size is unknown, so only the bytes so far are shown.
						if (total > 0) {
							final String fmt = context.getString(R.string.downloading_x_of_y_bytesize);
							setStatusText(TimeFormatter.formatProgress(context, progress, total, fmt));

							// Both values go through the same conversion so the bar ratio stays
							// right even for sizes too large for an int.
							int progressValue = TimeFormatter.toProgressUnits(progress);
							int max = TimeFormatter.toProgressUnits(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progressValue);
								// The bar hides itself once progress reaches max, so a finished
								// download leaves no bar behind.
								downloadProgress.setVisibility(progressValue < max ? View.VISIBLE : View.GONE);
							}
						} else {
							final String fmt = context.getString(R.string.downloading_x_bytesize);
							setStatusText(TimeFormatter.formatBytes(context, progress, fmt));
						}
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentSource())) {
						setCacheStatus(CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR".equals(action)) {
				// A supplied error message is shown verbatim inside the error_message format;
				// without one the generic ERROR status text is used.
				final String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentSource())) {
						final String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setCacheStatus(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/** Register to receive Play, Pause, and Progress events from {@link AudioCacheService}. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles broadcasts from AudioCacheService; apart from LOADED, each branch acts only when
		 * the file or FROM_URI equals the shown track's uri.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentSource())) {
						// Get the status
						String status = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATUS");
						if (status != null) {
							// The STATUS extra must name a CacheState constant, because
							// Enum.valueOf throws on any other string.
							final CacheState cacheState = CacheState.valueOf(status);
							setCacheStatus(cacheState);

							updateDownloadMenu();
						}
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				if (filename != null) {
					// Only loads of this screen's two cache files matter; other cache files leave
					// the menu alone.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast39791_cache.dat")) {
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentSource())) {
						// Hide download progress
						hideDownloadProgress();
						updateDownloadMenu();
						setCacheStatus(CacheState.DOWNLOADED);

						// The current position is saved together with DOWNLOADED only while
						// audioService is on this track; otherwise only the state is stored.
						if (audioCacheService != null && playlist != null) {
							// isCurrentPlaying guarantees audioService is non-null before
							// getPosition; example: at 42000 the cache stores DOWNLOADED with
							// position 42000, while -1 stores only the state.
							int currentPosition = -1;
							if (isCurrentPlaying()) {
								currentPosition = audioService.getPosition();
							}

							if (currentPosition != -1) {
								audioCacheService.setProgressState(fileUri, currentPosition, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setState(fileUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentSource())) {
						// The deleted message appears at once, and the toast below confirms it.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							// Let the deleted message show for a time before
							// changing back to the player's state so the user notices
							// it.
							handler.postDelayed(new Runnable(){
								// Runs 4500 ms later; the shown status is chosen in order: service
								// playing, service paused, else the file's cache state, with the
								// cache state used directly when the service is gone.
								@Override public void run() {

									if (audioService != null) {
										// Force status update
										if (audioService.isPlaying()) {
											setCacheStatus(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setCacheStatus(CacheState.PAUSED);
										} else {
											if (audioCacheService != null) {
												setCacheStatus(audioCacheService.getCacheState(getCurrentSource()));
											}
										}
									} else {
										if (audioCacheService != null) {
											setCacheStatus(audioCacheService.getCacheState(getCurrentSource()));
										}
									}
									// The delete item is rechecked, since the file is no longer
									// queued in the cache.
									updateDownloadMenu();
								}
							}, 4500);
						}
						String message = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast39791_Episode.this, message, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentSource())) {
						// Unlike the downloader's CANCELLED broadcast, this one leaves the
						// progress bar visible.
						setCacheStatus(CacheState.CANCELLED);
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentSource())) {
						// A download has started, so the menu now offers cancel instead of
						// download.
						updateDownloadMenu();
					}
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {
				final String fileUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentSource())) {
						final String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// Same message rule as the downloader's ERROR branch, but the progress
							// bar is not hidden here.
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setCacheStatus(CacheState.ERROR);
						}
						updateDownloadMenu();
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Items are cached in fields so updateDownloadMenu and updateGotoItem can toggle them
		// later without a Menu reference.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// shareAllowed starts true and is not changed in this class, so the share item is normally
		// kept as an always-shown action.
		if (shareAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					// Set the icon programmatically
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Delegates to the base class's three-argument overload with the inflater and menu.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			// Go-to-current shows only when the service plays this playlist, a current index
			// exists, and it differs from the shown one; example: showing index 2 while the
			// current index is 4 makes it visible.
			if (playlist == null || audioService == null) {
				gotoCurrentItem.setVisible(false);
			} else {
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				gotoCurrentItem.setVisible(isActivePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}

		}

		// downloadAllowed is a static flag starting false; while it is false all three download
		// items stay hidden whatever the cache state.
		if (!downloadAllowed) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else {
			if (audioCacheService != null && playlist != null) {
				String uri = getCurrentSource();
				AudioItem item = playlist.getItem(trackIndex);
				// isAudio means a remote item not yet queued in the cache; download needs
				// canDownload as well, cancel a pending download, and delete requires the item to
				// be queued.
				boolean isAudio = item != null && item.isRemote() && !audioCacheService.isQueued(uri);

				if (downloadItem != null) {
					final boolean visible = isAudio && canDownload(uri);
					downloadItem.setVisible(visible);
				}
				if (cancelDownloadItem != null) {
					final boolean visible = isAudio && isDownloadPending(uri);
					cancelDownloadItem.setVisible(visible);
				}
				if (deleteItem != null) {
					final boolean visible = item != null && item.isRemote() && audioCacheService.isQueued(getCurrentSource());
					deleteItem.setVisible(visible);
				}
			} else {
				// Hide all of the download items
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
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent intent;
		switch (item.getItemId()) {
			case R.id.download:
				// Calls the bound service directly; otherwise the request goes as a DOWNLOAD
				// intent through startService, with AUTOPLAY false so the file is only downloaded.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentSource(), false);
				} else {
					intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentSource());
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				// Cancel needs the bound service; there is no intent route for it here.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentSource());
				}
				return true;
			case R.id.delete:
				// Same bound-or-intent pattern as download, using the DELETE action.
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentSource());
				} else {
					intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentSource());
					startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				// Show the current track
				if (playlist != null) {
					// Uses the playlist's current index, the track the service marks as current
					// once the playlists are shared.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.rewind:
				// Restart the current track from zero
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					// Update the position tracker
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					// Update the seekbar with the new position
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.share:
				// Open the default messaging application so the user can share the episode
				String episodeLink = "";
				// Falls back to the activity title when there is no playlist; with a playlist but
				// no item at trackIndex the title becomes empty.
				String episodeTitle = getTitle().toString();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						episodeLink = currentItem.uri;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String pubdate = currentItem.date;

						episodeTitle = currentItem.title;

						boolean bHaveArtist = false;
						boolean bHaveAlbum = false;
						boolean bHavePubDate = false;
						if (artist != null && artist.length() > 0) {
							bHaveArtist = true;
						}
						if (album != null && album.length() > 0) {
							bHaveAlbum = true;
						}
						if (pubdate != null && pubdate.length() > 0) {
							bHavePubDate = true;
						}

						// Builds "title (details) uri" from the non-empty parts; example: artist
						// "Ann" and album "Show" with no date give "Ep (Ann, Show) uri", while
						// only a parsable date gives "Ep (date) uri".
						if (bHaveArtist || bHaveAlbum || bHavePubDate) {
							episodeTitle += " (";
							if (bHaveArtist) {
								episodeTitle += artist;
								if (bHaveAlbum) {
									episodeTitle += ", " + album;
								}
								if (bHavePubDate) {
									// Parse the pubdate and format it as an abbreviated date
									int pdFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

									// The date is abbreviated with DateUtils when DateParser can
									// read it; an unreadable date is left out of the text.
									Date d = DateParser.parse(pubdate);
									if (d != null) {
										String s = DateUtils.formatDateTime(this, d.getTime(), pdFlags);
										episodeTitle += ", " + s;
									}
								}
							} else {
								if (bHaveAlbum) {
									episodeTitle += album;
									if (bHavePubDate) {
										// Parse the pubdate and format it as an abbreviated date
										int pdFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

										Date d = DateParser.parse(pubdate);
										if (d != null) {
											String s = DateUtils.formatDateTime(this, d.getTime(), pdFlags);
											episodeTitle += ", " + s;
										}
									}
								} else {
									if (bHavePubDate) {
										// Parse the pubdate and format it as an abbreviated date
										int pdFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

										Date d = DateParser.parse(pubdate);
										if (d != null) {
											String s = DateUtils.formatDateTime(this, d.getTime(), pdFlags);
											episodeTitle += s;
										}
									}
								}
							}
							episodeTitle = episodeTitle + ")";
						}
						// The episode uri is appended after the details so the recipient gets a
						// link.
						episodeTitle += " " + episodeLink;
					} else {
						episodeTitle = "";
					}
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The text goes through the listening_to format and is offered to any app that
				// accepts ACTION_SEND plain text.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));

				startActivity(sendIntent);
				return true;
			case R.id.stop:
				// STOP is sent as an intent to AudioService, and only while it plays this
				// playlist.
				if (isPlaylistActive()) {
					// Let AudioService know that we should stop playback
					intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds an item only if its id is not already in the menu, so repeated calls never create
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int menuItemLabel) {
		if (menu.findItem(menuItemId) == null) {
			menu.add(Menu.NONE, menuItemId, 0, menuItemLabel);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// With a null menu, nothing is added.
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Items are only added when the cache service is bound and a playlist exists; otherwise
		// the menu has only its header.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// isAudio is a remote item not yet in the cache; local or cached items go to the Play
			// branches instead.
			boolean isAudio = item != null && item.isRemote() && !audioCacheService.isQueued(getCurrentSource());
			if (isAudio) {
				// Download options need both the static downloadAllowed flag and a cache state
				// that canDownload accepts.
				if (downloadAllowed && canDownload(getCurrentSource())) {
					addMenuItem(menu, DOWNLOAD_AND_PLAY_MENU_ITEM, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, DOWNLOAD_MENU_ITEM, R.string.audio_context_menu_download);
				}
				if (isDownloadPending(getCurrentSource())) {
					addMenuItem(menu, CANCEL_DOWNLOAD_MENU_ITEM, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered unless the file is already streaming, downloading, downloaded or playing
				String uri = getCurrentSource();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheState cacheState = audioCacheService.getCacheState(uri);
					// Example: a file in state QUEUED or ERROR can be streamed, while PAUSED or
					// DOWNLOADED hides the stream option.
					canStream = cacheState != CacheState.STREAMING
							&& cacheState != CacheState.DOWNLOADING
							&& cacheState != CacheState.DOWNLOADED
							&& cacheState != CacheState.PLAYING
							&& cacheState != CacheState.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, STREAM_MENU_ITEM, R.string.audio_context_menu_stream);
				}
				// Pause is offered only while the service plays the shown track; Stop also covers
				// the paused case.
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE_MENU_ITEM, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP_MENU_ITEM, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				// Stream or download
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, PLAY_MENU_ITEM, R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, PAUSE_MENU_ITEM, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, STOP_MENU_ITEM, R.string.audio_context_menu_stop);
				}
			} else {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, PLAY_MENU_ITEM, R.string.audio_context_menu_play);
				}
			}
			// Rewind appears only when the seek bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, REWIND_MENU_ITEM, R.string.audio_context_menu_rewind);
			}
			// Delete
			if (audioCacheService.isQueued(getCurrentSource())) {
				addMenuItem(menu, DELETE_MENU_ITEM, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final Intent intent;
		final AudioItem item;
		switch (menuItem.getItemId()) {
			case STREAM_MENU_ITEM:
				// Stream forces streaming regardless of the play mode preference.
				startPlayback(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				return true;

			case DOWNLOAD_AND_PLAY_MENU_ITEM:
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						// Open the item when it's done
						int beamIntentId = RequestCodes.next();
						PendingIntent playIntent = Podcast39791.createPlayPendingIntent(this, playlist, trackIndex, item.title, beamIntentId);

						if (audioCacheService != null) {
							// Bound: arguments false, true and the play intent; unbound: the same
							// request as an intent with AUTOPLAY true and the PendingIntent as an
							// extra.
							audioCacheService.downloadFile(getCurrentSource(), false, true, playIntent);
						} else {
							intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentSource());
							intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}

						// Log for analytics
						getActivityTitleForAnalytics();
					}
				}

				return true;
			case DOWNLOAD_MENU_ITEM:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentSource(), false);
				} else {
					intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentSource());
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case CANCEL_DOWNLOAD_MENU_ITEM:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentSource());
				}
				return true;
			case PLAY_MENU_ITEM:
				// Play uses the preference read in onStart, either streaming or downloading first.
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			case PAUSE_MENU_ITEM:
				// Pause is sent only when the shown track is the one the service plays.
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			case REWIND_MENU_ITEM:
				// Restart the current track from zero
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					// Update the position tracker
					if (audioCacheService != null && playlist != null) {
						item = playlist.getCurrentItem();
						if (item != null) {
							audioCacheService.setProgress(item.uri, 0);
						}
					}

					// Update the seekbar with the new position
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case STOP_MENU_ITEM:
				if (isPlaylistActive()) {
					// Let AudioService know that we should stop playback
					intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case DELETE_MENU_ITEM:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentSource());
				} else {
					intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentSource());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Finds the SeekBar to use for representing the track playback progress.
	 */
	private SeekBar getSeekBar() {
		// Lookup is cached; onStop clears the field so it is found again after a restart.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the service is connected and holds the same playlist as this screen, per
	 * isSamePlaylist.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				);
	}

	/**
	 * Compares against the local playlist's current index, not the service's track index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True when the service plays this playlist and its current track index equals the shown
	 * trackIndex.
	 */
	private boolean isCurrentPlaying() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex
				);
	}

	/** Returns true if the file can be downloaded. */
	private boolean canDownload(String from) {
		// Unbound means no download; NONE and any state other than the four listed allow one, such
		// as CANCELLED or ERROR.
		if (audioCacheService == null) {
			return false;
		} else {
			CacheState cacheState = audioCacheService.getCacheState(from);
			return cacheState != CacheState.QUEUED
					&& cacheState != CacheState.DOWNLOADING
					&& cacheState != CacheState.DOWNLOADED
					&& cacheState != CacheState.PLAYING;
		}
	}

	/** Returns true if the file is being downloaded. */
	private boolean isDownloading(String from) {
		// Narrower than isDownloadPending: only DOWNLOADING counts, not QUEUED.
		if (audioCacheService == null) {
			return false;
		} else {
			CacheState cacheState = audioCacheService.getCacheState(from);
			return cacheState == CacheState.DOWNLOADING;
		}
	}

	/** Returns true if the file has a download pending. */
	private boolean isDownloadPending(String from) {
		// A download counts as pending while queued or actively downloading.
		if (audioCacheService == null) {
			return false;
		} else {
			CacheState cacheState = audioCacheService.getCacheState(from);
			return cacheState == CacheState.QUEUED
					|| cacheState == CacheState.DOWNLOADING;
		}
	}

	/** Requests a pause if the shown track is the one being played. */
	private void pausePlayback() {
		// Acts only when the service plays the shown track; the PAUSED state is stored in the
		// cache before the request so the status survives a restart.
		if (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex) {
			// Persist data as necessary
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentSource(), CacheState.PAUSED);
			}
			// Request a pause
			Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			// The pause goes through an intent rather than a direct call.
			startService(intent);
		}
	}

	/** Returns the seek progress in milliseconds, or zero if no seek progress is available. */
	private int getSeekProgress() {
		// Milliseconds, because showTrack sets the seek bar max to duration times 1000.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/** Hands the playlist to AudioService and requests playback, or starts a download, of the shown track. */
	private void startPlayback(PlaybackMode playMode) {
		// Needs a playlist and a valid trackIndex; the service receives this playlist and autoplay
		// before any PLAY intent is sent.
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				final AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// Downloaded or cached items play locally from the seek bar position, which is
					// also saved as the resume point.
					if (item.isDownloaded() || item.isCached()) {
						// Play local files directly
						final Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
						// Set the seek pos
						int progress = getSeekProgress();
						intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", progress);
						if (audioCacheService != null) {
							audioCacheService.setProgress(item.uri, progress);
						}

						setCacheStatus(CacheState.PLAYING);
						startPlayerService(intent);
					} else {
						// Remote items that are not stream-only need the cache service; without it
						// a toast reports the cache as unreachable.
						if (!item.isStreamOnly() && item.isRemote()) {
							if (audioCacheService != null) {
								if (audioCacheService.isQueued(item.uri)) {

									// Play from the cache
									final Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									// A file already queued in the cache is played at once,
									// resuming from the seek bar position.
									intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
									// Set the seek pos
									int progress = getSeekProgress();
									intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", progress);
									audioCacheService.setProgress(item.uri, progress);

									// The status reads STREAMING only when the service is already
									// streaming this same file; otherwise PLAYING.
									if (audioService != null && isCurrentSource(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
										setCacheStatus(CacheState.STREAMING);
									} else {
										setCacheStatus(CacheState.PLAYING);
									}
									startPlayerService(intent);
								} else {
									if (playMode == PlaybackMode.STREAM) {
										// Stream the file
										final Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
										// Stream mode plays straight from the network; the status
										// reads PLAYING only if the service already plays this
										// file from local storage.
										intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
										intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
										// Set the seek pos
										int progress = getSeekProgress();
										intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", progress);
										audioCacheService.setProgress(item.uri, progress);

										if (audioService != null && isCurrentSource(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
											setCacheStatus(CacheState.PLAYING);
										} else {
											setCacheStatus(CacheState.STREAMING);
										}
										startPlayerService(intent);
									} else {
										// Download mode needs a downloadable cache state, a
										// non-empty uri and available storage; the seek position
										// is saved first so playback resumes there when the
										// download's play intent fires.
										if (canDownload(item.uri)) {
											// Download the file and play it when done
											String url = item.uri;
											if (url != null && url.length() > 0) {
												if (NetworkSettings.isStorageAvailable()) {
													// Set the seek pos
													int progress = getSeekProgress();
													audioCacheService.setProgress(item.uri, progress);

													// downloadFile returning false means the download
													// did not start, reported with a toast.
													if (!audioCacheService.downloadFile(url, false, true, Podcast39791.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
														Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
													}
												} else {
													Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
												}
											}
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
		}
	}

	/**
	 * Returns the uri of the shown item, or an empty string when there is no playlist or no item
	 * at trackIndex.
	 */
	private String getCurrentSource() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Null and empty sources never match, so a broadcast without a file cannot match a screen with
	 * no track.
	 */
	private boolean isCurrentSource(String source) {
		return source != null && source.length() > 0 && source.equals(getCurrentSource());
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its display text.
	 */
	private void setCacheStatus(CacheState state) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state != CacheState.STOPPED && state != CacheState.READY) {
				statusText.setText(state.getDisplayText(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * NONE stands in for every file while the cache service is unbound.
	 */
	private CacheState getCacheState(String source) {
		if (audioCacheService != null) {
			return audioCacheService.getCacheState(source);
		}
		return CacheState.NONE;
	}

	/**
	 * Prefers the cache's state; example: a DOWNLOADED file shows DOWNLOADED even while playing,
	 * and only a NONE state falls back to preferredState.
	 */
	private CacheState resolveCacheState(String source, CacheState preferredState) {
		CacheState state = getCacheState(source);
		if (state != CacheState.NONE) {
			return state;
		}
		return preferredState;
	}

	/** Sets the message text shown to the user. */
	private void setStatusText(String value) {
		// Same lazy lookup as setCacheStatus; both write the same status view.
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(value);
		}
	}

	/** If necessary, hides the download progress. */
	private void hideDownloadProgress() {
		// The bar is looked up on demand because it may not have been used yet.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/** Shows the track at the given index. */
	private void showTrack(int index) {
		// An index without an item is ignored, leaving trackIndex and the views unchanged.
		if (playlist != null) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				// Populate the activity
				String title = item.title;
				// A null description shows the no_description text below.
				String summary =item.description;
				String published = "";
				String artist = null;
				// A parsable date becomes a short relative time span measured from now; an
				// unparsable one is shown as raw text.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						published = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						published = item.date;
					}
				}

				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The count is one-based; example: index 0 in a 10-item playlist shows 1 of
					// 10.
					String txt = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(txt);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.date_text);
				if (published != null && published.length() > 0) {
					if (textView != null) {
						textView.setText(published);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					if (summary != null) {
						textView.setText(summary);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}

				// Special handling for rendering the artist
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				textView = (TextView)findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
					// Show artist
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide artist
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Status comes from the cache, and the progress bar is hidden unless this file is
				// downloading, so a bar from another track does not remain.
				updateStatusFor(item.uri);
				if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Restores the stored position; positions of 0 or less leave the seek bar
				// unchanged.
				restoreProgress(item.uri);

				// item.duration is in seconds; example: 90 gives a total of 90 seconds and a seek
				// bar max of 90000 ms. A zero duration leaves the previous maximum and total text.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000); // max is milliseconds
					}
				}

				updateGotoItem();
				updateDownloadMenu();

				// Matches the buttons, blinker and status to the service's current state.
				syncPlaybackState();

				// Log for analytics
				getActivityTitleForAnalytics();
				CharSequence activityTitle = "Podcast" + " (" + AppInfo.getAppName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * Toggles the go-to-current item only when its visibility must change, and rebuilds the menu
	 * only then.
	 */
	private void updateGotoItem() {
		if (gotoCurrentItem != null) {
			boolean menuVisible = gotoCurrentItem.isVisible();
			// Enabled when the service plays this playlist and its current track is not the one
			// shown.
			boolean menuEnabled = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
			if (menuVisible != menuEnabled) {
				gotoCurrentItem.setVisible(menuEnabled);

				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and rebuilds the menu only if one changed.
	 * Cancel here requires an active download, while onPrepareOptionsMenu, which the rebuild runs,
	 * also accepts a queued one.
	 */
	private void updateDownloadMenu() {
		boolean change = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentSource();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isAudio = item != null && item.isRemote() && !audioCacheService.isQueued(uri);

			if (downloadItem != null) {
				final boolean downloadVisible = downloadItem.isVisible();
				final boolean downloadEnabled = isAudio && canDownload(uri);
				if (downloadVisible != downloadEnabled) {
					downloadItem.setVisible(downloadEnabled);
					change = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
				final boolean cancelDownloadEnabled = isAudio && isDownloading(uri);
				if (cancelDownloadVisible != cancelDownloadEnabled) {
					cancelDownloadItem.setVisible(cancelDownloadEnabled);
					change = true;
				}
			}
			if (deleteItem != null) {
				final boolean deleteVisible = deleteItem.isVisible();
				final boolean deleteEnabled = item != null && item.isRemote() && audioCacheService.isQueued(getCurrentSource());
				if (deleteVisible != deleteEnabled) {
					deleteItem.setVisible(deleteEnabled);
					change = true;
				}
			}
		} else {
			// With no cache service or playlist, all three items are hidden.
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					change = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					change = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					change = true;
				}
			}
		}
		if (change) {
			supportInvalidateOptionsMenu();
		}
	}


	/** Updates the status display with CACHING, STREAMING, etc. */
	private void updateStatusFor(String uri) {
		// Nothing changes while the cache service is unbound.
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getCacheState(uri);
			setCacheStatus(cacheState);
		}
	}


	/** Updates the current seek progress for the given uri with cached progress. */
	private void restoreProgress(String uri) {
		// Only positive stored positions are applied; 0 means none stored.
		if (audioCacheService != null) {
			int currentPosition = audioCacheService.getProgress(uri);
			if (currentPosition > 0) {
				// Set the seek bar progress
				if (getSeekBar() != null) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				}
			}
		}
	}


	/**
	 * Uses the service's overall state, not the shown track, for the buttons and status; the
	 * branches mirror the STATE_CHANGED receiver.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing) {
				refreshSeekBar();

				startBlink();
				setCacheStatus(resolveCacheState(getCurrentSource(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				stopBlink();
				setCacheStatus(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				setCacheStatus(resolveCacheState(getCurrentSource(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							// Only show Buffering if the client is streaming
							if (audioCacheService == null || !audioCacheService.isQueued(currentItem.uri)) {
								setStatusText(getString(R.string.buffering)); // The current track may need buffering before playback
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Zeroes the seek bar and elapsed time without touching the stored progress in the cache.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/** Repeatedly called during playback to update the playback progress. */
	private Runnable positionUpdater = new Runnable() {
		// Loop that refreshes the seek bar from the service; it reschedules itself every 1000 ms
		// only while playing, so pausing, disconnecting or onStop clearing seekBar ends it.
		@Override
		public void run() {
			// Update the progress bar
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// Another track playing still keeps the loop alive, but this screen's seek bar
					// is left alone.
					boolean isCurrentItem = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
					if (isCurrentItem) {
						int pos = audioService.getPosition();
						if (pos > 0) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.formatTime(pos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						// Repost every 1 second
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Updates the SeekBar and current playback time.
	 * You must call this to start tracking playback progress.
	 * Call this method after binding to AudioService.
	 */
	private void refreshSeekBar() {
		// Looked up unconditionally, so the field always points at the current layout's seek bar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

			// A prepared service on the shown track supplies the maximum, position and total time
			// directly, and playback starts the position loop.
			if (audioService.isPrepared() && isCurrentTrack) {
				// Initialize the SeekBar
				{
					// The maximum comes from the service's duration here, while showTrack uses
					// item.duration times 1000.
					seekBar.setMax(audioService.getDuration());
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int dur = audioService.getDuration();
					if (dur > 0) {
						setTotalTime(TimeFormatter.formatTime(dur));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Update the SeekBar
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				// Otherwise the stored cache progress is shown; without the cache service or an
				// item the bar is zeroed.
				final AudioItem item;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces any earlier one each time this runs.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act; progress set by code is ignored so updates cannot loop
					// back into seeks.
					if (fromUser) {
						if (audioService != null) {
							boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

							// Seeks the service only when it plays the shown track; the drag
							// position is still stored so the next play starts there via
							// getSeekProgress.
							if (isCurrentTrack) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.formatTime(progress));
							if (audioCacheService != null) {
								audioCacheService.setProgress(getCurrentSource(), progress);
							}
						}

					}
				}
			});

			// Update the buttons on the UI
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Exactly one of play and pause stays visible, and a click on the panel follows the same
	 * state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Update button visibilities
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		// Click to start playback
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			if (isPlaying) {
				buttonsView.setOnClickListener(pauseListener);
			} else {
				buttonsView.setOnClickListener(playListener);
			}
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Lazy lookup like setCurrentTime; a missing view makes this a no-op.
	 */
	private void setTotalTime(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * Also fills currentTimeText, which the blinker and startBlink need before they act.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/** Sends the given Intent to AudioService and binds to AudioService if we have not yet connected. */
	private void startPlayerService(Intent intent) {
		// Send the intent to AudioService (tell it to start playing).
		startService(intent);

		// The first playback binds with the same intent; once bound, refreshing the seek bar is
		// enough.
		if (!audioServiceBound) {
			// Mark that AudioService has been started.
			audioServiceStarted = true;

			// Bind to AudioService.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}

	/** Invoked anytime the user clicks the Play button on the UI. */
	private class PlayClickListener implements View.OnClickListener {

		/**
		 * Called when the user clicks the Play button.
		 * Starts playback of the shown track using the default play mode.
		 */
		@Override
		public void onClick(View v) {
			// Plays with the play mode loaded from preferences in onStart.
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}
	}
	/**
	 * One shared listener; updatePlayPauseButtons also assigns it to the buttons panel.
	 */
	private PlayClickListener playListener = new PlayClickListener();

	/**
	 * Stops the blinker without setting the elapsed time's visibility.
	 */
	private void stopBlink() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
	}

	/**
	 * Starts only once currentTimeText has been found, and shows the time right away so the blink
	 * begins from a visible state.
	 */
	private void startBlink() {
		if (statusBlinker != null && currentTimeText != null) {
			statusBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/** Invoked anytime the user clicks the Pause button on the UI. */
	private class PauseClickListener implements View.OnClickListener {

		/**
		 * Called when the user clicks the Pause button.
		 * Sends a Pause request to AudioService.
		 */
		@Override
		public void onClick(View v) {
			// pausePlayback ignores the click unless the service plays the shown track.
			pausePlayback();
		}
	}
	/**
	 * Shared pause listener, also assigned to the buttons panel while playing.
	 */
	private PauseClickListener pauseListener = new PauseClickListener();

}
