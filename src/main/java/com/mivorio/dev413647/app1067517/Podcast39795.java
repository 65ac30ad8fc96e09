/*
 * Shows a podcast episode list in a RecyclerView and drives playback and caching by binding to
 * AudioService and AudioCacheService and sending them action intents. The playlist is built
 * directly from resource arrays, or, when it is expandable, Podcast39795_PlaylistManager loads,
 * expands and saves it, hands it over through its static holder and reports back through local
 * broadcasts caught by the four inner receivers. onStart binds both services and registers the
 * receivers, and onStop undoes both, so the service and receiver fields are usable only between
 * those two calls. Context-menu actions cover streaming, downloading, pausing, rewinding, sharing,
 * track info and setting a track as ringtone, notification or alarm sound, the last after
 * system-settings and storage permission steps. CacheSyncTask reconciles cache entries with files
 * on disk and with the service's playing state in the background.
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

public class Podcast39795 extends MivorioActivity implements View.OnClickListener,
        EpisodeAdapter.ItemClickListener, EpisodeAdapter.ContextMenuListener {
    /**
     * Gates the download entries, groups 11 and 12, in the item context menu. Being static, the
     * value is shared by every instance of this activity, and with its default of false those
     * entries are left out.
     */
    private static boolean downloadEnabled;
    /**
     * Shared checker used by isParentReachable; being static, one instance serves every
     * Podcast39795 screen.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Index passed to AppInfo.getAppName when share text falls back to the app name. It is -1
     * until onCreate fills it from AppInfo.getAppNameResId, and it is resolved only once per
     * instance.
     */
    int appIndex = -1;
    /**
     * Sound request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, matching
     * both the context-menu groups and the permission request codes. Together with
     * pendingTrackIndex it survives the rationale dialog and the round trip to the system settings
     * screen; -1 means nothing is pending, and onActivityResult resumes only when both fields are
     * set.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index the pending sound request applies to; it is reset to -1 together with
     * pendingRequestCode when a request finishes or is dismissed.
     */
    private int pendingTrackIndex = -1;
    /**
     * True when the track resources need expanding by Podcast39795_PlaylistManager. It decides
     * whether onCreate, onRestart and onStop go through the manager, and it is kept in the saved
     * instance state so a recreated screen stays on the same path while a manager job is still
     * running.
     */
    private boolean playlistExpandable;
    /**
     * Refreshed from PodcastPreferences in every onStart, so a change made on the preferences
     * screen applies on return.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource cacheSource;
    /**
     * Binding flags for AudioCacheService: cacheBinding is set when bindService is issued and
     * cacheBound once the connection arrives. onStart binds only when both are false, and onStop
     * unbinds when either is set, so a binding still in flight is released too.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Reused by showToast, so a new message replaces the text of the toast on screen instead of
     * queueing a second toast.
     */
    private Toast toast = null;
    private int flagsA = ~(1 << 29);
    private int flagsB = ~(1 << 29);
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefresh;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local broadcasts stay inside this process; the four receivers are registered with this
     * manager in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is true, and onStart and playTrack check them so the
     * service is not bound twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the set-as-ringtone, set-as-notification and set-as-alarm actions, groups 1, 2 and 3 in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled adds the share entry to item context menus and allows its action;
     * showShareAction decides whether the toolbar share item is shown as an action or removed from
     * the menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The running cache reconciliation, if any. Each place that starts one cancels the previous
     * task first and onStop cancels it, so at most one task is started per screen at a time.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The playlist shown in the list. LOADED and EXPANDED broadcasts replace it with the manager's
     * loaded playlist, and the service connection replaces it with the service's own instance when
     * the service already plays the same playlist, so index changes are seen by both sides.
     */
    private Playlist playlist;
    /**
     * The refresh options item, null before the menu is created or when the item was removed;
     * startRefreshProgress uses it for the spinner action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before refreshItem existed; onCreateOptionsMenu
     * starts the spinner once the item is found. The flag is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Both are cleared in onStop. setStatusText looks titleView up again when it is null, and
     * positionUpdater stops rescheduling while seekBar is null.
     */
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Last status line put into the track title view, saved and restored so the message survives
     * recreation.
     */
    private String statusText;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Visibility phase of the elapsed-time text that blinker toggles.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread; track info callbacks post through it so
     * dialogs and fields change on that thread.
     */
    private final Handler handler = new Handler();
    private TextView timeCurrent;
    /**
     * Text for the sections of the track info dialog. onPrepareDialog shows a section only when
     * its string is non-empty, and the values are saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be up; its OK button and cancel both reset it,
     * and onCreate uses the restored value to choose the playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. It is parcelled into the saved state, and a non-null
     * restored value makes onCreate pass an age limit of 0 when loading the playlist.
     */
    AudioItem pendingItem;
    /**
     * Fetch behind the track info progress dialog; cancelling that dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Page content the user already saw in the bad-HTML dialog. isNewBadHtml compares against it
     * so the same page is not offered twice. Being volatile, a write is visible to any thread that
     * reads it next.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track to start once both the playlist and the service are ready, read from the AutoPlayTrack
     * extra, with -1 for none. The service connection or refreshAdapter resets it to -1 after its
     * first attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play track 0 when no explicit track is given; onCreate clears it, and the service
     * connection and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    /**
     * Vibrant colour from the toolbar palette callback, stored only when the callback does not
     * pass -1.
     */
    private int toolbarColor;

    /**
     * Asks the shared checker with the key "material"; the base class decides what the answer
     * means for navigation.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Class names listed in the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39795_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates audio_main, the layout in which onCreate then looks up the recycler and the ad
     * container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the list, restores transient state and takes one of three playlist paths. With the
     * manager idle and expandable resources, a load is requested and the list fills when
     * PLAYLIST_LOADED arrives. With the manager idle and nothing to expand, the playlist is built
     * from the resource arrays at once. With a manager job still running from before, no request
     * is made and that job's broadcast supplies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart, which follows, registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Becomes true when a track info fetch was in progress before recreation.
        boolean queryNow = false;
        setToolbarTitle(R.string.Podcast39795_activity_title);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // Resolved only on the first creation of this instance.
        if (appIndex == -1) {
            appIndex = AppInfo.getAppNameResId(this);
        }

        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            queryNow = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored status in the title view right away; setStatusText also writes it
            // back into statusText.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch intent may name a track to autoplay; the value is -1 when the extra is absent.
        Intent creatingIntent = getIntent();
        if (creatingIntent != null) {
            autoPlayTrack = creatingIntent.getIntExtra("AutoPlayTrack", -1);
            creatingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A manager job still running means its broadcast will supply the playlist, so a new
        // request is made only when the manager is idle.
        if (!Podcast39795_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39795_track_types, R.array.Podcast39795_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The age limit handed to the manager is DateUtils.DAY_IN_MILLIS, 86,400,000 ms,
                // on a plain start, and 0 when the info dialog was open or a fetch was pending
                // before recreation.
                loadPlaylist(!showingTrackInfo && !queryNow ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Non-expandable resources: the playlist is built here from the file, title,
                // description and type arrays. File name, modes and detail activity match those
                // set in reloadPlaylist, so the two must be kept in step.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileName = "Podcast39795/podcast_playlist_5";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Podcast39795_track_files,
                        R.array.Podcast39795_track_titles, R.array.Podcast39795_track_descriptions,
                        R.array.Podcast39795_track_types);
                tracksBuilder.advanceMode = Playlist.AdvanceMode2.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39795_Episode";
                playlist = tracksBuilder.build();
                // No broadcast follows on this path, so the adapter is filled immediately.
                refreshAdapter();
            }
        } else {
            // Only on a fresh start; after recreation the restored flags are kept as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39795_track_types, R.array.Podcast39795_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh spinner while an earlier expansion runs; before the menu exists
            // the request is deferred through startProgressWhenReady.
            if (Podcast39795_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Returns "podcast_event", the lowercased type followed by "_event".
     */
    private static String analyticsEvent() {
        String type = "Podcast".toLowerCase() + "_event";
        return type;
    }

    /**
     * Binds the audio and cache services and registers the four local receivers. The guards make a
     * second onStart without an onStop in between a no-op for bindings and receivers, and onStop
     * releases everything set up here.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Player type 2 is the value this screen writes into the service wherever it hands
            // over a playlist.
            Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Podcast39795_cache.dat");
        }

        // Receivers are created and registered only when absent; onStop unregisters and nulls
        // them, giving one registration per start.
        if (cacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
            // Broadcasts carrying no category or only CATEGORY_DEFAULT match this filter.
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter playingIntentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
            playingIntentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playingIntentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED");
            playingIntentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED");
            playingIntentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.ERROR");
            playingIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playingIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev413647.app1067517.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistBroadcastFilter = new IntentFilter("com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistBroadcastFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistBroadcastFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistBroadcastFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistBroadcastFilter.addAction("com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.broadcast.ERROR");
            playlistBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistBroadcastFilter);
            }
        }
    }

    /**
     * Runs when the screen returns from being stopped. For expandable playlists it reads the
     * manager's status: EXPANDED starts a fresh expansion, SAVED loads the saved file with a
     * one-day age limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Podcast39795_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position and playback state before the screen can be killed, and clears
     * configRetained, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart in an order that matters. The playlist is saved while the manager is idle,
     * the sync task is cancelled before the cache service it reads goes away, the adapter drops
     * its cache source before the unbind, and requestSaveCache gets the live service before the
     * field is cleared. Receivers are then removed and view references dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast39795_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            // Nulled so the next connection creates a fresh task.
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // Called before audioCacheService is set to null below, so the bound instance reaches the
        // save request.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running track info fetch and drops the item and service references; the service
     * binding itself was released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean configRetained = false;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending; a missing key restores as null, which onCreate
        // reads as no pending fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it shows; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Podcast39795_PlaylistManager to expand the track resources into
     * Podcast39795_playlist.json and save the result. A template playlist carrying file name,
     * modes and detail activity is put in the manager's static holder before the intent is sent.
     * The answer arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and either
     * one stops the spinner started here.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast39795_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileName = "Podcast39795/podcast_playlist_5";
        builder.advanceMode = Playlist.AdvanceMode2.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39795_Episode";
        Podcast39795_PlaylistManager.setLoadedPlaylist(builder.build());
        // The intent carries resource ids rather than the array contents.
        intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39795_track_files);
        intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39795_track_titles);
        intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39795_track_descriptions);
        intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39795_track_types);
        intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39795_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Connection to AudioService. On connect it reconciles playlists, restarts the cache sync,
     * runs any pending autoplay and has the options menu prepared again.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; a null result leaves audioService null
            // and the playlist work below is skipped.
            Podcast39795.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast39795.this.serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's playlist. If it
                // already plays the same playlist, this screen adopts the service's instance so
                // both share the current index and playback state. A different playlist in the
                // service is left alone.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                // The sync reads the service's playing state, so it is restarted now that the
                // service is known.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track from the launch intent wins over the track-0 request; both are
                // cleared here after playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // goto_current_track visibility depends on the service, so the menu is prepared again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast39795.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache files, gives the adapter
     * the cache source and restarts the sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Podcast39795.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast39795.this.cacheBound = true;
            // Same file selection as the already-bound branch in onStart.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Podcast39795_cache.dat");
            // When the service plays this screen's playlist, autoplay is switched on for it.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast39795.this.cacheBound = false;
            cacheSource = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Flips the elapsed-time text between visible and invisible on each run. Starting from
     * titleBlinkOn false, the first run hides the text and sets the flag, the second shows it
     * again. Nothing happens before timeCurrent has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (titleBlinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable positionUpdater = new Runnable() {
        // Reschedules itself with postDelayed only while the service reports playing, so the loop
        // ends on pause or stop, and also once onStop clears seekBar. A position of -1 from the
        // service is shown as 0:00.
        @Override
        public final void run() {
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
                        seekBar.postDelayed(Podcast39795.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Creates the EpisodeAdapter on first use or gives the existing one the current playlist and
     * cache source, then restores the saved scroll. A pending autoplay starts only when the
     * service is stopped, or paused on a different playlist, so playback already running, or
     * paused on this playlist, is not restarted. autoPlayTrack is cleared whether or not it
     * played; without a bound service the request is left for the service connection.
     */
    private void refreshAdapter() {
        boolean samePlaylist;
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39795));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist is handed over through the manager's static holder rather than the intent.
     * CLEAR_TOP reuses an existing episode screen. AdLoadAction receives the intent while
     * the interstitial is shown.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast39795_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast39795_PlaylistManager.setLoadedPlaylist(playlist);
            AdLoadAction launcher = new AdLoadAction(this, intent);
            AdManager.showInterstitial(this, launcher);
        }
    }

    /**
     * Plays a track by index through the service. The playlist's current index is set first, even
     * if nothing plays; the item comes from the adapter, and without both an item and a bound
     * service no intent is sent. A stored cache progress of 0 or more is sent as SEEK_TO so
     * playback resumes there: progress 42000 sends SEEK_TO 42000, while -1 sends no seek.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", progress);
                }
            }
            startService(serviceIntent);
            // Dropped so the next setStatusText looks the title view up again.
            titleView = null;
            // Binds with the same intent when the screen was not bound at the time the track was
            // chosen.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the SoundBoardActivity preferences
     * under REPEAT_MODE, written synchronously with commit. The options menu passes a null message
     * and gets no toast; the repeat indicator passes a text that is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev413647.app1067517.SoundBoardActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Null or empty messages show nothing. The toast is created on the first call with that call's
     * length; later calls reuse it and only replace the text, so their length argument does not
     * change the duration.
     */
    private void showToast(String message, int length) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", length);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts from SEQUENTIAL, and the fallback through playlist, service and default is reached
     * only when that value is null, so the result here is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * True only for MEDIA_MOUNTED; a read-only mount or absent storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Scrolls to the index savePreferences stored in this activity's private preferences, or to 0
     * when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state name and current index.
     * When no row is fully visible the layout manager returns -1, which is stored as 0. Written
     * with commit, so the values reach disk before onPause returns.
     */
    private void savePreferences() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Inflates the list menu, shows share as an always-visible action or removes it, and keeps
     * refresh only when needRefresh is set. A spinner requested before the menu existed starts
     * here. The three-argument base call also receives the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and the playlist has
     * a current index; without a playlist or service it is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            if (playlist == null || audioService == null) {
                gotoCurrent.setVisible(false);
            } else {
                boolean hasCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoCurrent.setVisible((hasCurrentPlaylist && trackIndex != -1));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items need a playlist and otherwise fall through to the base class. The shuffle items
     * set a local mode and leave handled false, so they also reach the base class. Refresh saves
     * the scroll position first and then starts an expansion. Go-to-current opens the episode
     * screen on the playing track, or shows a toast when there is none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode newShuffleMode = null;
        int id = item.getItemId();
        switch (id) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.refresh:
                handled = true;
                savePreferences();
                reloadPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.preferences:
                handled = true;
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.goto_current_track:
                handled = true;
                boolean gotoCurrent = false;
                if (playlist != null && audioService != null) {
                    boolean hasCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (hasCurrentPlaylist && trackIndex != -1) {
                        Intent intent1 = new Intent(this, Podcast39795_Episode.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent1.putExtra("TRACK_INDEX", trackIndex);
                        Podcast39795_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent1);
                        gotoCurrent = true;
                    }
                }
                if (!gotoCurrent) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                handled = true;
                String trackMsg = "";
                // While the service streams, the text is listening_to filled with the now-playing
                // title, skipped when empty or equal to no_track, followed by a space and the
                // item's uri. Otherwise the playlist's current item is described. If no text
                // results at all, listening_to is filled with the app name.
                if (audioService != null && audioService.isStreaming()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackMsg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackMsg.length() > 0) {
                            trackMsg += " ";
                        }
                        trackMsg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackMsg = describeItem(playlist.getCurrentItem());
                }
                String shareText = trackMsg.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appIndex)) : trackMsg;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;
                // Stop is sent to the service as an intent rather than a direct call.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True when the service's playlist is the same playlist as this screen's, whether or not it is
     * playing at the moment.
     */
    private boolean isCurrentPlaying() {
        boolean currentPlaying = false;
        if (audioService != null && playlist != null) {
            currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return currentPlaying;
    }

    /**
     * Builds the item context menu. The group id names the action that onContextItemSelected
     * switches on, and the item id carries the track index. Remote tracks that are neither local
     * nor queued get download, cancel, stream, pause, stop and rewind entries as their cache state
     * allows; other tracks get play, pause, stop, rewind and delete. Without a bound cache service
     * only the share entry can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // isQueued is checked here, so a queued remote track takes the second branch,
                // where it can be deleted.
                if (item != null && item.isRemote() && !item.isLocal() &&
                        !audioCacheService.isQueued(item.uri)) {
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getCacheState(item.uri);
                            // Downloading is offered unless the track is queued, downloading,
                            // downloaded or playing; download-and-play is also withheld while it
                            // streams.
                            canDownload = (state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING);
                        }
                        if (canDownload) {
                            if (audioCacheService.getCacheState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = false;
                    if (audioCacheService != null
                            && audioCacheService.getCacheState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        isDownloading = true;
                    }
                    if (isDownloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the track already streams, downloads, is
                    // downloaded or plays.
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getCacheState(item.uri);
                        canStream = (state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
                    }
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent can be true only with a non-null audioService, so the audioService
                    // calls guarded by it below do not run on null.
                    boolean isCurrent = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrent = playlist.isCurrent(index);
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind appears for the current track when the service position is past 0,
                    // and for any other track when the cache holds a progress above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        boolean canRewind = false;
                        if (audioService != null && audioService.getPosition() > 0) {
                            canRewind = true;
                        }
                        if (canRewind) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrent = playlist.isCurrent(index);
                    }
                    // This branch uses the playlist's own playback state: play unless this is the
                    // current track and it plays, pause while it plays or prepares, stop unless it
                    // is stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        boolean canRewind = false;
                        if (audioService != null && audioService.getPosition() > 0) {
                            canRewind = true;
                        }
                        if (canRewind) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isQueued(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles items built by onCreateItemContextMenu: the group id selects the action and the item
     * id is the track index, with -1 left to the base class. Download actions use the bound cache
     * service, or a DOWNLOAD intent when it is not bound. Groups this switch does not know reach
     * the base class because handled stays false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent = null;
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 act only when their can-set flag is on. With write-settings access the
            // storage step runs; otherwise the settings step comes first and onActivityResult
            // resumes the flow.
            case 1:
                handled = true;
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                handled = true;
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                handled = true;
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                handled = true;
                if (shareEnabled) {
                    Playlist p = playlist;
                    if (p != null) {
                        // An empty description falls back to listening_to with the app name.
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String desc = describeItem(item);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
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
            case 6:
                handled = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Stored so onPrepareDialog of the progress dialog knows which item to
                        // fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11:
                handled = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // Live streams are skipped, so the action does nothing for them.
                        if (!item.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent apart from others that
                            // differ only in extras. The PendingIntent plays this track and goes
                            // to the download as its autoplay action.
                            int requestCode = RequestCodes.next();
                            PendingIntent intent2 = buildPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                            if (intent2 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item.uri, false, true, intent2);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", item.uri);
                                    serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", intent2);
                                    startService(serviceIntent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                handled = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (!item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Plain download without autoplay; the intent fallback sends
                                // AUTOPLAY false.
                                audioCacheService.download(item.uri, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                handled = true;
                // Cancelling needs the bound service; no intent is sent otherwise.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                handled = true;
                // Stream and play both go through playTrack.
                playTrack(trackIndex);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 15:
                handled = true;
                playTrack(trackIndex);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                handled = true;
                if (audioService != null && playlist != null) {
                    boolean hasCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop affect the track only when the service plays this playlist
                    // and this is its current track.
                    if (hasCurrentPlaylist && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                handled = true;
                if (audioService != null && playlist != null) {
                    boolean hasCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (hasCurrentPlaylist && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 18:
                handled = true;
                // The current track is also sought to 0 in the service; in both branches the
                // cached progress is reset to 0 and the list redraws. Without a bound cache
                // service a non-current track is left unchanged.
                if (audioService != null && playlist != null) {
                    boolean done = false;
                    boolean hasCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (hasCurrentPlaylist && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        done = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                handled = true;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
        }
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Wraps the play intent in a service PendingIntent with flags 0. PendingIntents are treated as
     * the same when their intents match, ignoring extras, and their request codes match, so
     * callers pass a fresh code from RequestCodes to keep per-track intents apart.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, index, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);
        return pendingIntent;
    }

    /**
     * Play intent for AudioService carrying the track index, player type 2, the playlist id, the
     * manager's action prefix and the title when non-empty. It also embeds, under
     * PLAYLIST_LOAD_INTENT, a PendingIntent that loads Podcast39795_playlist.json, created with
     * its own request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent playIntent = new Intent(
                "com.mivorio.dev413647.app1067517.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_ID", playlist.id);
        }
        String mgrPrefix = Podcast39795_PlaylistManager.getActionPrefix();
        playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_MANAGER_PREFIX", mgrPrefix);
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TITLE", title);
        }
        Intent loadIntent = Podcast39795_PlaylistManager.createLoadIntent(context, "Podcast39795_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return playIntent;
    }

    /**
     * Storage step of the sound-setting flow. With storage permission already granted the track is
     * set at once and the pending fields are cleared. Otherwise a rationale dialog is shown when
     * the system asks for one, whose OK requests the permission, or the request goes straight out.
     * The request code equals the sound code, 1 to 3, which onRequestPermissionsResult switches
     * on.
     */
    private void requestWriteStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field set at the top of this method rather than the
                                // parameter.
                                ActivityCompat.requestPermissions(Podcast39795.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button code; back presses and
     * outside taps go to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(Podcast39795.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Acts on the stored pendingTrackIndex only when the first result is granted; an empty result
     * array does nothing. The pending fields are cleared in every case, including codes handed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings step of the sound-setting flow, used when system settings are not writable. OK
     * opens the system screen that manages write-settings access for this package with request
     * code 50, which onActivityResult checks before moving on to the storage step. Cancel, back
     * and dismiss clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev413647.app1067517"));
                        Podcast39795.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Below API 23 this returns true without a check; from API 23 on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * -1 is treated as no colour, keeping the previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Shows the basic info dialog for an item; called from fetch callbacks and dialog buttons. The
     * work is posted to handler so it runs on the main thread. Without usable info only the item
     * title is shown. Otherwise two line breaks and the song title are appended to the title, so
     * item title Station and song Tune give Station, a blank line, then Tune, and the status
     * section lists online state, listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator joins the title parts and the status lines.
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        // Any non-zero status counts as online.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        status += separator;
                        status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status += separator;
                        status += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status += separator;
                        status += getString(R.string.metadata_max_listeners, info.maxListeners);
                        status += separator;
                        status += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status;
                    }
                    // Artist, album and year are emptied so their sections do not carry over from
                    // an earlier fetch.
                    trackInfoArtist
                            = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from the page last dismissed. With lastBadHtml set
     * to page A, A gives false and page B gives true; null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll. Cancelling the
     * progress dialog cancels the fetch and removes the dialog, so it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields when it is shown, or starts the fetch when
     * the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Artist, album, year, status and description follow one pattern: heading, line
                // and text are visible when the string is non-empty and gone otherwise. The title
                // falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the text has been laid out.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch for pendingItem. Live streams use FetchTrackInfoTask unless their
            // uri matches the page already dismissed, assets are read through AssetInfoTask and
            // other items use MetadataFetchTask. Each callback clears the task and item and posts
            // to handler, which removes the progress dialog before showing a result.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public final void onStreamInfoLoaded(final StreamInfo info) {
                                    final String html = info.html;
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GET_TRACK_INFO);
                                                // Stream info with a non-empty current text is shown
                                                // as the description alone, with the other sections
                                                // empty.
                                                if (info != null && info != StreamInfo.empty() && info.current != null && info.current.length() > 0) {
                                                    trackInfoArtist
                                                            = trackInfoAlbum = trackInfoYear = trackInfoTitle = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = info.current;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                    setStatusText(item.uri);
                                                } else if (isNewBadHtml(html)) {
                                                    String title = null;
                                                    String logo = null;
                                                    if (info != null && info != StreamInfo.empty()) {
                                                        title = info.title;
                                                        logo = info.logo;
                                                    }
                                                    TrackInfoTask task = null;
                                                    pendingItem = null;
                                                    BadHtmlDialogOptions options = new BadHtmlDialogOptions();
                                                    BadHtmlDialog dialogCallback = new BadHtmlDialog() {
                                                        @Override
                                                        public final void onDialogClicked(int which) {
                                                            switch (which) {
                                                                case DialogInterface.BUTTON_POSITIVE:
                                                                    lastBadHtml = html;
                                                                    showTrackInfo(item, info);
                                                                    break;
                                                                case DialogInterface.BUTTON_NEGATIVE:
                                                                default:
                                                                    lastBadHtml = html;
                                                                    break;
                                                            }
                                                        }
                                                    };
                                                    options.task = task;
                                                    options.ignoreButton = true;
                                                    options.html = html;
                                                    options.item = item;
                                                    options.title = title;
                                                    options.logo = logo;
                                                    options.callback = dialogCallback;
                                                    showBadHtmlDialog(options);
                                                } else {
                                                    // A page already dismissed, or a fetch with no page,
                                                    // falls back to the basic info.
                                                    pendingItem = item;
                                                    showTrackInfo(item, StreamInfo.empty());
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            FetchTrackInfoTask taskB = new FetchTrackInfoTask(callback);
                            trackInfoTask = taskB;
                            taskB.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener taskCallback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onStreamInfoLoaded(final StreamInfo info) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // The metadata is used only when at least one of
                                            // title, band, album or year is non-empty; otherwise
                                            // the basic info is shown.
                                            if (info != null && info != StreamInfo.empty()
                                                    && (info.title != null && info.title.length() > 0
                                                    || info.band != null && info.band.length() > 0
                                                    || info.album != null && info.album.length() > 0
                                                    || info.year != null && info.year.length() > 0)) {
                                                trackInfoTitle = info.title;
                                                trackInfoArtist = info.band;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = "";
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                                setStatusText(item.uri);
                                            } else {
                                                showTrackInfo(item, StreamInfo.empty());
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask curAssetTaskB = new AssetInfoTask(taskCallback);
                            trackInfoTask = curAssetTaskB;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder audio and uri ep1.mp3 open audio/ep1.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                curAssetTaskB.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask taskA = new MetadataFetchTask(taskCallback);
                            trackInfoTask = taskA;
                            taskA.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no item to fetch, the progress dialog is simply removed.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Return from the write-settings screen, request code 50. If access is now granted and a
     * request is still pending, the flow moves on to the storage permission; otherwise the pending
     * request is dropped. Other codes go only to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts the device as a phone when it reports a phone type, and also when no TelephonyManager
     * is returned.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with an item, a
     * non-live track and, for ringtones, a phone. The first failing check shows its toast and
     * returns. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setTrackAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev413647.app1067517.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Name of a RingtoneManager type for toast messages; a type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    // Builds the "listening to" share text from the item's title, details and uri.
    private String describeItem(AudioItem item) {
        // Details in parentheses follow the title in the order artist, album, date, each only when
        // present, with the date abbreviated. Title T, no artist, album Al and a parsable date
        // give T (Al, date), then a space and the uri. Without a title the uri alone is used, and
        // a null item yields empty text. The result is wrapped in listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = DateParser.parse(date) != null;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the player controls. Play hands this playlist to the service and starts its current
     * track, or track 0 without a playlist. Previous and next go through the service when it plays
     * this playlist; otherwise the playlist index moves locally and the list redraws. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    analyticsEvent();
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
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF.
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

    /**
     * Shows the spinner action view on the refresh item, or remembers the request until
     * onCreateOptionsMenu finds the item.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void applyServicePlaylistState(Playlist loaded) {
        // The current index is mapped only when the service holds a different Playlist instance;
        // if that instance is not the same playlist as loaded, the method returns without touching
        // the service. The service's index is kept when its item still matches the service's
        // current item; otherwise the current item is looked up in loaded by item, then by uri.
        // Example: service index 3 whose item is not the current one, with the current item at 5
        // in loaded, gives 5.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentService = audioService.getCurrentItem();
                        if (currentService != null) {
                            currentIndex = loaded.indexOf(currentService);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOf(currentService.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index outside loaded leaves loaded's own current index in place.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when the service already holds this screen's
                // instance.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives Podcast39795_PlaylistManager broadcasts. LOADED and EXPANDED install the manager's
     * playlist with repeat OFF and the screen's shuffle mode, map the service state onto it and
     * redraw; LOADED also saves it and EXPANDED also stops the spinner. NOT_LOADED starts an
     * expansion instead. A SAVED broadcast matches no branch and changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced because it compares the service with the old
                // playlist: the new one is handed to the service again when the service had none
                // or played the old one.
                boolean needRestart = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needRestart = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Nothing changes when the manager's holder is empty.
                Playlist p = Podcast39795_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    // Repeat is set to OFF here rather than read from the REPEAT_MODE preference
                    // that setRepeatMode writes.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                reloadPlaylist();
            } else if ("com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needRestart = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needRestart = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Podcast39795_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    refreshAdapter();
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
                // one of its constants. Only ERROR_EXPANDING changes the screen, by stopping the
                // spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * LOAD request for Podcast39795_playlist.json with the age limit in milliseconds; the receiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast39795_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39795_playlist.json");
        intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The current playlist goes into the manager's static holder before the SAVE intent is sent,
     * the same hand-over used by reloadPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev413647.app1067517.Podcast39795.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast39795_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev413647.app1067517.PlaylistManager.extra.FILENAME", "Podcast39795_playlist.json");
        Podcast39795_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reacts to player broadcasts only while the service plays this playlist: state changes redraw
     * the rows, position changes move the seek bar and time text, and errors become the status
     * text. The other registered actions match no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaying()) {
                if ("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION reads as 0 when the extra is absent.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                } else if ("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Looks the time view up lazily and keeps the reference, which blinker also uses.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling on this screen.
            intent.getAction();
        }
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the rows, deletion of a file from
     * this playlist shows a toast, and LOADED for either cache file restarts the sync and redraws.
     * Errors with a message are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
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
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(fromUri);
                        // Only deletions of tracks in this playlist are reported.
                        if (index != -1) {
                            Toast.makeText(Podcast39795.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
                // Only the two files selected in onStart and by the cache connection trigger a
                // resync.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39795_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast39795.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Background pass that reconciles this playlist's cache entries with files on disk and with
     * the service's playing state. doInBackground returns whether any entry changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        CacheSyncTask() {
        }

        /**
         * With a service bound, each cached item gets the file check plus queue and playing-state
         * fixes, and the current item's state follows the service. Without a service only the file
         * check runs. Returns false at once without a playlist or cache service, and the loops
         * stop early once the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            int count;
            boolean changed = false;
            // Read once, so onStop clearing the field does not affect this run.
            AudioCacheService audioCacheService = Podcast39795.this.audioCacheService;
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
                return changed;
            }
            final boolean isWifi;
            final boolean isMobile;
            // File existence is checked only when NetworkSettings.isWifiOnly() returns true;
            // otherwise fileFound stays false and downloaded entries are treated as missing.
            // Queued downloads restart only when NetworkSettings.shouldResumeDownloads() returns
            // true.
            isWifi = NetworkSettings.isWifiOnly();
            isMobile = NetworkSettings.shouldResumeDownloads();
            if (audioService != null) {
                final boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        final boolean isCurrent = item.isSameItem(currentItem);
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A flagged download whose file is not found loses its flag; an
                            // unflagged entry in state DOWNLOADED gets the flag back when its file
                            // exists and drops to NONE otherwise.
                            if (cacheItem.downloaded) {
                                boolean fileFound = false;
                                if (isWifi && audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }
                                }
                                if (!fileFound) {
                                    audioCacheService.setCacheFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = false;
                                if (isWifi && audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }
                                }
                                if (fileFound) {
                                    audioCacheService.setCacheFlag(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // cacheState is read from the entry fetched above. A queued remote,
                            // non-live item restarts its download, and a PLAYING or STREAMING
                            // entry that is not the service's current track is set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (isMobile && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentList || !isCurrent) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, unchanged when stopped.
                        if (isCurrentList && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Same file checks as the branch above, without the state fixes that need the
                // service.
                count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileFound = false;
                                if (isWifi && audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }
                                }
                                if (!fileFound) {
                                    audioCacheService.setCacheFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = false;
                                if (isWifi && audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }
                                }
                                if (fileFound) {
                                    audioCacheService.setCacheFlag(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * A cancelled task skips the redraw; otherwise the list redraws only when an entry
         * changed.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (isCancelled()) {
                return;
            }
            if (changed && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
