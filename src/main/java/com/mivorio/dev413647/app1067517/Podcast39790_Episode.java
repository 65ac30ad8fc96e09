package com.mivorio.dev413647.app1067517;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast39790_Episode extends MivorioActivity {

	private static boolean downloadsEnabled;

	private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

	private boolean serviceBinding;

	private boolean serviceBound;
	private AudioService audioService;

	private boolean audioCacheStarted;
	private boolean audioCacheBound;
	private AudioCacheService cacheService;
	
	private Playlist playlist;
	/**
	 * -1 means no track is shown. The value is saved under "Track" for rotation.
	 */
	private int trackIndex = -1;
	int analyticsId = -1;
	
	private boolean showShareItem = true;

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	
	private TextView currentTimeText;
	private TextView totalTimeText;

	private TextView statusText;

	private PlaybackMode playMode = PlaybackMode.STREAM;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	private int toolbarColor;

	// Blink
	private final Handler handler = new Handler();
	private boolean blinkOn;

	// Toggles the current time text on every blink
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * This is the default tint until applyTint resolves one from the theme or the toolbar swatch.
	 */
	private int tintColor = 0xdfffffff;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39790_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);				
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set toolbar title
		setToolbarTitle(R.string.Podcast39790_activity_title);

		// Inflate the episode controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);			
		}
		
		// Set click listener
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Enable context menu
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);

			// Enable context menu
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		
		if (controlsView != null) {
			// Enable context menu
			registerForContextMenu(controlsView);
		}

		if (analyticsId == -1) {
			analyticsId = AppInfo.getId(this,
					"com.mivorio.dev413647.app1067517.Podcast39790");			
		}

		// Check if there was a rotation, and if yes then restore those
		// values
		if (savedInstanceState != null) {
			// Remember current track index and show it
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// Did not get a previous state to restore, read intent extras
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast39790_PlaylistManager.getCurrentPlaylist();
					showTrack(index);
				}
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, contentAdLayout);

		// Set volume
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // Passing WHITE makes applyTint resolve the tint from the toolbar theme.
	    applyTint(Color.WHITE);
	}

	private void applyTint(int color) {
		// WHITE means "use the toolbar theme's text color". If the theme has no toolbar_theme
		// attribute, the previous tintColor stays, starting from the default 0xdfffffff.
		if (color == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveAttr(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {

				int toolbarTextColor = ThemeUtils
						.resolveAttrValue(this, toolbarTheme);
				tintColor = ThemeUtils.getColorValue(toolbarTextColor);						
			}
		} else {
			tintColor = color;
		}
		
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(tintColor);			
		}

		text = (TextView)findViewById(R.id.status_text);
		if (text != null) {
			text.setTextColor(tintColor);			
		}

		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(tintColor);
		}
		
		text = (TextView)findViewById(R.id.track_text);
		if (text != null) {
			text.setTextColor(tintColor);			
		}
		
		text = (TextView) findViewById(R.id.date_text);
		if (text != null) {
			text.setTextColor(tintColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A white toolbar background leaves the control and header backgrounds unchanged. The text
		// color is still applied, and WHITE falls back to the theme color.
		if (backgroundColor != Color.WHITE) {
			toolbarColor = backgroundColor;

			// Adjust music controls
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			
			// Header layout
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyTint(textColor);
	}

	/** Called when the activity is becoming visible to the user. */
	@Override
	public void onStart() {

		super.onStart();

		if (playlist == null) {
			playlist = Podcast39790_PlaylistManager.getCurrentPlaylist();			
		} // if

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				// Get track index from intent
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					// We have a track to show
					if (index != -1) {
						showTrack(index);
					}
				}
			} // if
		}

		// The play mode is read again on each start, so a change made in PodcastPreferences
		// applies when the user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding blocks a second bindService while a connection is still pending. onStop
		// clears both flags together after unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to the Audio Service as the embedded player
			Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null,
					getApplicationContext(), AudioService.class);

			// Player type 2 tags this screen's embedded player. The STATE_CHANGED receiver, the
			// adoption check in onServiceConnected and every PLAY intent here use the same value.
			intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);

		} // if

		// The service is started before binding, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while bound.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			// Start the Audio Cache Service
			Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE
					| BIND_IMPORTANT);

		} else if (audioCacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Podcast39790_cache.dat");
		}

		// Register for state change broadcasts.
		if (audioReceiver == null) {

			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the broadcast receiver.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the broadcast receiver.
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Register for cache broadcasts.
		if (audioCacheReceiver == null) {

			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Register the broadcast receiver.
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Update buttons
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {

		// A new intent keeps the current playlist when the manager has none. It moves to another
		// track only for an index other than -1.
		if (intent != null) {
			setIntent(intent);

			Playlist p = Podcast39790_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}

			// Get index of the track to show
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

	/** Called when the activity is no longer visible to the user. */
	@Override
	public void onStop() {

		super.onStop();

		// The cache is released before unbinding, because cacheService is set to null just below.
		AudioCacheService.requestSaveCache(this, cacheService);

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;

			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These views are dropped so that the next onStart looks them up again through their
		// getters.
		statusText = null;
		seekBar = null;
	}

	/** Called when the activity is finishing or being destroyed by the system. */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadInto(this, contentAdLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Save the user's playlist position before rotation or restart
		super.onSaveInstanceState(savedInstanceState);

		// Save the track index
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);	
		deleteItem = menu.findItem(R.id.delete);

		// When the share item is shown, it is always placed in the action bar.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);			
					
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);					
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				} // if
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);			
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (gotoCurrentTrackItem != null) {		
			if ((playlist != null)
					&& (audioService != null)) {
				// Go to current track is shown when the service holds this playlist and its
				// current index is set and differs from the shown track.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				boolean show = samePlaylist && (index != -1) && (index != trackIndex);
				gotoCurrentTrackItem.setVisible(show);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
			String file = getCurrentFile();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null) && item.isRemote() && !cacheService.isQueued(file);
			
			if (downloadItem != null) {
				boolean show = isDownloadable && canDownload(file);
				downloadItem.setVisible(show);					
			}
			
			if (cancelDownloadItem != null) {
				boolean show = isDownloadable && isPendingDownload(file);
				cancelDownloadItem.setVisible(show);					
			}			

			if (deleteItem != null) {
				boolean show = (item != null) && item.isRemote() && cacheService.isQueued(getCurrentFile());
				deleteItem.setVisible(show);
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
		} // if
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(
								this,
								R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			case R.id.rewind:
				if (isPlaylistActive()) {
					// Rewind resets the service, the cached progress of the playlist's current
					// item and, only when the shown track is the one playing, the seek bar.
					audioService.seekTo(0);

					// Update cache progress
					if ((cacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					} // if

					if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			// The shared text is "title (artist, album, date) uri". Empty parts are skipped, so an
			// item with only an album gives "title (album) uri". A date that does not parse is
			// left out.
			case R.id.share:
				// Share the current track if there is a playlist, otherwise the title
				String s = "";
				// With no playlist, the activity title is shared. With a playlist but no item at
				// trackIndex, the shared name is empty.
				String name = this.getTitle().toString();
				if (playlist != null) {
					AudioItem i = playlist.getItem(trackIndex);
					if (i != null) {
						s = i.title;
						
						String artist = i.artist;
						String album = i.album;
						String date = i.date;
						
						boolean showArtist = (artist != null)
								&& (artist.length() > 0);
						boolean showAlbum = (album != null)
								&& (album.length() > 0);
						boolean showDate = (date != null)
								&& (date.length() > 0);
						
						if (showArtist || showAlbum || showDate) {
							s += " (";

							if (showArtist) {
								s += artist;
								if (showAlbum) {
									s += ", ";
									s += album;
								}

								if (showDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL 
												   | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (showAlbum) {
								s += album;
								
								if (showDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										s += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL 
												   | DateUtils.FORMAT_SHOW_DATE);
									}										
								}
							} else if (showDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									s += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL 
											   | DateUtils.FORMAT_SHOW_DATE);
								}									
							}
							
							s += ")";
						}
						
						s += " ";
						s += i.uri;
					}						
					name = s;
				}

				// Send intent to share what we are listening to
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, name));
				startActivity(intent);
				return true;

			case R.id.stop:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
				
			case R.id.download:
				// A bound cache service downloads directly. Otherwise the same request goes to the
				// service by intent, without autoplay.
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				} else {
					// Ask the cache service to download the file
					Intent intentDownload = new Intent(
							"com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
							AudioCacheService.class);
					
					intentDownload.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFile());
					intentDownload.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
									
					startService(intentDownload);
				} // if
				return true;

			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
				
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					Intent intentDelete = new Intent(
							"com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class);
					
					intentDelete.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFile());
					startService(intentDelete);								
				}								
				return true;

		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Context menu ids 11 to 19 are matched in onContextItemSelected. An id already present is not
     * added twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
           MenuItem item = menu.findItem(itemId);
           // Don't add if item already exists
           if (item == null) {
                  menu.add(Menu.NONE, itemId, Menu.NONE, resourceId);
           }
    } // addMenuItem

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service and a playlist, the context menu holds only its header.
		if ((cacheService != null) && (playlist != null)) {
			AudioItem item = playlist.getItem(trackIndex);

			// For files that are meant to be streamed only, files that were
			// downloaded, we have limited number of options. Otherwise we have
			// these additional options
			boolean isDownloadable = (item != null) && item.isRemote()
					&& !cacheService.isQueued(getCurrentFile());

			if (isDownloadable) {

				// Only show options if we don't already have the file
				// downloaded or are in the process of downloading
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					// Show download options
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				// Only show cancel if in the process of downloading, or
				// queued for download
				if (isPendingDownload(getCurrentFile())) {
					// Show stop downloading option
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);					
				}

				// Only show stream option if selected item is not already
				// streaming, downloading or has been downloaded or is playing
				boolean canStream = false;
				
				if (cacheService != null) {
					CacheItem.CacheState cacheState = cacheService
							.getCacheState(getCurrentFile());
					// Streaming is offered only for files that are not already streaming,
					// downloading, downloaded, playing or paused.
					canStream = (cacheState != CacheItem.CacheState.STREAMING)
							&& (cacheState != CacheItem.CacheState.DOWNLOADING)
							&& (cacheState != CacheItem.CacheState.DOWNLOADED)
							&& (cacheState != CacheItem.CacheState.PLAYING)
							&& (cacheState != CacheItem.CacheState.PAUSED);
				}

				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// Only show pause if we are playing and if the selected
				// item to be played is the same as what is currently
				// playing
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Only show stop if we have a current playlist and item
				if (isPlayingCurrentTrack()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}

			} else {
				// Only show play if audio service is loaded and if there is
				// something not already playing
				if (audioService != null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					// Only show pause if we are playing and if the selected
					// item to be played is the same as what is currently
					// playing
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					// Only show stop if we have a current playlist and item
					if (isPlayingCurrentTrack()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}

				} else {
					// Here audioService is null, so isPlayingCurrentTrack() is false and the
					// second operand is never evaluated. Play is always offered.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} // if
			} // if

			// Only show rewind if progress is > 0
			boolean showRewind = (seekBar != null) && (seekBar.getProgress() > 0);

			if (showRewind) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Only show delete if item exists in the cache queue
			boolean isStoredInCacheQueue = cacheService
					.isQueued(getCurrentFile());
			if (isStoredInCacheQueue) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		} // if
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AudioItem i = null;
		boolean handled = true;

		switch (item.getItemId()) {
			case 11: // Download and play
				if (playlist != null) {
					i = playlist.getItem(trackIndex);
					if (i != null) {
						// Each download and play request gets a fresh request code for its
						// PendingIntent.
						int requestCode = RequestCodes.next();

						PendingIntent intent = Podcast39790.createPlayPendingIntent(
								this, playlist, trackIndex, i.title, requestCode);

						if (cacheService != null) {
							cacheService.downloadFile(getCurrentFile(), false,
									true, intent);
						} else {
							// Ask the cache service to download, then play
							Intent downloadIntent = new Intent(
									"com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);

							downloadIntent.putExtra(
									"com.mivorio.dev413647.app1067517.extra.FROM_URI",
									getCurrentFile());
							downloadIntent.putExtra(
									"com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
							downloadIntent.putExtra(
									"com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT",
									intent);

							startService(downloadIntent);
						}

						getActivityTitleForAnalytics();
					}
				} // if
				break;

			case 12: // Download file
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				} else {
					// Ask the cache service to download the file
					Intent intentDownload = new Intent(
							"com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
							AudioCacheService.class);
					
					intentDownload.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFile());
					intentDownload.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
									
					startService(intentDownload);
				} // if
				break;

			case 13: // Cancel Download file
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
				
			// Id 14 always streams, whatever the preferred play mode.
			case 14:
				// Start playing the streamed source
				startPlayback(PlaybackMode.STREAM);

				getActivityTitleForAnalytics();
				break;

			// Id 15 plays in the preferred mode read in onStart.
			case 15:
				// Play in the preferred mode
				startPlayback(playMode);

				getActivityTitleForAnalytics();
				break;

			case 16:
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				break;

			case 17:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP",
							null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;

			case 18: // Rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					// Update cache progress
					if ((cacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}

					} // if

					if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case 19: // Delete
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFile());
				} else {
					Intent intentDelete = new Intent(
							"com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, 
							getApplicationContext(), AudioCacheService.class);
					
					intentDelete.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFile());
					startService(intentDelete);								
				}								
				break;
				
			default:
				handled = super.onContextItemSelected(item);
		}

		return (handled);
	}

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The binder carries a reference to the service instance.
			ServiceBinder binder = (ServiceBinder) service;
			// Get service instance
			audioService = (AudioService) binder.serviceReference.get();

			// If the binder reference is already cleared, the connection is treated as unbound and
			// serviceBound stays false.
			if (audioService == null)
				return;

			serviceBound = true;

			// Update playback UI
			refreshPlaybackUi();

			// Make sure we are using the same playlist as the one we are
			// currently showing
			if (playlist != null) {
				Playlist p = audioService.getPlaylist();

				// This decides which playlist the service holds. An empty service playlist takes
				// the shown one. The same playlist swaps in the service's instance, which carries
				// its own current index. A different playlist that is preparing, playing or paused
				// is left alone. Any other playlist is replaced without starting playback.
				if ((p != null) && (p.size() != 0)) {
					// Same playlist
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
					} else if ((p.playbackState == AudioService.PlaybackState.Preparing)
							|| (p.playbackState == AudioService.PlaybackState.Playing)
							|| (p.playbackState == AudioService.PlaybackState.Paused)) {
						// Don't interrupt the other playlist
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} // if
				} else {
					// There is nothing in the audio service playlist, so
					// assign the shown playlist to the service without
					// starting playback
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} // if

				supportInvalidateOptionsMenu();

				// See if the item is paused, if it is, then set blink state
				if (audioService != null) {
					// A paused service on the shown track of this playlist restarts the blinking
					// time.
					if ((playlist.getCurrentIndex() == trackIndex)
							&& (audioService.playbackState == AudioService.PlaybackState.Paused)) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							boolean isSameItem = item
									.isSameItem(audioService.getCurrentItem());
							if (isSameItem) {
								startBlink();
							}
						}
					}
				}
			} else {
				// No playlist shown yet, but the audio service is running.
				// Use its playlist if it was started by this activity
				Playlist p = audioService.getPlaylist();
				// With nothing shown yet, the service playlist is adopted only if player type 2
				// started it. Its className must equal this class name or contain its
				// classNameFragment, so playlists started from other screens are ignored.
				if ((p != null) && (p.size() > 0)
						&& (audioService.getPlayerType() == 2)) {
					String name = getClass().getName();
					if (name.equals(p.activityClassName)
							|| name.contains(p.classNameFragment)) {
						playlist = p;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Get service instance
			cacheService = (AudioCacheService) binder.serviceReference.get();
			// The bound flag is set even when the binder reference is empty. cacheService then
			// stays null, and every cache call here checks for that.
			audioCacheBound = true;

			if (cacheService != null) {
				// These cache file names must match the ones checked by the LOADED branch of
				// AudioCacheServiceReceiver.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadIfNotMissing("Podcast39790_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusForFile(item.uri);

						// While we will restore saved progress, if audio is
						// playing then that value supersedes the saved cache
						// value.
						boolean playingThisTrack = (audioService != null) &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								(audioService.currentTrackIndex == trackIndex);						
						
						if (!playingThisTrack) {
							// Restore saved progress if applicable
							restoreSavedProgress(item.uri);	
						}
					}

					// Set menus as they apply to the current cached state
					// of the shown item
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheService = null;
		}

	};

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// Start playback
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}

	}

	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Pause playback
			pausePlayback();
		}

	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private boolean isPlaylistActive() {
		// This is true when the service holds the shown playlist, whichever track it is on.
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// True if the current track is active
	private boolean isCurrentTrack() {
		// The shown playlist's own current index decides this, not the service.
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}
	
	private boolean isPlayingCurrentTrack() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& (audioService.currentTrackIndex == trackIndex);
	}

	// Can download if cache service is not null, and if this file is not
	// already queued, downloading, downloaded, or playing
	private boolean canDownload(final String file) {

		if (cacheService == null) {
			return false;
		} // if

		CacheItem.CacheState cacheState = cacheService.getCacheState(file);
		return (cacheState != CacheItem.CacheState.QUEUED) && 
			   (cacheState != CacheItem.CacheState.DOWNLOADING) &&
			   (cacheState != CacheItem.CacheState.DOWNLOADED) && 
			   (cacheState != CacheItem.CacheState.PLAYING);
	}

	private boolean isDownloading(final String file) {

		if (cacheService == null) {
			return false;
		} // if

		CacheItem.CacheState cacheState = cacheService.getCacheState(file);
		return cacheState == CacheItem.CacheState.DOWNLOADING;
	}	
	
	/**
	 * Pending covers both a queued file and one being downloaded.
	 */
	private boolean isPendingDownload(final String file) {

		if (cacheService == null) {
			return false;
		} // if

		CacheItem.CacheState cacheState = cacheService.getCacheState(file);
		return (cacheState == CacheItem.CacheState.QUEUED)
				|| (cacheState == CacheItem.CacheState.DOWNLOADING);
	}	
	
	/**
	 * The cache is marked PAUSED before the PAUSE intent is sent. Both happen only when this exact
	 * track is the one playing.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			boolean playingThisTrack = playlist.isSamePlaylist(audioService
					.getPlaylist())
					&& (audioService.currentTrackIndex == trackIndex);

			// True if this track is actually playing
			if (playingThisTrack) {
				// Update cache state
				if (cacheService != null) {
					cacheService.setState(getCurrentFile(),
							CacheItem.CacheState.PAUSED);
				} // if

				// Pause it
				Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	/**
	 * This returns the seek bar position in milliseconds, or 0 when the bar is missing.
	 */
	private int getProgress() {
		int position = 0;
		// Get position of the seek bar
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}

		return position;
	}

	/**
	 * Start playing the shown track.
	 */
	private void startPlayback(PlaybackMode m) {
		// If there is a current playlist and a track in that playlist
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {

			if ((audioService != null)) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			// Try to play it directly if a file that is either in the cache or
			// is local
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				 // Local or cached files play at once. They resume from the seek bar position,
				 // which is also saved to the cache as the resume point.
				 if (item.isDownloaded() || item.isCached()) {
					Intent i = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);

					i.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);

					// Get position so we can resume seamlessly
					int position = getProgress();

					i.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", position);

					// Remember position to where we will resume playing
					if (cacheService != null) {
						cacheService.setProgress(item.uri, position);
					}
					
					updateStatus(CacheItem.CacheState.PLAYING);
					startAndBind(i);
				} else if (!item.isStreamOnly()
						&& item.isRemote()) {
					// Must not only be downloadable, but must have a cache
					// service so it can also be streaming
					if (cacheService != null) {
						// If already queued then play that cached item
						if (cacheService.isQueued(item.uri)) {
							Intent i = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY",
									null, getApplicationContext(),
									AudioService.class);

							i.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX",
									trackIndex);
							i.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);

							// Get starting position
							int position = getProgress();

							// Set starting position so resume is now possible
							i.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", position);

							// Remember position to where we will resume
							cacheService.setProgress(item.uri, position);

							if ((audioService != null)
									&& isCurrentFile(audioService
											.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								updateStatus(CacheItem.CacheState.STREAMING);
							} else {
								updateStatus(CacheItem.CacheState.PLAYING);
							}

							startAndBind(i);
						} else if (m == PlaybackMode.STREAM) {
							// Start playing the streamed source
							Intent i = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY",
									null, getApplicationContext(),
									AudioService.class);

							i.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX",
									trackIndex);
							i.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);

							// Get position so we can resume seamlessly
							int position = getProgress();

							i.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", position);

							cacheService.setProgress(item.uri, position);

							// Only set as streaming if the audio service does
							// not report that a file is already cached
							if ((audioService != null)
									&& isCurrentFile(audioService
											.getCurrentItem().uri)
									&& audioService.isPlayingLocal()) {
								updateStatus(CacheItem.CacheState.PLAYING);
							} else {
								updateStatus(CacheItem.CacheState.STREAMING);
							}

							startAndBind(i);
						} else {
							// Must queue this for download
							if (canDownload(item.uri)) {
								String file = item.uri;

								if ((file != null) && (file.length() > 0)) {
									if (NetworkSettings
											.isStorageAvailable()) {
										int progress = getProgress();

										cacheService.setProgress(item.uri,
												progress);
										
										if (!cacheService
												.downloadFile(file, false, true, Podcast39790.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
											Toast.makeText(
													this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(
												this,
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									} // if
								}
							} // if
						} // if
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			} // if
		} // if
	}

	
	/**
	 * This returns the empty string when there is no playlist or no item at trackIndex.
	 * isCurrentFile rejects empty names, so such a value never matches a broadcast file.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem i = playlist.getItem(trackIndex);
			if (i != null) {
				return i.uri;
			}
		}
		return "";
	}

	// Case sensitive match of a file
	private boolean isCurrentFile(String file) {
		// The match is exact and case sensitive. Null or empty input is never a match.
		boolean match = (file != null) && (file.length() > 0)
				&& file.equals(getCurrentFile());
		return match;
	}

	private void updateStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the status line instead of showing a label.
			if ((status == CacheItem.CacheState.STOPPED)
					|| (status == CacheItem.CacheState.READY)) {
				statusText.setText("");
			} else {
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * This returns NONE while no cache service is bound.
	 */
	private CacheItem.CacheState getCacheStatus(String file) {
		if (cacheService != null) {
			return cacheService.getCacheState(file);
		} else {
			return CacheItem.CacheState.NONE;
		}		
	}

	private void showStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(status);
		} // if
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		} // if

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// Show the track with the given index
	private void showTrack(int index) {
		if (playlist != null) {

			AudioItem item = playlist.getItem(index);
			if (item != null) {
				
				// Set current index so we have it
				trackIndex = index;
				
				String title = item.title;
				
				String description = item.description;
				
				String date = "";
				if ((item.date != null) && (item.date.length() > 0)) {
					// Try to convert it into a date
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null) {
						date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								   .toString();
					} else {
						date = item.date;
					}
				}
				
				TextView itemText = (TextView) findViewById(R.id.title_text);
				if (itemText != null) {
					itemText.setText(title);
				}

				itemText = (TextView) findViewById(R.id.track_text);

				String trackDetails = "";
				// Add current track if applicable
				if ((trackIndex != -1) && (playlist != null)) {
					// The index is zero based. Index 0 in a 10 item playlist shows 1 of 10.
					trackDetails = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());

					if (itemText != null) {
						itemText.setText(trackDetails);
						itemText.setVisibility(View.VISIBLE);
					}
				} else {
					if (itemText != null) {
						itemText.setVisibility(View.GONE);
					}
				}

				itemText = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0)) {
					if (itemText != null) {
						itemText.setText(date);
						itemText.setVisibility(View.VISIBLE);
					}
				} else {
					if (itemText != null) {
						itemText.setVisibility(View.GONE);
					}
				}
				
				itemText = (TextView) findViewById(R.id.description_text);
				if (itemText != null) {
					if (description != null) {
						itemText.setText(description);
					} else {
						itemText.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);

				String s = "";
				if (s.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistText != null) {
						artistText.setText(s);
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
				} // if

				// Update status text from the cache status of the file
				updateStatusForFile(item.uri);

				// The download bar is hidden unless the cache reports DOWNLOADING, so it never
				// lingers from a previous track.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					// Always hide download progress if we are not currently
					// downloading
					hideDownloadProgress();
				} // if

				// Restore saved progress
				restoreSavedProgress(item.uri);

				// The total time and bar max are set only when the item has a positive duration.
				if (item.duration > 0) {
					// Set total time to be the total audio track duration
					setTotalTime(TimeFormatter.formatDuration(item.duration));

					if (getSeekBar() != null) {
						// The seek bar works in milliseconds. A 1800 second episode gets a max of
						// 1,800,000, the same unit the service's position, seekTo and SEEK_TO use.
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Update menu items as they are shown for the current track
				updateGotoItem();
				updateMenuItems();

				// Update playback UI from the audio service state
				syncWithService();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppInfo.getAppName(this, analyticsId)).append(")");
			}
		}
	}

	/**
	 * The menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean show = (audioService != null) && (trackIndex != -1)
					&& isPlaylistActive() && !isCurrentTrack();
			if (visible != show) {
				gotoCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Visibility is updated in place. supportInvalidateOptionsMenu is called only when at least
	 * one item changed.
	 */
	private void updateMenuItems() {

		boolean invalidateMenu = false;
		
		if ((cacheService != null) && (playlist != null)) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = (item != null)
					&& item.isRemote() && !cacheService.isQueued(file);
			
			// Update visibility. Also tell that something changed if applicable
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean show = isDownloadable && canDownload(file);				
				if (visible != show) {
					downloadItem.setVisible(show);					
					invalidateMenu = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean show = isDownloadable && isDownloading(file);				
				if (visible != show) {
					cancelDownloadItem.setVisible(show);
					invalidateMenu = true;
				}
			}			

			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean show = (item != null) && item.isRemote() && cacheService.isQueued(getCurrentFile());
				if (visible != show) {
					deleteItem.setVisible(show);
					invalidateMenu = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					invalidateMenu = true;					
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					invalidateMenu = true;					
				}
			}			

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					invalidateMenu = true;					
				}
			}
		} // if
		
		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Button state comes from the service's isPlaying. showPlaybackState instead derives it from
	 * the broadcast state.
	 */
	private void syncWithService() {
		// Update playback UI from the current audio service state
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();

			if (state == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				stopBlink();

				// Update text
				updateStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
				
			} else if (state == AudioService.PlaybackState.Paused) {

				startBlink();

				// Update text
				updateStatus(CacheItem.CacheState.PAUSED);

			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();

				// Update text
				updateStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
				
			} else if (state == AudioService.PlaybackState.Preparing) {
				stopBlink();

				if (playlist != null) {
					// If the item not queued or downloaded, which implies
					// a new stream, display buffering text
					AudioItem item = playlist.getItem(trackIndex);
					// Buffering is shown only for downloadable items not yet in the cache queue,
					// which means a fresh stream.
					if (item != null && item.isRemote() 
							&& ((cacheService == null) || !cacheService.isQueued(item.uri))) {
						showStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Update the playback UI for a state broadcast by the audio service.
	 */
	private void showPlaybackState(AudioService.PlaybackState state) {
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
			refreshPlaybackUi();
			stopBlink();
			updateStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			updateStatus(CacheItem.CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlink();
			updateStatus(resolveStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();

			if (playlist != null) {
				// A new stream that is not cached shows buffering text
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote()
						&& ((cacheService == null) || !cacheService.isQueued(item.uri))) {
					showStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * Receive state changes from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
				int playerType = intent.getIntExtra(
						"com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE",
						0);

				AudioItem item = intent
						.getParcelableExtra("com.mivorio.dev413647.app1067517.extra.CURRENT_ITEM");

				// Only update if player type indicates the embedded player,
				// the shown track is the current one and the current item
				// for this playlist is the same as the one on the service
				if ((playerType == 2)
						&& (playlist != null)
						&& (item != null)
						&& (playlist.getCurrentIndex() == trackIndex)
						&& item.isSameItem(playlist.getCurrentItem())) {

					// stateStr must name a PlaybackState constant. valueOf throws on any other
					// string.
					showPlaybackState(AudioService.PlaybackState.valueOf(stateStr));
					
					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}					
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();

				}
			} else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");

				// Show the position and send it to the audio cache
				if (isCurrentFile(file)) {

					// The position is in milliseconds, the same unit as the seek bar, and is also
					// stored as the file's cache progress.
					int position = intent.getIntExtra(
							"com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// The cached progress is kept in step so a later screen can resume from it.
					if ((cacheService != null)) {
						// Send the position
						cacheService.setProgress(file, position);
					}

				} // if
			} else if ("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Nothing to update
			} else if ("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED".equals(action)) {

				int index = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX",
						-1);

				if ((index != trackIndex) && isPlaylistActive()
						&& (audioService.getPlayerType() == 2)) {
					showTrack(index);
				}

			} else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					updateStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receive file downloader progress.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String file = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");

				// Only for the file currently shown
				if ((file != null) && (file.length() > 0)
						&& file.equals(getCurrentFile())) {
					long bytes = intent.getLongExtra(
							"com.mivorio.dev413647.app1067517.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra(
							"com.mivorio.dev413647.app1067517.extra.TOTAL_BYTES", 0L);

					// A total of zero means the size is unknown, so only the byte count is shown.
					// Otherwise the bar uses KB so long byte counts fit its int range, and it
					// hides once progress reaches the maximum.
					if (total > 0L) {
						showStatusText(TimeFormatter.formatProgress(context,
								bytes, total, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Convert long values into int values for the
						// progress bar
						int progressKb = TimeFormatter.toProgressUnits(bytes);
						int maxKb = TimeFormatter.toProgressUnits(total);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						} // if

						if (downloadProgress != null) {
							downloadProgress.setMax(maxKb);
							downloadProgress.setProgress(progressKb);
							downloadProgress.setVisibility(
									(progressKb < maxKb) ? View.VISIBLE
											: View.GONE);
						}
					} else {
						showStatusText(TimeFormatter.formatBytes(context,
								bytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				} // if

			} else if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String file = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");

				// Only for the file currently shown
				if ((file != null) && (file.length() > 0)
						&& file.equals(getCurrentFile())) {
					updateStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}

			} else if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR".equals(action)) {

				String file = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");

				// Only for the file currently shown
				if ((file != null) && (file.length() > 0)
						&& file.equals(getCurrentFile())) {

					String error = intent
							.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");

					// Show download error
					if ((error != null) && (error.length() > 0)) {
						// Show specific error
						showStatusText(context.getString(
										R.string.error_message, error));
							
					} else {
						// Show generic error
						updateStatus(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * The cache service's state wins unless it is NONE or the service is unbound. Only then is
	 * defaultState used.
	 */
	private CacheItem.CacheState resolveStatus(String file, CacheItem.CacheState defaultState) {
		CacheItem.CacheState status = cacheService != null ? cacheService.getCacheState(file) : CacheItem.CacheState.NONE;
		return status != CacheItem.CacheState.NONE ? status : defaultState;
	}
	
	private void updateStatusForFile(String file) {
		if (cacheService != null) {
			updateStatus(cacheService.getCacheState(file));				
		} // if
	}

	private void restoreSavedProgress(String file) {
		// Restore saved progress
		if (cacheService != null) {
			int progress = cacheService.getProgress(file);
			if ((progress > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		} // if		
	}

	/**
	 * Reset playback progress.
	 */
	private void resetProgress() {
		// Reset seek bar
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		// Reset current time
		setCurrentTime("0:00");
	}

	/**
	 * Update UI when playback is started, or state is refreshed.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call because onStop drops the reference.
		// Without a bound service this returns before the listener is attached; onServiceConnected
		// calls it again once bound.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar == null) || (audioService == null))
			return;

		Playlist p = playlist;

		boolean isCurrentPlaylist = (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrentTrack = audioService.currentTrackIndex == trackIndex;
		boolean isValidTrack = isCurrentPlaylist && isCurrentTrack;

		// If we have media, set duration, otherwise it is still loading
		if (audioService.isPrepared() && isValidTrack) {
			seekBar.setMax(audioService.getDuration());

			int currentPosition = audioService.getPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.formatTime(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormatter.formatTime(duration));
			} else {
				setTotalTime("0:00");
			}

			// Update progress once every second
			if (audioService.isPlaying()) {
				// The updater reschedules itself only while the service is playing. After a pause
				// or stop it ends on its own.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = null;
			if (p != null) {
				item = p.getItem(trackIndex);
			}
			if ((cacheService != null) && (item != null)) {
				int position = cacheService.getProgress(item.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			} // if
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// The fromUser check matters because setProgress calls from the service updates
				// also fire this listener. Without it, every position broadcast would seek the
				// player back onto itself.
				if (fromUser && (audioService != null)) {

					boolean isCurrentPlaylist = (playlist != null)
							&& playlist.isSamePlaylist(audioService
									.getPlaylist());
					boolean isCurrentTrack = audioService.currentTrackIndex == trackIndex;
					boolean isValidTrack = isCurrentPlaylist && isCurrentTrack;

					if (isValidTrack) {
						// change the position in the audio service
						audioService.seekTo(progress);
					}

					// change the text to show the new position
					setCurrentTime(TimeFormatter.formatTime(progress));

					// The position is saved for the shown file even when it is not the playing
					// track. A later start then resumes from where the bar was dragged.
					if (cacheService != null) {
						cacheService.setProgress(getCurrentFile(), progress);
					} // if

				} // if
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

		});

		boolean playing = audioService.isPlaying();

		// The buttons show "playing" only when the service plays this exact track of this
		// playlist. Playback of another track shows the play button.
		if (playing && isValidTrack) {
			playing = true;
		} else {
			playing = false;
		}

		updatePlayPauseButtons(playing);
	}

	/**
	 * Update play/pause buttons according to playback state.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		
		if (controlsView != null) {
			
			View.OnClickListener onClickListener = (isPlaying ? pauseClickListener
					: playClickListener);
			
			controlsView.setOnClickListener(onClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Display total play time.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	/**
	 * Display current play time.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	// Start the service, and if it is not already bound then bind
	private void startAndBind(Intent intent) {

		// startService delivers the PLAY request. Binding happens only when not bound yet, and
		// onServiceConnected then refreshes the UI.
		startService(intent);

		if (!serviceBound) {
			// Service not yet bound, so bind and refresh on onServiceConnected
			serviceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			// Service bound, so refresh UI from here
			refreshPlaybackUi();
		}
	}

	private final Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (seekBar != null) {
				if ((audioService != null)
						&& (audioService.isPlaying() || audioService.isPaused())) {

					boolean isCurrentPlaylist = (playlist != null)
							&& playlist.isSamePlaylist(audioService
									.getPlaylist());

					boolean isCurrentTrack = audioService.currentTrackIndex == trackIndex;
					boolean isValidTrack = isCurrentPlaylist && isCurrentTrack;

					if (isValidTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						// Update progress every second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		if (blinker != null) {
			// Stopping forces the time text visible, since the blink may have left it hidden.
			// Nothing happens before the text view has been looked up.
			if (currentTimeText != null) {
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	// Receives broadcasts from AudioCacheService while the activity is started
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Menus are refreshed only when one of the two cache files this screen uses has
			// loaded.
			if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
				// A cache file was loaded, refresh the menu items
				String filename = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
				if ((filename != null)
						&& (filename.equals("audio_cache.dat") || filename
								.equals("Podcast39790_cache.dat"))) {

					updateMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
				
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
					) {

				String fromUri = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");

				// Only do this if we are displaying the downloaded item
				if ((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFile())) {

					hideDownloadProgress();					
					updateMenuItems();
					
					// Show downloaded status
					updateStatus(CacheItem.CacheState.DOWNLOADED);

					// A progress of -1 means the service gave no position. The DOWNLOADED state is
					// then stored without one.
					int progress = -1;
					if (fromUri != null) {
						if (cacheService != null) {
							if (playlist != null) {
								if ((audioService != null) && isPlayingCurrentTrack()) {
									progress = audioService.getPosition();
								}

								if (progress != -1) {
									cacheService
											.setProgressState(
													fromUri,
													progress,
													CacheItem.CacheState.DOWNLOADED);									
								} else {
									cacheService.setState(fromUri,
											CacheItem.CacheState.DOWNLOADED);
								}
									
							} // if
						} // if

					}
				} // if

			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");

				// Only do this if we are displaying the deleted item
				if ((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFile())) {					
					// Show the deleted status for a while, then the
					// current state
					showStatusText(context.getString(R.string.status_deleted));

					// Update after 4.5 seconds
					if (handler != null) {
						// After the delay the status falls back to playing, then paused, then the
						// current cache state. The last check needs a bound cache service;
						// otherwise the deleted text stays.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatus(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatus(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										// Check again else just stay on deleted text
										updateStatus(cacheService
												.getCacheState(getCurrentFile()));
									} // if
								} else if (cacheService != null) {
									// Check again else just stay on deleted text
									updateStatus(cacheService
											.getCacheState(getCurrentFile()));
								}

								// Update menu items to reflect change
								updateMenuItems();
							}
						}, 4500L);
					} // if
					
					Toast.makeText(Podcast39790_Episode.this, context.getString(R.string.downloaded_file_deleted),
							   Toast.LENGTH_LONG).show();
				}

			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");

				// Only do this if we are displaying the cancelled item
				if ((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFile())) {
					updateStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				} // if
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {

				String fromUri = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");

				// Only do this if we are displaying the failed item
				if ((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFile())) {

					String error = intent
							.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");

					if ((error != null) && (error.length() > 0)) {
						// Show error:
						showStatusText(context.getString(R.string.error_message, error));
					} else {
						// Show generic error
						updateStatus(CacheItem.CacheState.ERROR);
					} // if

					// Update menu items to reflect change
					updateMenuItems();
				}
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {

				String file = intent
						.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
				if ((file != null) && (file.length() > 0)
						&& file.equals(getCurrentFile())) {

					String value = intent
							.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATUS");
					if (value != null) {
						
						// The STATUS extra must be a CacheState constant name. valueOf throws
						// otherwise.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(value);
						updateStatus(cacheState);						
						updateMenuItems();
					}
				}
			} // if
		} // onReceive

	} // AudioCacheServiceReceiver
}
