/*
 * Presents a podcast's episode list and lets the user play, download, share or inspect episodes,
 * or set them as device sounds. The playlist is either built directly from string-array resources
 * or, when expandable, loaded or expanded by Podcast39794_PlaylistManager, whose results come back
 * as local broadcasts. The playlist is handed to an EpisodeAdapter for display and to AudioService
 * for playback. AudioService and AudioCacheService are bound in onStart and released in onStop,
 * and the broadcast receivers follow the same pairing. A CacheRefreshTask runs in the background
 * to reconcile each episode's cache state with the files on disk and with what the audio service
 * is playing.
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
 * Acts as click listener for the playback buttons (onClick), as the row-click listener
 * (onItemClick) and as the per-row context menu provider for EpisodeAdapter. All three paths act
 * on the shared playlist, audioService and cacheService fields, and any of these may be null at a
 * given moment.
 */
public class Podcast39794
   extends MivorioActivity
   implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuListener {

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast39794_activity_title);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onToolbarSwatchReady(int color, int theme) {
      // -1 means no swatch colour was found, so the previous toolbarColor is kept.
      if (color != -1) {
         toolbarColor = color;
      }
   }

   // App variant
   int appVariant = -1;

   // Reachability
   static private MivorioActivity.ReachabilityChecker reachability = new MivorioActivity.ReachabilityChecker();

   @Override
   protected boolean isParentReachable() {
      // The checker is static, so every instance of this activity shares one ReachabilityChecker
      // and asks it about the "material" key.
      return reachability.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come from a string-array resource rather than code, so the list can
      // change without touching this class.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   // Flags and info used when restoring state after rotation, etc.
   boolean showingTrackInfo;
   /**
    * The trackInfo fields hold the text shown in the metadata dialog. They are written by
    * showTrackInfo, saved in onSaveInstanceState and read back in onCreate, so an open dialog can
    * be refilled after the activity is recreated.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Inflated content of the metadata dialog. onSaveInstanceState reads the current scroll offset
    * from it, and onPrepareDialog fills its text views.
    */
   View trackInfoView;
   /**
    * Scroll offset of the dialog's description ScrollView. It is reapplied in onPrepareDialog and
    * reset to 0 whenever new track info is shown.
    */
   int trackInfoScrollY;
   /**
    * Item whose details are being fetched for the pending dialog. If it is non-null when state is
    * saved, onCreate treats the activity as restoring track info and forces a fresh playlist load.
    */
   AudioItem pendingTrack;
   /**
    * The running fetch for pendingTrack. It is cancelled from the pending dialog's cancel listener
    * and in onDestroy.
    */
   TrackInfoTask pendingTask;
   /**
    * Compared against the URI in hasNewStatus to decide whether a live stream's info must be
    * fetched again. It is persisted across recreation.
    */
   volatile String lastStatusHtml;
   /**
    * True when the playlist comes from Podcast39794_PlaylistManager rather than being built
    * inline. It decides whether onStop saves the playlist and whether onRestart checks the
    * manager's status, and it is kept in saved state so a recreated activity does not have to
    * recompute it while the manager is busy.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first point at which both the playlist and the service are available starts
    * track 0. The flag is then cleared so this happens at most once.
    */
   private boolean needsPlaylistSync;
   /**
    * Set when a configuration-change instance is being retained and cleared again in the next
    * onPause.
    */
   private boolean retainingConfig;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh action item from the options menu. It stays null until the menu is created with the
    * refresh item kept, so spinner requests made earlier are deferred through
    * refreshSpinnerPending.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request made before refreshMenuItem existed. onCreateOptionsMenu replays
    * it, and it is saved across recreation.
    */
   private boolean refreshSpinnerPending;
   /**
    * Controls whether the refresh item stays in the options menu. It is set for expandable
    * playlists and restored from saved state.
    */
   private boolean needRefreshAction;

   // Pending permission request for setting a ringtone
   private int pendingRequestCode = -1;
   /**
    * Together with pendingRequestCode, this carries a sound request (group 1, 2 or 3 and the row
    * position) across the asynchronous permission dialogs and settings screen. -1 in both means
    * nothing is pending, and every exit path resets both.
    */
   private int pendingRingtoneType = -1;

   /**
    * The playlist currently shown. It can be replaced by the service's copy on connect or by the
    * manager's result on a LOADED or EXPANDED broadcast.
    */
   private Playlist playlist;
   /**
    * Set from the binder on connect and cleared only in onDestroy, so it can outlive an unbind
    * done in onStop.
    */
   private AudioService audioService;
   /**
    * Non-null only between cacheConnection's onServiceConnected and onStop. The background refresh
    * task copies it to a local variable before using it.
    */
   private AudioCacheService cacheService;

   private CacheSource cacheSource;

   /**
    * Only a starting value; onStart replaces it with the default play mode from
    * PodcastPreferences.
    */
   private PlaybackMode playbackMode = PlaybackMode.STREAM;

   // Progress display
   private SeekBar seekBar;
   /**
    * Looked up lazily via findViewById wherever it is used, because it starts out null.
    */
   private TextView timeCurrentView;
   /**
    * Nulled in onStop and after starting playback, so setStatusText looks the view up again on its
    * next call.
    */
   private TextView trackTitleView;
   private int toolbarColor;

   // Status text
   private String statusText;

   // Toast
   private Toast toast = null;

   private int uiFlagsA = -536870913;
   private int uiFlagsB = -536870913;

   // Audio binding
   private boolean audioBound = false;
   /**
    * Set before bindService and cleared in onStop. It stops onStart from binding a second time
    * while a connection is still on its way, and lets onStop unbind a binding that has not
    * connected yet.
    */
   private boolean audioBindPending = false;
   /**
    * True only while the cache binding is connected. The disconnect callback clears it so onStart
    * can rebind.
    */
   private boolean cacheServiceBound;
   /**
    * Guards against starting and binding the cache service again in the same start/stop cycle.
    * onStop clears it together with the bound flag.
    */
   private boolean cacheServiceStarted;

   /**
    * These three flags gate context-menu groups 1 to 3, which set a row as ringtone, notification
    * sound or alarm. When a flag is false, selecting that group does nothing.
    */
   private boolean repeatGroupOneEnabled = false;
   private boolean repeatGroupTwoEnabled = false;
   private boolean repeatGroupThreeEnabled = false;

   /**
    * shareEnabled gates the per-row share entry in both menu creation and selection.
    * shareMenuVisible decides whether the toolbar share action is kept or removed.
    */
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;

   // Handler for refreshing UI elements.
   private final Handler uiHandler = new Handler();

   /**
    * Filled from the launching intent's "AutoPlayTrack" extra. It is consumed by whichever of
    * onServiceConnected or refreshEpisodeList first sees both the playlist and the service, and is
    * then reset to -1 so playback starts only once.
    */
   private int autoPlayTrack = -1; // -1 indicates no pending auto-play

   // Service connection for AudioService
   private ServiceConnection audioConnection = new ServiceConnection() {
      // Reconciles this activity's playlist with the one the service already holds, restarts the
      // cache refresh, and then handles any pending auto-play.
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
         // The binder is expected to be a ServiceBinder whose serviceReference yields the service.
         // The null checks below cover a reference that yields nothing.
         audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
         audioBound = true;

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // If the service holds no tracks it takes this playlist. Otherwise the activity adopts
            // the service's own object when both describe the same playlist, so the current index
            // and state the service advances are the ones the adapter shows.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setAutoPlay(true);
            } else {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 2;
                  audioService.setAutoPlay(true);

                  // Update our adapter
                  EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();

                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }

            // Any running refresh is cancelled before a new one starts, so at most one task walks
            // the playlist at a time.
            if (refreshTask != null) {
               refreshTask.cancel(true);
            }
            refreshTask = new CacheRefreshTask();

            if (refreshTask != null) {
               refreshTask.execute();
            }

            // An explicit track from the launching intent wins over the generic sync to track 0.
            // Both flags are cleared afterwards so a later reconnect does not restart playback.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);

               autoPlayTrack = -1;
               needsPlaylistSync = false;
            } else if (needsPlaylistSync) {
               playTrack(0);

               needsPlaylistSync = false;
            }
         }

         // Calls onPrepareOptionsMenu to show the "Go to current track" item.
         supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         audioBound = false;
      }
   };

   /**
    * Handles the cache service connection: selects the cache files, hands the service to the
    * adapter, and starts a refresh so the rows show up-to-date cache states.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
         cacheServiceBound = true;
         // The shared "audio_cache.dat" file becomes current and this podcast's own cache file is
         // loaded as well. The LOADED broadcast for either name triggers another refresh in
         // AudioCacheServiceReceiver.
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.loadIfNotMissing(PLAYLIST_CACHE_FILE);

         // Auto-play is re-enabled on the service only when it is already playing this playlist.
         if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
               audioService.setAutoPlay(true);
            }
         }

         // Give the adapter the cache service.
         EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();

         if (adapter != null) {
            adapter.setCacheSource(cacheService);
         }

         // Cancels any refresh that ran before the cache service was available, because that run
         // had no cache to reconcile.
         if (refreshTask != null) {
            refreshTask.cancel(true);
         }
         refreshTask = new CacheRefreshTask();

         if (refreshTask != null) {
            refreshTask.execute();
         }
      }

      // The adapter loses its cache source so rows stop querying a service that is gone; onStart
      // binds again later.
      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         cacheSource = null;

         // Remove cache service from adapter
         EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();

         if (adapter != null) {
            adapter.setCacheSource(null);
         }
      }
   };

   /**
    * Each run of the wrapped Runnable flips timeCurrentView between visible and invisible, using
    * its own private toggle. Nothing happens while the view is null.
    */
   private Blinker blinkTask = new Blinker(new Runnable() {
      private boolean blinkOn = false;

      @Override
      public void run() {
         if (timeCurrentView != null) {
            if (blinkOn) {
               timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }

            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Copies the service's playback position into the seek bar and time label. A position of -1
    * shows "0:00". The runnable reposts itself every 1000 ms through the seek bar only while the
    * service reports playing, so the loop ends by itself once playback pauses or stops.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();

               if (position != -1) {
                  seekBar.setProgress(position);

                  if (timeCurrentView == null) {
                     timeCurrentView = (TextView)findViewById(R.id.time_current);
                  }

                  if (timeCurrentView != null) {
                     timeCurrentView.setText(TimeFormatter.formatTime(position));
                  }
               } else {
                  seekBar.setProgress(position);

                  if (timeCurrentView == null) {
                     timeCurrentView = (TextView)findViewById(R.id.time_current);
                  }

                  if (timeCurrentView != null) {
                     timeCurrentView.setText("0:00");
                  }
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Receives AudioService broadcasts, which onStart registers and onStop unregisters on the local
    * broadcast manager.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Every broadcast is dropped unless the service is playing this activity's playlist, so
         // another playlist's events never change this screen.
         if (!isCurrentPlaylistPlaying()) {
            return;
         }

         // On a state change every row is redrawn, so the adapter shows the new playing, paused or
         // stopped marker.
         if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra(
                               "com.mivorio.dev413647.app1067517.extra.STATE");
            int playerType = intent.getIntExtra(
                                "com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra(
                                     "com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);

               if (timeCurrentView == null) {
                  timeCurrentView = (TextView)findViewById(R.id.time_current);
               }

               if (timeCurrentView != null) {
                  timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
               }
            }
         } else if ("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
            // Error messages from the service replace the status text under the track title. A
            // missing message leaves the text unchanged.
            String message = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");

            if (message != null) {
               setStatusText(message);
            }
         }
      }
   }

   private AudioCacheServiceReceiver cacheReceiver;

   /**
    * Receives AudioCacheService broadcasts and keeps the episode rows in line with download,
    * delete and load events.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // A generic status change only needs the rows redrawn, because the adapter reads state
         // from the cache source itself.
         if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

            String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0) {
               if (playlist != null) {
                  playlist.indexOf(fromUri);
               }
            }
         } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");

            if (fromUri != null && fromUri.length() > 0) {
               if (playlist != null && playlist.indexOf(
                      fromUri) != -1) {
                  Toast.makeText(Podcast39794.this, R.string.downloaded_file_deleted,
                                 Toast.LENGTH_LONG).show();
               }
            }
         } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");

            // Only loads of the two files this activity uses count. After one of them loads, cache
            // states are reconciled again and the rows are redrawn.
            if (fileName != null && (
                   fileName.equals("audio_cache.dat") || fileName.equals(
                      PLAYLIST_CACHE_FILE))) {
               if (refreshTask != null) {
                  refreshTask.cancel(true);
               }
               refreshTask = new CacheRefreshTask();

               if (refreshTask != null) {
                  refreshTask.execute();
               }

               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED".equals(action)) {
         } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {
            // Non-empty cache errors are shown as a long toast. Empty or missing messages are
            // ignored.
            String message = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");

            if (message != null && message.length() > 0) {
               Toast.makeText(Podcast39794.this, message, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   private SetRingtoneReceiver ringtoneReceiver;

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   // Refresh cache status as needed.
   CacheRefreshTask refreshTask;

   /**
    * Background reconciliation of cache entries for every playlist item. It runs on a worker
    * thread and is restarted, never reused, by the service connections and the LOADED broadcast,
    * and it is cancelled in onStop.
    */
   final class CacheRefreshTask
      extends AsyncTask<Void, Integer, Boolean> {
      CacheRefreshTask() {
      }

      /**
       * Walks the playlist index by index and returns true if any cache flag or state was changed,
       * so onPostExecute can skip a pointless redraw. Nothing is done until both a playlist and
       * the cache service exist.
       */
      @Override
      protected Boolean doInBackground(Void... params) {
         // The cache service is copied into a local variable, so onStop setting the field to null
         // on the UI thread cannot change the reference this loop uses.
         AudioCacheService cacheService = Podcast39794.this.cacheService;
         boolean changed = false;

         if (playlist != null && cacheService != null) {
            // Read once per run, so a settings change takes effect on the next refresh.
            boolean wifiOnly = NetworkSettings.isWifiOnly();
            boolean downloadEnabled = NetworkSettings.shouldResumeDownloads();

            // With the audio service available, the run also clears stale playing states and
            // records the current track's live state. Without it, only file reconciliation
            // happens.
            if (audioService != null) {
               // See if the current track is part of current playlist.
               boolean isPlaylistPlaying = playlist.isSamePlaylist(
                                              audioService.getPlaylist());

               // When another playlist is playing, every item is compared against
               // AudioItem.empty(), so no row counts as the current track.
               AudioItem currentTrack = isPlaylistPlaying ?
                                        audioService.getCurrentItem() : AudioItem.empty();

               int trackCount = playlist.size();

               for (int i = 0; i < trackCount; i++) {
                  // Checked once per item, so cancel(true) from onStop or from a restart ends the
                  // walk promptly. A cancelled task never reaches onPostExecute.
                  if (isCancelled()) break;

                  AudioItem item = playlist.getItem(i);

                  if (item != null) {
                     String fromUri = item.uri;
                     boolean isCurrentTrack = item.isSameItem(
                                                 currentTrack);

                     if (cacheService.isCached(fromUri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(
                                                 fromUri);

                        // Verify that any downloaded files actually exist.
                        if (cacheItem.downloaded) {
                           boolean shouldRemove = true;

                           if (wifiOnly) {
                              if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                 File file = new File(
                                    cacheService.getFilePath(cacheItem.fileName));

                                 if (file.exists()) {
                                    shouldRemove = false;
                                 }
                              }
                           }

                           if (shouldRemove) {
                              cacheService.setCacheFlag(fromUri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean isDownloaded = false;

                           if (wifiOnly) {
                              if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                 File file = new File(
                                    cacheService.getFilePath(cacheItem.fileName));

                                 if (file.exists()) {
                                    isDownloaded = true;
                                 }
                              }
                           }

                           if (isDownloaded) {
                              cacheService.setCacheFlag(fromUri, true);
                           } else {
                              cacheService.setState(fromUri,
                                                    CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued items start downloading only when resuming downloads is enabled,
                        // and only for remote items that are not live streams.
                        if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                           // If download is enabled and the track has not yet been
                           // downloaded, cache the item.
                           if (item.isRemote() && !item.type.isLiveStream()) {
                              cacheService.download(item.uri,
                                                    false);
                           }
                        } else if (cacheState == CacheItem.CacheState.PLAYING
                                   || cacheState == CacheItem.CacheState.STREAMING) {
                           // If the track is not the current track, make sure it is not
                           // still marked as playing.
                           if (!isPlaylistPlaying || !isCurrentTrack) {
                              cacheService.setState(fromUri,
                                                    CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // Is this track still playing?
                     if (isPlaylistPlaying && isCurrentTrack) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              cacheService.setState(fromUri,
                                                    CacheItem.CacheState.STREAMING);
                           } else {
                              cacheService.setState(fromUri,
                                                    CacheItem.CacheState.PLAYING);
                           }

                           changed = true;
                        } else if (audioService.isPaused()) {
                           cacheService.setState(fromUri,
                                                 CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               int trackCount = playlist.size();

               for (int i = 0; i < trackCount; i++) {
                  if (isCancelled()) break;

                  AudioItem item = playlist.getItem(i);

                  if (item != null) {
                     String fromUri = item.uri;

                     if (cacheService.isCached(fromUri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(
                                                 fromUri);

                        if (cacheItem.downloaded) {
                           boolean shouldRemove = true;

                           if (wifiOnly) {
                              if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                 File file = new File(
                                    cacheService.getFilePath(cacheItem.fileName));

                                 if (file.exists()) {
                                    shouldRemove = false;
                                 }
                              }
                           }

                           if (shouldRemove) {
                              cacheService.setCacheFlag(fromUri, false);
                              changed = true;
                           }
                        } else {
                           if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                              boolean isDownloaded = false;

                              if (wifiOnly) {
                                 if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(
                                       cacheService.getFilePath(cacheItem.fileName));

                                    if (file.exists()) {
                                       isDownloaded = true;
                                    }
                                 }
                              }

                              if (isDownloaded) {
                                 cacheService.setCacheFlag(fromUri, true);
                              } else {
                                 cacheService.setState(fromUri,
                                                       CacheItem.CacheState.NONE);
                              }

                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         } else {
            // One or more services not yet ready
            if (playlist != null) {
               AudioCacheService service = cacheService;
            }
         }

         return changed;
      }

      @Override
      protected void onCancelled() {
      }

      /**
       * Runs on the UI thread. The list is redrawn only when the task was not cancelled and
       * actually changed something.
       */
      @Override
      protected void onPostExecute(Boolean result) {
         if (!isCancelled() && result && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   @Override
   public void onCreate(Bundle instanceState) {
      super.onCreate(instanceState);

      // The broadcast manager must exist before onStart registers receivers on it.
      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast39794_activity_title);

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // The app name resource is resolved once and reused for the fallback share text.
      if (appVariant == -1) {
         appVariant = AppInfo.getAppNameResId(this);
      }

      boolean restoringTrackInfo;

      // Restores the dialog and status fields written by onSaveInstanceState. Keys that are
      // missing give null, false or 0.
      if (instanceState != null) {
         // Check for pending track information
         restoringTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastStatusHtml = instanceState.getString("LastBad7Html");
         pendingTrack = instanceState.getParcelable("GettingTrackInfo");

         // A saved pendingTrack means a fetch was in progress, so this counts as restoring track
         // info even if the dialog flag was false.
         if (pendingTrack != null) {
            restoringTrackInfo = true;
         }

         trackInfoTitle = instanceState.getString("TrackInfoTitle");
         trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
         trackInfoArtist = instanceState.getString("TrackInfoArtist");
         trackInfoYear = instanceState.getString("TrackInfoYear");
         trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = instanceState.getString("TrackInfoDescription");
         trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

         statusText = (String)instanceState.getString("StatusText");

         // Pushes the saved text back into the track title view right away, not only into the
         // field.
         if (statusText != null) {
            setStatusText(statusText);
         }

         refreshSpinnerPending = instanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
         // Rebuilding the list and restoring list position need playlistExpandable.
         playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      // -1 is the default when the launching intent asks for no particular track.
      Intent intent = getIntent();

      if (intent != null) {
         autoPlayTrack =
            intent.getIntExtra("AutoPlayTrack", -1);
         boolean fromNotification = intent.
                                       getBooleanExtra("fromNotification", false);
      }

      needsPlaylistSync = false;

      // When the manager is neither loading nor expanding, this instance decides how the playlist
      // is obtained. Otherwise it waits for the manager's broadcasts.
      if (!Podcast39794_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                              R.array.Podcast39794_track_types, R.array.Podcast39794_track_files);

         // An expandable playlist is loaded from disk. A LOADED broadcast then installs it, and a
         // NOT_LOADED broadcast starts an expansion, both in PlaylistManagerReceiver.
         if (playlistExpandable) {
            needRefreshAction = true;

            // While the track info dialog is shown or being restored, force a
            // fresh load so the dialog is not preempted later.
            long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo
                                ? 86400000L : 0L; // 60 * 60 * 24 * 1000

            // maxAgeMillis is 86400000 on a normal start and 0 while track info is being shown or
            // restored.
            loadPlaylist(maxAgeMillis);
         } else {
            // Not expandable
            // Start a new playlist

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
               this);
            builder.fileName = "Podcast39794/podcast_playlist_4";
            builder = builder.addTracks(this,
                                R.array.Podcast39794_track_files, R.array.Podcast39794_track_titles,
                                R.array.Podcast39794_track_descriptions, R.array.Podcast39794_track_types);

            // Override defaults
            builder.advanceMode = Playlist.AdvanceMode2.MANUAL;
            // Tracks advance manually, repeat is off, and shuffle comes from getShuffleMode.
            // Episode rows open Podcast39794_Episode.
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;

            // Required parameter
            builder.detailActivityClassName =
               "com.mivorio.dev413647.app1067517.Podcast39794_Episode";

            // Build playlist
            playlist = builder.build();

            // Update adapter
            refreshEpisodeList();
         }
      } else {
         // While the manager is busy, a fresh start computes the expandable flag itself, and a
         // recreated instance keeps the value read from saved state.
         if (instanceState == null) {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(
                                       this,
                                       R.array.Podcast39794_track_types, R.array.Podcast39794_track_files);
         }

         // If an expansion started by any instance is still running, the spinner starts; it is
         // deferred if the menu does not exist yet.
         if (Podcast39794_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // The current display rotation is recorded when the display is available; otherwise rotation
      // keeps -1.
      Display display = ((WindowManager)getSystemService(
                            Context.WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null) {
         rotation = display.getRotation();
      }
   }

   /**
    * Binds both services and registers all four receivers. onStop undoes each step, so every
    * start/stop pair binds and registers exactly once.
    */
   @Override
   public void onStart() {
      super.onStart();

      playbackMode = PodcastPreferences.getDefaultPlayMode(this);

      // The START action is bound with player type 2, the same type this activity sets on the
      // service wherever it hands over a playlist.
      if (!audioBound && !audioBindPending) {
         audioBindPending = true;

         Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null,
                                    this, AudioService.class);

         intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);

         bindService(intent,
                     audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is both started and bound, so it is not tied only to this binding. The
      // important-binding flag is passed together with auto-create.
      if (!cacheServiceBound && !cacheServiceStarted) {
         cacheServiceStarted = true;

         Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START", null,
                                    getApplicationContext(), AudioCacheService.class);
         startService(intent);
         bindService(intent, cacheConnection,
                     Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
      } else {
         // When the cache service is already bound, the two cache files are selected and loaded
         // again, since another screen may have switched them meanwhile.
         if (cacheServiceBound) {
            if (cacheService != null) {
               cacheService.setCurrentFile("audio_cache.dat");
               cacheService.loadIfNotMissing(PLAYLIST_CACHE_FILE);
            }
         }
      }

      // Each receiver is created and registered only while its field is null. onStop unregisters
      // it and sets the field back to null.
      if (cacheReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
         filter.addAction(
            "com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
         filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();

         if (cacheReceiver != null) {
            broadcastManager.registerReceiver(cacheReceiver, filter);
         }
      }

      if (audioServiceReceiver == null) {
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

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter(
            "com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      // Listens for the playlist manager's results, all five actions scoped by this podcast's
      // action prefix.
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
         filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
         filter.addAction(BROADCAST_PLAYLIST_SAVED);
         filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
         filter.addAction(BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
   }

   /**
    * Only expandable playlists are affected. The status written by the manager reveals work
    * finished by another instance while this one was stopped.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.reset();

         // EXPANDED re-runs the expansion through expandPlaylist. SAVED reloads the saved file,
         // accepting data up to a day old.
         PlaylistStatus status = Podcast39794_PlaylistManager.readStatus(this);

         // Check if any other instance of this activity has completed
         // updating or loading the playlist.
         if (status == PlaylistStatus.EXPANDED) {
            // Another instance of the activity has finished expanding
            // the playlist.
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            // Another instance of the activity has saved the
            // expanded playlist.
            loadPlaylist(86400000L); // 60 * 60 * 24 * 1000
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

   /**
    * Saves the scroll position and playback info on every pause, so refreshEpisodeList can restore
    * the position later.
    */
   @Override
   public void onPause() {
      super.onPause();

      // Save list position
      saveListPosition();

      retainingConfig = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdManager.loadInto(this,
                       (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Saves the playlist, stops the refresh, then releases the services and receivers in the
    * reverse order of onStart.
    */
   @Override
   public void onStop() {
      super.onStop();

      // The save is skipped while the manager is already saving or expanding, because that work
      // writes the file itself.
      if (playlistExpandable) {
         // Expanding takes a while, and could be happening in another activity
         if (!Podcast39794_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist to disk
            savePlaylistToDisk();
         }
      }

      // The running refresh is cancelled and dropped, so nothing reconciles while the cache
      // service is unbound.
      if (refreshTask != null) {
         refreshTask.cancel(true);
         refreshTask = null;
      }

      // Unbinding happens even if the connection never arrived, because bindService was already
      // called for a pending bind.
      if (audioBound || audioBindPending) {
         unbindService(audioConnection);
         audioBound = false;
         audioBindPending = false;
      }

      // Detach cache service from adapter
      EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();

      if (adapter != null) {
         adapter.setCacheSource(null);
      }

      // The cache is asked to save before the cache service reference is dropped below.
      AudioCacheService.requestSaveCache(this, cacheService);

      if (cacheServiceBound || cacheServiceStarted) {
         unbindService(cacheConnection);
         cacheServiceBound = false;
         cacheServiceStarted = false;
         cacheService = null;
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

      // These views are looked up again lazily after the next start.
      trackTitleView = null;
      seekBar = null;

      // Clears both the spinner and any deferred spinner request.
      stopRefreshSpinner();
   }

   @Override
   public void onDestroy() {
      // Cancelling the fetch here means its callback cannot post a dialog onto a destroyed
      // activity.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingTrack = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingTrack != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrack);
      }

      outState.putString("LastBad7Html", lastStatusHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live dialog only while it is showing. Otherwise the key
      // is left out and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);

         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);

      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      // Rebuilding the list and restoring list position need playlistExpandable.
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle outState) {
      super.onRestoreInstanceState(outState);
   }

   /**
    * Opens the episode detail screen for the tapped row. Negative positions, such as a row that
    * has no adapter position, are ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }

      Intent intent = new Intent(this, Podcast39794_Episode.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("TRACK_INDEX", position);

      // Set playlist in playlist manager
      Podcast39794_PlaylistManager.setCurrentPlaylist(playlist);

      // Whether an interstitial appears first is left to AdManager; AdLoadAction receives the
      // intent to start.
      AdManager.showInterstitial(this, new AdLoadAction(this, intent));
   }

   /**
    * Applies a repeat mode to the service and the playlist, stores its enum name under
    * "REPEAT_MODE", and optionally shows a message. One Toast is created lazily and reused, so
    * rapid taps replace its text instead of stacking toasts.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = getSharedPreferences(
                                   "com.mivorio.dev413647.app1067517.SoundBoardActivity", MODE_PRIVATE);

      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null) {
            editor.putString("REPEAT_MODE",
                             repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Scrolls to the row index stored by saveListPosition, or to 0 when none was stored.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row, using 0 when none is fully visible, for example in an
    * empty list. When a playlist exists it also stores its playback state name and current index
    * in the activity's preferences.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
               editor.putInt("listIndex", listIndex);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Builds the toolbar menu: the share action is either pinned or removed, and the refresh action
    * is kept only when the playlist can be refreshed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(
         R.menu.podcast_list_options_menu, menu);

      if (shareMenuVisible) {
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

      // Keeping the refresh item here is what lets a spinner request made before the menu existed
      // start now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (refreshSpinnerPending) {
            startRefreshSpinner();
         }
      } else {
         refreshMenuItem = null;

         menu.removeItem(R.id.refresh);
      }

      // Call parent method
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * "Go to current track" is visible only when the service holds this playlist and the playlist
    * has a current index other than -1. onServiceConnected invalidates the menu so this check runs
    * again once the service is known.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.goto_current_track);

      if (item != null) {
         boolean visible = (playlist != null && audioService != null)
                           ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;

         if (visible) {
            visible = playlist.getCurrentIndex() != -1;
         }

         item.setVisible(visible);
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      boolean handled = false;
      Intent intent;

      switch (itemId) {
         // The same visibility test as in onPrepareOptionsMenu is repeated, because the state may
         // have changed after the menu was drawn. If it fails, a toast explains that there is no
         // current track.
         case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
               boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());
               int trackIndex = playlist.getCurrentIndex();

               if (visible && trackIndex != -1) {
                  intent = new Intent(this, Podcast39794_Episode.class);

                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("TRACK_INDEX", trackIndex);

                  // Set playlist in playlist manager
                  Podcast39794_PlaylistManager.setCurrentPlaylist(playlist);

                  startActivity(intent);
               } else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            handled = true;
            break;

         case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));

            handled = true;
            break;

         // The position is saved before expanding, so the list can return to it when the expanded
         // playlist is installed through refreshEpisodeList.
         case R.id.refresh:
            // Save list position
            saveListPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

         // The three repeat items are handled only when a playlist exists. Otherwise they fall
         // through to the superclass.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         // Share text is built from the service's now-playing text plus the current track's URI.
         // For example, a now-playing title "Ep 4" gives the listening_to string for "Ep 4", a
         // space, and then the URI. If nothing is playing, the playlist's current item is used,
         // and if there is none either, the app name.
         case R.id.share:
            String message = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
               String title = audioService.getNowPlayingText();

               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  message = getString(R.string.listening_to, title);
               }

               AudioItem trackItem = audioService.getCurrentItem();

               if (trackItem != null) {
                  if (message.length() > 0) {
                     message += " ";
                  }

                  message += trackItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               message = buildShareText(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
               message = getString(R.string.listening_to,
                                   AppInfo.getAppName(this, appVariant));
            }

            // Launch Android share activity.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;

         case R.id.shuffle_mode_off:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;

         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;

         // Stop goes through the service's own stop action, started as an intent on the service
         // class.
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null,
                                       this, audioService.getClass()));
            }

            handled = true;
            break;
      }

      // Items not handled above go to the superclass; the method returns false only if that also
      // declines.
      if (handled || super.onOptionsItemSelected(item)) {
         return true;
      }

      return false;
   }

   /**
    * Sets the selected row as a sound once storage write permission is available. The group id
    * doubles as the permission request code: 1 is ringtone, 2 notification and 3 alarm. It is
    * stored, together with the position, in the pending fields before any asynchronous step, so
    * the later callbacks can finish the job.
    */
   private void ensureStoragePermission(int groupId, int position) {
      pendingRequestCode = groupId;
      pendingRingtoneType = position;

      if (ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {

         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            String title = getString(R.string.file_save_permission_request);

            showPermissionDialog(
               title,
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  // Only the positive button starts the permission request. The negative case
                  // falls through into default, and either way the pending request is cleared.
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(
                           Podcast39794.this,
                        new String[] {
                           Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        pendingRequestCode);
                        break;

                     case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                     default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               }
            });
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                                              new String[] {
                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE
                                              },
                                              groupId);

            // ActivityCompat.requestPermissions will trigger
            // onRequestPermissionsResult callback.
         }
      } else {
         // Permission has already been granted
         switch (groupId) {
            // With permission already granted, the sound is set right away and the pending request
            // is cleared. Group ids other than 1 to 3 simply clear it.
            case 1:
               setAsSound(position,
                          RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setAsSound(position,
                          RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setAsSound(position,
                          RingtoneManager.TYPE_ALARM);
               break;
         }

         pendingRequestCode = -1;
         pendingRingtoneType = -1;
      }
   }

   /**
    * Shows a two-button dialog whose buttons share one click listener, which tells them apart
    * through the which argument.
    */
   private void showPermissionDialog(String title,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(title)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
   }

   /**
    * Finishes a sound request after the system permission prompt. The row position comes from
    * pendingRingtoneType, because the callback carries only the request code. The pending fields
    * are cleared afterwards in every case, even for request codes passed on to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1:
            if ((grantResults.length > 0) && (grantResults[0]
                                              == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingRingtoneType,
                          RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if ((grantResults.length > 0) && (grantResults[0]
                                              == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingRingtoneType,
                          RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if ((grantResults.length > 0) && (grantResults[0]
                                              == PackageManager.PERMISSION_GRANTED)) {
               setAsSound(pendingRingtoneType,
                          RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode,
                                             permissions,
                                             grantResults);
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   // WRITE_SETTINGS constants
   private final static int PERMISSIONS_REQUEST_CODE_WRITE_SETTINGS = 50;

   /**
    * Explains why write-settings access is needed and, on confirmation, opens the system screen
    * for this package. The flow resumes in onActivityResult with request code 50, which then goes
    * on to the storage permission step.
    */
   private void ensureWriteSettingsPermission(int groupId, int position) {
      pendingRequestCode = groupId;
      pendingRingtoneType = position;

      String title = getString(R.string.write_settings_permission_request);

      showPermissionDialog(
         title,
      new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case Dialog.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067517"));
                  startActivityForResult(intent,
                                         PERMISSIONS_REQUEST_CODE_WRITE_SETTINGS);
                  break;

               case Dialog.BUTTON_NEGATIVE:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
               default:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
            }
         }
      },
      new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      });
   }

   /**
    * Before Android M, system settings need no separate grant, so this is always true there.
    */
   private boolean canWriteSystemSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(Podcast39794.this);
      } else {
         return true;
      }
   }

   /**
    * A missing TelephonyManager is treated as a phone device. Only PHONE_TYPE_NONE counts as
    * having no telephony.
    */
   private boolean isPhoneDevice() {
      TelephonyManager manager = (TelephonyManager)getSystemService(
                                    Context.TELEPHONY_SERVICE);

      return (manager == null || manager.getPhoneType() !=
              TelephonyManager.PHONE_TYPE_NONE) ? true : false;
   }

   /**
    * Validates the request in order: storage mounted, playlist present, valid row, not a live
    * stream, and telephony available for ringtones. Each failure shows its own toast. When every
    * check passes, SetRingtoneService receives the item, the playlist folder and the
    * RingtoneManager type.
    */
   private void setAsSound(int viewPosition, int type) {
      // Verify storage is mounted.
      if (isStorageMounted()) {
         if (playlist != null) {
            AudioItem trackItem = null;

            if (playlist.isValidIndex(viewPosition)) {
               trackItem = playlist.getItem(viewPosition);
            }

            if (trackItem != null) {
               // A live stream can't be set as a sound.
               if (trackItem.type.isLiveStream()) {
                  Toast.makeText(this,
                                 getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                 Toast.LENGTH_LONG).show();

                  return;
               }

               // No ringtone on devices without telephony.
               if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this,
                                 R.string.unable_to_set_ringtone_on_wifi,
                                 Toast.LENGTH_LONG).show();

                  return;
               }

               Intent intent = new Intent(this,
                                          SetRingtoneService.class);

               intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_ITEM", trackItem);

               intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_FOLDER",
                               playlist.folder);

               intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_TYPE",
                               type);

               startService(intent);
            } else {
               Toast.makeText(this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(
                           R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps a RingtoneManager type to its display label. Any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeLabel(int type) {
      switch (type) {
         default:
            throw new IllegalArgumentException("Invalid type: " + type);

         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(
                      R.string.notification_sound);

         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
      }
   }

   /**
    * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
    */
   static final int DIALOG_METADATA = 2;
   static final int DIALOG_PENDING = 3;

   /**
    * Gates the download entries of the row context menu. Being static, its value is shared by all
    * instances of this activity.
    */
   static boolean downloadEnabled;

   /**
    * Fills the trackInfo fields for an item and opens the metadata dialog. It may be called from a
    * fetch task's callback, so the work is posted to the UI handler. The pending task and track
    * are cleared first, so a later save no longer counts as restoring.
    */
   private void showTrackInfo(final AudioItem item,
                              final StreamInfo info) {
      pendingTask = null;
      pendingTrack = null;

      if (uiHandler != null) {
         uiHandler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_PENDING);

               // With no stream info the title is just the item title. Otherwise the song title
               // follows after two line separators, for example "Show" then a blank line and then
               // "Song", and the listener and bitrate lines are built in the same way.
               if (info == null || info == StreamInfo.empty()) {
                  trackInfoTitle = item.title;

                  trackInfoShoutcast = "";
               } else {
                  String lineSeparator = System.getProperty("line.separator");

                  if (info.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSeparator
                                      + lineSeparator +
                                      info.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }

                  trackInfoShoutcast = getString(info.status
                                                 != 0 ? R.string.metadata_status_online
                                                 : R.string.metadata_status_offline) + lineSeparator
                                       + getString(R.string.metadata_current_listeners,
                                                   info.currentListeners, info.uniqueListeners)
                                       + lineSeparator
                                       + getString(R.string.metadata_peak_listeners,
                                                   info.peakListeners)
                                       + lineSeparator
                                       + getString(R.string.metadata_max_listeners,
                                                   info.maxListeners)
                                       + lineSeparator
                                       + getString(R.string.metadata_bitrate,
                                                   info.bitrate);
               }

               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;

               showDialog(DIALOG_METADATA);

               hasNewStatus(item.uri);
            }
         });
      }
   }

   /**
    * True when the given value is non-null and differs from lastStatusHtml. While lastStatusHtml
    * is null, any non-null value counts as new.
    */
   private boolean hasNewStatus(String html) {
      return html != null && !html.equals(lastStatusHtml);
   }

   /**
    * Managed dialogs are created once per id and then reused. OK and cancel on the metadata dialog
    * clear showingTrackInfo, so a recreated activity does not reopen it.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case DIALOG_METADATA:
            trackInfoView = LayoutInflater.from(this)
                            .inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true).setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            })
            .create();
            break;

         // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
         // showDialog builds it again and onPrepareDialog starts a new fetch.
         case DIALOG_PENDING:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingTrack = null;
                     removeDialog(DIALOG_PENDING);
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

   /**
    * Runs on every showDialog. For the metadata dialog it refreshes the contents, and for the
    * pending dialog it starts the right fetch for pendingTrack.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_METADATA: {
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
               TextView textView = (TextView)trackInfoView
                                   .findViewById(R.id.title_text);

               if (textView != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     textView.setText(trackInfoTitle);
                  } else {
                     textView.setText(getString(
                                         R.string.track_has_no_title));
                  }
               }

               View headingView = (View)trackInfoView
                                  .findViewById(R.id.artist_heading);

               View lineView = (View)trackInfoView
                               .findViewById(R.id.artist_line);

               textView = (TextView)trackInfoView
                          .findViewById(R.id.artist_text);

               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (headingView != null) {
                     headingView
                     .setVisibility(
                        View.VISIBLE);
                  }

                  if (lineView != null) {
                     lineView
                     .setVisibility(
                        View.VISIBLE);
                  }

                  if (textView != null) {
                     textView
                     .setText(
                        trackInfoArtist);
                     textView
                     .setVisibility(
                        View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView
                     .setVisibility(
                        View.GONE);
                  }

                  if (lineView != null) {
                     lineView
                     .setVisibility(
                        View.GONE);
                  }

                  if (textView != null) {
                     textView
                     .setVisibility(
                        View.GONE);
                  }
               }

               headingView = (View)trackInfoView
                             .findViewById(R.id.album_heading);

               lineView = (View)trackInfoView.findViewById(R.id.album_line);
               textView
                  = (TextView)trackInfoView.findViewById(
                       R.id.album_text);

               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (headingView != null) {
                     headingView
                     .setVisibility(
                        View.VISIBLE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(
                        View.VISIBLE);
                  }

                  if (textView != null) {
                     textView
                     .setText(
                        trackInfoAlbum);
                     textView
                     .setVisibility(
                        View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView
                     .setVisibility(
                        View.GONE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView
                     .setVisibility(
                        View.GONE);
                  }
               }

               headingView = (View)trackInfoView
                             .findViewById(R.id.year_heading);

               lineView = (View)trackInfoView.findViewById(R.id.year_line);
               textView
                  = (TextView)trackInfoView.findViewById(
                       R.id.year_text);

               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }

                  if (textView != null) {
                     textView.setText(
                        trackInfoYear);
                     textView
                     .setVisibility(
                        View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView
                     .setVisibility(
                        View.GONE);
                  }

                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }

                  if (textView != null) {
                     textView.setVisibility(
                        View.GONE);
                  }
               }

               headingView = (View)trackInfoView
                             .findViewById(R.id.shoutcast_heading);

               lineView = (View)trackInfoView
                          .findViewById(R.id.shoutcast_line);

               textView = (TextView)trackInfoView
                          .findViewById(R.id.shoutcast_text);

               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (headingView != null) {
                     headingView
                     .setVisibility(
                        View.VISIBLE);
                  }

                  if (lineView != null) {
                     lineView
                     .setVisibility(
                        View.VISIBLE);
                  }

                  if (textView != null) {
                     textView
                     .setText(
                        trackInfoShoutcast);
                     textView
                     .setVisibility(
                        View.VISIBLE);
                  }
               } else {
                  if (headingView != null) {
                     headingView
                     .setVisibility(
                        View.GONE);
                  }

                  if (lineView != null) {
                     lineView
                     .setVisibility(
                        View.GONE);
                  }

                  if (textView != null) {
                     textView
                     .setVisibility(
                        View.GONE);
                  }
               }

               headingView = (View)trackInfoView
                             .findViewById(R.id.description_heading);

               lineView = (View)trackInfoView
                          .findViewById(
                             R.id.description_line);

               textView = (TextView)trackInfoView
                          .findViewById(
                             R.id.description_text);

               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (headingView != null) {
                     headingView
                     .setVisibility(
                        View.VISIBLE);
                  }

                  if (lineView != null) {
                     lineView
                     .setVisibility(
                        View.VISIBLE);
                  }

                  if (textView != null) {
                     textView
                     .setText(
                        trackInfoDescription);
                     textView
                     .setVisibility(
                        View.VISIBLE);

                     final ScrollView scrollView = (ScrollView)trackInfoView
                                                   .findViewById(R.id.scrollview);

                     if (scrollView != null) {
                        // The scroll restore is posted so it runs after the new description text
                        // has been laid out.
                        scrollView.post(new Runnable() {
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (headingView != null) {
                     headingView
                     .setVisibility(
                        View.GONE);
                  }

                  if (lineView != null) {
                     lineView
                     .setVisibility(
                        View.GONE);
                  }

                  if (textView != null) {
                     textView
                     .setVisibility(
                        View.GONE);
                  }
               }
            }
            break;
         }

         case DIALOG_PENDING: {
            final AudioItem item = pendingTrack;

            if (item != null) {
               // For a live stream, stream info is fetched only when hasNewStatus reports its URI
               // as new. Otherwise the dialog opens at once with empty info.
               if (item.type.isLiveStream()) {
                  final String uri = item.uri;

                  if (hasNewStatus(uri)) {
                     pendingTrack = item;

                     TrackInfoTask.Listener callback
                        = new TrackInfoTask.Listener() {
                           @Override
                           public void onStreamInfoLoaded(StreamInfo info) {
                              showTrackInfo(item, info);
                           }
                        };

                     FetchTrackInfoTask fetchTask
                        = new FetchTrackInfoTask(callback);

                     pendingTask = fetchTask;
                     fetchTask.execute(uri);
                  } else {
                     showTrackInfo(item, StreamInfo.empty());
                  }
               } else {
                  // For other items the callback ignores the loaded result and always shows the
                  // item with empty stream info. Assets are read by AssetInfoTask and everything
                  // else by MetadataFetchTask.
                  pendingTrack = item;

                  TrackInfoTask.Listener callback
                     = new TrackInfoTask.Listener() {
                        @Override
                        public void onStreamInfoLoaded(StreamInfo result) {
                           showTrackInfo(item, StreamInfo.empty());
                        }
                     };

                  if (item.isAsset()) {
                     AssetInfoTask assetTask
                        = new AssetInfoTask(callback);

                     pendingTask = assetTask;

                     try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Assets are opened relative to the playlist folder when one is set. For
                        // example, folder "audio" and uri "a.mp3" give "audio/a.mp3", and an empty
                        // or null folder uses the uri alone.
                        String path = folder != null && !"".equals(folder)
                                      ? folder + "/" + uri : uri;

                        assetTask.execute(getAssets().openFd(path));
                     } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;

                        if (uiHandler != null) {
                           uiHandler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_PENDING);
                              }
                           });
                        }
                     }
                  } else {
                     MetadataFetchTask metadataTask
                        = new MetadataFetchTask(callback);

                     pendingTask = metadataTask;
                     metadataTask.execute(item.uri);
                  }
               }
            } else {
               // With nothing pending, for example after recreation without a saved track, the
               // progress dialog is simply removed.
               if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_PENDING);
                     }
                  });
               }
            }

            break;
         }
      }
   }

   /**
    * Resumes a sound request after the write-settings screen. If access was granted and a request
    * is pending, the storage permission step runs; otherwise the request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case PERMISSIONS_REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSystemSettings()) {
               if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                  ensureStoragePermission(pendingRequestCode,
                                          pendingRingtoneType);
               }
            } else {
               pendingRequestCode = -1;
               pendingRingtoneType = -1;
            }
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
    */
   private static boolean isStorageMounted() {
      String state = Environment.getExternalStorageState();

      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Builds share text from an item's metadata, wrapped in the listening_to string. For example,
    * title "Ep 3", album "A", artist "B" and a readable date give "Ep 3 (A, B, <abbreviated date>)
    * <uri>". Without a title only the URI is used, and a null item gives the wrapper around an
    * empty string.
    */
   private String buildShareText(AudioItem trackItem) {
      String message = "";

      if (trackItem != null) {
         String title = trackItem.title;

         if (title != null && title.length() > 0) {
            String album = trackItem.album;
            String artist = trackItem.artist;
            String year = trackItem.date;
            boolean haveAlbum = false;
            boolean haveArtist = false;
            boolean haveYear = false;

            if (album != null && album.length() > 0) {
               haveAlbum = true;
            }

            if (artist != null && artist.length() > 0) {
               haveArtist = true;
            }

            // The date is parsed here only to test it, and parsed again below when it is
            // formatted.
            if (DateParser.parse(year) != null) {
               haveYear = true;
            }

            // The date is formatted as an abbreviated date. A date that DateParser cannot read
            // is left out.
            if (haveAlbum || haveArtist || haveYear) {
               title += " (";

               if (haveAlbum) {
                  title += album;

                  if (haveArtist) {
                     title += ", " +
                              artist;
                  }

                  if (haveYear) {
                     title += ", "
                              + DateUtils.formatDateTime(
                                 this,
                                 DateParser.parse(
                                    year).getTime(),
                                 DateUtils.FORMAT_ABBREV_ALL
                                 | DateUtils.FORMAT_SHOW_DATE);
                  }
               } else {
                  if (haveArtist) {
                     title += artist;

                     if (haveYear) {
                        title += ", "
                                 + DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse(
                                       year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                    | DateUtils.FORMAT_SHOW_DATE);
                     }
                  } else {
                     if (haveYear) {
                        title += DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse(
                                       year).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                    | DateUtils.FORMAT_SHOW_DATE);
                     }
                  }
               }

               title += ")";
            }

            message = title;

            if (message.length() > 0) {
               message += " ";
            }

            message += trackItem.uri;
         } else {
            String uri = trackItem.uri;

            if (uri != null && uri.length() > 0) {
               message = trackItem.uri;
            }
         }
      }

      message = getString(R.string.listening_to, message);

      return message;
   }

   /**
    * Handles the playback buttons. Play hands the playlist to the service and starts the
    * playlist's current index, or 0 when there is no playlist.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int viewId = view.getId();

         if (viewId == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;

               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);

               startService(intent);

               buildEventName();
               getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null,
                                       this, audioService.getClass()));
            }
         } else if (viewId == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null,
                                       this, audioService.getClass()));
            }
         } else if (viewId == R.id.prev) {
            // Previous and next go through the service only while it plays this playlist.
            // Otherwise only the local current index moves and the rows are redrawn, without
            // starting playback.
            if (isCurrentPlaylistPlaying()) {
               startService(new Intent(audioService.getPreviousAction(), null,
                                       this, audioService.getClass()));
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
               startService(new Intent(audioService.getNextAction(), null,
                                       this, audioService.getClass()));
            } else if (playlist != null) {
               playlist.next(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
            }
         } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               mode = Playlist.ShuffleMode.SHUFFLE;
               String message = getString(R.string.audio_shuffle_is_on);
            } else {
               mode = Playlist.ShuffleMode.SEQUENTIAL;
               String message = getString(R.string.audio_shuffle_is_off);
            }
         } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
            // playlist counts as OFF, and each step shows its own toast through setRepeatMode.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Switch to next repeat mode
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
            }
         }
      }
   }

   /**
    * Per-podcast cache file loaded beside the shared "audio_cache.dat".
    */
   final static String PLAYLIST_CACHE_FILE = "Podcast39794_cache.dat";

   /**
    * Context menu group ids. Each entry's item id is set to the row position, so
    * onContextItemSelected reads the action from the group id and the row from the item id.
    */
   private final static int MENU_CONTEXT_CACHE = 11;
   private final static int MENU_CONTEXT_DOWNLOAD = 12;
   private final static int MENU_CONTEXT_CANCEL = 13;
   private final static int MENU_CONTEXT_STREAM = 14;
   private final static int MENU_CONTEXT_PLAY = 15;
   private final static int MENU_CONTEXT_PAUSE = 16;
   private final static int MENU_CONTEXT_STOP = 17;
   private final static int MENU_CONTEXT_REWIND = 18;
   private final static int MENU_CONTEXT_DELETE = 19;
   private final static int MENU_CONTEXT_TRACK_INFO = 6;

   /**
    * True only when the service exists and holds a playlist that isSamePlaylist matches with this
    * one.
    */
   private boolean isCurrentPlaylistPlaying() {
      return audioService != null
             && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
   }

   /**
    * Builds a row's context menu from its cache state and playback state. Remote items that are
    * not queued get download, cancel, stream and playback entries. Other items get play, pause,
    * stop, rewind and delete. Without a cache service only the share entry can appear.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int viewPosition) {
      if (playlist == null) return;

      if (!playlist.isValidIndex(viewPosition)) return;

      AudioItem item = playlist.getItem(viewPosition);

      // Set context menu header title
      if (item != null) {
         menu.setHeaderTitle(item.title);
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (cacheService != null) {
         if (item != null && item.isRemote()
             && !item.isLocal()
             && !cacheService.isQueued(item.uri)) {

            if (downloadEnabled) {
               // Check status to determine whether to display the download items
               String uri = item.uri;
               CacheItem.CacheState cacheState = null;

               if (cacheService != null) {
                  cacheState = cacheService.getCacheState(uri);
               }

               // Download entries are hidden while the item is queued, downloading, downloaded or
               // playing. "Download and play" is also hidden while it is streaming.
               if (cacheState == CacheItem.CacheState.QUEUED
                   || cacheState == CacheItem.CacheState.DOWNLOADING
                   || cacheState == CacheItem.CacheState.DOWNLOADED
                   || cacheState == CacheItem.CacheState.PLAYING) {
                  // Already downloading.
               } else {
                  // Download and play.
                  // Don't show if already streaming.
                  if (cacheService.getCacheState(
                         item.uri) != CacheItem.CacheState.STREAMING) {
                     menu.add(MENU_CONTEXT_CACHE, viewPosition, 0,
                              R.string.audio_context_menu_download_and_play);
                  }

                  // Just download.
                  menu.add(MENU_CONTEXT_DOWNLOAD, viewPosition, 0,
                           R.string.audio_context_menu_download);
               }
            }

            String uri = item.uri;
            CacheItem.CacheState cacheState = null;

            if (cacheService != null) {
               cacheState = cacheService.getCacheState(uri);
            }

            if (cacheState == CacheItem.CacheState.DOWNLOADING) {
               menu.add(MENU_CONTEXT_CANCEL, viewPosition, 0,
                        R.string.audio_context_menu_cancel_download);
            }

            String uri2 = item.uri;
            CacheItem.CacheState cacheState2 = null;

            if (cacheService != null) {
               cacheState2 = cacheService.getCacheState(uri2);
            }

            // Stream is offered unless the item is already streaming, downloading, downloaded or
            // playing.
            if (cacheState2 == CacheItem.CacheState.STREAMING
                || cacheState2 == CacheItem.CacheState.DOWNLOADING
                || cacheState2 == CacheItem.CacheState.DOWNLOADED
                || cacheState2 == CacheItem.CacheState.PLAYING) {
               // Already streaming or downloading.
            } else {
               menu.add(MENU_CONTEXT_STREAM, viewPosition, 0,
                        R.string.audio_context_menu_stream);
            }

            boolean isPlaylistPlaying = audioService != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean canPlay = isPlaylistPlaying
                              && playlist.isCurrent(viewPosition);

            // Pause and stop refer to the service's live state and appear only for the current row
            // of this playlist. Rewind appears when the live position is above 0, or, for other
            // rows, when a saved progress above 0 exists.
            if (canPlay && audioService.isPlaying()) {
               menu.add(MENU_CONTEXT_PAUSE, viewPosition, 0,
                        R.string.audio_context_menu_pause);
            }

            if (canPlay && (audioService.isPlaying()
                            || audioService.isPaused())) {
               menu.add(MENU_CONTEXT_STOP, viewPosition, 0,
                        R.string.audio_context_menu_stop);

               if (audioService != null && audioService.getPosition() > 0) {
                  menu.add(MENU_CONTEXT_REWIND, viewPosition, 0,
                           R.string.audio_context_menu_rewind);
               }
            } else {
               int position = cacheService.getProgress(item.uri);

               if (position > 0) {
                  menu.add(MENU_CONTEXT_REWIND, viewPosition, 0,
                           R.string.audio_context_menu_rewind);
               }
            }
         } else {
            boolean isPlaylistPlaying = audioService != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean canPlay = isPlaylistPlaying
                              && playlist.isCurrent(viewPosition);
            AudioService.PlaybackState playlistState = playlist.playbackState;

            // Play is offered unless this row is current and the playlist's recorded state is
            // Playing. Pause requires Playing or Preparing, and stop any state other than Stopped.
            if (!canPlay || playlistState != AudioService.PlaybackState.Playing) {
               menu.add(MENU_CONTEXT_PLAY, viewPosition, 0,
                        R.string.audio_context_menu_play);
            }

            if (canPlay) {
               if (playlistState == AudioService.PlaybackState.Playing
                   || playlistState == AudioService.PlaybackState.Preparing) {
                  menu.add(MENU_CONTEXT_PAUSE, viewPosition, 0,
                           R.string.audio_context_menu_pause);
               }

               if (playlistState != AudioService.PlaybackState.Stopped) {
                  menu.add(MENU_CONTEXT_STOP, viewPosition, 0,
                           R.string.audio_context_menu_stop);
               }

               if (audioService != null && audioService.getPosition() > 0) {
                  menu.add(MENU_CONTEXT_REWIND, viewPosition, 0,
                           R.string.audio_context_menu_rewind);
               }
            } else {
               int position = cacheService.getProgress(item.uri);

               if (position > 0) {
                  menu.add(MENU_CONTEXT_REWIND, viewPosition, 0,
                           R.string.audio_context_menu_rewind);
               }
            }

            // Delete appears only for items the cache service reports as queued.
            if (item != null && cacheService.isQueued(item.uri)) {
               menu.add(MENU_CONTEXT_DELETE, viewPosition, 0,
                        R.string.audio_context_menu_delete);
            }
         }
      }

      if (shareEnabled) {
         menu.add(SHARE_CONTEXT_MENU_GROUP, viewPosition, 0, R.string.audio_context_menu_share);
      }
   }

   /**
    * Dispatches a context menu choice. The item id carries the row position set in
    * onCreateItemContextMenu, and -1 or an unknown group goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int viewPosition = menuItem.getItemId();
      boolean invalidate = false;

      if (viewPosition != -1) {
         int menuGroupId = menuItem.getGroupId();

         switch (menuGroupId) {
            // Groups 1 to 3 set a sound. Without write-settings access the flow first goes through
            // the settings screen and then continues into the storage permission step.
            case 1:
               if (repeatGroupOneEnabled) {
                  if (canWriteSystemSettings()) {
                     ensureStoragePermission(1,
                                             viewPosition);
                  } else {
                     ensureWriteSettingsPermission(1,
                                                   viewPosition);
                  }
               }
               break;

            case 2:
               if (repeatGroupTwoEnabled) {
                  if (canWriteSystemSettings()) {
                     ensureStoragePermission(2,
                                             viewPosition);
                  } else {
                     ensureWriteSettingsPermission(2,
                                                   viewPosition);
                  }
               }
               break;

            case 3:
               if (repeatGroupThreeEnabled) {
                  if (canWriteSystemSettings()) {
                     ensureStoragePermission(3,
                                             viewPosition);
                  } else {
                     ensureWriteSettingsPermission(3,
                                                   viewPosition);
                  }
               }
               break;

            case SHARE_CONTEXT_MENU_GROUP:
               if (shareEnabled) {
                  Intent intent = null;

                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(viewPosition);

                     if (audioItem != null) {
                        String message = buildShareText(audioItem);

                        if (message.length() == 0) {
                           message = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, appVariant));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT,
                                        message);
                     } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;

            // Showing the pending dialog is what starts the fetch, through onPrepareDialog reading
            // pendingTrack.
            case MENU_CONTEXT_TRACK_INFO:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(viewPosition);

                  if (audioItem != null) {
                     pendingTrack = audioItem;
                     showDialog(DIALOG_PENDING);
                  }
               }
               break;

            case MENU_CONTEXT_CACHE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(viewPosition);

                  if (audioItem != null) {
                     // Verify item is downloadable before queuing
                     if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Get pending intent to play.
                        int playRequestCode = RequestCodes.next();

                        PendingIntent autoplayIntent = createPlayPendingIntent(
                                                          Podcast39794.this, playlist,
                                                          viewPosition, audioItem.title, playRequestCode);

                        if (autoplayIntent != null) {
                           String uri = audioItem.uri;

                           // When the cache service is not bound, the download is requested
                           // through an intent carrying the same URI, auto-play flag and play
                           // PendingIntent.
                           if (cacheService != null) {
                              cacheService.downloadFile(uri, false,
                                                           true, autoplayIntent);
                           } else {
                              Intent intent = new Intent(
                                 "com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(),
                                 AudioCacheService.class);
                              intent.putExtra(
                                 "com.mivorio.dev413647.app1067517.extra.FROM_URI",
                                 audioItem.uri);
                              intent.putExtra(
                                 "com.mivorio.dev413647.app1067517.extra.AUTOPLAY",
                                 true);
                              intent.putExtra(
                                 "com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT",
                                 autoplayIntent);
                              startService(intent);
                           }

                           buildEventName();
                           getActivityTitleForAnalytics();
                        } else {
                           // Error creating play intent
                           Toast.makeText(this,
                                          R.string.error_unable_to_start_audio_service,
                                          Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
               break;

            case MENU_CONTEXT_DOWNLOAD:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(viewPosition);

                  if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false);
                     } else {
                        Intent intent = new Intent(
                           "com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(),
                           AudioCacheService.class);
                        intent.putExtra(
                           "com.mivorio.dev413647.app1067517.extra.FROM_URI",
                           audioItem.uri);
                        intent.putExtra(
                           "com.mivorio.dev413647.app1067517.extra.AUTOPLAY",
                           false);
                        startService(intent);
                     }
                  }
               }
               break;

            case MENU_CONTEXT_STREAM:
               int position = viewPosition;
               playTrack(position);

               buildEventName();
               getActivityTitleForAnalytics();
               break;

            case MENU_CONTEXT_CANCEL:
               if (playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(viewPosition);

                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;

            case MENU_CONTEXT_PLAY:
               playTrack(viewPosition);

               buildEventName();
               getActivityTitleForAnalytics();

               break;

            // Pause and stop act only on the row that is current in the service's copy of this
            // playlist. Auto-play is switched on before the action is sent.
            case MENU_CONTEXT_PAUSE:
               boolean isPlaylistPlaying = audioService != null
                                           && playlist != null && playlist.isSamePlaylist(
                                              audioService.getPlaylist());
               boolean canPlay = isPlaylistPlaying
                                 && playlist.isCurrent(viewPosition);

               if (canPlay) {
                  audioService.playerType = 2;
                  audioService.setAutoPlay(true);
                  startService(
                     new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
               }
               break;

            case MENU_CONTEXT_STOP:
               isPlaylistPlaying = audioService != null
                                   && playlist != null && playlist.isSamePlaylist(
                                      audioService.getPlaylist());
               canPlay = isPlaylistPlaying
                         && playlist.isCurrent(viewPosition);

               if (canPlay) {
                  audioService.playerType = 2;
                  audioService.setAutoPlay(true);
                  startService(
                     new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
               }
               break;

            case MENU_CONTEXT_DELETE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(viewPosition);

                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteCache(
                           audioItem.uri);
                     } else {
                        Intent intent = new Intent(
                           "com.mivorio.dev413647.app1067517.AudioCache.action.DELETE",
                        null, getApplicationContext(),
                        AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI",
                                        audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;

            // On the current row, the service seeks to 0 and the saved progress is cleared. On any
            // other row only the saved progress is reset. Either way the rows are redrawn so the
            // progress display updates.
            case MENU_CONTEXT_REWIND:
               if (audioService != null && playlist != null) {
                  canPlay = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(viewPosition);

                  if (canPlay) {
                     audioService.playerType = 2;
                     audioService.setAutoPlay(true);
                     audioService.seekTo(0);

                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(viewPosition), 0);
                     }

                     invalidate = true;
                  } else {
                     if (cacheService != null) {
                        // Clear progress
                        cacheService.setProgress(playlist.getUri(viewPosition), 0);
                        invalidate = true;
                     }
                  }

                  if (invalidate) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();

                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            default:
               // Call superclass method
               return super.onContextItemSelected(menuItem);
         }
      } else {
         // Call superclass method
         return super.onContextItemSelected(menuItem);
      }

      return true;
   }

   /**
    * Wraps the play intent in a service PendingIntent with no flags, keyed by the given request
    * code.
    */
   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
         int position, String title, int requestCode) {
      Intent intent = createPlayIntent(context, playlist, position, title);

      return PendingIntent.getService(context, requestCode, intent, 0);
   }

   /**
    * Builds an AudioService PLAY intent for a track index with player type 2, the playlist id, the
    * manager's action prefix and an optional title. It also carries a nested PendingIntent that
    * asks the playlist manager to load Podcast39794_playlist.json.
    */
   private static Intent createPlayIntent(Context context, Playlist playlist,
                                          int position, String title) {
      Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null,
                                 context, AudioService.class);
      intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", position);
      intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);

      if (playlist != null) {
         intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_ID", playlist.id);
      }

      intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_MANAGER_PREFIX",
                      Podcast39794_PlaylistManager.getActionPrefix());

      if (title != null && !title.isEmpty()) {
         intent.putExtra("com.mivorio.dev413647.app1067517.extra.TITLE", title);
      }

      Intent loadIntent = Podcast39794_PlaylistManager.createLoadIntent(context, "Podcast39794_playlist.json");

      intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(context, RequestCodes.next(),
                                               loadIntent, 0));

      return intent;
   }

   /**
    * Lower-cases "Podcast" and appends a suffix, so the result is always "podcast_event".
    */
   private static String buildEventName() {
      return "Podcast".toLowerCase() + "_event";
   }

   PlaylistManagerReceiver playlistReceiver;

   LocalBroadcastManager broadcastManager;

   /**
    * Installs playlists delivered by Podcast39794_PlaylistManager. LOADED and EXPANDED both adopt
    * the manager's current playlist with repeat OFF and the shuffle from getShuffleMode. Only
    * LOADED saves it again, and only EXPANDED stops the spinner.
    */
   public class PlaylistManagerReceiver
      extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
            // Evaluated before the playlist is replaced: true when the service has no playlist or
            // holds this one, in which case the service also receives the new object.
            boolean isPlaylistPlaying = audioService != null
                                        && (audioService.getPlaylist() == null
                                            || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = playlistRepeatDefault();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist currentPlaylist = Podcast39794_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncWithServicePlaylist(playlist);

               refreshEpisodeList();
               savePlaylistToDisk();

               if (isPlaylistPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
         } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
            // Start expanding playlist.
            expandPlaylist();
         } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
            boolean isPlaylistPlaying = audioService != null
                                        && (audioService.getPlaylist() == null
                                            || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = playlistRepeatDefault();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist currentPlaylist = Podcast39794_PlaylistManager.getCurrentPlaylist();

            if (currentPlaylist != null) {
               playlist = currentPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncWithServicePlaylist(playlist);

               refreshEpisodeList();

               if (isPlaylistPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }

            stopRefreshSpinner();

         } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
         } else if (BROADCAST_ERROR.equals(action)) {
            // The status extra is parsed with PlaylistStatus.valueOf, which throws for a name that
            // is not a constant. Only ERROR_EXPANDING changes anything here: it stops the spinner.
            String status = intent.getStringExtra(
                               "com.mivorio.dev413647.app1067517.PlaylistManager.extra.STATUS");

            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

               switch (playlistStatus) {
                  case ERROR_SAVING:
                     return;

                  case ERROR_LOADING:
                     return;

                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   // Carries the playing track position and playback state over to a newly
   // loaded playlist and hands it to the audio service.
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null) {
            Playlist.reset();

            if (!servicePlaylist.sameAs(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service's current index is trusted only if that slot still holds the
               // service's current item. Otherwise the item is looked up in the new playlist,
               // first by item and then by URI, and the index is applied only if it is valid
               // there.
               int trackIndex = servicePlaylist.getCurrentIndex();

               if (trackIndex == -1 || !AudioItem.isSameItem(
                      servicePlaylist.getItem(trackIndex),
                      audioService.getCurrentItem())) {
                  AudioItem currentTrack = audioService.getCurrentItem();

                  if (currentTrack != null) {
                     trackIndex = newPlaylist.indexOf(currentTrack);

                     if (trackIndex == -1) {
                        trackIndex = newPlaylist.indexOf(
                                        currentTrack.uri);
                     }
                  } else {
                     trackIndex = -1;
                  }
               }

               if (newPlaylist.isValidIndex(trackIndex)) {
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }

            // The playback state is copied from the service whenever the service holds any
            // playlist, so the new rows show the right playing or paused state.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   /**
    * Broadcast actions sent by Podcast39794_PlaylistManager, each prefixed with this podcast's
    * name so other podcast screens ignore them.
    */
   private final static String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   private final static String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   private final static String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager.broadcast.PLAYLIST_LOADED";

   private final static String BROADCAST_ERROR =
      "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager.broadcast.ERROR";

   private final static String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /**
    * Repeat mode applied to every playlist installed from the manager; always OFF.
    */
   private Playlist.RepeatMode playlistRepeatDefault() {
      Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

      return repeatMode;
   }

   /**
    * Starts a full rebuild of the playlist in Podcast39794_PlaylistManager. A builder-configured
    * playlist without tracks is set as the manager's current playlist, and the EXPAND intent names
    * the four track arrays and the output file, asking the manager to save after expanding. The
    * spinner runs until an EXPANDED or ERROR_EXPANDING broadcast arrives.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
         "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager.action.EXPAND",
         null, getApplicationContext(),
         Podcast39794_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
         this);
      builder.fileName = "Podcast39794/podcast_playlist_4";

      // Override defaults
      builder.advanceMode = Playlist.AdvanceMode2.MANUAL;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;

      // Required parameter
      builder.detailActivityClassName =
         "com.mivorio.dev413647.app1067517.Podcast39794_Episode";

      // Build playlist
      Playlist currentPlaylist = builder.build();
      Podcast39794_PlaylistManager.setCurrentPlaylist(currentPlaylist);

      intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Podcast39794_track_files);
      intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Podcast39794_track_titles);
      intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Podcast39794_track_descriptions);
      intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Podcast39794_track_types);
      intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME",
                      "Podcast39794_playlist.json");
      intent.putExtra(
         "com.mivorio.dev413647.app1067517.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      true);

      startService(intent);

      startRefreshSpinner();
   }

   /**
    * Keeps the text in statusText for saved state, so it survives recreation even while the title
    * view is not found.
    */
   private void setStatusText(String message) {
      statusText = message;

      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(
                             R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(message);
      }
   }

   /**
    * Creates the adapter on first use, with this activity as both row listener and context menu
    * listener, or hands the existing adapter the new playlist and cache source. It then restores
    * the saved scroll position and runs any pending auto-play.
    */
   private void refreshEpisodeList() {
      if (recyclerView == null) return;

      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter == null) {
         recyclerView.setAdapter(new EpisodeAdapter(this,
                                 this, this, playlist, cacheService,
                                 R.layout.podcast_list_row_podcast39794));
      } else {
         adapter = recyclerView.getAdapter();

         if (adapter != null) {
            ((EpisodeAdapter)adapter).setPlaylist(playlist);

            if (cacheService != null) {
               ((EpisodeAdapter)adapter).setCacheSource(cacheService);
            }
         }
      }

      restoreListPosition();

      // Take action if playing, regardless of whether the playlist is further expanding.
      if (playlist != null && audioService != null) {
         // The requested track plays only when the service is stopped, or paused on a different
         // playlist, so ongoing playback is never interrupted. The request is dropped either way.
         if (autoPlayTrack >= 0) {
            boolean isPlaylistPlaying
               = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused()
                                     && !isPlaylistPlaying)) {
               playTrack(autoPlayTrack);
            }

            // Do this only once
            autoPlayTrack = -1;
         } else if (needsPlaylistSync) {
            boolean isPlaylistPlaying
               = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused()
                                     && !isPlaylistPlaying)) {
               playTrack(0);
            }
         } else {
            // Returning here skips clearing needsPlaylistSync, which is only reached after one of
            // the two branches above has run.
            return;
         }

         // Only run this once.
         needsPlaylistSync = false;
      }
   }

   /**
    * Makes a row the current track and asks the service to play it. The item is looked up through
    * the adapter, so nothing plays until both the adapter and the service exist.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      EpisodeAdapter adapter = (EpisodeAdapter)recyclerView
                               .getAdapter();
      AudioItem item = null;

      if (adapter != null) {
         item = (AudioItem)adapter.getItem(position);
      }

      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setAutoPlay(true);

         Intent intent = new Intent(audioService.getPlayAction(),
                                    null, this,
                                    audioService.getClass());
         intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", position);

         if (cacheService != null) {
            int progress = cacheService.getProgress(item.uri);

            // Saved progress, including 0, is passed as SEEK_TO so the track resumes where it
            // stopped. A negative value sends no seek.
            if (progress >= 0) {
               intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", progress);
            }
         }

         startService(intent);

         trackTitleView = null;

         // If the service is not bound yet, the same play intent is also used to bind, and
         // onServiceConnected finishes the hookup.
         if (!audioBound) {
            audioBindPending = true;
            bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Group id of the per-row share entry; it differs from groups 1 to 3 and from the MENU_CONTEXT
    * ids.
    */
   private final static int SHARE_CONTEXT_MENU_GROUP = 4;

   // Rotation
   int rotation = -1;

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * The SAVE intent names only the file, so the playlist itself is handed to the manager through
    * setCurrentPlaylist before the service is started.
    */
   private void savePlaylistToDisk() {
      String filename = "Podcast39794_playlist.json";

      Intent intent = new Intent(
         "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager.action.SAVE",
         null, this,
         Podcast39794_PlaylistManager.class);

      intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", filename);

      Podcast39794_PlaylistManager.
      setCurrentPlaylist(playlist);

      startService(intent);
   }

   /**
    * Asks the manager to load the saved playlist file, giving it the maximum acceptable age. The
    * outcome arrives as a LOADED or NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent(
         "com.mivorio.dev413647.app1067517.Podcast39794.PlaylistManager.action.LOAD",
         null, this,
         Podcast39794_PlaylistManager.class);

      String filename = "Podcast39794_playlist.json";
      intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

      startService(intent);
   }

   /**
    * Replaces the refresh icon with a progress view. Before the menu exists the request is only
    * remembered, and onCreateOptionsMenu starts it later.
    */
   void startRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(
            refreshMenuItem, R.layout.refresh_progress);

         refreshSpinnerPending = false;
      } else {
         refreshSpinnerPending = true;
      }
   }

   /**
    * Restores the refresh icon and clears any deferred request, so a spinner asked for earlier
    * does not appear once the menu is built.
    */
   void stopRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }

      refreshSpinnerPending = false;
   }
}
