/*
 * Shows a podcast episode list backed by a Playlist and drives playback and downloads through a
 * bound audio service and a bound audio cache service. The playlist is either built at once from
 * bundled resource arrays or, when expandable, requested from the playlist manager service, whose
 * broadcasts later replace `playlist` and rebuild the adapter. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves the playlist, cancels the refresh
 * task, unbinds and unregisters, so service references are usable only between those calls.
 * RefreshCacheTask brings cache states in line with stored files and playback whenever a service
 * connects or a cache file loads. List taps, context and options menus, track info dialogs,
 * sharing and ringtone setting with their permission flows are all routed from here.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as its own view click, row click and row context menu listener, which is why setupAdapter
 * passes `this` three times to the EpisodeAdapter constructor.
 */
public class Podcast39790 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuListener {
    /**
     * Gates the Download and Download-and-play entries in onCreateItemContextMenu; being static,
     * one value is shared by every instance of this activity.
     */
    private static boolean downloadEnabled;
    /**
     * Resource id of the app name used as share fallback text; -1 means not looked up yet, and
     * onCreate fills it once.
     */
    int appNameRes = -1;
    /**
     * Ringtone action (1 ringtone, 2 notification sound, 3 alarm sound) remembered across a
     * permission request or a trip to the system settings screen; -1 means nothing pending.
     */
    private int pendingAction = -1;
    /**
     * Playlist index that pendingAction applies to, needed because permission callbacks carry only
     * a request code; -1 means nothing pending.
     */
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences in each onStart and kept for the life of this start.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private AudioService audioService;
    /**
     * Set just before the cache service is started and bound in onStart, so a second onStart
     * before the connection arrives does not start and bind again; onStop clears it.
     */
    private boolean cacheServiceStarted;
    /**
     * Set only when cacheConnection reports the service connected; together with
     * cacheServiceStarted it decides whether onStop must unbind.
     */
    private boolean cacheServiceBound;
    /**
     * Live cache service reference taken from the binder; null before connection and after onStop,
     * so every use is guarded.
     */
    private AudioCacheService cacheService;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private Toast toast = null;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * True once audioConnection has connected; paired with audioBindRequested so onStop unbinds
     * exactly when a bind was issued.
     */
    private boolean audioBound = false;
    /**
     * Set before bindService so onStart does not bind twice while a connection is still pending;
     * cleared with audioBound in onStop.
     */
    private boolean audioBindRequested = false;
    /**
     * Enables the Set as ringtone context action (group 1); while false that group does nothing in
     * onContextItemSelected.
     */
    private boolean group1Enabled = false;
    /**
     * Enables the Set as notification sound context action (group 2).
     */
    private boolean group2Enabled = false;
    /**
     * Enables the Set as alarm sound context action (group 3).
     */
    private boolean group3Enabled = false;
    /**
     * Controls whether the Share entry is added to the row context menu and whether group 4 is
     * acted on.
     */
    private boolean shareEnabled = true;
    /**
     * Controls the Share item of the options menu: kept and forced into the action bar when true,
     * removed when false.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase toggle for the blinker; each blinker run shows or hides the time view from this value
     * and then flips it.
     */
    private boolean downloadEnabledFlag = false;
    /**
     * Created with the activity, so it posts onto the main thread; used to move track info results
     * and dialog removal onto the UI thread.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private CacheSource cacheSnapshot;
    /**
     * At most one refresh task is kept; every place that starts a new one cancels the previous one
     * first.
     */
    private RefreshCacheTask refreshTask;
    /**
     * Display rotation captured in onCreate; stays -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than from
     * fixed resource arrays; kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack intent extra, played once both playlist and audio service
     * exist; -1 means no auto-play or already consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played when the service connects; onCreate sets it to false and the
     * connect and adapter paths clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress request made before the refresh menu item existed, so
     * onCreateOptionsMenu can show the progress once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item when true; onCreateOptionsMenu removes the item when false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is open; onPrepareDialog fills nothing when false,
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info scroll view, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, which
     * onSaveInstanceState records and onCreate uses to avoid the 24 hour playlist limit.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewBadHtml; when equal, onPrepareDialog skips the
     * network fetch and shows the dialog without stream details.
     */
    volatile String lastBadHtml;
    /**
     * Last status or error text, saved in the instance state so it is shown again after
     * recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static ReachabilityChecker parentChecker = new ReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a resource array, so the parent list can change without code
        // changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39790_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main is expected to hold the recycler, contentAdLayout, track_title and
        // time_current views that the code below looks up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the list, restores track info and progress state from the bundle, then chooses the
     * playlist source: if the manager is already loading or expanding it waits for its broadcast,
     * otherwise an expandable playlist is requested from the manager and a fixed one is built from
     * resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39790_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row count changes do not change the RecyclerView's own size, so the list can skip
        // relayout of itself when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cache the name of this application for share.
        if (appNameRes == -1) {
            // Looked up only while still -1, so the value is computed once per instance.
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // Becomes true when a track info fetch was pending at save time, which changes the max age
        // passed to loadPlaylist below.
        boolean restoreTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one written in onSaveInstanceState
            // or the value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while the dialog is
            // open and its scroll view exists.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setStatusText stores the text again and writes it into the track title view if
                // the layout has one.
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored here because the manager-busy branch below recomputes it only when there is
            // no saved state.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means nothing is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // While the manager is busy, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will
        // deliver the playlist, so no new request is sent.
        boolean managerActive = Podcast39790_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerActive) {
            // Decided from the track types and files arrays; the result selects between the
            // manager path and the fixed resource path.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39790_track_types, R.array.Podcast39790_track_files);
            if (playlistExpandable) {
                // An expandable playlist can be refreshed, so the refresh menu item is kept.
                needRefreshAction = true;

                // A normal start allows a saved playlist up to 24 * 3,600,000 = 86,400,000 ms old;
                // when a track info dialog is being restored, a max age of 0 is sent instead.
                if (!showingTrackInfo && !restoreTrackInfo) {
                    loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Fixed playlist - read it from bundled resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same fileName, advance, shuffle, repeat and detail class as the builder in
                // expandPlaylist, so both paths describe the playlist the same way.
                builder.fileName = "Podcast39790/podcast_playlist_0";
                builder = builder.addTracks(this, R.array.Podcast39790_track_files, R.array.Podcast39790_track_titles, R.array.Podcast39790_track_descriptions, R.array.Podcast39790_track_types);
                // Manual advance with repeat off, the same defaults the manager receiver reapplies
                // after a load or expansion.
                builder.advanceMode = Playlist.AdvanceMode2.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39790_Episode";
                playlist = builder.build();
                // The fixed playlist is ready now, so the adapter is built immediately; the cache
                // source is added later when cacheConnection connects.
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are derived again because
                // there is no bundle to restore them from.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39790_track_types, R.array.Podcast39790_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in flight shows the refresh progress; startRefreshProgress defers it if
            // the menu item does not exist yet.
            if (Podcast39790_PlaylistManager.isExpanding(this)) {
                // Force progress state
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attempt to load banner ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);

        // Cache the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation keeps its -1 default.
        if (display != null) {
            rotation = display.getRotation();
        }

    }

    private static String getEventName() {
        // Lowercases "Podcast" and appends "_event", giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds the audio and cache services unless a bind is already pending or live, then registers
     * each receiver whose field is null; onStop unregisters them and sets the fields back to null,
     * so each start/stop pair registers once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read the playbackmode (store it during the lifetime of the activity)
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so that a bind still waiting for onServiceConnected is not issued
        // a second time.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null, this, AudioService.class);
            // Player type 2 is the value this activity uses everywhere it talks to the audio
            // service.
            intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // startService keeps the cache service running on its own, and the bind (auto-create,
        // important) gives the activity the direct reference used by the adapter and refresh task.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // If the service is already bound, the cache files are pointed to and loaded again
            // instead of rebinding.
            if (cacheServiceBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadIfNotMissing("Podcast39790_cache.dat");
            }
        }

        // Create receiver for changes to cache
        if (cacheReceiver == null) {
            // Cache broadcasts for downloads, status changes, deletions, loads, cancellations and
            // errors; AudioCacheServiceReceiver handles them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Register it
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Create receiver for messages from the audio service
        if (audioServiceReceiver == null) {
            // Audio service state, now playing text, position, track and error broadcasts, handled
            // by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev413647.app1067517.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Register it
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create receiver for messages from SetRingtoneService
        if (ringtoneReceiver == null) {
            // Ringtone set and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            // Register it
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create receiver for messages from PlaylistManager
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager,
            // handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            // Register it
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: EXPANDED status triggers a new
        // expansion, SAVED status a reload with the 24 hour limit, and any other status leaves the
        // current list as it is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Podcast39790_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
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
        super.onPause();

        // Save the list position
        saveListState();

        // Cleared here so only a pause that immediately follows
        // onRetainCustomNonConfigurationInstance sees it as true.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        // Retries the banner ad once the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        // Attempt to load banner ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, adLayout);
    }

    /**
     * Tears down in a fixed order: save the playlist while it is still referenced, cancel the
     * refresh task, unbind audio, detach the cache from the adapter, ask the cache to save, unbind
     * cache, then unregister receivers and drop views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it has been expanded, and we aren't saving it
        if (playlistExpandable && !Podcast39790_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache refresh task
        if (refreshTask != null) {
            // Cancelled before the cache reference is dropped below; the task loop checks
            // isCancelled on every item and stops early.
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinds when a bind was issued even if it never connected, then clears both flags so the
        // next onStart binds again.
        if (audioBound || audioBindRequested) {
            // Unbind from audio service
            unbindService(audioConnection);
            audioBound =  false;
            audioBindRequested = false;
        }

        // Clear the cache from the adapter
        EpisodeAdapter podcastAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (podcastAdapter != null) {
            podcastAdapter.setCacheSource(null);
        }

        // Passes the current cache reference, which may already be null if the service never
        // connected.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Clearing cacheService here makes later callbacks and menu code take their null branches
        // until the next connection.
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references to activity views
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a deferred progress request does not show up
        // after the next start.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A pending track info fetch is cancelled so its listener does not post dialog work after
        // destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Binding was already released in onStop; only the reference remains to be dropped.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the current state.
     * @param outState The bundle in which we save the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stuff we might need to restart
        if (trackInfoItem != null) {
            // Written only while a fetch is pending; its presence on restore is what sets
            // restoreTrackInfo in onCreate.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view, so it is stored only while the
        // dialog shows and the scroll view exists.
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
        // Restored in onCreate, where it matters in the branch that does not recompute it.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Restore the previous state.
     * @param savedInstanceState The bundle from which we restore the state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Asks the playlist manager to expand the resource-based playlist and save the result, then
     * shows refresh progress; the PLAYLIST_EXPANDED broadcast later adopts the new list and stops
     * the progress, and an ERROR with ERROR_EXPANDING stops it too.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39790_PlaylistManager.class);
        // The builder uses the same settings as the fixed playlist in onCreate, but adds no tracks
        // here; the track arrays are sent as resource ids in the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileName = "Podcast39790/podcast_playlist_0";
        builder.advanceMode = Playlist.AdvanceMode2.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39790_Episode";

        Playlist fixedPlaylist = builder.build();
        // The playlist reaches the manager through this static slot rather than through the
        // intent, so it must be set before startService.
        Podcast39790_PlaylistManager.setCurrentPlaylist(fixedPlaylist);

        // Set up parameters on our loading intent
        playlistIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39790_track_files);
        playlistIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39790_track_titles);
        playlistIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39790_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39790_track_types);
        // Same file name as loadPlaylist and savePlaylist, so a later load reads what this
        // expansion saves.
        playlistIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39790_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the load playlist service
        startService(playlistIntent);

        // Start the progress
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, restores the
     * scroll position, then handles a pending auto-play or play-first request once the audio
     * service is connected.
     */
    private void setupAdapter() {
        // Guards against calls before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // Initialize the existing adapter, or create a new one if needed.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast39790));
        } else {
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setPlaylist(playlist);
                // The cache source is only replaced when a service is present, so a null reference
                // does not detach a source set earlier.
                if (cacheService != null) {
                    episodeAdapter.setCacheSource(cacheService);
                }
            }
        }

        // Scroll position comes from the activity preferences written by saveListState.
        restoreListPosition();

        // Auto-play needs both a playlist and a connected service; if either is missing,
        // audioConnection handles the request when it connects.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts if the service is stopped, or if it
                // is paused on a different playlist; paused on this same playlist leaves it alone.
                // autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            } else {
                // Without a play-first request there is nothing more to do.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
                    // Same rule as the auto-play case, but always starts at index 0.
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Opens the episode detail for the tapped row; the intent carries only TRACK_INDEX, so the
     * playlist is published through the manager's static slot first, and negative positions such
     * as NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        // Start the episode detail activity.
        Intent intent = new Intent(this, Podcast39790_Episode.class);
        // CLEAR_TOP reuses an existing detail activity in the back stack instead of stacking
        // another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast39790_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new AdLoadAction(this, intent));
    }

    /**
     * Play the track at the given index.
     * @param index
     */
    private void playTrack(int index) {
        // First see if we are dealing with the current playlist
        if (playlist != null) {
            // The current index is set first, so the playlist handed to the service already points
            // at the track being started.
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter; if there is no adapter or no item at that index,
        // nothing is played.
        AudioItem audioItem = null;

        // Get the selected item from the adapter
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (episodeAdapter != null) {
            audioItem = (AudioItem) episodeAdapter.getItem(index);
        }

        if (audioItem == null) {
            return;
        }

        // Connect to the audioService
        if (audioService != null) {
            // Set the playlist
            audioService.setPlaylist(playlist);

            // Player type 2 matches the PLAYER_TYPE extra used when binding in onStart.
            audioService.playerType = 2;

            // Start audio playback.
            audioService.setAutoPlay(true); // Start fresh
            // The action and target class come from the service itself, so the intent reaches the
            // running service instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", index);

            // Resume from the position saved in the cache
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(audioItem.uri);
                // Only a non-negative saved position is sent: with progress 90000 the extra
                // SEEK_TO is 90000; with -1 no extra is added.
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Forces setStatusText to look the title view up again on its next call.
            trackTitleView = null;

            // establish a connection
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * On connect, takes the service from the binder, reconciles playlists (adopting the service's
     * copy when it is the same playlist, otherwise pushing ours), restarts the cache refresh,
     * starts any pending auto-play or play-first, and rebuilds the options menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                // Get the current playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist means the service holds nothing to keep, so
                // this activity's playlist is pushed to it instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service playlist if they are the same, because this is a better copy.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the field and the service refer to the same Playlist object,
                        // so index and state changes made by either side are seen by both.
                        playlist = servicePlaylist;

                        audioService.playerType = 2;

                        // Set the playlist and when to prepare playback
                        audioService.setAutoPlay(true);

                        // We may already have an Adapter
                        EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (episodeAdapter != null) {
                            episodeAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    // Set the playlist and when to prepare playback
                    audioService.setAutoPlay(true);
                }

                // A fresh refresh runs now that playback state is available for matching the
                // current track.
                if (refreshTask != null) {
                    refreshTask.cancel(true);
                }
                refreshTask = new RefreshCacheTask();
                if (refreshTask != null) {
                    refreshTask.execute();
                }

                // See if we need to auto-play a track, or if we need to play the first
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Re-create the option menu
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes; audioBindRequested stays set, so onStop still unbinds.
            audioBound = false;
        }
    };

    /**
     * On connect, stores the cache reference, loads both cache files, hands the cache to the
     * adapter and restarts the refresh task; on disconnect, detaches the cache from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            // force loading files into cache
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Podcast39790_cache.dat");

            // Start fresh if the service is already playing our playlist
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            // We may already have an Adapter, so signal it the cache is available
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCacheSource(cacheService);
            }

            // The previous task is cancelled first so only one refresh runs against the new cache.
            if (refreshTask != null) {
                refreshTask.cancel(true);
            }
            refreshTask = new RefreshCacheTask();
            if (refreshTask != null) {
                refreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Drops the snapshot and detaches the adapter, so rows stop showing cache state until
            // a reconnection.
            cacheServiceBound = false;
            cacheSnapshot = null;

            // The cache is gone, so clear it from the adapter
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCacheSource(null);
            }
        }
    };

    /**
     * Handles audio service broadcasts only while this playlist is the service's playlist: a state
     * change refreshes the rows, a position change moves the seek bar and time text, and an error
     * shows its message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we aren't the active playlist, then ignore the action
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
                intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Rows show per-track playback state, so the whole list is rebound on each
                    // state change.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, shown as the start of the track.
                    int progress = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.formatTime(progress));
                }
            } else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
                // A null message leaves the current status text in place.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reads the service position into the seek bar and time text, then re-posts itself through the
     * seek bar after 1000 ms only while the service is playing; once playback stops or seekBar is
     * null the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        /**
         * Updates the progress, and re-posts itself every second while playing
         */
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 marks no active playback; the SeekBar clamps the -1 to its
                    // minimum and the text shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");                    // just set to 0:00 when stopped
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run shows or hides the time view from downloadEnabledFlag and then flips the flag: with
     * the flag false it hides the view and sets the flag true, so the next run shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (downloadEnabledFlag) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                downloadEnabledFlag = !downloadEnabledFlag;
            }
        }
    });

    /**
     * Handles cache broadcasts whether or not this playlist is active: status changes refresh the
     * rows, a deletion toasts only for a uri in this playlist, a load of either cache file
     * restarts the refresh task, and an error toasts its non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                // indexOf returning -1 means the deleted file belongs to another playlist, so no
                // toast is shown.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast39790.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
                if (filename != null) {
                    // Only the two files this activity loads trigger a refresh; loads of other
                    // cache files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast39790_cache.dat")) {
                        if (refreshTask != null) {
                            refreshTask.cancel(true);
                        }
                        refreshTask = new RefreshCacheTask();
                        if (refreshTask != null) {
                            refreshTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast39790.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: LOADED and EXPANDED adopt the manager's playlist, reset
     * repeat to OFF and shuffle to getShuffleMode, sync it with the audio service and rebuild the
     * adapter; NOT_LOADED starts an expansion; an expansion error stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service with the old
                // list: true when the service has no playlist or holds the list being replaced.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode returns SEQUENTIAL in every case.
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Podcast39790_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Set up the current modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Carries the service's current track over to the new list and pushes the new
                    // list to the service.
                    syncAudioPlaylist(playlist);

                    setupAdapter();

                    // The loaded playlist is written back through the manager, which also
                    // publishes it through setCurrentPlaylist.
                    savePlaylist();

                    if (updateService) {
                        // Sync the current UI track with the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Re-create the option menu
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't loaded so tell the PlaylistManager to expand it now
                expandPlaylist();
            } else if ("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Podcast39790_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Set up the current modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The expanded list replaces the old one in the service the same way as after
                    // a load.
                    syncAudioPlaylist(playlist);

                    setupAdapter();

                    if (updateService) {
                        // Sync the current UI track with the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Re-create the option menu
                    supportInvalidateOptionsMenu();
                }

                // Stop the progress
                stopRefreshProgress();
            } else if ("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException if the extra is not the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop the progress
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate user grant, read through
        // Settings.System.canWrite; older versions have no such check, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Initialize the current track info dialog using the StreamInfo data.
     *
     * @param item
     * @param streamInfo
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing the task and item first marks no fetch as pending, so a later
        // onSaveInstanceState does not restore this fetch; the UI work is then posted through
        // handler to run on the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        // Handle metadata in the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // counts as no stream data.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // Update title and shoutcast info
                        String ls = System.getProperty("line.separator");
                        // With a song title the dialog title is the item title, two line
                        // separators, then the song; for example "Episode 5", a blank line, then
                        // "Live Song".
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status reads as online; current, unique, peak and maximum
                        // listener counts and the bitrate follow, one per line.
                        builder.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(ls);
                        builder.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(ls);
                        builder.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(ls);
                        builder.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(ls);
                        builder.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
                        trackInfoShoutcast = builder.toString();

                    } else {
                        // Reset the StreamInfo items
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Clear the tags that don't normally apply
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Build the description
                    trackInfoDescription = item.description;

                    // The scroll is reset to the top for fresh content before showDialog(2)
                    // creates or prepares the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time, and
                    // onPrepareDialog fills its fields each time it is shown.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String html) {
        // A null lastBadHtml makes any non-null uri count as new; a null uri never does.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info in a custom view kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, 3 is an indeterminate progress dialog shown
     * while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so onPrepareDialog fills
                                // nothing and the state is not saved as open.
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
            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch only while a task
                        // exists, and removing dialog 3 also drops the pending item so it is not
                        // restored.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Remove the dialog so it won't re-appear on screen flip
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Any other id goes to the base activity.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Case 2 fills the track info view and hides any heading, divider and text whose value is null
     * or empty; case 3 starts the fetch that later calls onTrackInfoLoaded.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Returns early when the dialog was already closed or its view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        // Falls back to the track_has_no_title string for a null or empty title.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The heading, divider line and text of a section are shown or hidden together so
                // no empty heading is left on screen.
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
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // Holds the stream status lines built in onTrackInfoLoaded, empty when there was
                // no stream data.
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
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout could not reach the restored offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            break;
            case 3: {
                // Copied into a final local so the listeners below can refer to it.
                final AudioItem item = trackInfoItem;

                // With no item there is nothing to fetch, so the dialog is removed in a posted
                // step, after this preparation returns.
                if (item == null) {
                    // Dismiss the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams are fetched only when their uri differs from lastBadHtml; otherwise
                // the dialog opens at once without stream details.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        // Fetch the stream status for a live stream
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onStreamInfoLoaded(StreamInfo streamInfo) {
                                onTrackInfoLoaded(item, streamInfo);
                            }
                        };

                        // Recording the item marks the fetch as pending for onSaveInstanceState.
                        trackInfoItem = item;
                        FetchTrackInfoTask streamTask = new FetchTrackInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    onTrackInfoLoaded(item, StreamInfo.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onStreamInfoLoaded(StreamInfo streamInfo) {
                        onTrackInfoLoaded(item, streamInfo);
                    }
                };

                // Bundled assets are read through a file descriptor from the asset manager instead
                // of a network fetch.
                if (item.isAsset()) {
                    // Use raw assets for local file
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String assetLocation = item.uri;
                        String assetFolder = playlist.folder;
                        // A non-empty playlist folder is prefixed: folder "podcast" and uri
                        // "ep1.mp3" give "podcast/ep1.mp3".
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            assetLocation = assetFolder + "/" + assetLocation;
                        }
                        assetTask.execute(getAssets().openFd(assetLocation));
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and the
                        // dialog is still shown, posted, without metadata.
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show the dialog without metadata
                                    onTrackInfoLoaded(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Remote, non-live items get their metadata from their uri.
                MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                trackInfoTask = fetchTask;
                fetchTask.execute(item.uri);
            }
            break;
        }
    }

    /**
     * Request codes 1, 2 and 3 equal the ringtone actions passed in setRingtoneWithPermission; an
     * empty grantResults means the request was cancelled. The pending state is cleared after any
     * result, including unrelated codes sent to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrack supplies the index because the permission callback carries only
                    // the request code.
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingAction = -1;
        pendingTrack = -1;
    }

    /**
     * Records the action and track, then explains the need for write-settings access; OK opens the
     * system screen with request code 50 and onActivityResult resumes, while Cancel or dismissal
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(int action, int track) {
        // Save the pending action and track
        pendingAction = action;
        pendingTrack = track;

        // Show a dialog to warn user opening Settings to allow permission
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067517"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrack = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        // Both buttons share one listener, which is why the listeners switch on whichButton.
        builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the action and track, then checks external storage write permission: if missing it
     * shows a rationale or requests directly with the action as request code; if granted it sets
     * the sound now and clears the pending state.
     */
    private void setRingtoneWithPermission(int action, int track) {
        // Save the pending action and track
        pendingAction = action;
        pendingTrack = track;

        // Check if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user sees it, request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingAction = -1;
                                        pendingTrack = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored pendingAction becomes the request code, which
                                        // onRequestPermissionsResult maps back to the ringtone
                                        // type.
                                        ActivityCompat.requestPermissions(Podcast39790.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction);
                                        break;
                                    default:
                                        pendingAction = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingTrack = -1;
                            }
                        });

            } else {

                // No explanation needed, we can request the permission.
                // The action doubles as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }

        } else {
            // Permission has already been granted, so just set the ringtone

            switch (action) {
                // Actions outside 1 to 3 set nothing, but the pending state below is still
                // cleared.
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingAction = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Code 50 comes back from the write-settings screen; the grant is re-read with
     * canWriteSettings rather than taken from resultCode, and a granted, pending request continues
     * to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Write settings
                if (canWriteSettings()) {
                    // Permission granted
                    if (pendingAction != -1 && pendingTrack != -1) {
                        setRingtoneWithPermission(pendingAction, pendingTrack);
                    }
                } else {
                    // Permission not granted
                    // Clear our pending action and track
                    pendingAction = -1;
                    pendingTrack = -1;
                }
                break;
        }

        // Every result, handled here or not, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is counted as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone service for the ringtone type; each failure shows its own toast. On success
     * SetRingtoneService gets the item, playlist folder and type.
     */
    private void setRingtone(int track, int type) {
        // Check if external storage is available
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                // Get the item from the selected position
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value,
     * so callers may pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The caller supplies a distinct request code each time, because PendingIntents whose intents
     * differ only in extras would otherwise match an existing one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, track, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds the PLAY intent for the audio service with track index, player type 2, the playlist
     * id when there is a playlist, the manager action prefix, the title when non-empty, and a
     * PendingIntent that loads the saved playlist file.
     */
    static private Intent createPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", track);
        intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_MANAGER_PREFIX", Podcast39790_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev413647.app1067517.extra.TITLE", title);
        }

        // Intent to reload the playlist
        Intent callbackIntent = Podcast39790_PlaylistManager.createLoadIntent(context, "Podcast39790_playlist.json");
        // A fresh request code keeps this load PendingIntent from being matched to one created
        // earlier.
        PendingIntent callbackPendingIntent = PendingIntent.getService(context, RequestCodes.next(), callbackIntent, 0);
        intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_LOAD_INTENT", callbackPendingIntent);

        return intent;
    }

    /**
     * Joins the title with a parenthesized list of the artist, album and formatted date that are
     * present, adds a space and the uri, and wraps the lot in listening_to; a title "Ep 3" with
     * artist "Host" and album "Show" gives "Ep 3 (Host, Show) " plus the uri.
     */
    private String buildShareText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String fileArtist = audioItem.artist;
                String fileAlbum = audioItem.album;
                String fileYear = audioItem.date;
                boolean haveFileArtist = fileArtist != null && fileArtist.length() > 0;
                boolean haveFileAlbum = fileAlbum != null && fileAlbum.length() > 0;
                // A date counts only when DateParser can parse it; unparseable dates are left out.
                boolean haveFileYear = DateParser.parse(fileYear) != null;

                if (haveFileArtist || haveFileAlbum || haveFileYear) {
                    trackTitle += " (";
                    if (haveFileArtist) {
                        trackTitle += fileArtist;
                        if (haveFileAlbum) {
                            trackTitle += ", " + fileAlbum;
                        }
                        if (haveFileYear) {
                            long dateMillis = DateParser.parse(fileYear).getTime();
                            // The date is shown with FORMAT_SHOW_DATE and all parts abbreviated.
                            String dateString = DateUtils.formatDateTime(this, dateMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            trackTitle += ", " + dateString;
                        }
                    } else if (haveFileAlbum) {
                        trackTitle += fileAlbum;
                        if (haveFileYear) {
                            long dateMillis = DateParser.parse(fileYear).getTime();
                            String dateString = DateUtils.formatDateTime(this, dateMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            trackTitle += ", " + dateString;
                        }
                    } else if (haveFileYear) {
                        long dateMillis = DateParser.parse(fileYear).getTime();
                        String dateString = DateUtils.formatDateTime(this, dateMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        trackTitle += dateString;
                    }
                    trackTitle += ")";
                }
                result = trackTitle;
                if (result.length() > 0) {
                    result += " ";
                }
                result += audioItem.uri;
            } else {
                // Without a title only the uri is shared; with neither, listening_to is filled
                // with an empty string.
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        // Wrap the result in "Listening to..."
        result = getString(R.string.listening_to, result);
        return result;
    }

    private boolean isPlaylistActive() {
        // True only when a service is connected and holds this same playlist.
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds a track's context menu: each entry's group id is the action code and its item id the
     * track index, which onContextItemSelected reads back. Playback and download entries need the
     * cache service; Share is added whenever it is enabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        int trackIndex = index;

        // Get the selected row item from the playlist
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            boolean activePlaylist = isPlaylistActive();
            // currentTrack can be true only when activePlaylist is, which needs a connected
            // service, so audioService is non-null wherever currentTrack is true below.
            boolean currentTrack = activePlaylist && playlist.isCurrent(trackIndex);
            boolean isCurrentTrack;

            // If the current track is a download link which is downloadable, and is not cached,
            // then show the download menu items
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.isQueued(audioItem.uri)) {
                if (downloadEnabled) {
                    // If it is not queued, downloading, downloaded, or playing, then
                    // display a "Download" menu item.
                    CacheItem.CacheState cacheState;
                    String url = audioItem.uri;
                    boolean isNotDownloadingOrPlayingBack;
                    if (cacheService != null) {
                        cacheState = cacheService.getCacheState(url);
                        // Here isCurrentTrack holds whether the cache state is QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; in any of those the download entries
                        // are not offered.
                        isCurrentTrack = cacheState == CacheItem.CacheState.QUEUED ||
                                cacheState == CacheItem.CacheState.DOWNLOADING ||
                                cacheState == CacheItem.CacheState.DOWNLOADED ||
                                cacheState == CacheItem.CacheState.PLAYING;
                        isNotDownloadingOrPlayingBack = !isCurrentTrack;
                    } else {
                        isNotDownloadingOrPlayingBack = false;
                    }
                    if (isNotDownloadingOrPlayingBack) {
                        // Download-and-play is hidden while the item is streaming, but plain
                        // Download is still offered.
                        if (cacheService.getCacheState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean isDownloading;
                String url3 = audioItem.uri;
                if (cacheService != null) {
                    // Cancel download is offered only while the cache reports DOWNLOADING.
                    isCurrentTrack = cacheService.getCacheState(url3) == CacheItem.CacheState.DOWNLOADING;
                    isDownloading = isCurrentTrack;
                } else {
                    isDownloading = false;
                }
                if (isDownloading) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                // If it is not streaming, downloading, downloaded, or playing, then display
                // a "Stream" menu item.
                CacheItem.CacheState cacheState;
                String url4 = audioItem.uri;
                if (cacheService != null) {
                    cacheState = cacheService.getCacheState(url4);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    isCurrentTrack = cacheState == CacheItem.CacheState.STREAMING ||
                            cacheState == CacheItem.CacheState.DOWNLOADING ||
                            cacheState == CacheItem.CacheState.DOWNLOADED ||
                            cacheState == CacheItem.CacheState.PLAYING;
                } else {
                    isCurrentTrack = true;
                }
                if (!isCurrentTrack) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // Add pause
                if (currentTrack && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }

                // Add stop and rewind
                if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    // Enable rewind if position > 0
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Enable rewind if position > 0
                    if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // This branch reads the playback state stored on the playlist rather than asking
                // the service.
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // Add play/pause/stop
                if (!currentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }

                if (currentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is shown for the current track in any state but Stopped.
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    // Enable rewind if position > 0
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Enable rewind if position > 0
                    if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Show "Delete" if the item is cached
                if (audioItem != null &&
                        cacheService.isQueued(audioItem.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Dispatches a context menu choice by group id, using the item id as the track index; an id of
     * -1 and unknown groups go to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            // Cannot handle context menu
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 6 stores the item and opens dialog 3, whose preparation starts the metadata
            // fetch.
            case 6: // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3); // This will kick off the async fetch task
                    }
                }
                break;
            case 15: // Play
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause and stop act only on the service's current track of this same
                        // playlist; other rows are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 2;

                            // Set the playlist and when to prepare playback
                            audioService.setAutoPlay(true);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 2;

                            // Set the playlist and when to prepare playback
                            audioService.setAutoPlay(true);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 18: { // Rewind to start
                boolean rewound = false;
                // Rewind seeks the service to 0 for the current track and resets the cached
                // position to 0 for any track when the cache is bound, then refreshes the rows;
                // without a connected service nothing happens.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 2;

                            // Set the playlist and when to prepare playback
                            audioService.setAutoPlay(true);

                            audioService.seekTo(0);
                            rewound = true;
                        }
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case 12: // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only remote, non-live items are downloaded; without a bound cache service
                    // the request goes as a DOWNLOAD intent to the service instead.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Intent that starts playback once the download has started
                        int requestCode = RequestCodes.next();
                        PendingIntent callbackPendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (callbackPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, callbackPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
                                // Without a bound cache service, the autoplay callback travels in
                                // the intent as AUTOPLAY_INTENT.
                                intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", callbackPendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 13: // Cancel download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (audioItem != null && cacheService != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Stream
                // Stream uses the same playTrack path as Play.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 19: // Delete any cached copy of this file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletion falls back to a DELETE intent when the cache service is not
                            // bound.
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 4: { // Share
                if (shareEnabled) {
                    AudioItem audioItem = null;
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Create a share intent with some metadata
                            String shareText = buildShareText(audioItem);
                            // buildShareText always wraps its result in listening_to, so this
                            // fallback text applies only if that wrapping yields an empty string.
                            if (shareText.length() == 0) {
                                // Make something up
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        // Start the share intent.
                        startActivity(intent);
                    }
                }
                break;
            }
            case 1: // Set as ringtone
                // Each ringtone group runs only when enabled; with write-settings access it goes
                // straight to the storage permission step, otherwise it first sends the user to
                // the settings screen.
                if (group1Enabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (group3Enabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (group2Enabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the transport buttons: play pushes this playlist to the service and plays its
     * current index, pause and stop forward to the service, and previous/next go to the service
     * when this playlist is active, otherwise they move the local index and refresh the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the play intent asks for track 0.
                intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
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
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Moves only the local current index; no playback starts.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Advances with MANUAL mode, the same mode the playlists are built with.
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for each step;
            // with no playlist the mode is treated as OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }

        }
    }

    /**
     * Inflates the options menu, keeps or removes Share and Refresh, and shows a deferred refresh
     * progress now that the refresh item exists; refreshMenuItem is reset each time the menu is
     * rebuilt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            // Get the menu item id
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Always show share in the ActionBar so we can set an icon
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share menu
            menu.removeItem(R.id.share);
        }

        refreshMenuItem = null;
        if (needRefreshAction) {
            // Save the refresh action item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Picks up a startRefreshProgress call made before the menu existed.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and that playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show "go to current track" only if our playlist is playing and has a current track
        MenuItem lockScreenMenu = menu.findItem(R.id.goto_current_track);
        if (lockScreenMenu != null) {
            boolean hasPlaylist = playlist != null && audioService != null;
            boolean isVisible = hasPlaylist && playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = hasPlaylist ? playlist.getCurrentIndex() : -1;
            lockScreenMenu.setVisible(isVisible && currentIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options items and marks them handled; unhandled items go to super, which the ||
     * evaluates only when handled is false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // The same checks as onPrepareOptionsMenu are repeated, because the menu may have been
        // prepared before playback changed.
        if (itemId == R.id.goto_current_track) {
            boolean hasPlaylist = playlist != null && audioService != null;
            boolean isVisible = hasPlaylist && playlist.isSamePlaylist(audioService.getPlaylist());
            int currentIndex = hasPlaylist ? playlist.getCurrentIndex() : -1;
            if (isVisible && currentIndex != -1) {
                // Start the episode detail activity.
                Intent intent = new Intent(this, Podcast39790_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);
                Podcast39790_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            } else {
                // Show toast to indicate there is no playing track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // Save the playlist position
            saveListState();
            expandPlaylist();

            // Send analytics "refresh" event
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                // Turn repeat off
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                // Turn repeat one
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                // Turn repeat all
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_on) {

        } else if (itemId == R.id.shuffle_mode_off) {

        } else if (itemId == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.share) {
            String result = "";
            // With a current service track, the now playing text is shared unless it equals the
            // no_track string, followed by the playing item's uri; otherwise the playlist's
            // current item is shared through buildShareText.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String artist = audioService.getNowPlayingText();

                if (artist != null && artist.length() > 0 && !artist.equals(getString(R.string.no_track))) {
                    result = getString(R.string.listening_to, artist);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                // Share the current track selection.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    result = buildShareText(audioItem);
                }
            }

            // An empty result falls back to listening_to with the app name.
            if (result.length() == 0) {
                // Use the application name instead
                result = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
            }

            // Fire Intent.ACTION_SEND and pass the extra text.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, result);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        // super is called only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the repeat mode for the current playlist.
     *
     * @param repeatMode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
        // private preferences file, and toasts only for non-empty text; the options menu passes
        // null, so it changes the mode silently.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        SharedPreferences preferences;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        preferences = getSharedPreferences("com.mivorio.dev413647.app1067517.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            // Display the toast
            setToast(toast);
        }
    }

    /**
     * One Toast is created and reused, so repeated calls replace the text instead of queueing
     * several toasts.
     */
    private void setToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The local starts as SEQUENTIAL and is never null, so the branch below is not entered and
        // SEQUENTIAL is returned every time.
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

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity; with no saved value the list
        // scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    /**
     * Saves the first completely visible row, falling back to 0 when none is fully visible, plus
     * the playlist's playback state name and current index when there is a playlist.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // A partly hidden top row is skipped: if row 2 is cut off and row 3 is fully visible,
            // 3 is saved.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    // Also store the play state and current track
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        // Null or empty names give false; otherwise the file at the cache service's path for that
        // name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs on a background thread to bring each playlist item's cache entry in line with files on
     * storage and the audio service's state; it returns TRUE when anything changed, and
     * onPostExecute then rebinds the rows. The loops check isCancelled on every item.
     */
    final class RefreshCacheTask extends AsyncTask {

        public RefreshCacheTask() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needsUpdate = false;
            // A local copy keeps the loop on one service reference even if onStop sets the field
            // to null meanwhile.
            final AudioCacheService cacheService = Podcast39790.this.cacheService;

            // Bring the cache states in line with the files on storage and the playback state
            if (playlist != null && cacheService != null) {
                // A downloaded entry is kept only when this setting and the file on storage both
                // allow it.
                boolean canUseDownloads = NetworkSettings.isWifiOnly();
                boolean resumeDownloads = NetworkSettings.shouldResumeDownloads();

                if (audioService != null) {
                    boolean activePlaylist = isPlaylistActive();
                    // When this playlist is not active, comparing against AudioItem.empty() leaves
                    // no item marked as the current track.
                    AudioItem nowPlaying = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean currentTrack = audioItem.isSameItem(nowPlaying);
                        if (cacheService.isCached(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);
                            // A downloaded flag is cleared when the setting disallows it or its
                            // file is missing; an entry in state DOWNLOADED without the flag gets
                            // the flag if its file exists, or is reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!(canUseDownloads && cachedFileExists(cacheService, cacheItem.fileName))) {
                                    cacheService.setCacheFlag(url, false);
                                    needsUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canUseDownloads && cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setCacheFlag(url, true);
                                } else {
                                    // No cached file available
                                    cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued remote, non-live items are downloaded again only when
                            // resuming downloads is enabled.
                            if (resumeDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING state left on an item that is not now
                                // playing is reset to STOPPED.
                                if (!activePlaylist || !currentTrack) {
                                    // This item is not the one being played, so set it to stopped
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged otherwise.
                        if (activePlaylist && currentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                needsUpdate = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                needsUpdate = true;
                            }
                        }
                    }
                } else {
                    // No audio service, so just validate the cache
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (!cacheService.isCached(url)) {
                            continue;
                        }
                        CacheItem cacheItem = cacheService.getCacheItem(url);
                        if (cacheItem.downloaded) {
                            if (canUseDownloads && cachedFileExists(cacheService, cacheItem.fileName)) {
                                continue;
                            }
                            cacheService.setCacheFlag(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (canUseDownloads && cachedFileExists(cacheService, cacheItem.fileName)) {
                                cacheService.setCacheFlag(url, true);
                            } else {
                                // No cached file available
                                cacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only when one of the branches above changed the entry, since
                        // every no-change case continues first.
                        needsUpdate = true;
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = cacheService;
            }
            return needsUpdate ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean needsUpdate = (Boolean) o;

            // Rows are rebound only when the task was not cancelled and something changed.
            if (!isCancelled() && needsUpdate && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * With the refresh item present it shows the progress layout now; otherwise it sets
     * startProgressWhenReady, so a call from onCreate is completed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view restores the normal refresh icon, and the deferred request is
     * dropped as well.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Remove the progress
        startProgressWhenReady = false;
    }

    /**
     * Sends a LOAD request for the playlist file with a maximum age; the manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion in the
     * receiver.
     */
    private void loadPlaylist(long expireMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.action.LOAD", null, this, Podcast39790_PlaylistManager.class);
        // Set up parameters on the load intent
        playlistIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39790_playlist.json");
        // Set the playlist expiration limit
        playlistIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.MAX_AGE_MILLISECS", expireMillis);
        // Start the load playlist service
        startService(playlistIntent);
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the SAVE request,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev413647.app1067517.Podcast39790.PlaylistManager.action.SAVE", null, this, Podcast39790_PlaylistManager.class);
        // Set up parameters on the save intent
        playlistIntent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39790_playlist.json");
        // Set the playlist to be saved
        Podcast39790_PlaylistManager.setCurrentPlaylist(playlist);
        // Start the save playlist service
        startService(playlistIntent);
    }

    /**
     * Brings a newly adopted playlist in line with the service: when the service holds a different
     * object that is the same playlist, the service's current track is carried over, then the
     * playback state is copied and the playlist is pushed. Callers set the field to the argument
     * first, so this.playlist and the parameter are the same here.
     */
    private void syncAudioPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or points at another item than the one playing,
                    // the index is searched in the new list by item, then by uri; for example,
                    // found at 6 gives setCurrentIndex(6), while -1 leaves the index unchanged.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            // The playlist is pushed even when the service had none before.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up lazily, so this works after onStop or before the view is
        // first needed.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when no title view exists, so onSaveInstanceState can still save
        // it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchType) {
        // -1 means no swatch color, so the previous color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

}
