/*
 * Shows a list of podcast episodes and drives their playback and download through two bound
 * services: an audio service that plays a Playlist and a cache service that keeps per-episode
 * download, play and progress records. onCreate either builds the Playlist directly from resource
 * arrays or asks the playlist manager service to load or expand it, and the result then arrives by
 * local broadcast. onStart binds both services and registers four local receivers; onStop saves,
 * unbinds and unregisters them. When the audio service connects, the activity hands it the
 * playlist, or adopts the service's copy if it is the same playlist, and a CacheSyncTask
 * reconciles cache records with files on disk and with playback. Button, options-menu and
 * context-item handlers send play, pause, stop, rewind, download, delete, share, track-info and
 * ringtone requests to the services, and track info is fetched in the background behind a managed
 * progress dialog.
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
 * Serves as its own click listener for the player buttons and as the EpisodeAdapter's item-click
 * and context-menu listener, which is why refreshList passes this activity to the adapter three
 * times.
 */
public class Podcast39793 extends MivorioActivity implements View.OnClickListener,
        EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuListener {

    // Index of this activity in the app's activity list, -1 = not yet looked up.
    int appIndex = -1;

    // support for pending permissions request
    private int pendingRequestCode = -1;
    /**
     * Both pending fields hold -1 when no request is outstanding. setRingtoneWithPermission and
     * requestWriteSettings fill them before any dialog or system request, and the negative, cancel
     * and result paths set both back to -1, so a stale track index is not reused by a later
     * permission answer.
     */
    private int pendingTrackIndex = -1;

    /**
     * Answers through the static reachability checker shared by all instances of this activity,
     * keyed by a fixed string.
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39793_activity_title);
    }

    /**
     * Inflates audio_main, the layout whose recycler, track_title, time_current and
     * contentAdLayout views the rest of the activity looks up by id.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Every receiver registration in onStart and every removal in onStop goes through this
     * manager, so it is set in onCreate, before onStart can run.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Restores the track-info and refresh state first, because the playlist branch below reads
     * showingTrackInfo and the restored flag to choose the load age. Then it either builds the
     * playlist in place or leaves that to the playlist manager, whose broadcast later fills the
     * playlist field through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39793_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes don't change its own size, so it can
        // skip re-measuring itself on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get index into array of this activity so we'll be able to
        // get its info for the "share" button.
        if (appIndex == -1) {
            // Looked up once per instance; the index is later passed to AppInfo.getAppName to
            // build the share text when no track is selected.
            appIndex = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was showing or a track-info fetch was under way at save time;
        // in either case the saved playlist is accepted at any age further down.
        boolean restoringTrackInfo;

        // If starting with restored data, get state here.
        if (savedInstanceState != null) {
            // Restore track info dialog
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Each key read here must match the one written in onSaveInstanceState, including the
            // spelling of LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track-info fetch was wanted when the state was saved; when
            // the managed progress dialog is shown again, onPrepareDialog reads this field to
            // start a new fetch.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, so the description starts at the top when no offset was saved, which
            // happens whenever the info dialog was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setStatusText stores the text back into statusText and writes it to track_title
                // if that view can be found.
                setStatusText(statusText);
            }
            // Restored so that onCreateOptionsMenu can start the refresh spinner once the refresh
            // item exists again.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A value of 0 or more is played either when the
            // audio service connects or when refreshList runs, whichever first finds both the
            // playlist and the service present, and is then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent here and the
        // pending broadcast delivers the playlist. On a fresh start playlistExpandable and
        // needsRefresh are computed; after recreation they already came from the saved state.
        if (Podcast39793_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast39793_track_types, R.array.Podcast39793_track_files);
                needsRefresh = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load runs without it.
            if (Podcast39793_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Not already expanding or loading.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast39793_track_types, R.array.Podcast39793_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // While a track info dialog is being restored, accept a saved playlist of any age.
                long loadMaxAgeMillis = (!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L); // 1 day

                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver; NOT_LOADED falls back to expandPlaylist.
                loadPlaylist(loadMaxAgeMillis);
            } else {
                // No expansion needed, so create here.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The file name, advance, shuffle and repeat modes and the detail activity set
                // here match those in expandPlaylist, so a locally built list and an expanded one
                // carry the same settings.
                builder.fileName = "Podcast39793/podcast_playlist_3";

                // The modes are set on the builder returned by addTracks, and that returned
                // builder is the one whose build() produces the playlist.
                final Playlist.PlaylistBuilder tracksBuilder =
                        builder.addTracks(this,
                                R.array.Podcast39793_track_files,
                                R.array.Podcast39793_track_titles,
                                R.array.Podcast39793_track_descriptions,
                                R.array.Podcast39793_track_types);
                tracksBuilder.advanceMode = Playlist.AdvanceMode2.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39793_Episode";

                // refreshList creates the adapter now with a null cache source, because the cache
                // service is bound only in onStart; the connection callback later calls
                // setCacheSource.
                this.playlist = tracksBuilder.build();
                refreshList();
            }
        }

        // Tell system to handle volume control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display content ad, if any
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // getDefaultDisplay can return null, in which case rotation keeps its initial -1.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    // Current playback settings
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences in every onStart, so STREAM is only the value before the
     * first start.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private CacheSource cacheSource;

    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before creating the
     * next, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Found lazily by setStatusText and set to null in onStop and playTrack, so the next status
     * update looks the view up again.
     */
    private TextView trackTitleView;

    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTime; the blinker also toggles its visibility.
     */
    private TextView timeView;

    /**
     * Last text given to setStatusText; saved under StatusText and put back on track_title after
     * recreation.
     */
    private String statusText;
    /**
     * One Toast is reused by setRepeatMode, so repeated taps on the repeat indicator update a
     * single message instead of queueing several.
     */
    private Toast toast = null;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int toolbarColor;

    /**
     * -1 is treated as no foreground colour, leaving toolbarColor at its earlier value.
     */
    @Override
    protected void onToolbarSwatchReady(int foregroundColor, int backgroundColor) {
        if (foregroundColor != -1) {
            toolbarColor = foregroundColor;
        }
    }

    private int savedWidth = -1 ^ (1 << 29);
    private int savedHeight = -1 ^ (1 << 29);

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The Bound flags are set in the connection callbacks and the Binding flags when bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in progress is released too.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    private boolean audioBinding = false;
    private boolean cacheBinding;

    // Context menu options
    private boolean ringtoneEnabled = false;
    /**
     * ringtoneEnabled, notificationEnabled and alarmEnabled each gate one ringtone handler in
     * onContextItemSelected; shareEnabled gates both adding the share entry to the context menu
     * and acting on it.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
     * it from the menu.
     */
    private boolean shareVisible = true;

    /**
     * Read in onCreateItemContextMenu: the download and download-and-play entries are offered only
     * while it is true.
     */
    private static boolean offlineEnabled;

    /**
     * A single checker shared by all instances of this activity.
     */
    private static MivorioActivity.ReachabilityChecker reachability = new MivorioActivity.ReachabilityChecker();

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played at the next point where both the playlist and the audio service
     * are present.
     */
    private boolean autoPlayPending;

    /**
     * Set when a configuration-change instance is retained and cleared again at the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Connection for the audio service. Its callback reconciles the playlist with the service,
     * starts a cache sync and carries out any pending auto-play, in that order.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Reads the service instance out of the ServiceBinder's serviceReference and casts it
            // to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            // Send the playlist to the service if appropriate
            if (playlist != null && audioService != null) {
                final Playlist p = audioService.getPlaylist();
                // If the service already holds a non-empty playlist, the activity takes the
                // service's copy only when it is the same playlist, so the current track and state
                // it shows match the service; a different playlist in the service is left
                // untouched and the activity keeps its own.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // Same playlist, so use the service's copy.
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced by this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // The sync starts after the playlist hand-off because CacheSyncTask copies the
                // activity's playlist and services when it is constructed.
                startCacheSync();

                // Auto-play if needed
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack takes precedence over autoPlayPending; both are cleared
                    // afterwards so the play happens once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu, because onPrepareOptionsMenu shows the
            // go-to-current-track item only once a service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * Connection for the cache service. It selects the cache files, gives the adapter its cache
     * source and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects audio_cache.dat and asks for Podcast39793_cache.dat to be loaded; onStart
            // repeats these two calls when the service is already bound. A LOADED broadcast for
            // either name makes AudioCacheServiceReceiver start another sync.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Podcast39793_cache.dat");

            // Auto-play is turned on only when the audio service is playing this activity's
            // playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // From now on the adapter reads each row's download and progress state from the
                // cache service.
                adapter.setCacheSource(audioCacheService);
            }
            startCacheSync();
        }

        // Marks the service unbound and detaches the adapter's cache source, so rows stop reading
        // from a service that has gone away.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSource = null;
            final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    private boolean blinkOn = false;
    /**
     * Each run flips timeView between visible and invisible: when blinkOn is true the view is made
     * visible and the flag turns false, and the reverse on the next run.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Main-thread handler used to post track-info results and dialog removal.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position and reschedules itself every 1000 ms through seekBar.postDelayed
     * while the service is playing. It stops when playback stops, the service is gone or seekBar
     * is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPos = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (seekPos != -1) {
                        // Update seek bar if audio is playing
                        seekBar.setProgress(seekPos);
                        setCurrentTime(formatTime(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    // Continue updating position
                    if (audioService.isPlaying()) {
                        // Scheduling on the seek bar ties the next tick to that view; onStop sets
                        // seekBar to null, which ends the loop at its next run.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private int rotation = -1;

    /**
     * Binds each service only when it is neither bound nor binding, so repeated starts don't stack
     * bindings. Each receiver is created and registered only when its field is null, which matches
     * onStop setting the fields to null after unregistering.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is re-read on every start, so a change made in PodcastPreferences
        // applies when the user returns.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            // The PLAYER_TYPE extra of 2 is the same value this class writes to
            // audioService.playerType throughout.
            final Intent svc = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null, this,
                    AudioService.class);
            svc.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // Built with the application context so the started service is not tied to this
            // activity's context.
            final Intent cacheServiceIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START",
                    null, this.getApplicationContext(), AudioCacheService.class);

            // Starting the service as well as binding it keeps it running after onStop unbinds.
            // BIND_IMPORTANT asks the system to treat the service as important to this client,
            // raising its priority when the client is in the foreground.
            startService(cacheServiceIntent);

            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // Already bound: the connection callback will not run again, so the two file calls it
            // makes are repeated here for this start.
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadIfNotMissing("Podcast39793_cache.dat");
            }
        }

        // Each filter also carries CATEGORY_DEFAULT, so broadcasts that include that category
        // still match.
        if (cacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status starts a fresh expansion, a SAVED
     * status reloads the saved file with a one-day limit, and any other status leaves the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Podcast39793_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload saved playlist, data expires after 1 day
                loadPlaylist(24 * 60 * 60 * 1000L);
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
     * Stores the list position on every pause so restoreListPosition can scroll back when the list
     * is next refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Loads the content ad again into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in order: save the playlist, cancel the sync, unbind the audio service, detach
     * and save the cache, unbind the cache service, unregister the receivers and drop the cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Also save the playlist in case it was updated.
        if (playlistExpandable && !Podcast39793_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so a second write is not
            // requested on top of one in progress.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Also unbinds a connection still being established, which cancels the pending bind.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // The adapter loses its cache source before the service is released, so rows don't query
        // it afterwards.
        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // Runs before audioCacheService is set to null below, so the save request can still use
        // the bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the views makes the lazy lookups run afresh after the next start; stopping the
        // spinner also clears progressPending.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track-info fetch, so its result is not delivered to a destroyed
     * activity; the services were already unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True when the track arrays need the playlist manager to expand them; it decides between
     * building the playlist locally and the load, expand and save round trip, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Records that the instance is being retained across a configuration change; the flag is
     * cleared at the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate under the same name. The scroll offset is
     * saved only while the info dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Asks the playlist manager to expand the playlist and save it afterwards.
    private void expandPlaylist() {
        // The manager's current playlist is set to one built from the shared settings but with no
        // addTracks call, and the resource ids of the four track arrays go in the intent for the
        // service to use. The result is written to Podcast39793_playlist.json and announced with
        // PLAYLIST_EXPANDED.
        final Intent expanderIntent =
                new Intent("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Podcast39793_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.fileName = "Podcast39793/podcast_playlist_3";
        builder.advanceMode = Playlist.AdvanceMode2.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39793_Episode";

        // The manager receives the settings before the intent is started, so the expansion works
        // on a playlist that already has the activity's modes.
        Podcast39793_PlaylistManager.setCurrentPlaylist(builder.build());

        expanderIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39793_track_files);
        expanderIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39793_track_titles);
        expanderIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39793_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39793_track_types);
        expanderIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME",
                "Podcast39793_playlist.json");
        // Asks the manager to save the expanded playlist itself, so the next start can load it
        // instead of expanding again.
        expanderIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        startRefreshAnimation();
    }

    /**
     * Non-null only while the menu contains the refresh item; the spinner helpers use it and fall
     * back to progressPending when it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu starts
     * the spinner and the helpers clear the flag.
     */
    private boolean progressPending;
    private boolean needsRefresh;

    // Populate list after playlist is fully loaded.
    // If there's a list already, swap the playlist in rather than replacing the adapter.
    private void refreshList() {
        // Works before the services connect: the adapter may start with a null cache source, and
        // auto-play waits until both the playlist and audioService are present.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards receives each new playlist, so the
        // RecyclerView keeps its adapter and its scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast39793));
        } else {
            final EpisodeAdapter a = (EpisodeAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
                if (audioCacheService != null) {
                    a.setCacheSource(audioCacheService);
                }
            }
        }

        // Restore saved scroll index, if any.
        restoreListPosition();

        // Now that list is up to date, auto-play if needed
        if (playlist != null && audioService != null) {
            // active tells whether the service already holds this playlist, which decides whether
            // a paused service is interrupted.
            boolean active = false;
            if (autoPlayTrack >= 0) {
                active = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist.
                // Example: service paused on this same playlist → active is true, nothing is
                // started and the paused track stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !active)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Show the episode detail screen for the specified audio track.
    @Override
    public final void onItemClick(final int itemIx) {
        // Negative positions are ignored. The playlist is handed to the manager's shared
        // current-playlist slot before the detail screen opens for the chosen index.
        if (itemIx < 0) {
            return;
        }
        final Intent detailIntent = new Intent(Podcast39793.this, Podcast39793_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", itemIx);
        Podcast39793_PlaylistManager.setCurrentPlaylist(playlist);

        // The detail activity is started through AdLoadAction, passed to AdManager's interstitial
        // step, rather than directly.
        AdManager.showInterstitial(this, new AdLoadAction(this, detailIntent));
    }

    /**
     * Selects the index on the local playlist, then asks the service to play it. Nothing is
     * started when the adapter has no item at that index or the service instance is unknown.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        final EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            // The play action and service class are taken from the connected service, so the start
            // intent reaches the same service that is bound.
            final Intent audioIntent = new Intent(audioService.getPlayAction(), null, Podcast39793.this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);

            // Resume from the saved position, if any
            if (audioCacheService != null) {
                // The cache service keeps a playback position per URI, so a track started again
                // resumes where it was left.
                final int seekTo = audioCacheService.getProgress(item.uri);
                // A saved position of 0 is still sent, restarting from the beginning; only a
                // negative value means no saved position and leaves SEEK_TO out.
                if (seekTo >= 0) {
                    audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", seekTo);
                }
            }
            startService(audioIntent);

            trackTitleView = null;
            // Also bind in case the service isn't bound yet.
            if (!audioBound) {
                // Reached when the service instance is known but the connection has reported a
                // disconnect; binding again with the play intent restores the link.
                audioBinding = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE
     * and, when msg is non-empty, shows msg in the reused toast. Options-menu callers pass null,
     * so only the repeat indicator shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // The preferences file is opened by a fixed name rather than getPreferences, so the stored
        // repeat mode is not tied to this activity's own preference file.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067517.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", newMode.name());
                // commit writes the change synchronously before returning.
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // Show action
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode for every playlist this activity builds or receives from the
     * manager, and for the shuffle indicator.
     */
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

    private void restoreListPosition() {
        // Jump to previous list position
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads listIndex from this activity's private preferences, defaulting to 0, the top
            // of the list.
            final int listIx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIx);
            }
        }
    }

    private void saveListPosition() {
        // Save latest list position
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list or a row
            // taller than the screen.
            final int listIx = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is stored as 0, so restoreListPosition never scrolls to a negative position.
            final int ix = (listIx == -1 ? 0 : listIx);
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", ix);
                    if (playlist != null) {
                        // The playback state name and current track index are stored next to the
                        // list position when a playlist exists.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    // Options menu support
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then decides whether the share and refresh items stay in it.
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When shown, share is forced to appear as a toolbar action with its icon.
        if (shareVisible) {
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

        // The refresh item is kept only when needsRefresh is set; if a spinner was requested
        // before the menu existed, it starts now that the item can hold it.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Show "go to current track" only while this playlist has a current track in the service.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Without a playlist or a connected service the item is hidden.
        boolean enabled = true;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                enabled = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // Visible only when the service holds this playlist and the playlist has a current
                // index; an index of -1 hides it even while this playlist is active.
                item.setVisible(enabled && index != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, the shuffle entries, repeat entries without a playlist and unknown
     * ids, are passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = true;
        // Opens the detail screen for the service's current track only when the service is playing
        // this playlist; in every other case a no-current-track toast is shown.
        switch (id) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIx = playlist.getCurrentIndex();
                    if (active && currentIx != -1) {
                        final Intent trackDetailIntent = new Intent(this, Podcast39793_Episode.class);
                        trackDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackDetailIntent.putExtra("TRACK_INDEX", currentIx);
                        Podcast39793_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(trackDetailIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(Podcast39793.this, PodcastPreferences.class));
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast39793.this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // Share text is built from the service's current track when it has one, else from
                // the playlist's selected item through describeItem, else from the app name.
                String playItemDesc = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Currently active in the service
                    String msg = audioService.getNowPlayingText();
                    // The now-playing text is used only when it is non-empty and differs from the
                    // no_track string; the item's URI is then appended after a space.
                    if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) {
                        playItemDesc = getString(R.string.listening_to, msg);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (playItemDesc.length() > 0) {
                            playItemDesc += " ";
                        }
                        playItemDesc += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Describe the currently selected item
                    AudioItem audioItem = playlist.getCurrentItem();
                    playItemDesc = describeItem(audioItem);
                }
                // Covers the case where neither the service nor the playlist gave any text, for
                // example no track selected at all.
                if (playItemDesc.length() == 0) {
                    // No item selected, so just use the activity name.
                    playItemDesc = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                }

                // Hands a plain-text ACTION_SEND intent to startActivity.
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playItemDesc);
                startActivity(sendIntent);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // Intent for playing a track of the given playlist in the audio service.
    private static Intent createPlayIntent(final Context c,
                                           final Playlist playlist, final int trackIx, final String title) {
        // Builds an explicit PLAY intent with track index, player type, playlist id and the
        // manager's action prefix, and adds a PendingIntent that starts the manager's LOAD request
        // for Podcast39793_playlist.json, so the service can have the playlist reloaded itself.
        final Intent playIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, c,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIx);
        playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39793_PlaylistManager.getActionPrefix());
        // The title extra is added only for non-empty titles.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TITLE", title);
        }

        // Lets the service reload the playlist if needed.
        final Intent playlistServiceIntent = Podcast39793_PlaylistManager.createLoadIntent(c, "Podcast39793_playlist.json");
        // A new request code from RequestCodes.next() is used because PendingIntents with equal
        // intents and request codes are shared, and with flags 0 an existing one would be returned
        // with its old extras.
        playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(c,
                        RequestCodes.next(),
                        playlistServiceIntent,
                        0));
        return playIntent;
    }

    /**
     * Flags 0 returns an existing PendingIntent unchanged when one with the same request code and
     * intent exists, so callers pass a fresh code for each play request.
     */
    static PendingIntent createPlayPendingIntent(final Context c, final Playlist playlist, final int trackIx, final String title, final int requestCode) {
        return PendingIntent.getService(c, requestCode, createPlayIntent(c, playlist, trackIx, title), 0);
    }

    /**
     * True only when the service is connected and holds the same playlist; the audio receiver and
     * the prev and next buttons use it to choose between acting on the service and moving the
     * local selection.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Nothing is added for an invalid index. With the cache service unbound only the header and
     * share appear. Otherwise a remote, non-local item that isn't queued gets download, cancel,
     * stream, pause, stop and rewind entries, and any other item gets play, pause, stop, rewind
     * and delete.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIx) {
        if (playlist != null && playlist.isValidIndex(itemIx)) {
            final AudioItem item = playlist.getItem(itemIx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // The item is current only when the service holds this playlist and the playlist
                // marks this index as current.
                final boolean isCurrent =
                        ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                                && playlist.isCurrent(itemIx));

                // isQueued is checked before the branch, so a queued remote item falls into the
                // second branch with its play and delete entries.
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isQueued(item.uri)) {
                    if (offlineEnabled) {
                        // Offer download options if not already downloading or downloaded.
                        final CacheItem.CacheState state = audioCacheService.getCacheState(item.uri);
                        // Example: a NONE state allows download; QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING hide it; STREAMING keeps plain download but drops
                        // download-and-play.
                        final boolean canDownload = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getCacheState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, itemIx, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, itemIx, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Check for cancel download option.
                    if (audioCacheService.getCacheState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, itemIx, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final CacheItem.CacheState streamState = audioCacheService.getCacheState(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(GROUP_STREAM, itemIx, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause is offered only while the service is actually playing this item.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, itemIx, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current item while it is playing or paused; rewind then
                    // needs a service position above 0, and for other items a saved cache position
                    // above 0.
                    if (isCurrent && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(GROUP_STOP, itemIx, 0, R.string.audio_context_menu_stop);

                        // getPosition is re-read here, so a track at its very start offers stop
                        // but no rewind.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, itemIx, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, itemIx, 0, R.string.audio_context_menu_rewind);
                    }

                } else {
                    // File, already cached, or currently playing/paused
                    final AudioService.PlaybackState ps = playlist.playbackState;
                    // The local playlist's playbackState decides these entries, not the service's;
                    // syncServicePlaylist copies the service state into each playlist it hands
                    // over.
                    if (!isCurrent || ps != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY, itemIx, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (ps == AudioService.PlaybackState.Playing ||
                                ps == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, itemIx, 0, R.string.audio_context_menu_pause);
                        }
                        if (ps != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP, itemIx, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, itemIx, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, itemIx, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items the cache service reports as queued.
                    if (item != null && audioCacheService.isQueued(item.uri)) {
                        menu.add(GROUP_DELETE, itemIx, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid index, whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(GROUP_SHARE, itemIx, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids are the switch keys in onContextItemSelected, while each entry's item id carries
     * the track index.
     */
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_STREAM = 14;

    // The ringtone groups double as permission request codes.
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE = 19;
    /**
     * Handled in onContextItemSelected by showing the track-info progress dialog for the chosen
     * index.
     */
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Handled groups return true even when nothing could be done, so the base class sees only
     * unknown groups and a -1 item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index given to menu.add in onCreateItemContextMenu.
        final int position = item.getItemId();
        if (-1 != position) {
            boolean fail = false;
            switch (item.getGroupId()) {
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            // Live streams are not downloaded; the case does nothing for them.
                            if (!audioItem.type.isLiveStream()) {
                                // Downloadable netstream: download, then play.
                                final int code = RequestCodes.next();
                                // The play PendingIntent for this track goes to the cache service
                                // as its auto-play action; without a bound service the same
                                // request is sent as a DOWNLOAD start intent with AUTOPLAY extras.
                                final PendingIntent downloadIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, code);
                                if (downloadIntent != null) {
                                    // The bound service is called directly when available;
                                    // otherwise the request goes through startService so it still
                                    // reaches the cache service.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, downloadIntent);
                                    } else {
                                        final Intent dwnldIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        dwnldIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", audioItem.uri);
                                        dwnldIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
                                        dwnldIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", downloadIntent);
                                        startService(dwnldIntent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:  // download file only, do not play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Plain download passes the same false flag as the
                                    // download-and-play call but no auto-play action.
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    final Intent dwnldIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    dwnldIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", audioItem.uri);
                                    dwnldIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
                                    startService(dwnldIntent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Cancelling needs the bound service; without it the case does
                                // nothing.
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case GROUP_DELETE:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Without a bound service the deletion is sent as a DELETE start
                                // intent carrying the URI.
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // WRITE_SETTINGS is checked first; when missing, requestWriteSettings sends the
                // user to the system screen and onActivityResult resumes the request with the
                // stored group and index.
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettings(GROUP_RINGTONE, position);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(GROUP_NOTIFICATION, position);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_ALARM, position);
                        } else {
                            requestWriteSettings(GROUP_ALARM, position);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // describeItem supplies the text; an empty result falls back to
                                // the app name.
                                String playItemDesc = describeItem(audioItem);
                                if (playItemDesc.length() == 0) {
                                    // No description, so just use the activity name.
                                    playItemDesc = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, playItemDesc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    // Plays the track and then calls the analytics name helpers.
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause is sent only when the chosen row is the service's current track in
                    // this playlist; a stale menu for another row does nothing.
                    if (audioService != null && playlist != null) {
                        final boolean active =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrent(position));
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            startService(new Intent(audioService.getPauseAction(), null, Podcast39793.this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        final boolean active =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrent(position));
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            startService(new Intent(audioService.getStopAction(), null, Podcast39793.this, audioService.getClass()));
                        }
                    }
                    break;
                // For the playing item the service seeks to 0 and the saved position is reset; for
                // any other item only the saved position is reset. fail is set only when the cache
                // service is missing for a non-playing item, which skips the list refresh.
                case GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        final boolean active =
                                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrent(position));
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            // Seeking alone would leave the stored resume point in place, so the
                            // cache progress is set to 0 as well.
                            audioService.seekTo(0);
                            // Also reset the saved position
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        } else {
                            fail = true;
                        }
                        if (!fail) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stream uses the same path as play; playTrack lets the service decide how to
                // fetch the remote item.
                case GROUP_STREAM:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // showDialog creates the progress dialog once per id and calls onPrepareDialog
                // each time it is shown, which is where the fetch for pendingTrackInfoItem starts.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_DIALOG);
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
     * Registered so the ringtone service's result broadcasts are received; both actions are
     * received and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No notification required.
            } else if ("com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR".equals(action)) {
                // No notification required.
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's current playlist, apply the activity's repeat
     * and shuffle modes, hand it to the service and refresh the list. Only LOADED saves it again,
     * and only EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // active is computed before playlist is replaced, so it compares the service with
                // the old list. Example: a service with no playlist gives active true, and the new
                // list is set on the service below.
                boolean active = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null playlist from the manager leaves the current list and menu unchanged.
                final Playlist newPlaylist = Podcast39793_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service receives the new list first, keeping its current track, and only
                    // then is the adapter updated, so rows show the service's state.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Done loading, so save it
                    savePlaylist();
                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it now.
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean active = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Podcast39793_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No user notification required.
            } else if ("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string names the PlaylistStatus value describing the failure.
                final String statusString = intent.getStringExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING needs handling here, because an expansion is the
                    // request that started the spinner.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the request before any dialog, so the rationale listener and
     * onRequestPermissionsResult can pick it up. With storage permission granted, it maps the
     * group to a RingtoneManager type, calls setRingtone at once and clears the request.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The group id doubles as the request code for requestPermissions, so
        // onRequestPermissionsResult switches on the same constants.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission to write to external storage has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // The dialog uses this listener for both buttons; only the
                                // positive button requests the permission, using the stored group
                                // as request code.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast39793.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted.
            switch (requestCode) {
                // Each ringtone group maps to one RingtoneManager type: ringtone, notification or
                // alarm.
                case GROUP_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reached only with permission already granted, so the request is finished here.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Show an explanation for needing permission.
    // The same click listener handles both buttons.
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener clickListener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        // Back presses and outside touches call cancelListener instead of the click listener;
        // every caller uses it to clear the pending request.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * pendingTrackIndex is read before the reset at the end; a request code outside the three
     * ringtone groups is passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // In all cases, reset request info
        pendingRequestCode = -1;
        // The reset runs for every request code, including those passed to the base class.
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, outside the 1–19 range of the group ids
     * used as permission request codes.
     */
    private final static int SET_SETTINGS_REQUEST = 50;

    /**
     * Unlike setRingtoneWithPermission, this always shows the rationale first. The positive button
     * opens ACTION_MANAGE_WRITE_SETTINGS for this package, and the answer comes back through
     * onActivityResult with SET_SETTINGS_REQUEST.
     */
    private void requestWriteSettings(final int reqestCode, final int trackIndex) {
        pendingRequestCode = reqestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // A data URI of the form package:<name> opens the system screen
                                // directly on this app's entry.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067517"));
                                startActivityForResult(intent, SET_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The result code is not used; canWriteSettings is checked again. On success the stored
     * request goes through setRingtoneWithPermission, which then checks storage permission before
     * setting the sound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Returns true if phone has telephony - otherwise, Wi-Fi only.
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so only a device reporting
        // PHONE_TYPE_NONE is treated as Wi-Fi only.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type only. The first failing check shows its toast; passing all
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams won't work as custom ringtones
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds pass this check on a device without
                        // telephony; only the ringtone type is refused.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_ITEM", item);
                            // The folder is passed so the service can locate the item's file
                            // relative to the playlist.
                            intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
     * passed by this class.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True only for MEDIA_MOUNTED; read-only media and every other state fail the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Overrides with an empty body and no call to super, so nothing runs here when the user leaves
     * the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "title (details) uri" from the parts present and wraps it in the listening_to string.
     * Example: title T, no artist, album A and a parsable date give "T (A, <formatted date>) "
     * followed by the URI. Without a title only the URI is used; with neither, listening_to
     * receives an empty string.
     */
    private String describeItem(final AudioItem item) {
        String playItemDesc = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean artistNotEmpty = (artist != null && artist.length() > 0);
                boolean albumNotEmpty = (album != null && album.length() > 0);
                // A date counts as present only when DateParser.parse returns non-null; an
                // unparsable date string is left out.
                boolean yearNotEmpty = (DateParser.parse(year) != null);
                // Parentheses are added only when at least one of artist, album or date is
                // present.
                if (artistNotEmpty || albumNotEmpty || yearNotEmpty) {
                    String details = trackTitle + " (";

                    if (artistNotEmpty) {
                        details += artist;
                        if (albumNotEmpty) {
                            details += ", " + album;
                        }
                        if (yearNotEmpty) {
                            details += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (albumNotEmpty) {
                        details += album;
                        if (yearNotEmpty) {
                            details += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (yearNotEmpty) {
                        details += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle = details + ")";
                }
                // trackTitle is non-empty here, so a single space always separates it from the
                // URI.
                playItemDesc = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
            } else {
                // Reached when the title is null or empty; a null or empty URI then leaves the
                // description empty.
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    playItemDesc = item.uri;
                }
            }
        }

        // Every path, including an empty description, is formatted through listening_to.
        playItemDesc = getString(R.string.listening_to, playItemDesc);

        return playItemDesc;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            // Play hands the playlist to the service and starts at the playlist's current index,
            // or 0 without a playlist. Pause and stop are sent whenever the service instance is
            // known.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent audioIntent = new Intent(audioService.getPlayAction(), null, Podcast39793.this, audioService.getClass());
                    // Pass in the starting track.
                    int trackIx = (playlist != null ? playlist.getCurrentIndex() : 0);
                    // The track index and player type travel as extras, so the service starts the
                    // requested track of the playlist just set.
                    audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIx);
                    audioIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
                    startService(audioIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause audio service if it's running
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Podcast39793.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stop audio service if it's running
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast39793.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it is playing this playlist; otherwise
                // they move only the local selection and redraw the list.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Podcast39793.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Moving the local selection changes which row the adapter marks, so the
                        // whole list is notified.
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, Podcast39793.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Advancing in MANUAL mode is a user-driven step through the local list.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Reads the current shuffle mode and the matching status string.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through OFF → ONE_TRACK → ALL_TRACKS → OFF, starting
                // from the playlist's mode.
                switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
                    // Example: ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs toast;
                    // ALL_TRACKS returns to OFF.
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * When the refresh item isn't present, because the menu is not built yet or the item was
     * removed, the request is kept in progressPending and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // The flag is cleared once the spinner is actually attached to the item.
            progressPending = false;
        } else {
            // Set flag to start refreshing when item is showing.
            progressPending = true;
        }
    }

    /**
     * Removes the action view and clears progressPending, so a spinner requested before the menu
     * existed does not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    // Asks the playlist manager to load the saved playlist
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        final Intent loaderIntent =
                new Intent("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.action.LOAD",
                        null, Podcast39793.this, Podcast39793_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME",
                "Podcast39793_playlist.json");
        // 0 is passed while a track-info dialog is involved and 86,400,000 (one day) otherwise.
        loaderIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loaderIntent);
    }

    // Asks the playlist manager to save the current playlist
    private void savePlaylist() {
        // Saves to the same Podcast39793_playlist.json used by loadPlaylist and expandPlaylist.
        final Intent loaderIntent =
                new Intent("com.mivorio.dev413647.app1067517.Podcast39793.PlaylistManager.action.SAVE",
                        null, Podcast39793.this, Podcast39793_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME",
                "Podcast39793_playlist.json");
        // The manager saves its shared current playlist, so this activity's list is placed there
        // before the request.
        Podcast39793_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loaderIntent);
    }

    // Update view
    private void setStatusText(final String msg) {
        // The text is stored even when the view can't be found, so it survives in the saved state.
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Returns false for a missing service or a null or empty name without touching the file
     * system; otherwise it checks the path the cache service gives for the name.
     */
    private static boolean cachedFileExists(final AudioCacheService audioCacheService, final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Delegates to TimeFormatter for the seek bar's time label.
     */
    private static String formatTime(final int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Looks the label up once and keeps it; a missing view leaves the text unset.
     */
    private void setCurrentTime(final String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void startCacheSync() {
        // Each call creates a new task and cancels the earlier one. AsyncTask.execute runs tasks
        // one after another, so overlapping requests don't sync at the same time.
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the running task, whose loops stop at their next
            // isCancelled check.
            cacheSyncTask.cancel(true);
        }
        // Each new task copies the activity's current playlist and services at creation, so a sync
        // started after a playlist change works on the new values.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Used for every playlist received from the manager, and by the repeat indicator when there is
     * no playlist; it returns OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist first, so the sameAs test compares the service's
        // copy with the new list. The new list is handed to the service when the service has no
        // playlist or holds the same playlist, and newPlaylist receives the service's playback
        // state.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called on Playlist itself before the comparison below.
                Playlist.reset();
                // The index work runs only when the service's copy differs from the new list.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing another playlist is left alone: nothing is handed over
                        // and the method returns.
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Example: service at index 3 whose item matches → newPlaylist gets
                    // index 3.
                    int newIx = servicePlaylist.getCurrentIndex();
                    if (newIx == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(newIx), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Otherwise the service's current item is searched in the new list by
                            // item, then by URI; not finding it gives -1.
                            newIx = newPlaylist.indexOf(item);
                            if (newIx == -1) {
                                newIx = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            newIx = -1;
                        }
                    }
                    // Invalid indices, including -1, leave the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(newIx)) {
                        newPlaylist.setCurrentIndex(newIx);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // playerType is written after every hand-over, matching the value used elsewhere in
            // this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Brings the cache service's per-item records in line with the files on disk and with the
     * audio service's playback. It runs on a background thread and works on copies of the
     * activity's fields taken on the main thread when it is created. onStop cancels it, and the
     * loops check isCancelled once per item.
     */
    private final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Any of these copies may be null; doInBackground does nothing when the playlist or the
         * cache service is null.
         */
        private final Playlist playlist = Podcast39793.this.playlist;
        private final AudioService audioService = Podcast39793.this.audioService;
        private final AudioCacheService audioCacheService = Podcast39793.this.audioCacheService;

        /**
         * Nothing runs on cancellation; records already changed by the loop stay changed.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns whether any cache record changed, which decides whether onPostExecute redraws
         * the list.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean anyCacheChanged = false;
            final Playlist p = playlist;
            if (p != null && audioCacheService != null) {
                // Both settings are read once per run, so a change takes effect at the next sync.
                final boolean canUseDownloads = NetworkSettings.isWifiOnly();
                final boolean resumeDownloads = NetworkSettings.shouldResumeDownloads();

                // With a service, each item's cache record is reconciled and the current item's
                // state is taken from the service; without one, only the downloaded flag and the
                // DOWNLOADED state are reconciled.
                if (audioService != null) {
                    final boolean audioServiceMatchesThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the stop rule below also requires the playlist to match, so every
                    // PLAYING or STREAMING record becomes STOPPED.
                    final AudioItem currentItem =
                            (audioServiceMatchesThisPlaylist ?
                                    audioService.getCurrentItem() :
                                    AudioItem.empty());
                    final int length = playlist.size();

                    // Checks for cancellation once per item, so a cancelled sync stops between
                    // items.
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            final boolean isCurrentItem = item.isSameItem(currentItem);

                            // Only items with a cache record are reconciled; items without one can
                            // still get their play state set further down.
                            if (audioCacheService.isCached(fromUri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // Example: flag set but file gone, or downloads not usable, clears
                                // the flag. Flag clear with state DOWNLOADED and the file present
                                // sets the flag; with the file gone the state becomes NONE.
                                if (cacheItem.downloaded) {
                                    if (!(canUseDownloads && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setCacheFlag(fromUri, false);
                                        anyCacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canUseDownloads && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setCacheFlag(fromUri, true);
                                    } else {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    anyCacheChanged = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // QUEUED records restart downloading when resumeDownloads is set,
                                // except for non-remote items and live streams.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && !(audioServiceMatchesThisPlaylist && isCurrentItem)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track in this playlist is left over from earlier
                                    // playback and becomes STOPPED.
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    anyCacheChanged = true;
                                }
                            }

                            // Update if current track is playing or paused.
                            if (audioServiceMatchesThisPlaylist && isCurrentItem) {
                                // The service's state is applied to the current item whether or
                                // not it has a cache record: STREAMING or PLAYING while playing,
                                // PAUSED while paused, and nothing when stopped.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyCacheChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    anyCacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, play states are left as they are; only the download
                    // records are checked against the files.
                    final int length = playlist.size();

                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (audioCacheService.isCached(fromUri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // continue skips the change count when the record already matches
                                // the disk, so only real changes trigger a redraw.
                                if (cacheItem.downloaded) {
                                    if (canUseDownloads && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setCacheFlag(fromUri, false);
                                } else {
                                    // Records that are neither flagged as downloaded nor in
                                    // DOWNLOADED state need no file check.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseDownloads && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setCacheFlag(fromUri, true);
                                    } else {
                                        audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyCacheChanged = true;
                            }
                        }
                    }
                }
            }
            // True when at least one record was changed in either branch.
            return anyCacheChanged;
        }

        /**
         * Runs on the main thread; the list is redrawn only when some record changed and the
         * activity still has its RecyclerView.
         */
        @Override
        protected final void onPostExecute(final Boolean cacheChanged) {
            // Redraws the whole list, because the task doesn't record which rows changed.
            if (!isCancelled() && cacheChanged && recyclerView != null) {
                // Update UI to show state changes
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * STATUS_CHANGE and LOADED redraw the list, LOADED also starting a sync; DELETED shows a toast
     * only for URIs in this playlist; ERROR shows a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A status change can affect any row, so all rows are redrawn.
            if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download notices for a URI are checked against this playlist's items.
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action)) {
                // indexOf returns -1 for URIs from other playlists, which get no toast.
                final String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        final int fileDeletedIx = playlist.indexOf(fromUri);
                        if (fileDeletedIx != -1) {
                            Toast.makeText(Podcast39793.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
                // Refresh list once one of our cache files is loaded
                final String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
                // Only the two cache files this activity selects trigger a sync; loads of other
                // files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast39793_cache.dat"))) {
                    startCacheSync();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors with a null or empty message are not shown.
                final String msg = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast39793.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is dropped while the service plays another playlist. STATE_CHANGED redraws
     * the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR writes the message
     * to track_title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only react while the service plays this playlist
            if (!isPlaylistActive()) {
                return;
            }

            // The state and player type extras are read, and the list is redrawn so row icons
            // reflect the new state.
            if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);

                // Update list icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    final int pos = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                }
            } else if ("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
                // Null errors leave the status text unchanged.
                final String error = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Returns "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The running info fetch; cleared when its result is shown, when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Text for the info dialog, kept in fields so onSaveInstanceState can save it and
     * onPrepareDialog can show it again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured on save and re-applied after the
     * description is set.
     */
    int trackInfoScrollY;

    /**
     * Non-null while a fetch is wanted or running; saved in the instance state so the fetch can
     * restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared with a live stream's URI by isNewHtml; a URI equal to it skips the fetch and shows
     * empty info.
     */
    volatile String lastBadHtml;

    /**
     * Ids of the two managed dialogs: the progress dialog while fetching and the info dialog with
     * the result.
     */
    private static final int TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_VIEW_DIALOG = 2;
    /**
     * True from when the info dialog is shown until OK or cancel; gates filling the dialog in
     * onPrepareDialog and saving its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    // Fill in the track info fields and replace the progress dialog with the info dialog.
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // Cleared first, so a cancel of the progress dialog arriving after the result finds no
        // task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The dialog work is posted to the main-thread handler, so it runs as a separate message
        // after the current one.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DIALOG);

                    // The result counts only when it is neither null nor StreamInfo.empty(); then
                    // the stream section lists online status, listeners, peak, maximum and
                    // bitrate, one per line.
                    if (result != null && result != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed two line breaks below the episode
                        // title.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 selects the offline string; any other value selects
                        // online.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)
                                + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on every result, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // The info dialog is shown with showingTrackInfo already set, because
                    // onPrepareDialog fills it only when the flag is true.
                    showDialog(TRACK_INFO_VIEW_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for a URI equal to lastBadHtml; any other URI counts as new.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Creates each managed dialog once per id; its contents are filled in onPrepareDialog, which
     * runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids fall through to the base class.
        Dialog result = null;
        ProgressDialog getTrackInfoDialog;
        switch (id) {
            case TRACK_INFO_VIEW_DIALOG:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                      final int which) {
                                // OK and cancel both clear the flag, so a later save does not
                                // restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case TRACK_INFO_DIALOG:
                // An indeterminate spinner shown while a track-info task runs.
                getTrackInfoDialog = new ProgressDialog(this);
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                // Cancelling cancels the running task and removes the dialog, so the next request
                // creates a new one; with no task running nothing else happens.
                getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_DIALOG);
                        }
                    }
                });
                result = getTrackInfoDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown when its field is
     * non-empty and hidden otherwise. For the progress dialog, a fetch starts for
     * pendingTrackInfoItem using a stream, asset or URL task chosen by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each case handles one managed dialog id; other ids need nothing beyond the base call.
        switch (id) {
            case TRACK_INFO_VIEW_DIALOG:
                // Skipped when the dialog is being prepared without a result, leaving its earlier
                // contents.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // An empty title falls back to the track_has_no_title string.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                tv.setText(trackInfoTitle);
                            } else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View v = trackInfoView.findViewById(R.id.artist_heading);
                        View v2 = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // The same pattern repeats for album, year, stream and description: a
                        // non-empty value shows its heading, line and text, and an empty one sets
                        // all three to GONE.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        v = trackInfoView.findViewById(R.id.album_heading);
                        v2 = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        v = trackInfoView.findViewById(R.id.year_heading);
                        v2 = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        v = trackInfoView.findViewById(R.id.shoutcast_heading);
                        v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        v = trackInfoView.findViewById(R.id.description_heading);
                        v2 = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the dialog has laid out
                                // the description text.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (v != null) {
                                v.setVisibility(View.GONE);
                            }
                            if (v2 != null) {
                                v2.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case TRACK_INFO_DIALOG: {
                // Copied to a final local so the task callbacks below refer to this item, even if
                // the field changes.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams whose URI equals lastBadHtml skip the fetch and show empty info
                    // straight away.
                    if (item.type.isLiveStream()) {
                        // Live stream: fetch its metadata unless it failed before.
                        if (isNewHtml(item.uri)) {
                            // Re-set so the item survives a save while the fetch runs.
                            pendingTrackInfoItem = item;
                            final FetchTrackInfoTask streamTask = new FetchTrackInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public final void onStreamInfoLoaded(final StreamInfo audioResult) {
                                    showTrackInfo(item, audioResult);
                                }
                            });
                            // Kept in trackInfoTask so cancelling the progress dialog, or
                            // onDestroy, can cancel it.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        // Shows the dialog with only title and description, since a live stream
                        // without a fetch has no other info.
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    // The same callback is shared by the asset and URL tasks.
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onStreamInfoLoaded(final StreamInfo audioResult) {
                            showTrackInfo(item, audioResult);
                        }
                    };
                    // Bundled assets are read through a file descriptor instead of over the
                    // network.
                    if (item.isAsset()) {
                        // Read the track info from the bundled asset.
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            final String fileName = item.uri;
                            final String folder = playlist.folder;
                            // Example: folder podcasts and URI ep1.mp3 → podcasts/ep1.mp3; a null
                            // or empty folder uses the URI alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws for missing assets and for assets stored compressed,
                            // which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // On failure the task and pending item are cleared, and empty info is
                            // shown on the next main-thread message.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is fetched by URI.
                    final MetadataFetchTask urlTask = new MetadataFetchTask(callback);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, for example after the fetch was cancelled, the progress
                // dialog is removed on the next main-thread message.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast39793.this.removeDialog(TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions the method returns true
     * without asking.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

}
