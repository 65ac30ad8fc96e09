/*
 * Shows one podcast episode from a shared playlist, with its title, relative date, description and
 * "x of y" position, and lets the user play, pause, seek, download, cancel, delete or share it.
 * onStart binds to two services and onStop unbinds them. The audio service holds the active
 * playlist and reports playback. The cache service records download state and saved progress per
 * URL. Three local broadcast receivers, registered in onStart and removed in onStop, update the
 * status text, seek bar, progress bar and menu items, but only for broadcasts whose URL equals
 * getCurrentUrl(). trackIndex selects the shown item, showTrack redraws the screen for it, and the
 * index is saved and restored across activity recreation.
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

import java.util.Date;

/**
 * Player type 2 is what this activity writes into the audio service and its start intents, and
 * STATE_CHANGED broadcasts must carry that value before they touch these controls.
 */
public class Podcast39794_Episode
  extends MivorioActivity {

  /**
   * Handles cache service broadcasts. LOADED is checked by file name and STATUS_CHANGE by its FILE
   * extra. Every other action is checked by FROM_URI. A missing or empty URI never matches, so
   * these broadcasts do nothing while no item is shown and getCurrentUrl() returns "".
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
        if (filename != null) {
          // These are the two names the cache connection selects and loads. Loading either one can
          // change an item's cached state, so the download, cancel and delete items are
          // recomputed.
          if (filename.equals("audio_cache.dat") || filename.equals("Podcast39794_cache.dat")) {
            updateDownloadMenuItems();
          }
        }
      } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
        // While a download runs, only menu visibility changes here. FileDownloaderReceiver fills
        // in the byte counts and the progress bar.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          // The progress bar is hidden before the menu update so that a finished download leaves
          // no stale bar behind.
          hideDownloadProgress();
          updateDownloadMenuItems();
          setStatus(CacheItem.CacheState.DOWNLOADED);
          // Marks the item DOWNLOADED. When the audio service is on this track and reports a
          // position, the position is kept with it; -1 means there is no position, so only the
          // state is set.
          if (cacheService != null && playlist != null) {
            int position = isTrackPlaying() ? audioService.getPosition() : -1;
            if (position != -1) {
              cacheService.setProgressState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
            } else {
              cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
            }
          }
        }
      } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          // For 4500 ms the deleted text stays in place. After that the runnable reads the
          // services as they are at that moment: a playing or paused audio service wins over the
          // cache state. If both services are null by then, only the menu items are refreshed.
          setStatusText(context.getString(R.string.status_deleted));
          if (uiHandler != null) {
            uiHandler.postDelayed(new Runnable() {
              public void run () {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatus(CacheItem.CacheState.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatus(CacheItem.CacheState.PAUSED);
                  } else if (cacheService != null) {
                    setStatus(cacheService.getCacheState(getCurrentUrl()));
                  }
                } else if (cacheService != null) {
                  setStatus(cacheService.getCacheState(getCurrentUrl()));
                }
                updateDownloadMenuItems();
              }
            }, 4500);
          }
          // The toast appears at once, independent of the delayed status refresh above.
          Toast.makeText(Podcast39794_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          setStatus(CacheItem.CacheState.CANCELLED);
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          // A non-empty ERROR_MESSAGE is shown inside the error_message format. Otherwise the
          // generic ERROR state text is shown.
          String error = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0) {
            setStatusText(context.getString(R.string.error_message, error));
          } else {
            setStatus(CacheItem.CacheState.ERROR);
          }
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // This action names the item in the FILE extra, not in FROM_URI, and compares it the same
        // way with the shown URL.
        String filename = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
        if (filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
          String stateId = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATUS");
          if (stateId != null) {
            // STATUS must be the exact name of a CacheState constant. valueOf throws
            // IllegalArgumentException for any other string.
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateId);
            setStatus(state);
            updateDownloadMenuItems();
          }
        }
      }
    }
  }

  /**
   * Handles audio service broadcasts. Only STATE_CHANGED and POSITION_CHANGED move the seek bar
   * and time, and TRACK_CHANGED can switch the shown episode.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev413647.app1067517.extra.CURRENT_ITEM");
        // A state change is applied only when it comes from player type 2, the playlist's current
        // index is the shown track, and the broadcast item equals the playlist's current item. Any
        // other state change resets the bar and shows the play button, because this screen's track
        // is not the one playing.
        if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
          // STATE must name a PlaybackState constant. A null or unknown value makes valueOf throw.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
          if (playbackState == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startBlinking();
            // resolveState prefers the cache's recorded state. A STREAMING item keeps showing
            // STREAMING while playing, and PLAYING appears only when the cache reports NONE or
            // there is no cache service.
            setStatus(resolveState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatus(CacheItem.CacheState.PAUSED);
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            // When playback stops the position goes back to 0:00. The blinker is restarted so the
            // time flashes, the same as in the other non-paused states.
            resetSeekBar();
            startBlinking();
            setStatus(resolveState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
            // "Buffering" text appears only for a remote item that the cache service does not list
            // as queued. For other items the status line keeps its previous text.
            startBlinking();
            if (playlist != null) {
              AudioItem moduleItem = playlist.getItem(trackIndex);
              if (moduleItem != null) {
                if (moduleItem.isRemote()) {
                  if (cacheService == null || !cacheService.isQueued(moduleItem.uri)) {
                    setStatusText(getString(R.string.buffering));
                  }
                }
              }
            }
          }
          // The go-to-current item can change only once a track is actually playing, so it is
          // recomputed only for Playing.
          if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) updateGotoItemVisibility();
        } else {
          resetSeekBar();
          updatePlayPauseButtons(false);
          startBlinking();
        }
      } else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
        // Positions are applied only for the shown URL. Each one is also stored in the cache
        // service, which is where updateProgressFor and refreshPlaybackUi read the resume point
        // after a restart.
        if (isCurrentUrl(filename)) {
          int position = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);
          // getSeekBar() finds the view again after onStop has cleared the seekBar field.
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          if (cacheService != null) {
            cacheService.setProgress(filename, position);
          }
        }
      } else if ("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Nothing to update for the now playing text
      } else if ("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED".equals(action)) {
        int newIndex = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", -1);
        // A missing TRACK_INDEX reads as -1. The screen follows the service to its new track only
        // while the service holds this same playlist.
        if (newIndex != trackIndex && isPlaylistActive()) {
          showTrack(newIndex);
        }
      } else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
        // The error text is shown only while the audio service is bound. A late broadcast after
        // unbinding is ignored.
        if (audioService != null) {
          setStatus(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  /**
   * Handles downloader broadcasts for the shown URL: byte progress, cancellation and errors.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive (Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          long progressBytes = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.TOTAL_BYTES", 0);
          // With a known total, the text reads "x of y" and both byte counts go through the same
          // toProgressUnits conversion before the int-based ProgressBar gets them. With a total of
          // 0, only the bytes received so far are shown.
          if (totalBytes > 0) {
            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            int progress = TimeFormatter.toProgressUnits(progressBytes);
            int total = TimeFormatter.toProgressUnits(totalBytes);
            if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            if (downloadProgress != null) {
              downloadProgress.setMax(total);
              downloadProgress.setProgress(progress);
              // The bar hides itself once progress reaches the total. For example, 40 of 40 units
              // sets it to GONE even before DOWNLOADED arrives.
              downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
            }
          } else {
            setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
          }
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          setStatus(CacheItem.CacheState.CANCELLED);
          hideDownloadProgress();
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
          String error = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0) {
            setStatusText(context.getString(R.string.error_message, error));
          } else {
            setStatus(CacheItem.CacheState.ERROR);
          }
          hideDownloadProgress();
          updateDownloadMenuItems();
        }
      }
    }
  }

  /**
   * Static, so every instance of this activity shares one checker. isParentReachable asks it with
   * the key "material".
   */
  static private MivorioActivity.ReachabilityChecker reachabilityChecker = new ReachabilityChecker();
  /**
   * Static and private. onPrepareOptionsMenu and onCreateContextMenu check it before they show the
   * download entries.
   */
  static private boolean downloadEnabled = false;

  /**
   * -1 means the variant has not been looked up yet. onCreate then fills it from AppInfo, and
   * showTrack passes it to AppInfo.getAppName.
   */
  int appVariant = -1;
  private Playlist playlist;
  /**
   * -1 means no track is shown yet. showTrack sets it only after the playlist returns an item for
   * the index.
   */
  private int trackIndex = -1;
  /**
   * The menu item fields stay null until onCreateOptionsMenu runs. Every visibility update checks
   * for null and skips the missing ones.
   */
  private MenuItem gotoCurrentItem;
  private boolean shareEnabled = true;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  /**
   * Starts as STREAM and is replaced in each onStart by the stored preference. Play taps and
   * context item 15 use it, while context item 14 always streams.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  /**
   * Created on the main thread with the activity, so the delayed status refresh after DELETED runs
   * on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  private int backgroundColor;
  /**
   * The default text color. applyTextColors replaces it from the toolbar theme or from the palette
   * color it is given.
   */
  private int textColor = 0xdfffffff;
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  private TextView timeTotalView;
  private TextView timeCurrentView;
  private SeekBar seekBar;
  private AudioService audioService;
  /**
   * audioBindPending is set before bindService returns, so a second onStart does not bind again
   * before onServiceConnected arrives. onStop unbinds when either flag is set.
   */
  private boolean audioBound;
  private boolean audioBindPending;
  /**
   * Links the bound audio service with this screen's playlist in both directions. If this screen
   * already has a playlist, the playlist is shared with or handed to the service. If it has none
   * yet, the screen takes the service's playlist.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    public void onServiceConnected (ComponentName name, IBinder binder) {
      // The binder carries a reference whose get() can return null. In that case audioBound stays
      // false and nothing else happens.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      if (audioService == null) return;

      audioBound = true;
      refreshPlaybackUi();
      if (playlist != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        // A service with an empty playlist simply takes this screen's playlist and player type.
        if (currentPlaylist == null || currentPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else {
          if (playlist.isSamePlaylist(currentPlaylist)) {
            // Adopting the service's own Playlist object keeps getCurrentIndex() here in step with
            // what the service actually plays.
            playlist = currentPlaylist;
          } else {
            // A different playlist that is preparing, playing or paused keeps its place. Only an
            // idle service is handed this screen's playlist.
            if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing || currentPlaylist.playbackState == AudioService.PlaybackState.Playing || currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
              // Leave what is playing alone
            } else {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        }
        // Rebuilds the options menu now that the service is known, so onPrepareOptionsMenu can
        // decide whether to show go-to-current.
        supportInvalidateOptionsMenu();

        // When the service is paused on this very track and item, the blinking stops so the paused
        // position stays visible.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
          AudioItem playlistItem = playlist.getCurrentItem();
          if (playlistItem != null) {
              AudioItem audioItem = audioService.getCurrentItem();
              if (playlistItem.isSameItem(audioItem)) stopBlinking();
          }
        }
      } else {
        Playlist currentPlaylist = audioService.getPlaylist();
        // Without a playlist of its own, this screen adopts the service's playlist only if it
        // belongs to player type 2. Its activityClassName must equal this class name, or this
        // class name must contain its classNameFragment.
        if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
          String ename = Podcast39794_Episode.this.getClass().getName();
          if (ename.equals(currentPlaylist.activityClassName) || ename.contains(currentPlaylist.classNameFragment)) {
            playlist = currentPlaylist;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    public void onServiceDisconnected (ComponentName name) {
      audioBound = false;
      audioService = null;
    }
  };
  private View buttonsView;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private AudioCacheServiceReceiver cacheServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  /**
   * cacheServiceStarted is set in onStart when the start and bind calls are made. onStop clears it
   * together with the bound flag.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private boolean cacheServiceStarted;
  /**
   * Once connected, the cache service selects its data files. The screen then takes the shown
   * item's state, its saved progress and its menu items from the cache service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public void onServiceConnected (ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      if (cacheService != null) {
        // The same two calls are repeated in onStart when the service is already bound. This
        // switches the service back to these files each time the screen starts.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.loadIfNotMissing("Podcast39794_cache.dat");
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            updateStatusFor(currentItem.uri);
            boolean isCurrent = false;
            if (audioService != null) {
              // When the audio service is on this track, refreshPlaybackUi supplies the live
              // position. The saved cache progress is applied only when it is not.
              isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            }
            if (!isCurrent) updateProgressFor(currentItem.uri);
          }
          updateDownloadMenuItems();
        }
      }
    }

    public void onServiceDisconnected (ComponentName name) {
      cacheServiceBound = false;
      cacheService = null;
    }
  };
  /**
   * Every receiver here goes through this local manager, so only broadcasts sent inside the app's
   * process reach them.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private TextView statusView;
  /**
   * Flipped after each tick, so the current time view alternates between visible and invisible.
   */
  private boolean blinkVisible;
  /**
   * The runnable does nothing until timeCurrentView has been found, which happens on the first
   * setCurrentTime call. Blinker decides when the runnable runs.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    public void run () {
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

  protected boolean getHandleCustomWindowColor () { return false; }

  protected boolean isParentReachable () {
    return reachabilityChecker.isReachable(this, "material");
  }

  /**
   * The parent activity class names come from the activity_000_classes string array.
   */
  public String[] getParentClassNamesArray () {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isToolbarEnabled () { return true; }
  protected boolean isDetailActivity () { return true; }

  protected String getActivityTitleForAnalytics () {
    return getString(R.string.Podcast39794_activity_title);
  }

  protected String getActivityTypeForAnalytics () { return "Podcast Episode"; }

  protected void setContentView () {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Builds the control strip, wires the play, pause and container buttons, and loads ads. The
   * episode content itself is first shown in onStart, once a playlist is available.
   */
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast39794_activity_title);
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // With NO_ID as the inflated id, the inflated root keeps whatever id its own layout gives
      // it.
      controlsStub.setLayoutResource(R.layout.episode_controls);
      controlsStub.setInflatedId(ViewStub.NO_ID);
      View controlsView = controlsStub.inflate();
      if (controlsView == null) controlsStub.setVisibility(View.GONE);
    }
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
        playButton.setOnClickListener(playClickListener);
        // Registering for the context menu means a long press on the play, pause or buttons view
        // opens the menu that onCreateContextMenu builds.
        registerForContextMenu(playButton);
      }

      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
        pauseButton.setOnClickListener(pauseClickListener);
        registerForContextMenu(pauseButton);
      }

      if (buttonsView == null) buttonsView = (View) findViewById(R.id.buttons);
      if (buttonsView != null) {
        registerForContextMenu(buttonsView);
      }

    if (appVariant == -1) appVariant = AppInfo.getId(this, "com.mivorio.dev413647.app1067517.Podcast39794");

    if (savedInstanceState != null) {
      // The restored index is kept in trackIndex. onStart shows that track after it fetches the
      // playlist.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) showTrack(trackIndex);
    }
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast39794_PlaylistManager.getCurrentPlaylist();
        showTrack(index);
      }
    }
    AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Opaque white is the value that means "take the color from the theme" in applyTextColors.
    applyTextColors(0xffffffff);
  }

  /**
   * Opaque white 0xffffffff means "no explicit color". In that case the toolbar theme's color is
   * used if the attribute resolves, and otherwise the previous textColor is kept. Any other value
   * is used as given for the icons, times, status, track and date text.
   */
  private void applyTextColors (int color) {
    if (color == 0xffffffff) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) textColor = ThemeUtils.getColorValue(ThemeUtils.resolveAttrValue(this, toolbarTheme));
    } else {
      textColor = color;
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) timeCurrent.setTextColor(textColor);

    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) statusText.setTextColor(textColor);

    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null) timeTotal.setTextColor(textColor);

    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackText != null) trackText.setTextColor(textColor);

    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null) dateText.setTextColor(textColor);
  }

  /**
   * Receives the toolbar palette. An opaque white background is ignored, so the controls and
   * header keep their own background. The text color is always passed on, including the white
   * sentinel.
   */
  protected void onToolbarSwatchReady (int titleBackgroundColor, int textColor) {
    if (titleBackgroundColor != 0xffffffff) {
      backgroundColor = titleBackgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(backgroundColor);
      LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
      if (header != null) header.setBackgroundColor(backgroundColor);
    }
    applyTextColors(textColor);
  }

  /**
   * Order matters here. The playlist and track are shown first, but with the services not yet
   * bound, the status and progress come later from the service connections. Receivers are
   * registered afterwards, and refreshPlaybackUi runs last.
   */
  public void onStart () {
    super.onStart();

    if (playlist == null) playlist = Podcast39794_PlaylistManager.getCurrentPlaylist();
    if (playlist != null) {
      // A restored or previously shown index wins over the intent's TRACK_INDEX. A missing extra
      // (-1) leaves the screen empty.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) showTrack(index);
        }
      }
    }

    playbackMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!audioBound && !audioBindPending) {
      audioBindPending = true;
      // The START action carries player type 2. BIND_AUTO_CREATE creates the service if it is not
      // running.
      Intent audioServiceIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null, getApplicationContext(), AudioService.class);
      audioServiceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
      bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is started as well as bound, so it keeps running after onStop unbinds.
    // BIND_IMPORTANT raises its priority while this screen is bound.
    if (!cacheServiceBound && !cacheServiceStarted) {
      cacheServiceStarted = true;
      Intent cacheServiceIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheServiceIntent);
      bindService(cacheServiceIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    } else if (cacheServiceBound && cacheService != null) {
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.loadIfNotMissing("Podcast39794_cache.dat");
    }
    // Each receiver is registered only when its field is null. onStop nulls the fields, so each
    // start registers exactly one instance of each.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev413647.app1067517.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
    }
    if (cacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
      filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new AudioCacheServiceReceiver();
      if (cacheServiceReceiver != null) localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
    }

    // Called again after the service connections arrive. At this point the service is usually not
    // bound yet, and the call does nothing until audioService is set.
    refreshPlaybackUi();
  }

  public void onResume () {
    super.onResume();
  }

  /**
   * setIntent makes later onStart calls read the new TRACK_INDEX. The manager's current playlist
   * replaces this one when there is one, and the new index is shown immediately.
   */
  public void onNewIntent (Intent intent) {
    if (intent != null) {
      setIntent(intent);

      Playlist currentPlaylist = Podcast39794_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }

      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1) showTrack(index);
    }
  }

  public void onPause () {
    super.onPause();
  }

  /**
   * The cache is asked to save before cacheService is cleared. Unbinding and unregistering bring
   * the screen back to the state onStart expects. The cached views are cleared so they are looked
   * up again.
   */
  public void onStop () {
    super.onStop();

    AudioCacheService.requestSaveCache(this, cacheService);

    if (audioBound || audioBindPending) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindPending = false;
      audioService = null;
    }
    if (cacheServiceBound || cacheServiceStarted) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceStarted = false;
      cacheService = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (cacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }
    statusView = null;
    seekBar = null;
  }

  public void onDestroy () {
    super.onDestroy();
  }

  public void onBackPressed () {
    this.finish();
    super.onBackPressed();
  }

  public void onDelayedAdLoad () {
    super.onDelayedAdLoad();
    AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves the shown index under "Track". onCreate reads it back, and onStart then shows it.
   */
  public void onSaveInstanceState (Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("Track", trackIndex);
  }

  protected void onRestoreInstanceState (Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * A tap plays with the preferred mode from onStart.
   */
  final class PlayClickListener implements View.OnClickListener {
    public void onClick (View view) {
      play(playbackMode);
      String ev = getActivityTitleForAnalytics();
    }
  }

  final class PauseClickListener implements View.OnClickListener {
    public void onClick (View view) {
      pausePlayback();
    }
  }

  /**
   * Keeps references to the goto, download, cancel and delete items so their visibility can change
   * later without rebuilding the menu. Share is pinned to the action bar with its icon, or removed
   * when shareEnabled is false.
   */
  public boolean onCreateOptionsMenu (Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  public boolean onPrepareOptionsMenu (Menu menu) {
    if (gotoCurrentItem != null) {
      // Go-to-current appears only when the service holds this playlist and its current index is
      // valid and differs from the shown track. For example, a current index of 3 shows it while
      // track 5 is on screen.
      if (playlist != null && audioService != null) {
        boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        gotoCurrentItem.setVisible(visible && currentIndex != -1 && currentIndex != trackIndex);
      } else {
        gotoCurrentItem.setVisible(false);
      }
    }
    if (downloadEnabled && cacheService != null && playlist != null) {
      String currentUrl = getCurrentUrl();
      AudioItem currentItem = playlist.getItem(trackIndex);
      // Download is offered only for a remote item that the cache does not list as queued. Cancel
      // needs the same condition plus a QUEUED or DOWNLOADING state, and delete depends only on
      // the queued check.
      boolean downloadAvailable = currentItem != null && currentItem.isRemote() && !cacheService.isQueued(currentUrl);
      if (downloadItem != null) downloadItem.setVisible(downloadAvailable && canDownload(currentUrl));
      if (cancelDownloadItem != null) cancelDownloadItem.setVisible(downloadAvailable && isPendingDownload(currentUrl));
      if (deleteItem != null) deleteItem.setVisible(cacheService.isQueued(currentUrl));
    } else {
      if (downloadItem != null) downloadItem.setVisible(false);
      if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
      if (deleteItem != null) deleteItem.setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected (MenuItem menuItem) {
    // Download and delete use the bound cache service when there is one. Otherwise they start the
    // cache service with an action intent that carries the URL.
    switch (menuItem.getItemId()) {
      case R.id.cancel_download:
        if (cacheService != null) cacheService.cancelDownload(getCurrentUrl());
        return true;

      case R.id.delete:
        if (cacheService != null) {
          cacheService.deleteCache(getCurrentUrl());
        } else {
          Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentUrl());
          startService(intent);
        }
        return true;

      case R.id.download:
        if (cacheService != null) {
          cacheService.download(getCurrentUrl(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentUrl());
          intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case R.id.goto_current_track:
        if (playlist != null) {
          // This local trackIndex shadows the field and holds the playlist's current index.
          // showTrack then updates the field.
          int trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1) {
            showTrack(trackIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;

      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        return true;

      case R.id.rewind:
        // Rewind seeks the service's current track to 0 and stores 0 as that track's progress. The
        // bar here resets only when that track is the shown one.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
          }
          if (getSeekBar() != null && isTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;

      // Builds "title (artist, album, date) uri". Any missing part is dropped, and the date is
      // formatted only if DateParser can parse it. For example, title "Ep 5" with artist "Ann" and
      // no album or date gives "Ep 5 (Ann) " plus the URI.
      case R.id.share:
      {
        String body = "";
        String subject = getTitle().toString();
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String day = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = day != null && day.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
              title += " (";
              if (hasArtist) {
                title += artist;
                if (hasAlbum) title += ", " + album;
                if (hasDate) {
                  Date date = DateParser.parse(day);
                  if (date != null) title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              } else if (hasAlbum) {
                title += album;
                if (hasDate) {
                  Date date = DateParser.parse(day);
                  if (date != null) title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              } else if (hasDate) {
                Date date = DateParser.parse(day);
                if (date != null) title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
              }
              title += ")";
            }
            body = title + " " + item.uri;
          }
          // With a playlist but no item at trackIndex, body stays "" and the subject becomes
          // empty. Without a playlist, the activity title is used.
          subject = body;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Sends plain text with ACTION_SEND, wrapped in the listening_to string.
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
        startActivity(sendIntent);
        return true;
      }

      case R.id.stop:
        if (isPlaylistActive()) {
          startService(new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        }
        return true;
    }

    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * Adds the entry only if the id is not already in the menu, so repeated builds never duplicate
   * an entry. onContextItemSelected handles ids 11 to 19.
   */
  private static void addMenuItem (final ContextMenu menu, final int id, int titleResource) {
    MenuItem item = menu.findItem(id);
    if (item == null) {
      menu.add(0, id, 0, titleResource);
    }
  }

  /**
   * Builds nothing beyond the header until both the cache service and a playlist are present.
   * Entries depend on whether the shown item is remote and not queued, and on what the audio
   * service is doing with this track.
   */
  public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (cacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isRemote() && !cacheService.isQueued(getCurrentUrl())) {
        // This is remote content that has not been downloaded
        if (downloadEnabled && canDownload(getCurrentUrl())) {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isPendingDownload(getCurrentUrl())) addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

        boolean isCachedItemNew = false;
        String url = getCurrentUrl();
        if (cacheService != null) {
          CacheItem.CacheState state = cacheService.getCacheState(url);
            // Stream is offered when the cache state is anything other than STREAMING,
            // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, for example NONE or CANCELLED.
            isCachedItemNew = state != CacheItem.CacheState.STREAMING &&
                          state != CacheItem.CacheState.DOWNLOADING &&
                          state != CacheItem.CacheState.DOWNLOADED &&
                          state != CacheItem.CacheState.PLAYING &&
                          state != CacheItem.CacheState.PAUSED;
        }
        if (isCachedItemNew) addMenuItem(menu, 14, R.string.audio_context_menu_stream);

        if (isTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
      } else {
        // This is local content, or has completed downloading
        if (audioService != null) {
          if (!isTrackPlaying() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
          if (isTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        } else {
          // Here audioService is null, so isTrackPlaying() returns false. The condition is then
          // true without calling the service, and Play is added.
          if (!isTrackPlaying() || !audioService.isPlaying()) addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
      }
      // Rewind appears only when the bar is past its start.
      if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      if (cacheService.isQueued(getCurrentUrl())) addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
  }

  public boolean onContextItemSelected (MenuItem item) {
    switch (item.getItemId()) {
      case 11:
        // Download (automatically) and play
        if (playlist != null) {
          AudioItem playItem = playlist.getItem(trackIndex);
          if (playItem != null) {
            // A fresh request code from RequestCodes.next() goes into the play PendingIntent,
            // which the cache service receives with the download request.
            int requestId = RequestCodes.next();
            PendingIntent playIntent = Podcast39794.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, requestId);
            if (cacheService != null) {
              cacheService.downloadFile(getCurrentUrl(), false, true, playIntent);
            } else {
              Intent autoPlayIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              autoPlayIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentUrl());
              autoPlayIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
              autoPlayIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", playIntent);
              startService(autoPlayIntent);
            }
            String ev = getActivityTitleForAnalytics();
          }
        }
        break;

      case 12:
        // Download (only)
        if (cacheService != null) {
          cacheService.download(getCurrentUrl(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentUrl());
          intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;

      case 13:
        // Cancel download
        if (cacheService != null) cacheService.cancelDownload(getCurrentUrl());
        break;

      // This entry always streams, whatever playbackMode the preference chose.
      case 14:
        play(PlaybackMode.STREAM);
        String ev = getActivityTitleForAnalytics();
        break;

      case 15:
        play(playbackMode);
        ev = getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause
        if (isTrackPlaying()) pausePlayback();
        break;

      case 17:
        // Stop
        if (isPlaylistActive()) {
          startService(new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        }
        break;

      case 18:
        // Rewind
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) cacheService.setProgress(currentItem.uri, 0);
          }
          if (getSeekBar() != null && isTrackPlaying()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        break;

      case 19:
        // Delete
        if (cacheService != null) {
          cacheService.deleteCache(getCurrentUrl());
        } else {
          Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentUrl());
          startService(intent);
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Looks the view up lazily. After onStop clears the field, the next call finds it again.
   */
  private SeekBar getSeekBar () {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    return seekBar;
  }

  /**
   * True when the service holds this playlist, whatever track it is on.
   */
  private boolean isPlaylistActive () {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Compares the playlist's own current index with the shown index. The service is not consulted.
   */
  private boolean isCurrentTrackSelected () {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * True when the service is on this playlist and its currentTrackIndex is the shown track. It
   * says nothing about whether audio is playing or paused.
   */
  private boolean isTrackPlaying () {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
  }

  /**
   * Without a cache service this is false. Otherwise any state except QUEUED, DOWNLOADING,
   * DOWNLOADED or PLAYING allows a download. For example, CANCELLED or ERROR returns true.
   */
  private boolean canDownload (String url) {
    if (cacheService == null) return false;
    CacheItem.CacheState state = cacheService.getCacheState(url);
    return state != CacheItem.CacheState.QUEUED &&
            state != CacheItem.CacheState.DOWNLOADING &&
            state != CacheItem.CacheState.DOWNLOADED &&
            state != CacheItem.CacheState.PLAYING;
  }

  private boolean isDownloading (String url) {
    if (cacheService == null) return false;
    CacheItem.CacheState state = cacheService.getCacheState(url);
    return state == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * QUEUED and DOWNLOADING both count as pending, so cancel is offered before the transfer
   * actually starts.
   */
  private boolean isPendingDownload (String url) {
    if (cacheService == null) return false;
    CacheItem.CacheState state = cacheService.getCacheState(url);
    return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
  }

  /**
   * Acts only when the service is on this playlist and track. The cache is marked PAUSED first,
   * and then the PAUSE action goes to the audio service.
   */
  private void pausePlayback () {
    if (audioService != null && playlist != null) {
      boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
      if (isCurrentItem) {
        if (cacheService != null) cacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
        startService(new Intent("com.mivorio.dev413647.app1067517.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
      }
    }
  }

  /**
   * Returns 0 when the bar view cannot be found, so playback starts from the beginning.
   */
  private int getSeekProgress () {
    if (getSeekBar() != null) return seekBar.getProgress();
    return 0;
  }

  /**
   * First hands this playlist to the service with autoplay on. Then it chooses a path: a
   * downloaded or cached item plays locally, a queued remote item plays, an unqueued remote item
   * streams in STREAM mode, and any other mode starts a download that plays when done.
   */
  private void play (PlaybackMode playbackMode) {
        if (playlist != null) {
          if (playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              if (item.isDownloaded() || item.isCached()) {
                Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
                // The bar position becomes SEEK_TO and is stored as the item's progress, so
                // playback resumes where the bar shows. For example, a bar at 125000 resumes
                // there.
                int seekPosition = getSeekProgress();
                intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", seekPosition);
                if (cacheService != null) cacheService.setProgress(item.uri, seekPosition);
                setStatus(CacheItem.CacheState.PLAYING);
                startPlayback(intent);
              } else if (!item.isStreamOnly() && item.isRemote()) {
                  if (cacheService != null) {
                    if (cacheService.isQueued(item.uri)) {
                      Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                      intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
                      intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
                      int currentProgress = getSeekProgress();
                      intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", currentProgress);
                      cacheService.setProgress(item.uri, currentProgress);
                      // The status reads STREAMING if the service already streams this URL, and
                      // PLAYING otherwise.
                      if (audioService != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        setStatus(CacheItem.CacheState.STREAMING);
                      } else {
                        setStatus(CacheItem.CacheState.PLAYING);
                      }
                      startPlayback(intent);
                    } else {
                      if (playbackMode == PlaybackMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
                        int currentProgress = getSeekProgress();
                        intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", currentProgress);
                        cacheService.setProgress(item.uri, currentProgress);
                        // The mirror of the branch above: PLAYING only if the service is already
                        // playing this URL locally, and STREAMING otherwise.
                        if (audioService != null && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
                          setStatus(CacheItem.CacheState.PLAYING);
                        } else {
                          setStatus(CacheItem.CacheState.STREAMING);
                        }
                        startPlayback(intent);
                      } else {
                        // If the cache state already rules out a download, for example DOWNLOADED
                        // or QUEUED, nothing happens here.
                        if (canDownload(item.uri)) {
                          String url = item.uri;
                          if (url != null && url.length() > 0) {
                            // The resume point is saved before the download request, so the
                            // PendingIntent playback can start from it.
                            if (NetworkSettings.isStorageAvailable()) {
                              int currentProgress = getSeekProgress();
                              cacheService.setProgress(item.uri, currentProgress);
                              // The play PendingIntent, as Download and play sends it, plays it once the
                              // download finishes. A false result means the download did not
                              // start.
                              boolean success = cacheService.downloadFile(url, false, true, Podcast39794.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()));
                              if (!success) Toast.makeText(Podcast39794_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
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

  /**
   * Returns "" when there is no playlist or no item at trackIndex. Callers require a non-empty
   * match, so "" never equals a broadcast URL.
   */
  private String getCurrentUrl () {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) return item.uri;
    }
    return "";
  }

  private boolean isCurrentUrl (String url) {
    return url != null && url.length() > 0 && url.equals(getCurrentUrl());
  }

  /**
   * STOPPED and READY clear the line. Every other state shows its own display text.
   */
  private void setStatus (CacheItem.CacheState state) {
    if (statusView == null) statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null) {
      if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
        statusView.setText("");
      } else {
        String text = state.getDisplayText(Podcast39794_Episode.this);
        statusView.setText(text);
      }
    }
  }

  /**
   * Reports NONE without a cache service. showTrack uses it to decide whether the download bar may
   * stay visible.
   */
  private CacheItem.CacheState cacheStateOf (String url) {
    return cacheService != null ? cacheService.getCacheState(url) : CacheItem.CacheState.NONE;
  }

  private void setStatusText (String text) {
    if (statusView == null) statusView = (TextView)findViewById(R.id.status_text);
    if (statusView != null) statusView.setText(text);
  }

  private void hideDownloadProgress () {
    if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
  }

  /**
   * An index with no item leaves trackIndex and every view unchanged. Otherwise this redraws the
   * header, date, description, status, progress, duration and menus, and applies the service's
   * current state last.
   */
  private void showTrack (int index) {
    if (playlist == null) return;
    AudioItem item = playlist.getItem(index);
    if (item == null) return;
    trackIndex = index;

    String title = item.title;
    String description = item.description;
    String day = "";
    String artist = "";

    if (item.date != null && item.date.length() > 0) {
      Date d = DateParser.parse(item.date);
      Date nd = new Date();
      if (d != null) {
        // A parseable date is shown relative to now, at minute resolution with abbreviated month
        // and relative words. A date that does not parse is shown as the raw string.
        day = DateUtils.getRelativeTimeSpanString(d.getTime(), nd.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
      } else {
        day = item.date;
      }
    }

    TextView titleText = (TextView) findViewById(R.id.title_text);
    if (titleText != null) titleText.setText(title);
    TextView trackText= (TextView) findViewById(R.id.track_text);
    if (trackIndex != -1 && playlist != null) {
      // The index is shown 1-based. trackIndex 0 in a 12-item playlist reads with arguments 1 and
      // 12.
      String trackText2 = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
      if (trackText != null) {
        trackText.setText(trackText2);
        trackText.setVisibility(View.VISIBLE);
      }
    } else {
      if (trackText != null) trackText.setVisibility(View.GONE);
    }
    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (day != null && day.length() > 0) {
      if (dateText != null) {
        dateText.setText(day);
        dateText.setVisibility(View.VISIBLE);
      }
    } else {
      if (dateText != null) dateText.setVisibility(View.GONE);
    }
    TextView descriptionText = (TextView) findViewById(R.id.description_text);
    if (descriptionText != null) {
      if (description != null) {
        descriptionText.setText(description);
      } else {
        descriptionText.setText(getString(R.string.no_description));
      }
    }
    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    View artistRule = findViewById(R.id.artist_line);
    TextView artistText = (TextView) findViewById(R.id.artist_text);
    if (artist.length() > 0) {
      if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
      if (artistRule != null) artistRule.setVisibility(View.VISIBLE);
      if (artistText != null) {
        artistText.setText(artist);
        artistText.setVisibility(View.VISIBLE);
      }
    } else {
      if (artistHeading != null) artistHeading.setVisibility(View.GONE);
      if (artistRule != null) artistRule.setVisibility(View.GONE);
      if (artistText != null) artistText.setVisibility(View.GONE);
    }
    updateStatusFor(item.uri);
    // The progress bar stays visible only if the new item is still DOWNLOADING.
    if (cacheStateOf(item.uri) != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();
    updateProgressFor(item.uri);
    // A duration of 0 or less leaves the total time and bar maximum as they were. Otherwise the
    // bar maximum is duration × 1000, so 95 becomes 95000.
    if (item.duration > 0) {
      setTotalTime(TimeFormatter.formatDuration(item.duration));
      if (getSeekBar() != null) {
        seekBar.setMax(item.duration * 1000);
      }
    }
    updateGotoItemVisibility();
    updateDownloadMenuItems();
    // Applies the service's overall playback state to the play buttons and status, like the
    // matching branch of AudioServiceReceiver but without its track and player-type checks.
    syncPlaybackState();
    String ev = getActivityTitleForAnalytics();
    String cd = "Podcast (" + AppInfo.getAppName(this, appVariant) + ")";
  }

  private void updateGotoItemVisibility () {
    if (gotoCurrentItem != null) {
      // Show the options item to go to current track when something is playing and it isn't this one
      boolean oldVisibility = gotoCurrentItem.isVisible();
      // Shows go-to-current when a track is shown, the service holds this playlist, and the
      // playlist's current index differs from it.
      boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrackSelected();
      // The menu is rebuilt only when visibility actually changes.
      if (oldVisibility != newVisibility) {
        gotoCurrentItem.setVisible(newVisibility);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Recomputes download, cancel and delete visibility from the cache state. Here cancel follows
   * isDownloading, so a QUEUED item does not show it. Without a cache service or playlist, all
   * three are hidden.
   */
  private void updateDownloadMenuItems () {
    boolean changed = false;
    if (cacheService != null && playlist != null) {
      String currentUrl = getCurrentUrl();
      AudioItem currentItem = playlist.getItem(trackIndex);
      boolean downloadAvailable = currentItem != null && currentItem.isRemote() && !cacheService.isQueued(currentUrl);
      if (downloadItem != null) {
        boolean oldVisibility = downloadItem.isVisible();
        boolean newVisibility = downloadAvailable && canDownload(currentUrl);
        if (oldVisibility != newVisibility) {
          downloadItem.setVisible(newVisibility);
          changed = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean oldVisibility = cancelDownloadItem.isVisible();
        boolean newVisibility = downloadAvailable && isDownloading(currentUrl);
        if (oldVisibility != newVisibility) {
          cancelDownloadItem.setVisible(newVisibility);
          changed = true;
        }
      }
      if (deleteItem != null) {
        boolean oldVisibility = deleteItem.isVisible();
        boolean newVisibility = cacheService.isQueued(currentUrl);
        if (oldVisibility != newVisibility) {
          deleteItem.setVisible(newVisibility);
          changed = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        changed = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        changed = true;
      }
    }
    // Invalidation runs onPrepareOptionsMenu again, which sets these items by its own rules. The
    // rebuild is requested only when at least one item changed here.
    if (changed) supportInvalidateOptionsMenu();
  }

  /**
   * Falls back to defaultState only when the cache reports NONE or is unbound. A cached DOWNLOADED
   * with default PLAYING yields DOWNLOADED.
   */
  private CacheItem.CacheState resolveState (String url, CacheItem.CacheState defaultState) {
    CacheItem.CacheState state = cacheService != null ? cacheService.getCacheState(url) : CacheItem.CacheState.NONE;
    if (state != CacheItem.CacheState.NONE) {
      return state;
    } else {
      return defaultState;
    }
  }

  private void syncPlaybackState () {
    if (audioService != null) {
      updatePlayPauseButtons(audioService.isPlaying());
      AudioService.PlaybackState state = audioService.getPlaybackState();
      if (state == AudioService.PlaybackState.Playing) {
        refreshPlaybackUi();
        startBlinking();
        setStatus(resolveState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
      } else if (state == AudioService.PlaybackState.Paused) {
        stopBlinking();
        setStatus(CacheItem.CacheState.PAUSED);
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        startBlinking();
        setStatus(resolveState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
      } else if (state == AudioService.PlaybackState.Preparing) {
        startBlinking();
        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            if (currentItem.isRemote()) {
              if (cacheService == null || !cacheService.isQueued(currentItem.uri)) {
                setStatusText(getString(R.string.buffering));
              }
            }
          }
        }
      }
    }
  }

  private void updateStatusFor (String url) {
    if (cacheService != null) setStatus(cacheService.getCacheState(url));
  }

  /**
   * Only progress greater than 0 is applied. 0 leaves the bar and time as they were.
   */
  private void updateProgressFor (String url) {
    if (cacheService != null) {
      int progress = cacheService.getProgress(url);
      if (progress > 0 && getSeekBar() != null) {
        seekBar.setProgress(progress);
        setCurrentTime(TimeFormatter.formatTime(progress));
      }
    }
  }

  private void resetSeekBar () {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Polls the service once a second while it plays, and the loop stops rescheduling itself once
   * playback pauses. After onStop nulls seekBar, the next run exits, which ends the loop.
   */
  private Runnable seekUpdater = new Runnable() {
    public void run () {
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean isCurrentItem = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
          if (isCurrentItem) {
            int position = audioService.getPosition();
            // A position of 0 or less shows 0:00.
            if (position > 0) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.formatTime(position));
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
          if (audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000);
        }
      }
    }
  };

  /**
   * Looks the bar up again and fills it from the service when the service is prepared on this
   * track, using its duration as the maximum. Otherwise it fills the bar from the progress saved
   * in the cache service. Then it installs the drag listener and sets the play and pause buttons.
   */
  private void refreshPlaybackUi () {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isCurrentItem = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
      if (audioService.isPrepared() && isCurrentItem) {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        if (position > 0) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.formatTime(position));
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
        // Starts the once-a-second seekUpdater loop while playing.
        if (audioService.isPlaying()) seekBar.postDelayed(seekUpdater, 1000);
      } else {
        AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
        if (cacheService != null && currentItem != null) {
          int progress = cacheService.getProgress(currentItem.uri);
          if (progress > 0) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatTime(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          // Without a cache service or item, only the bar is reset. The time text keeps its value.
          seekBar.setProgress(0);
        }
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
          // A drag seeks the service only when the service is on this track. The new position is
          // always stored in the cache, so the next play starts there through getSeekProgress.
          if (fromUser && audioService != null) {
            boolean isCurrentItem = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isCurrentItem) {
                audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatTime(progress));
            if (cacheService != null) cacheService.setProgress(getCurrentUrl(), progress);
          }
        }

        public void onStartTrackingTouch (SeekBar seekBar) {
        }

        public void onStopTrackingTouch (SeekBar seekBar) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying() && isCurrentItem);
    }
  }

  /**
   * Shows exactly one of play or pause. A tap on the surrounding buttons view then does the
   * opposite of the current state.
   */
  private void updatePlayPauseButtons (boolean playing) {
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (buttonsView == null) buttonsView = (View) findViewById(R.id.buttons);
      if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
      if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }

  private void setTotalTime (String value) {
    if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) timeTotalView.setText(value);
  }

  private void setCurrentTime (String value) {
    if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText(value);
  }

  /**
   * The PLAY intent starts the service. If it is not bound yet, the same intent binds it, and
   * audioConnection then refreshes the screen. If it is already bound, the UI is refreshed
   * immediately.
   */
  private void startPlayback (Intent intent) {
    startService(intent);
    if (!audioBound) {
      audioBindPending = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  private void stopBlinking () {
    if (blinker != null) blinker.stop();
  }
  /**
   * Does nothing until setCurrentTime has found timeCurrentView. It makes the view visible when
   * blinking starts, so the first tick never leaves it hidden.
   */
  private void startBlinking () {
    if (blinker != null && timeCurrentView != null) {
      blinker.start();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }
}
