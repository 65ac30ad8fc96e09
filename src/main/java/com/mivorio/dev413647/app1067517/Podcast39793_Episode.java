/*
 * Shows one podcast episode from the current playlist and drives its playback and offline
 * download. onStart binds an audio playback service and an audio cache service and registers three
 * local broadcast receivers, for the player, the cache and the file downloader; onStop undoes all
 * of that. The service connections fill in the service references later, so every method checks
 * them for null, and playlist, trackIndex and the bound flags are the shared state each handler
 * reads. The broadcasts, the menus and the play and pause buttons all come back to a few refresh
 * helpers that update the status text, seek bar, buttons and menu items.
 */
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

/*
 * Activity to handle the display and fulfillment of Podcast episodes
 */
public class Podcast39793_Episode extends MivorioActivity {
	
	// Checks whether the parent activity can be reached.
	private static ReachabilityChecker parentChecker = new ReachabilityChecker();
	
	@Override
	protected boolean isParentReachable() {
		// Uses one static checker shared by all instances, with the key "material".
		return parentChecker.isReachable(this, "material");
	}
	
	
	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * -1 means the id has not been looked up yet; onCreate looks it up once through AppInfo.getId,
	 * and showTrack later passes it to AppInfo.getAppName.
	 */
	int analyticsId = -1;
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39793_activity_title);
	}
	
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Index into playlist of the episode on screen, or -1 when none is shown. Only showTrack
	 * assigns it, and only after playlist.getItem returns an item for the index. It is saved under
	 * "Track" so the episode can be shown again after recreation.
	 */
	private int trackIndex = -1;
	
	/**
	 * While true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
	 * false it removes the item from the menu.
	 */
	private boolean showShareAction = true;
	
	/**
	 * Static, so one value is shared by every instance. While it is false the options menu hides
	 * all download items and the context menu leaves out the download entries.
	 */
	private static boolean downloadEnabled;

	/**
	 * Taken from Podcast39793_PlaylistManager.getCurrentPlaylist, or adopted from the audio
	 * service when it connects. It is null until then, which is why every reader checks it first.
	 */
	private Playlist playlist;
	
	// Determines what happens when main playback button is pressed
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	
	/**
	 * audioServiceStarting is set before bindService is called, so a second onStart or play action
	 * does not bind again before onServiceConnected sets audioServiceBound. onStop unbinds when
	 * either flag is set, because a bind was requested even if the connection never arrived.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceStarting;
	/**
	 * These are the same pair of flags for the cache service; audioCacheStarted is set when the
	 * start and bind requests are sent.
	 */
	private boolean audioCacheStarted;
	private boolean audioCacheBound;
	
	/**
	 * Created when the activity is constructed and used to post the delayed status restore after a
	 * cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The toolbar swatch color, stored by onToolbarSwatchReady and also painted as the background
	 * of the controls and the episode header.
	 */
	private int toolbarSwatchColor;
	/**
	 * The starting value is white with alpha 0xDF, which is 223 of 255. It is replaced from the
	 * toolbar theme or from the swatch's text color.
	 */
	private int toolbarTextColor = 0xDFFFFFFF;
	
	// Context menu ids
	final static int DOWNLOAD_AND_PLAY = 11;
	/**
	 * These ids are used only by the context menu. They must stay distinct from one another, since
	 * onContextItemSelected switches on them and addContextMenuItem skips an id that is already
	 * present.
	 */
	final static int DOWNLOAD = 12;
	final static int CANCEL_DOWNLOAD = 13;
	final static int STREAM = 14;
	final static int PLAY = 15;
	final static int PAUSE = 16;
	final static int STOP = 17;
	final static int REWIND = 18;
	final static int DELETE = 19;
	
	// Options menu items whose visibility follows the playback and download state
	private MenuItem gotoCurrentTrackItem;
	/**
	 * These references are filled in onCreateOptionsMenu and stay null until the menu exists, so
	 * each updater checks them before changing visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Looked up lazily by hideDownloadProgress and showDownloadProgress, and then kept.
	 */
	private ProgressBar downloadProgressBar;
	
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
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One instance is kept so that onStop unregisters the receivers from the same manager that
		// onStart registered them with.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast39793_activity_title);
		
		// Inflate the podcast episode controls into their stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up only if not already set, then wired to its click listener. It
        // is registered for the context menu, so a long press opens onCreateContextMenu.
        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);	
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);	
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// Done only once per instance, because the field starts at -1.
		if (analyticsId == -1) {
			analyticsId = AppInfo.getId(this, "com.mivorio.dev413647.app1067517.Podcast39793");
		}

        // Bundle.getInt gives 0 when the "Track" key is missing. The restored index is also shown
        // in onStart, which calls showTrack(trackIndex) once a playlist has been found.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }
        if (playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
            if (intent != null) {
            	int from = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast39793_PlaylistManager.getCurrentPlaylist();
            	showTrack(from);
            }
        }

        // Loads the content ad into its layout; onDelayedAdLoad loads it again later.
        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Color.WHITE acts as a signal meaning take the text color from the toolbar theme; it is
        // not painted as white.
        applyToolbarColor(Color.WHITE);
	}
	
    /**
     * Any color other than Color.WHITE is used directly. With white, the toolbar_theme attribute
     * is resolved, and if that gives 0 (not resolved) the previous toolbarTextColor is kept.
     * SRC_IN tints the play and pause icons: each icon keeps its shape and its pixels take the new
     * color. Each view is looked up fresh and skipped when missing.
     */
    private void applyToolbarColor(int color) {
    	// Without a given color, take the text color from the toolbar theme
    	if (color == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils.getColorValue(ThemeUtils.resolveAttrValue(this, toolbarTheme));
			}
		} else {
    		toolbarTextColor = color;
    	}

    	ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}
		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}

		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}
		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}
    }
    
	/**
	 * A white swatch leaves the backgrounds alone. The text color is always passed on, and a white
	 * textColor is read by applyToolbarColor as a request for the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
    	// Set colors on any additional controls
    	if (color != Color.WHITE) {
    		toolbarSwatchColor = color;
			LinearLayout llMainLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (llMainLayout != null) {
				llMainLayout.setBackgroundColor(toolbarSwatchColor);
			}
			llMainLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (llMainLayout != null) {
				llMainLayout.setBackgroundColor(toolbarSwatchColor);
			}
    	}
    	applyToolbarColor(textColor);
	}
	
	
	@Override
    public void onStart() {
        super.onStart();
        // The playlist is fetched only when none is held yet. A trackIndex that is already known,
        // whether restored or from an earlier start, wins over the TRACK_INDEX extra. An extra of
        // -1 leaves nothing shown.
        if (playlist == null) {
        	playlist = Podcast39793_PlaylistManager.getCurrentPlaylist();
        }
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
        
        // The default play mode is read again on every start, so a change made on the preferences
        // screen applies when the user returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        
		// Binds with the START action and PLAYER_TYPE 2 but does not start the service;
		// BIND_AUTO_CREATE keeps it alive only while bound. Type 2 is the marker the state
		// receiver and the connection use to tell this player's broadcasts and playlist apart from
		// others.
		if (!audioServiceBound && !audioServiceStarting) {
			audioServiceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START",
            		null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }
		
		// The cache service is both started and bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while this activity is bound. If it is still bound
		// instead, its data files are reloaded in the same order that audioCacheConnection uses.
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START",
            		null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			// Reload the cache data
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Podcast39793_cache.dat");
		}

        // Each receiver is built and registered only when its field is null. onStop unregisters it
        // and sets the field back to null, so each start registers exactly one of each.
        if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev413647.app1067517.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioReceiver, filter);
	        }
        }
        
        if (fileDownloaderReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
	        if (fileDownloaderReceiver != null) {
	        	localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
	        }
        }

		if (audioCacheReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
	        }
		}

		// Update display
		refreshPlaybackUi();
    }

    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls in onStart see the new extras. A null playlist
		// from the manager keeps the one already held, and an index of -1 leaves the shown episode
		// unchanged.
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast39793_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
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
        // Asks the cache to save while the service reference is still set, before the unbind below
        // clears it.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
			audioService = null;
		}
		if (audioCacheBound || audioCacheStarted) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		// All three receivers are unregistered and their fields cleared, so onStart registers a
		// fresh set.
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// These cached views are dropped so the next use looks them up again with findViewById. It
		// also ends the seekUpdater chain, which checks seekBar for null.
		statusText = null;
		seekBar = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		// finish() is called before the default back handling runs.
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Reloads the content ad after a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Stores the shown index, read back in onCreate under the same "Track" key.
    	outState.putInt("Track", trackIndex);
    }

    @Override    
    protected void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);
    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		// Keeps the four menu item references that onPrepareOptionsMenu, updateGotoCurrentItem and
		// updateDownloadMenuItems later show and hide.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareAction) {
			// Always show the share action with its icon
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
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// The go to current track item is visible only when the audio service has this same
		// playlist and the playlist's current index is set and differs from the shown track. For
		// example, if episode 2 is shown while the playlist's current index is 5, the item is
		// visible; if episode 5 is shown, it is hidden.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(isOnPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// enabled means the shown item is remote and not yet queued in the cache. Download also
		// needs canDownloadFile, and cancel needs a QUEUED or DOWNLOADING state. Delete is shown
		// for a remote item the cache reports as queued.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
	
			String from = getCurrentFileUri();
					
			AudioItem item = playlist.getItem(trackIndex);
			boolean enabled = item != null && item.isRemote() && !audioCacheService.isQueued(from);

			if (downloadItem != null) {
				downloadItem.setVisible(enabled && canDownloadFile(from));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(enabled && isFileQueuedOrDownloading(from));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isQueued(getCurrentFileUri()));
			}
		} else {
			
			// Hide download menu items.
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
     * Pauses only when the service holds this playlist and is on the shown track. The cache entry
     * is marked PAUSED first, then the PAUSE action is delivered through startService.
     */
    private void pausePlayback() {
        if (audioService != null) {
    		boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
    				&& audioService.currentTrackIndex == trackIndex;
    		if (isPlaying) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
				}
        		final Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PAUSE", null,
        				getApplicationContext(), AudioService.class);
    			startService(intent);
    		}
    	}
    }
    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.rewind:
				// Seeks the service to 0 and zeroes the saved progress of the playlist's current
				// item, which may not be the episode on screen. The seek bar and time text are
				// reset only when the service is on the shown track.
				if (isServiceOnPlaylist()) {
					audioService.seekTo(0);
					// Update seek position in audio cache
					if (audioCacheService != null && playlist != null) {
						AudioItem cItem = playlist.getCurrentItem();
						if (cItem != null) {
							audioCacheService.setProgress(cItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isServicePlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;

			
			// Jumps the screen to the playlist's current index, or shows a toast when there is no
			// current track or no playlist.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
		                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
	
				
			// Stop is sent only when the service holds this playlist.
			case R.id.stop:
		        if (isServiceOnPlaylist()) {
		        	final Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null,
		        			getApplicationContext(), AudioService.class);
					startService(intent);
		        }
				return true;

			
			// Builds the shared text as the episode title, an optional parenthesised part, then
			// the item URI. Example: title "Ep 5", artist "A", no album, and a date that parses
			// gives "Ep 5 (A, <short date>) <uri>"; with only an album it gives "Ep 5 (<album>)
			// <uri>". A date that DateParser cannot parse is left out. With no playlist, the
			// activity title is shared.
			case R.id.share:
				String info = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						String episodeTitle = item2.title;
						String artist = item2.artist;
						String album = item2.album;
						String date = item2.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasArtist || hasAlbum || hasDate) {
							episodeTitle += " (";
							if (hasArtist) {
								episodeTitle += artist;
								if (hasAlbum) {
									episodeTitle += ", " + album;
								}
								if (hasDate) {
									Date iDate = DateParser.parse(date);
							    	if (iDate != null) {
										episodeTitle += ", " + DateUtils.formatDateTime(this, iDate.getTime(), 
												(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							    	}
								}
							} else if (hasAlbum) {
								episodeTitle += album;
								if (hasDate) {
									Date iDate = DateParser.parse(date);
							    	if (iDate != null) {
								        episodeTitle += ", " + DateUtils.formatDateTime(this, iDate.getTime(), 
												(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							    	}
								}
							} else if (hasDate) {
								Date iDate = DateParser.parse(date);
						    	if (iDate != null) {
									episodeTitle += DateUtils.formatDateTime(this, iDate.getTime(),
											(DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						    	}
							}
							episodeTitle += ")";
						}
						info = episodeTitle + " ";
						info += item2.uri;
					}
					title = info;
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is the listening_to string resource formatted with the title built
				// above, sent as plain text through ACTION_SEND.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;
			
			case R.id.download:
				// When the cache service is bound it is called directly. Otherwise a DOWNLOAD
				// intent with FROM_URI and AUTOPLAY false goes through startService, which starts
				// the service if it is not running.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				} else {
					final Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				// Cancel works only while the cache service is bound; this path sends no intent.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
				
			case R.id.delete:
				// This follows the same pattern as download: a direct call when bound, otherwise a
				// DELETE intent carrying FROM_URI.
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUri());
				} else {
					final Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, 
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				// break falls through to the return true after the switch.
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	

	/**
	 * Adding is skipped when the id is already in the menu, so branches that may offer the same
	 * item never produce it twice.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringId);
		}
	}
	
	/**
	 * Outside the header, the menu is built only when both the cache service and the playlist
	 * exist. A local, non-remote or queued file gets play, pause or stop to match the playback
	 * state. A remote file not yet queued gets download, cancel, stream, pause and stop entries,
	 * each chosen from the cache state and the playback state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title); 
		
		if (audioCacheService != null && playlist != null) {

			AudioItem item = playlist.getItem(trackIndex);
			if (item == null || !item.isRemote()
					|| audioCacheService.isQueued(getCurrentFileUri())) {
				if (audioService != null) {
					if (!(isServicePlayingThisTrack() && audioService.isPlaying())) {
						addContextMenuItem(menu, PLAY, R.string.audio_context_menu_play);
					}
					if (isServicePlayingThisTrack() && audioService.isPlaying()) {
						addContextMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
					}
					if (isServicePlayingThisTrack() && (audioService.isPlaying() ||
							audioService.isPaused())) {
						addContextMenuItem(menu, STOP, R.string.audio_context_menu_stop);
					}
				} else {
					// Here audioService is null, so isServicePlayingThisTrack returns false before
					// audioService.isPlaying would be reached, and Play is always added.
					if (!(isServicePlayingThisTrack() && audioService.isPlaying())) {
						addContextMenuItem(menu, PLAY, R.string.audio_context_menu_play);
					}
				}
			} else {
				// Determine which actions are available
				if (downloadEnabled && canDownloadFile(getCurrentFileUri())) {
					addContextMenuItem(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isFileQueuedOrDownloading(getCurrentFileUri())) {
					addContextMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState status = getCacheStatus(getCurrentFileUri());
				// Stream is offered only while the file is in none of the active states; for
				// example, NONE or CANCELLED offer it, and DOWNLOADING does not.
				boolean streamAvailable = !(status == CacheItem.CacheState.STREAMING 
						|| status == CacheItem.CacheState.DOWNLOADING
						|| status == CacheItem.CacheState.DOWNLOADED
						|| status == CacheItem.CacheState.PLAYING
						|| status == CacheItem.CacheState.PAUSED);
				if (streamAvailable) {
					addContextMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
				}
				
				// If audioService is null, isServicePlayingThisTrack returns false first, which
				// keeps these calls from running on it.
				if (isServicePlayingThisTrack() && audioService.isPlaying()) {
					addContextMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
				}
				if (isServicePlayingThisTrack() && (audioService.isPlaying() ||
						audioService.isPaused())) {
					addContextMenuItem(menu, STOP, R.string.audio_context_menu_stop);
				}
			}

			// If there is some progress, offer a rewind option
			if (seekBar != null && seekBar.getProgress() > 0) {
				addContextMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
			}
			
			// Delete is offered for any file the cache reports as queued.
			if (audioCacheService.isQueued(getCurrentFileUri())) {
				addContextMenuItem(menu, DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		PendingIntent pendingIntent;
		int id;
		Intent intent;
		switch (item.getItemId()) {
			case PLAY:
				// PLAY uses the mode from preferences, while STREAM below forces streaming.
				playTrack(playerMode);
				getActivityTitleForAnalytics();
				break;
				
			case STREAM:
				playTrack(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			case DOWNLOAD_AND_PLAY:
				if (playlist == null) {
					break;
				}
				// A new request code from RequestCodes.next() gives each play PendingIntent its
				// own code. The cache service gets it so it can start playback once the download
				// ends. When the service is unbound, the same intent is sent with AUTOPLAY true
				// under AUTOPLAY_INTENT.
				id = 0;
				// Intent used to play the episode once it has been downloaded
				AudioItem cItem = playlist.getItem(trackIndex);
				if (cItem != null) {
					String episodeTitle = cItem.title;
					id = RequestCodes.next();
					pendingIntent = Podcast39793.createPlayPendingIntent(this, playlist, trackIndex, episodeTitle, id);
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileUri(), false, true, pendingIntent);
					} else {
						final Intent dIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						dIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFileUri());
						dIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
						dIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", pendingIntent);
					    startService(dIntent);
					}
					getActivityTitleForAnalytics();
				}
				
				break;
			case DOWNLOAD:
				// This repeats the options menu download: a direct call when bound, otherwise a
				// DOWNLOAD intent with AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
			        startService(intent);
				}
				break;
			case CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			case PAUSE:
				// pausePlayback checks the same condition again before sending PAUSE.
				if (isServicePlayingThisTrack()) {
					pausePlayback();
				}
				break;
				
			case STOP:
		        if (isServiceOnPlaylist()) {
		        	intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null,
		        			getApplicationContext(), AudioService.class);
					startService(intent);
		        }
				break;
			case REWIND:
		        // This repeats the options menu rewind, including zeroing the playlist's current
		        // item rather than the shown one.
		        if (isServiceOnPlaylist()) {
		        	audioService.seekTo(0);
					// Update seek position in audio cache
		        	if (audioCacheService != null && playlist != null) {
							AudioItem cItem2 = playlist.getCurrentItem();
							if (cItem2 != null) {
								audioCacheService.setProgress(cItem2.uri, 0);
							}
					}
		        	if (getSeekBar() != null) {
						if (isServicePlayingThisTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
		        }
				break;
				
			case DELETE:
				// Deletes the cached copy through the bound service, or through a DELETE intent
				// when unbound.
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUri());
				} else {
					intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, 
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	
	 // Broadcast receiver which receives updates for audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A state change counts only if it carries PLAYER_TYPE 2, a current item, a playlist
            // whose current index is the shown track, and an item matching that playlist's current
            // item. Anything else resets the seek bar and shows the play button. Enum.valueOf
            // throws if the state extra is null or not a PlaybackState name.
            if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
            	
        		int type = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);
        		AudioItem item = intent.getParcelableExtra("com.mivorio.dev413647.app1067517.extra.CURRENT_ITEM");

            	// Check if service is playing same track
        		if (type != 2 || playlist == null 
        				|| item == null || (playlist.getCurrentIndex() != trackIndex)
        				|| !(item.isSameItem(playlist.getCurrentItem()))) {
            		resetPlaybackUi();
        			setPlayPauseButtons(false);
            		stopBlinking();			
            	} else {
	       			AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
	       			setPlayPauseButtons(newState == AudioService.PlaybackState.Playing);
	            	if (newState == AudioService.PlaybackState.Playing) {
	            		refreshPlaybackUi();
	                	stopBlinking();
	                	// A NONE cache state is replaced by PLAYING, so an uncached stream still
	                	// shows a status.
	                	setStatus(getCacheStatusOrDefault(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
	            	} else if (newState == AudioService.PlaybackState.Paused) {
	            		startBlinking();
	            		setStatus(CacheItem.CacheState.PAUSED);
	            	} else if (newState == AudioService.PlaybackState.Stopped) {
	                	resetPlaybackUi();
	                	stopBlinking();
	                	setStatus(getCacheStatusOrDefault(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
	            	} else if (newState == AudioService.PlaybackState.Preparing) {
	            		stopBlinking();
	            		// Show buffering while a remote file that is not cached is prepared
						if (playlist != null) {
							AudioItem cItem = playlist.getItem(trackIndex);
							if (cItem != null && cItem.isRemote()) {
								if (audioCacheService == null || !audioCacheService.isQueued(cItem.uri)) {
									String message = getString(R.string.buffering);
									setStatusText(message); 
								}
							}
						}
				    }
	            	// Only Playing can change which track is current, so the go to current track
	            	// item is re-checked then.
	            	if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
	            		updateGotoCurrentItem();
	            	}
            	}
            } else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
            	// Only position updates for the shown file are applied. The value goes to the seek
            	// bar, whose maximum is in milliseconds, to the time text, and to the cache as
            	// saved progress.
            	String filename = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
            	if (isCurrentFile(filename)) {
            		int progress = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);
            		if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatTime(progress));
					}
					// Update seek position in audio cache
					if (audioCacheService != null) {
						audioCacheService.setProgress(filename, progress);
					}
            	}
            } else if ("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Nothing to update
            } else if ("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED".equals(action)) {
				// This local trackIndex hides the field, so the field is reached through
				// Podcast39793_Episode.this. The screen follows the service to a new track only
				// when that track differs and the service holds this playlist.
				int trackIndex = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast39793_Episode.this.trackIndex && isServiceOnPlaylist()) {
					showTrack(trackIndex);
				}
            } else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
            	// ERROR is shown only while the audio service is bound.
            	if (audioService != null) {
            		setStatus(CacheItem.CacheState.ERROR);
            	}
            }
		}
    }
	
    
	/**
	 * playerMode is read at click time, so the mode loaded in the latest onStart applies.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	}
	
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}
	
	
	/*
	 * Tracks the blink state
	 */
	private boolean blinkVisible;
	
	/* 
	 * Blinker handler 
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		// The Runnable does nothing until currentTimeText has been looked up.
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	
	/**
	 * True when the service holds the same playlist, whatever track it is on.
	 */
	private boolean isServiceOnPlaylist() {
		return audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Compares with the playlist's own current index, not with the service's currentTrackIndex.
	 */
	private boolean isCurrentTrackIndex() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	/*
	 * Checks if the service is playing the current track, not
	 * just on the same playlist.
	 */
	private boolean isServicePlayingThisTrack() {
		return audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	
	/**
	 * Without a bound cache service nothing can be downloaded. Otherwise any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows a download, including NONE, STREAMING, PAUSED and
	 * CANCELLED.
	 */
	private boolean canDownloadFile(String fileId) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheState status = audioCacheService.getCacheState(fileId);
		return (status != CacheItem.CacheState.QUEUED
			&& status != CacheItem.CacheState.DOWNLOADING
			&& status != CacheItem.CacheState.DOWNLOADED
			&& status != CacheItem.CacheState.PLAYING);
	}
	
	private boolean isFileDownloading(String fileId) {
		if (audioCacheService == null) {
			return false;
		}
		
		return audioCacheService.getCacheState(fileId) == CacheItem.CacheState.DOWNLOADING;
	}

	
	/**
	 * Used for the cancel entries: true only for QUEUED or DOWNLOADING, and false without a cache
	 * service.
	 */
	private boolean isFileQueuedOrDownloading(String fileId) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheState status = audioCacheService.getCacheState(fileId);
		return status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING;
	}
	
	
	private SeekBar seekBar;
	/**
	 * Looked up lazily and kept; onStop clears it and refreshPlaybackUi always looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns 0 without a seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	
	/**
	 * Nothing happens unless the playlist holds trackIndex. A downloaded or cached item plays at
	 * once. A remote, non-stream-only item plays when queued, streams in STREAM mode, or else is
	 * downloaded with a play PendingIntent. Other items do nothing. Each play sends the seek bar
	 * position as SEEK_TO, so playback resumes where the bar is.
	 */
	private void playTrack(PlaybackMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
				// Load the requested playlist into the service.
				if (audioService != null) {
					// The bound service gets this playlist, player type 2 and autoplay before the
					// PLAY intent names the track index within it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
					
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					// If locally available, play; else play from cache, stream, or download
					if (item.isDownloaded() || item.isCached()) {
						final Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
						int startSeekPos = getSeekProgress();
						intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", startSeekPos);
						// Flag as last played file
						if (audioCacheService != null) {
					    	audioCacheService.setProgress(item.uri, startSeekPos);
						}
						// PLAYING is shown at once, before the service confirms; the state
						// broadcast corrects it later.
						setStatus(CacheItem.CacheState.PLAYING);
						startAndBindAudioService(intent);
					// Remote file: play from the cache, stream, or download first
					} else if (!item.isStreamOnly() && item.isRemote()) {
						if (audioCacheService != null) {
							// Once the cache has the file, the status shows STREAMING only if the
							// service is already streaming this same file, and PLAYING otherwise.
							if (audioCacheService.isQueued(item.uri)) {
								final Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
								int startSeekPos = getSeekProgress();
								intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", startSeekPos);
								// Flag as last played file
								audioCacheService.setProgress(item.uri, startSeekPos);
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) 
										&& audioService.isStreaming()) {
									setStatus(CacheItem.CacheState.STREAMING);	
								} else {
									setStatus(CacheItem.CacheState.PLAYING);
								}
								startAndBindAudioService(intent);
							// Stream if requested
							} else if (mode == PlaybackMode.STREAM) {
								final Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
								int startSeekPos = getSeekProgress();
								intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", startSeekPos);
								// Flag as last played file
								audioCacheService.setProgress(item.uri, startSeekPos);
								// The reverse of the queued case: PLAYING only if the service is
								// already playing this file locally, and STREAMING otherwise.
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) 
										&& audioService.isPlayingLocal()) {
									setStatus(CacheItem.CacheState.PLAYING);
								} else {
									setStatus(CacheItem.CacheState.STREAMING);
								}
								startAndBindAudioService(intent);
							// Otherwise download the file and play it afterward
							} else if (canDownloadFile(item.uri)) {
								// The play PendingIntent, as Download and play sends it, plays it once the download
								// finishes. The start position is stored in the cache first.
								String filename = item.uri;								
								// Needs a non-empty URI and available storage. The seek position
								// is saved first so the PendingIntent playback can resume from it,
								// and a false return from downloadFile shows a toast.
								if (filename != null && filename.length() > 0) {
									if (NetworkSettings.isStorageAvailable()) {
										// Store seek pos in cache
										audioCacheService.setProgress(item.uri, getSeekProgress());
										if (!audioCacheService.downloadFile(filename, false, true, Podcast39793.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
											Toast.makeText(this, R.string.error_unable_to_start_download, 
													Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, 
												Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							// Remote items cannot be played through this path while the cache
							// service is unbound.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
		}
	}


	/**
	 * Returns "" when there is no item. isCurrentFile and the receivers reject empty names, so
	 * such a screen matches no broadcast.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private boolean isCurrentFile(String fileId) {
		return (fileId != null && fileId.length() > 0 && fileId.equals(getCurrentFileUri()));
	}

	private TextView statusText;
	
	private CacheItem.CacheState getCacheStatus(String fileId) {
		if (audioCacheService != null) {
			return audioCacheService.getCacheState(fileId);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its getDisplayText string. The
	 * view is cached after the first lookup and cleared in onStop.
	 */
	private void setStatus(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = ((TextView)findViewById(R.id.status_text));
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED 
					|| status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				String message = status.getDisplayText(this);
				statusText.setText(message);
			}
		}
	}

	
	/**
	 * Used for free text such as buffering, deleted, errors and download progress, as opposed to
	 * setStatus's state strings.
	 */
	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = ((TextView)findViewById(R.id.status_text));
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	
	private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
        	downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);	
		}
	}
	
	
	/**
	 * The bar hides itself once progress reaches max. For example, 50 of 100 is visible and 100 of
	 * 100 is GONE.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgressBar == null) {
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setMax(max);
			downloadProgressBar.setProgress(progress);
			downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}
	
	
	/**
	 * An index with no item is ignored, leaving trackIndex and the screen as they were. A
	 * parseable date is shown relative to now in abbreviated form; an unparseable one is shown as
	 * stored text.
	 */
	private void showTrack(int from) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(from);
			if (item != null) {
				// Save the last track index.
				trackIndex = from;

				String title = item.title;
				String description = item.description;
		        String date = "";
		        if (item.date != null && item.date.length() > 0) {
		        	Date iDate = DateParser.parse(item.date);
		        	Date now = new Date();
		        	if (iDate != null) {
		        		date = DateUtils.getRelativeTimeSpanString(iDate.getTime(),
		        				now.getTime(), DateUtils.MINUTE_IN_MILLIS, 
		        				(DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
		        	} else {
		        		date = item.date;
		        	}
		        }
		        TextView titleText = (TextView)findViewById(R.id.title_text);
		        if (titleText != null) {
		    		titleText.setText(title);
		        }

		        TextView trackText = (TextView)findViewById(R.id.track_text);
		        if (trackIndex != -1 && playlist != null) {
	        		// The position is 1-based, so index 0 in a 12 episode playlist is formatted
	        		// through x_of_y with 1 and 12.
	        		String trackString = getString(R.string.x_of_y, trackIndex+1, playlist.size());
	        		if (trackText != null) {
					trackText.setText(trackString);
					trackText.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (trackText != null) {
	        			trackText.setVisibility(View.GONE);
	        		}
	        	}
	            
		        TextView dateText = (TextView)findViewById(R.id.date_text);
		        if (date != null && date.length() > 0) {
		        	if (dateText != null) {
		        		dateText.setText(date);
		        		dateText.setVisibility(View.VISIBLE);
		        	}
		        } else {
		        	if (dateText != null) {
		        		dateText.setVisibility(View.GONE);
		        	}
		        }
	        	
	            TextView descriptionText = (TextView)findViewById(R.id.description_text);
	            if (descriptionText != null) {
	            	if (description != null) {
		            	descriptionText.setText(description);  
	            	} else {
		            	descriptionText.setText(getString(R.string.no_description));
	            	}
	            }
	            
				// artistsText starts empty, so the else branch runs and the artist heading, line
				// and text are hidden.
				String artistsText = "";
				TextView labeltv = (TextView)findViewById(R.id.artist_heading);
				View tv = (View)findViewById(R.id.artist_line);
				TextView textView = (TextView)findViewById(R.id.artist_text);
				if (artistsText != null && artistsText.length() > 0) {
					if (labeltv != null) {
						labeltv.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(artistsText);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labeltv != null) {
						labeltv.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

	            // Update download status for current track
				updateStatusForFile(item.uri);
				
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
		            hideDownloadProgress();
				}

				updateSeekProgressForFile(item.uri);
				
				if (item.duration > 0) {
					String text = TimeFormatter.formatDuration(item.duration);
					setTotalTimeText(text);
					
					if (getSeekBar() != null) {
						// item.duration is in seconds and the seek bar works in milliseconds: 1800
						// s becomes 1,800,000. An int overflows once the duration passes 2,147,483
						// s, about 596 hours.
						int lengthMs = item.duration * 1000;
						seekBar.setMax(lengthMs);
					}
			    }
	        	
				// Enable download options
				updateGotoCurrentItem();
				updateDownloadMenuItems();
				syncWithAudioService();
				
				getActivityTitleForAnalytics();
				String title2 = "Podcast (" + AppInfo.getAppName(this, analyticsId) + ")";
			}
		}
	}
	
	
	/**
	 * setVisible and the menu rebuild are done only when visibility actually changes, so repeated
	 * state broadcasts do not rebuild the menu each time.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean show = (audioService != null 
					&& trackIndex != -1 
					&& isServiceOnPlaylist()
					&& !isCurrentTrackIndex());
			if (visible != show) {
				gotoCurrentTrackItem.setVisible(show);
				supportInvalidateOptionsMenu();
			}
		}
	}
	

	/**
	 * Applies the same rules as onPrepareOptionsMenu, except that cancel here needs a DOWNLOADING
	 * state. Changes are gathered in updated so the menu is invalidated at most once.
	 */
	private void updateDownloadMenuItems() {
		boolean updated = false;
		if (audioCacheService != null && playlist != null) {
			String from = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean enabled = item != null && item.isRemote() && !audioCacheService.isQueued(from);

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean show = enabled && canDownloadFile(from);
				if (visible != show) {
					downloadItem.setVisible(show);
					updated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean show = enabled && isFileDownloading(from);
				if (visible != show) {
					cancelDownloadItem.setVisible(show);
					updated = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean show = item != null && item.isRemote() && audioCacheService.isQueued(getCurrentFileUri());
				if (visible != show) {
					deleteItem.setVisible(show);
					updated = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updated = true;
			}
		}
		if (updated)  {
			supportInvalidateOptionsMenu();
		}
	}

	
	
	// Get cached status, if available, or specified default otherwise
	private CacheItem.CacheState getCacheStatusOrDefault(String fileId, 
			CacheItem.CacheState defaultStatus) {
		// NONE, either from the cache or because no cache service is bound, means unknown and
		// gives the default. For example, a stream with no cache entry shows PLAYING.
		CacheItem.CacheState status = 
				(audioCacheService != null ? audioCacheService.getCacheState(fileId) :
					CacheItem.CacheState.NONE);

			if (status == CacheItem.CacheState.NONE) {
				status = defaultStatus;
			}
			return status;
	}
	
	
	/**
	 * Reads the state straight from the service instead of waiting for a broadcast, and handles
	 * each state the way the STATE_CHANGED branch does. showTrack calls it so a newly shown
	 * episode reflects playback at once.
	 */
	private void syncWithAudioService() {
		if (audioService != null) {
            // Show current status
            setPlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
               	refreshPlaybackUi();
            	stopBlinking();
            	setStatus(getCacheStatusOrDefault(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
           		startBlinking();
           		setStatus(CacheItem.CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
               	resetPlaybackUi();
               	stopBlinking();
               	setStatus(getCacheStatusOrDefault(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
            	stopBlinking();
				if (playlist != null) {
					AudioItem cItem = playlist.getItem(trackIndex);
					if (cItem != null && cItem.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isQueued(cItem.uri)) {
							String message = getString(R.string.buffering);
							setStatusText(message); 
						}
					}
				}
			}
        }
	}
	
	
	private void updateStatusForFile(String fileId) {
	    // Show status for file
		if (audioCacheService != null) {
        	// Does nothing while the cache service is unbound; audioCacheConnection later calls
        	// updateStatusForAll.
        	CacheItem.CacheState newStatus = audioCacheService.getCacheState(fileId);
        	setStatus(newStatus);
		}
	}
	
	private void updateSeekProgressForFile(String fileId) {
		if (audioCacheService != null) {
			// Update seek progress, if any
	        int newProgress = audioCacheService.getProgress(fileId);
			// Only positive saved progress is applied; 0 leaves the bar as it is.
			if (newProgress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(newProgress);
					setCurrentTimeText(TimeFormatter.formatTime(newProgress));
				}
			}
		}
	}
	
	
	/**
	 * The seek bar and current time go to zero, but the total time text is left alone.
	 */
	private void resetPlaybackUi() {
		// Reset seek bar position.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
    	setCurrentTimeText("0:00");
	}
	
	
	/**
	 * The seek bar is always looked up again, since onStop clears it. When the service is prepared
	 * and on this track, max, position and total come from it. Otherwise the cache's saved
	 * progress is shown. Nothing runs until audioService is bound.
	 */
	private void refreshPlaybackUi() {
		// Update seek position
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
	        
			boolean isServicePlayingThisTrack = playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				
			if (audioService.isPrepared() && isServicePlayingThisTrack) {
	        	seekBar.setMax(audioService.getDuration());
				// Update the progress and the timer text positions
	        	
	        	int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					String text = TimeFormatter.formatTime(position);
					setCurrentTimeText(text);
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
	        	int duration = audioService.getDuration();
	        	if (duration > 0) {
	        		String text = TimeFormatter.formatTime(duration);
	        		setTotalTimeText(text);
	        	} else {
	        		setTotalTimeText("0:00");
	        	}
	        	
	        	// Starts the one-second seekUpdater chain only while playing.
	        	if (audioService.isPlaying()) {
	        		// Update position via periodic refresh if playing
	        		seekBar.postDelayed(seekUpdater, 1000);
	        	}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				// Show saved progress, if available
				if (audioCacheService != null && item != null) {
					int saved = audioCacheService.getProgress(item.uri);
					if (saved > 0) {
						seekBar.setProgress(saved);
						String text = TimeFormatter.formatTime(saved);
						setCurrentTimeText(text);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the old one on each call. User drags seek the service only
			// when it is on this track, but the time text and the cached progress always follow
			// the drag.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						
						// Update display of current time
						setCurrentTimeText(TimeFormatter.formatTime(progress));
						
						// Update seek position in audio cache
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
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
			
			// The pause button is shown only if the service is playing this very track.
			boolean isServicePlaying = audioService != null &&
					audioService.isPlaying() && isServicePlayingThisTrack;
			
			setPlayPauseButtons(isServicePlaying);
		}
	}

	
	/**
	 * Reposts itself every 1000 ms while the service is playing. It stops after a pause or stop,
	 * or once onStop sets seekBar to null. Position 0 or below shows 0:00.
	 */
	private Runnable seekUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isServicePlayingThisTrack = playlist != null && 
							playlist.isSamePlaylist(audioService.getPlaylist())
							&& audioService.currentTrackIndex == trackIndex;
					if (isServicePlayingThisTrack) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							String text = TimeFormatter.formatTime(position);
							setCurrentTimeText(text);
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};		
	
	

	private ImageButton playButton, pauseButton;
	private View buttonsView;

	private TextView currentTimeText, totalTimeText;
	
	/*
	 * Sets the visibility of the play and pause buttons
	 * and their click listeners.
	 */
	private void setPlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);	
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);	
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);	
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText= (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	
	/**
	 * startService makes the service outlive the binding. A bind is made only when not yet bound;
	 * when already bound, the UI is refreshed at once, since no onServiceConnected will follow.
	 */
	private void startAndBindAudioService(Intent intent) {
		// Start the service, then bind to it unless already bound
		startService(intent);
		if (!audioServiceBound) {
			audioServiceStarting = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}
	
	
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	
	/**
	 * Needs currentTimeText to be known. After stopping the blinker it makes the text visible, so
	 * it never stays hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service object comes from the binder's serviceReference. If that yields null the
			// connection is left unmarked, but audioServiceStarting stays set, so onStop still
			// unbinds.
			ServiceBinder binder = (ServiceBinder)service;
	        audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			// Update display
			refreshPlaybackUi();
			
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist(); 
				// An empty service takes this playlist. A different playlist is replaced only when
				// it is not preparing, playing or paused, so another screen's active playback is
				// not cut. The same playlist is adopted from the service, so both share one
				// object.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no playlist yet, so give it this one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (!playlist.isSamePlaylist(servicePlaylist)) {
					if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
							|| servicePlaylist.playbackState == AudioService.PlaybackState.Playing
							|| servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
						// Leave the active playlist in place
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				} else {
					playlist = servicePlaylist;
				}
				supportInvalidateOptionsMenu();
				// Restarts blinking when the service is paused on this screen's current item,
				// which a state broadcast missed while unbound would otherwise leave off.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameItem(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
					
				}
				
			} else {
				// With no playlist set up, take the service playlist if it belongs
				// to this activity and show its current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the activity takes the service's playlist only if
				// it is type 2 and names this class, exactly or through classNameFragment. It then
				// shows that playlist's current track.
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className2 = getClass().getName();
					if (className2.equals(servicePlaylist.activityClassName) 
							|| className2.contains(servicePlaylist.classNameFragment)) {
		    			playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag and reference are cleared; the starting flag keeps the unbind in
			// onStop in step.
			audioServiceBound = false;
			audioService = null;
		}
		
	};
	
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service object from the binder.
			ServiceBinder binder = (ServiceBinder)service;
			// audioCacheBound is set even when the reference yields null, so onStop still unbinds.
			// setCurrentFile comes before loadIfNotMissing, then the screen is refreshed from the
			// loaded data.
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				// Ensure audio cache data loaded
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadIfNotMissing("Podcast39793_cache.dat");
				updateStatusForAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			audioCacheService = null;
		}

	};

	
	/**
	 * Refreshes status, seek position and download menu items from the cache. Saved progress is
	 * not applied while the service plays this track, since the live position from
	 * refreshPlaybackUi is newer.
	 */
	private void updateStatusForAll() {
		// Show status for file
		if (audioCacheService != null) {
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
	        	if (item != null) {
					CacheItem.CacheState status = audioCacheService.getCacheState(item.uri);
					setStatus(status);
					
					// Show saved seek progress unless the service is playing this track
					if (audioService != null) {
						boolean isServicePlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) 
								&& audioService.currentTrackIndex == trackIndex;
						if (!isServicePlayingThisTrack) {
							updateSeekProgressForFile(item.uri);
						}
					} else {
						updateSeekProgressForFile(item.uri);
					}
	        	}
				updateDownloadMenuItems();
			}
		}
	}

	
	// Stores the status in the audio cache, with the playback position when available
	private void updateCacheStatus(String fileId, CacheItem.CacheState status) {
		if (fileId != null && audioCacheService != null && playlist != null) {
			int position;
			if (isServicePlayingThisTrack()) {
				position = audioService.getPosition();
			} else {
				position = -1;
			}
			// -1 means the service is not bound or not on this track, and then only the status is
			// stored.
			if (position != -1) {
				audioCacheService.setProgressState(fileId, position, status);
			} else {
				audioCacheService.setState(fileId, status);
			}
		}
	}

	
	/*
	 * AudioCacheService receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED counts only for the two cache files loaded in onStart and
            // audioCacheConnection; other files are ignored.
            if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
            	if (filename != null 
            			&& (filename.equals("audio_cache.dat")
            					|| filename.equals("Podcast39793_cache.dat"))) {
            		updateDownloadMenuItems();
            	}
            	
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING".equals(action)) {
          		String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
           		// Every per-file action below acts only when FROM_URI is non-empty and equals the
           		// shown episode's URI.
           		if (fromUri != null && fromUri.length() > 0 
           				&& fromUri.equals(getCurrentFileUri())) {
           			updateDownloadMenuItems();
           		}
           		
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action)) {
           		String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
           		if (fromUri != null && fromUri.length() > 0
           				&& fromUri.equals(getCurrentFileUri())) {
           			hideDownloadProgress();
           			updateDownloadMenuItems();
           			setStatus(CacheItem.CacheState.DOWNLOADED);
           			// DOWNLOADED is written back through updateCacheStatus, which also records the
           			// live position when the service is on this track.
           			updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
           		}

        	} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
           		if (fromUri != null && fromUri.length() > 0 
           				&& fromUri.equals(getCurrentFileUri())) {
           			hideDownloadProgress();
           			updateDownloadMenuItems();
	            	setStatus(CacheItem.CacheState.DOWNLOADED);
	            	updateCacheStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
        		}

            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action)) {
           		final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
           		if (fromUri != null && fromUri.length() > 0 
           				&& fromUri.equals(getCurrentFileUri())) {
           			// Show status message on screen, then a few seconds later, update to saved
           			// status (playing, paused, or stopped)
           			setStatusText(context.getString(R.string.status_deleted));
          			if (handler != null) {
           				Runnable deletedMessageRemover = new Runnable() {
           					@Override
           					public void run() {
           						if (audioService != null) {
           							if (audioService.isPlaying()) {
           								// playing
           								setStatus(CacheItem.CacheState.PLAYING);
           							} else if (audioService.isPaused()) {
           								//paused
           								setStatus(CacheItem.CacheState.PAUSED);
           							} else if (audioCacheService != null) {
           								// stopped
           								setStatus(audioCacheService.getCacheState(getCurrentFileUri()));
           							}
           						} else if (audioCacheService != null) {
           							setStatus(audioCacheService.getCacheState(getCurrentFileUri()));
   								}
           						updateDownloadMenuItems();
           					}
           				};
           				handler.postDelayed(deletedMessageRemover, 4500);
           			}
           			Toast.makeText(Podcast39793_Episode.this, 
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
           		}
	        } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED".equals(action)) {
           		final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
           		if (fromUri != null && fromUri.length() > 0 
           				&& fromUri.equals(getCurrentFileUri())) {
					setStatus(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
            		
			} else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
           		if (fromUri != null && fromUri.length() > 0 
           				&& fromUri.equals(getCurrentFileUri())) {
           			String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown through the error_message format;
					// otherwise the generic ERROR state text is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusText(message); 
					} else {
						setStatus(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
           		
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
           		String filename = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
           		if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
           			String statusName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATUS"); 
           			if (statusName != null) {
	   	           		// Enum.valueOf throws if STATUS is not a CacheState name.
	   	           		CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName); 
	   					setStatus(status);
						updateDownloadMenuItems();
           			}
           		}
			}
		}
		
	}
	
	
	/*
	 * FileDownloader receiver
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS".equals(action)) {
           		String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
           		// Acts only for the shown file. PROGRESS_BYTES and TOTAL_BYTES default to 0. With
           		// a known total, the text shows "x of y" and both byte counts pass through
           		// TimeFormatter.toProgressUnits so the bar's max and progress share one unit. With
           		// a total of 0, only the bytes so far are shown and the bar is left as is.
           		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
		       		long progress = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.PROGRESS_BYTES", 0);
		       		long totalBytes = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.TOTAL_BYTES", 0);
		       		
		       		if (totalBytes > 0) {
		       			setStatusText(TimeFormatter.formatProgress(context, progress, totalBytes, 
		       					context.getString(R.string.downloading_x_of_y_bytesize)));
		       			showDownloadProgress(TimeFormatter.toProgressUnits(progress),
		       					TimeFormatter.toProgressUnits(totalBytes));
		       		} else {
		       			setStatusText(TimeFormatter.formatBytes(context, progress, 
		       					context.getString(R.string.downloading_x_bytesize)));
		       		}
		       		
			        // Update download option states
		       		updateDownloadMenuItems();
           		}
	       		
			} else if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED".equals(action)) {
           		final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
           		if (fromUri != null && fromUri.length() > 0 
           				&& fromUri.equals(getCurrentFileUri())) {
					// A cancel hides the progress bar, since no further PROGRESS will come for
					// this download.
					setStatus(CacheItem.CacheState.CANCELLED);
	           		hideDownloadProgress();
					updateDownloadMenuItems();
           		}
           		
			} else if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR".equals(action)) { 
           		String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
           		if (fromUri != null && fromUri.length() > 0 
           				&& fromUri.equals(getCurrentFileUri())) {
	           		String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
					// Errors are shown the same way as cache errors, and the progress bar is
					// hidden as well.
					if (errorMessage != null && errorMessage.length() > 0) {
						String message = context.getString(R.string.error_message, errorMessage);
						setStatusText(message); 
					} else {
						setStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
           		}
			}   				
		}
	}	
}
