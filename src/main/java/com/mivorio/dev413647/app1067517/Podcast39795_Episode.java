/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, seek, rewind,
 * share, download, cancel or delete it. Playback goes through AudioService and downloads through
 * AudioCacheService. Both are bound in onStart and unbound in onStop, and their ServiceConnection
 * callbacks fill in audioService and cacheService later, so most methods check these fields for
 * null. The shown episode is identified by playlist plus trackIndex. Three local broadcast
 * receivers, registered in onStart and unregistered in onStop, filter service events against that
 * track's URI or index, then update the seek bar, status text, play/pause buttons and option-menu
 * items.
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

/**
 * Holds the view, menu and service references for one episode screen; the fields below are filled
 * lazily or by callbacks, so any of them can still be null when a method runs.
 */
public class Podcast39795_Episode extends MivorioActivity
{
    /**
     * Gates the download, cancel-download and delete option items and the download entries of the
     * context menu; as a static it is shared by every instance of this screen.
     */
    private static boolean downloadsEnabled;

    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Holds -1 until onCreate looks up the id once with AppInfo.getId; showTrack passes it to
     * AppInfo.getAppName.
     */
    int appInfoId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist whose item at trackIndex is on screen; audioConnection may swap in the
     * service's own instance when both describe the same playlist, so from then on both objects
     * are one.
     */
    private Playlist playlist;
    /**
     * Index of the shown item, or -1 when nothing is shown; showTrack changes it only after
     * playlist.getItem returns an item, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * True only between onServiceConnected and unbinding or disconnection of the audio service.
     */
    private boolean audioBound;
    /**
     * Set as soon as bindService is called, before the asynchronous connection arrives, so onStart
     * does not bind twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean audioBindRequested;
    /**
     * Mirrors audioBound for the cache service connection.
     */
    private boolean cacheBound;
    /**
     * Set when onStart starts and binds the cache service; like audioBindRequested it makes onStop
     * unbind even if the connection has not arrived.
     */
    private boolean cacheStarted;
    /**
     * When true the share item is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean showShare = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Mode used by the play button and MENU_PLAY; onStart replaces the STREAM default with the
     * stored preference each time the screen starts.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Decides whether the next blink step shows or hides the current-time label; each step flips
     * it.
     */
    private boolean blinkOn;
    /**
     * Created with no Looper argument on the thread building the activity, so posted runnables run
     * there; used for the delayed status restore after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Current-position label, looked up lazily by setTimeCurrent and toggled by the blinker.
     */
    private TextView timeCurrent;
    /**
     * statusText and seekBar are cleared in onStop and found again on next use.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Option items captured in onCreateOptionsMenu; they stay null until the menu is first built,
     * which is why updateGotoItem and updateCacheItems check them.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Alpha 0xDF (223 of 255) on white; kept whenever applyTextColor cannot resolve a theme
     * colour.
     */
    private int textColor = 0xDFFFFFFF;
    private TextView timeTotal;
    private int toolbarColor;

    /**
     * Each run flips the current-time label between visible and invisible, so successive runs make
     * it blink; startBlink uses it while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing until setTimeCurrent has looked the label up.
            if(timeCurrent != null)
            {
                if(blinkOn)
                {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Asks the shared checker whether the "material" parent can be reached from this screen.
     */
    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Loads the parent class names from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fixed activity type reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Analytics title, taken from the same string resource as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast39795_activity_title);
    }

    /**
     * Returning false leaves window colouring to this class's own swatch handling in
     * onToolbarSwatchReady.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * Supplies the layout the base activity inflates; it contains the music_controls stub filled
     * in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Wires views and listeners, then restores or reads the track to show; binding, receivers and
     * the player UI are set up later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39795_activity_title);

        // Fills the stub with the episode_controls layout; NO_ID keeps whatever id that layout's
        // root declares instead of overriding it.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if(inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause both get click handlers and are registered for the context menu, so a
        // long press opens onCreateContextMenu.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The button container is also long-pressable; its click listener is chosen later in
        // updatePlayPauseButtons according to play state.
        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Looks the id up only while still at its -1 default.
        if(appInfoId == -1)
        {
            appInfoId = AppInfo.getId(this, "com.mivorio.dev413647.app1067517.Podcast39795");
        }

        // A restored index is shown at once only if a playlist is already set; otherwise onStart
        // shows it after loading the playlist.
        if(savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if((playlist != null) && (trackIndex != -1))
            {
                showTrack(trackIndex);
            }
        }

        // Falls back to the launching intent's TRACK_INDEX when nothing was restored.
        if((playlist != null) && (trackIndex == -1))
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                // Local variable shadowing the field; showTrack stores it in the field only when
                // the index has an item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast39795_PlaylistManager.getLoadedPlaylist();

                showTrack(trackIndex);
            }
        }

        // Loads an ad into the content ad container when the screen is created; onDelayedAdLoad
        // repeats this later.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);

        // While this activity is in front, hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Color.WHITE here is the sentinel applyTextColor reads as "take the colour from the
        // toolbar theme".
        applyTextColor(Color.WHITE);
    }

    /**
     * Chooses the foreground colour and applies it to both buttons and five text views. White
     * means resolve toolbar_theme; if that attribute resolves to 0, textColor keeps its previous
     * value, starting at 0xDFFFFFFF. Any other colour is used directly, so a swatch text colour of
     * 0xFF202020 tints everything with 0xFF202020.
     */
    private void applyTextColor(int swatchTextColor)
    {
        if(swatchTextColor == Color.WHITE)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                textColor = ThemeUtils.getColorValue(ThemeUtils.resolveAttrValue(this, themeId));
            }
        }
        else
        {
            textColor = swatchTextColor;
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if(playImageView != null)
        {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour with textColor.
            playImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if(pauseImageView != null)
        {
            pauseImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if(timeCurrentText != null)
        {
            timeCurrentText.setTextColor(textColor);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
        {
            statusTextView.setTextColor(textColor);
        }

        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if(timeTotalTextView != null)
        {
            timeTotalTextView.setTextColor(textColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null)
        {
            trackText.setTextColor(textColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null)
        {
            dateText.setTextColor(textColor);
        }
    }

    /**
     * Called with colours derived from the toolbar; a white swatch leaves the backgrounds alone,
     * and the text colour is applied either way, with a white text colour falling back to the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // Tints the controls strip and the episode header with the swatch colour.
        if(swatchColor != Color.WHITE)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTextColor(swatchTextColor);
    }

    /**
     * Runs each time the screen becomes visible: loads the playlist, shows a track, reads the play
     * mode, binds both services, registers receivers, then draws the player state. onStop undoes
     * binding and registration, so this order repeats on every return.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Takes the playlist from the manager unless one is already held from onCreate or a
        // service connection.
        if(playlist == null)
        {
            playlist = Podcast39795_PlaylistManager.getLoadedPlaylist();
        }

        if(playlist != null)
        {
            // A track kept from a saved state or an earlier start takes precedence over the intent
            // extra.
            if(trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if(intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences, opened from the options
        // menu, applies when the user comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        //Bind to the audio service
        if(!audioBound && !audioBindRequested)
        {
            // Marked before calling bindService because onServiceConnected arrives later; without
            // it a quick second onStart would bind again.
            audioBindRequested = true;

            // Player type 2 matches the value this class stores in audioService.playerType and
            // checks in STATE_CHANGED broadcasts.
            Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        //Bind to the cache service
        if(!cacheBound && !cacheStarted)
        {
            // Starting the service as well as binding it means it is not torn down when onStop
            // unbinds.
            cacheStarted = true;

            Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            //Bind to it
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheBound && (cacheService != null))
        {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Podcast39795_cache.dat");
        }

        //Register to receive broadcasts
        if(audioReceiver == null)
        {
            // Audio service events: state, now-playing text, position, track and error; the
            // receiver acts on all but the now-playing text.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        // Download progress, cancellation and error events from the file downloader.
        if(downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Cache events; every branch of AudioCacheServiceReceiver compares the URI against the
        // shown track before acting.
        if(cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Draws the seek bar from the service if it is already bound, otherwise from the cache's
        // stored position; it does nothing while the seek bar view or audioService is missing.
        refreshPlayerUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Reuses this instance for a new launch: setIntent makes later getIntent calls see the new
     * extras, the playlist is refreshed only if the manager has one, and the track switches only
     * when TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            setIntent(intent);

            Playlist playlist = Podcast39795_PlaylistManager.getLoadedPlaylist();
            if(playlist != null)
            {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Releases everything onStart acquired so the screen holds no service bindings or receivers
     * while hidden.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Runs before cacheService is cleared below, so it receives the bound instance when there
        // is one.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinds whenever a bind was requested, even if onServiceConnected never ran; both flags
        // are reset so the next onStart binds again.
        if(audioBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if(cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        // Receivers are nulled after unregistering so onStart's null checks register fresh ones.
        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        //Forget these views
        statusText = null;
        // With seekBar null, a pending progressUpdater run fails its first check and stops
        // reposting.
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Finishes explicitly before the default back handling.
     */
    @Override
    public void onBackPressed()
    {
        finish();

        super.onBackPressed();
    }

    /**
     * Refills the content ad container once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);
    }

    /**
     * Stores the shown index, -1 when none, which onCreate reads back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so visibility can be changed
     * later without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShare)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Final setup is delegated to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes option-item visibility each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(gotoItem != null)
        {
            // Goto is shown only when the service holds the same playlist, that playlist has a
            // current index, and it differs from the shown track; showing track 3 while the
            // service is on 5 shows it, on 3 hides it.
            if((playlist != null) && (audioService != null))
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(isSamePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            }
            else
            {
                gotoItem.setVisible(false);
            }
        }

        // Download items need the feature flag, a bound cache service and a playlist; otherwise
        // all three are hidden.
        if(downloadsEnabled && (cacheService != null) && (playlist != null))
        {
            String currentUrl = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are candidates only for a remote item that the cache service
            // does not report as queued; delete is offered exactly in the queued case.
            boolean showDownloads = (item != null) && item.isRemote() && !cacheService.isQueued(currentUrl);

            if(downloadItem != null)
            {
                downloadItem.setVisible(showDownloads && canDownload(currentUrl));
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(showDownloads && isQueuedOrDownloading(currentUrl));
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible((item != null) && item.isRemote() && cacheService.isQueued(currentUrl));
            }
        }
        else
        {
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles option items; each handled case returns true, anything else goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Jumps to the playlist's current index, or reports that there is no current track or
            // no playlist.
            case R.id.goto_current_track:
            {
                if(playlist != null)
                {
                    int trackIndex = playlist.getCurrentIndex();
                    if(trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // Shares "Title (Artist, Album, date) uri" as plain text through the listening_to
            // string. Missing parts are skipped and separators follow the first part shown: only
            // an album gives "Title (Album) uri", and a date that fails to parse is left out, so a
            // title with only such a date becomes "Title () uri".
            case R.id.share:
            {
                String title = "";

                String strPageTitle = getTitle().toString();

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        String trackTitle = audioItem.title;
                        String trackArtist = audioItem.artist;
                        String trackAlbum = audioItem.album;
                        String trackDate = audioItem.date;

                        boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                        boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                        boolean hasDate = (trackDate != null) && (trackDate.length() > 0);

                        if(hasArtist || hasAlbum || hasDate)
                        {
                            trackTitle += " (";
                            if(hasArtist)
                            {
                                trackTitle += trackArtist;
                                if(hasAlbum)
                                {
                                    trackTitle += ", " + trackAlbum;
                                }
                                if(hasDate)
                                {
                                    Date date = DateParser.parse(trackDate);
                                    if(date != null)
                                    {
                                        // Date shown with abbreviated month and weekday names,
                                        // formatted for the device locale.
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasAlbum)
                            {
                                trackTitle += trackAlbum;
                                if(hasDate)
                                {
                                    Date date = DateParser.parse(trackDate);
                                    if(date != null)
                                    {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasDate)
                            {
                                Date date = DateParser.parse(trackDate);
                                if(date != null)
                                {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }

                        title = trackTitle;
                        title += " ";
                        title += audioItem.uri;
                    }
                    // With a playlist the built text replaces the page title, and stays empty if
                    // trackIndex has no item; without a playlist the page title is shared.
                    strPageTitle = title;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, strPageTitle));
                startActivity(sharingIntent);

                return true;
            }
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            // Acts only when the service holds this playlist: seeks playback to 0 and clears the
            // stored progress of the playlist's current item.
            case R.id.rewind:
            {
                if(isServicePlaylist())
                {
                    audioService.seekTo(0);

                    if(cacheService != null)
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if(audioItem != null)
                            {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    // The on-screen bar is reset only when the shown track is the one the service
                    // is playing.
                    if((getSeekBar() != null) && isThisTrackActive())
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            }
            // The stop request is sent as a STOP command through startService rather than a direct
            // call.
            case R.id.stop:
            {
                if(isServicePlaylist())
                {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Uses the bound cache service directly, or else starts it with a DOWNLOAD command
            // carrying the URI and AUTOPLAY false.
            case R.id.download:
            {
                if(cacheService != null)
                {
                    cacheService.download(getCurrentUrl(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }
            // Cancelling needs a bound cache service; unlike download and delete there is no
            // intent fallback.
            case R.id.cancel_download:
            {
                if(cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }
            // Deletes the cached copy directly when bound, or through a DELETE command to the
            // service otherwise.
            case R.id.delete:
            {
                if(cacheService != null)
                {
                    cacheService.deleteCache(getCurrentUrl());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the long-press menu from the current cache and playback state; without both a cache
     * service and a playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if((cacheService != null) && (playlist != null))
        {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote and not queued in the cache; in that case the menu offers download, cancel
            // and streaming choices.
            boolean downloadable = (item != null) && item.isRemote() && !cacheService.isQueued(getCurrentUrl());
            if(downloadable)
            {
                if(downloadsEnabled && canDownload(getCurrentUrl()))
                {
                    // Download-and-play and plain download appear only when downloads are enabled
                    // and the cache state still allows a download.
                    addMenuItem(menu, MENU_PLAY_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if(isQueuedOrDownloading(getCurrentUrl()))
                {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                //Streaming is offered only while the item is not already being played or fetched
                String currentUrl = getCurrentUrl();
                boolean canStream = false;
                if(cacheService != null)
                {
                    CacheItem.CacheState state = cacheService.getCacheState(currentUrl);
                    canStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING) && (state != CacheItem.CacheState.PAUSED);
                }
                if(canStream)
                {
                    addMenuItem(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause and stop apply only when the service is on this exact track.
                if(isThisTrackActive() && audioService.isPlaying())
                {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if(isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if(audioService != null)
            {
                if(!isThisTrackActive() || !audioService.isPlaying())
                {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if(isThisTrackActive() && audioService.isPlaying())
                {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if(isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if(!isThisTrackActive() || !audioService.isPlaying())
            {
                addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }

            // Rewind is offered once the bar has moved past 0.
            if(seekBar != null)
            {
                if(seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
            }

            // Delete appears for any item the cache reports as queued.
            if(cacheService.isQueued(getCurrentUrl()))
            {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an entry only if the id is not already in the menu, so each id appears at most once
     * even when several branches ask for it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId)
    {
        MenuItem menuItem = menu.findItem(id);
        if(menuItem == null)
        {
            menu.add(0, id, 0, stringId);
        }
    }

    /**
     * Dispatches the long-press entries built above; handled ids return true and unknown ids go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // Stream always uses STREAM, ignoring the stored preference.
            case MENU_PLAY_STREAM:
            {
                play(PlaybackMode.STREAM);

                getActivityTitleForAnalytics();

                break;
            }
            // Plain Play follows the preference read in onStart.
            case MENU_PLAY:
            {
                play(playMode);

                getActivityTitleForAnalytics();

                break;
            }
            // Pause is forwarded only while this track is the active one.
            case MENU_PAUSE:
            {
                if(isThisTrackActive())
                {
                    pausePlayback();
                }
                break;
            }
            case MENU_STOP:
            {
                if(isServicePlaylist())
                {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            }
            // Same reset as the rewind option item: service position, stored progress of the
            // playlist's current item, and the visible bar for the active track.
            case MENU_REWIND:
            {
                if(isServicePlaylist())
                {
                    audioService.seekTo(0);

                    if(cacheService != null)
                    {
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if(audioItem != null)
                            {
                                cacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    if((getSeekBar() != null) && isThisTrackActive())
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                break;
            }
            // Download and then play: a fresh request code from RequestCodes.next gives each
            // request its own PendingIntent, which the cache service is handed for starting
            // playback of this track.
            case MENU_PLAY_DOWNLOAD:
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast39795.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if(cacheService != null)
                        {
                            cacheService.downloadFile(getCurrentUrl(), false, true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case MENU_DOWNLOAD:
            {
                if(cacheService != null)
                {
                    cacheService.download(getCurrentUrl(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev413647.app1067517.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            // Without a bound cache service nothing is cancelled.
            case MENU_CANCEL_DOWNLOAD:
            {
                if(cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                break;
            }
            case MENU_DELETE:
            {
                if(cacheService != null)
                {
                    cacheService.deleteCache(getCurrentUrl());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067517.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Looks the bar up on first use or after onStop cleared it; callers then read the seekBar
     * field directly.
     */
    private SeekBar getSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isServicePlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, not the service's, with the shown track.
     */
    private boolean isPlaylistOnTrack()
    {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist and its currentTrackIndex is the shown track; this
     * is the test used before touching live playback.
     */
    private boolean isThisTrackActive()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * False without a cache service; otherwise true for every state except queued, downloading,
     * downloaded and playing, so NONE, STREAMING and PAUSED all allow a download.
     */
    private boolean canDownload(String fromUri)
    {
        if(cacheService == null)
            return false;

        CacheItem.CacheState state = cacheService.getCacheState(fromUri);
        return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Narrower than isQueuedOrDownloading: only an active download counts.
     */
    private boolean isDownloading(String fromUri)
    {
        if(cacheService == null)
            return false;

        CacheItem.CacheState state = cacheService.getCacheState(fromUri);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Used for the cancel entries; a queued item that has not started downloading still counts.
     */
    private boolean isQueuedOrDownloading(String fromUri)
    {
        if(cacheService == null)
            return false;

        CacheItem.CacheState state = cacheService.getCacheState(fromUri);
        return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Pauses only when the service is playing this exact track, so pausing from another episode's
     * screen leaves the service alone.
     */
    private void pausePlayback()
    {
        if((audioService != null) && (playlist != null))
        {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isThisTrack = audioService.currentTrackIndex == trackIndex;
            if(isSamePlaylist && isThisTrack)
            {
                if(cacheService != null)
                {
                    //Immediately update the cache state
                    cacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }

                //Pause the playlist
                Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Reads the bar position, or 0 when no bar is found; play sends it as SEEK_TO so playback
     * starts where the bar is.
     */
    private int getSeekProgress()
    {
        if(getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Starts this track by choosing a route. Downloaded or cached items play at once. Remote items
     * that are not stream-only need the cache service and then play if queued in the cache, stream
     * in STREAM mode, or otherwise start a download with autoplay. Other items do nothing here.
     */
    private void play(PlaybackMode playbackMode)
    {
        if((playlist != null) && (playlist.isValidIndex(trackIndex)))
        {
            // The service gets this playlist before PLAY so TRACK_INDEX refers to it; playerType 2
            // is what the STATE_CHANGED receiver expects.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);

                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                if(item.isDownloaded() || item.isCached())
                {
                    Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
                    // The bar position is also saved as the item's progress in the cache.
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", seekTo);

                    if(cacheService != null)
                    {
                        cacheService.setProgress(item.uri, seekTo);
                    }

                    // The status is set before the service replies, so the screen changes
                    // immediately.
                    setStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                }
                else if(!item.isStreamOnly() && item.isRemote())
                {
                    if(cacheService != null)
                    {
                        if(cacheService.isQueued(item.uri))
                        {
                            //Start playing
                            Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", seekTo);

                            cacheService.setProgress(item.uri, seekTo);

                            // If the service is already streaming this URL, the status says
                            // STREAMING even though the item is queued in the cache.
                            if((audioService != null) && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isStreaming())
                            {
                                setStatus(CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                setStatus(CacheItem.CacheState.PLAYING);
                            }
                            startAndBind(intent);
                        }
                        else if(playbackMode == PlaybackMode.STREAM)
                        {
                            //Start playing
                            Intent intent = new Intent("com.mivorio.dev413647.app1067517.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev413647.app1067517.extra.SEEK_TO", seekTo);

                            cacheService.setProgress(item.uri, seekTo);

                            // In stream mode a service already playing this URL from a local copy
                            // shows PLAYING; anything else shows STREAMING.
                            if((audioService != null) && isCurrentUrl(audioService.getCurrentItem().uri) && audioService.isPlayingLocal())
                            {
                                setStatus(CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                setStatus(CacheItem.CacheState.STREAMING);
                            }
                            startAndBind(intent);
                        }
                        else
                        {
                            // Download route: only when the cache state allows it, the URL is
                            // non-empty and storage is available; a false return from downloadFile
                            // shows a toast.
                            if(canDownload(item.uri))
                            {
                                String url = item.uri;
                                boolean autoPlay = true;
                                if((url != null) && (url.length() > 0))
                                {
                                    if(NetworkSettings.isStorageAvailable())
                                    {
                                        // Stores the bar position first so autoplay after the
                                        // download can resume from it.
                                        cacheService.setProgress(item.uri, getSeekProgress());

                                        if(!cacheService.downloadFile(url, false, autoPlay, Podcast39795.buildPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
                                        {
                                            Toast.makeText(Podcast39795_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(Podcast39795_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(Podcast39795_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * URI of the shown item, or an empty string when there is no playlist or item; broadcasts are
     * matched against this value.
     */
    private String getCurrentUrl()
    {
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * An empty or null URI never matches, even when getCurrentUrl also returns an empty string.
     */
    private boolean isCurrentUrl(String uri)
    {
        return ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUrl())));
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its display text.
     */
    private void setStatus(CacheItem.CacheState state)
    {
        if(statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null)
        {
            if((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY))
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }

    /**
     * Reports NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String uri)
    {
        if(cacheService != null)
        {
            return cacheService.getCacheState(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Free-text status, used for buffering, byte progress, errors and deletion notices.
     */
    private void setStatusText(String text)
    {
        if(statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if(statusText != null)
        {
            statusText.setText(text);
        }
    }

    private void hideDownloadProgress()
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the screen to the item at trackIndex, ignoring indexes with no item. It fills
     * title, "x of y" position, date, description, cache status, saved progress and total time,
     * then refreshes menu items and live service state.
     */
    private void showTrack(int trackIndex)
    {
        if(playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
            {
                this.trackIndex = trackIndex;

                //Update the UI
                String title = item.title;
                String description = item.description;

                String date = "";
                // A parseable date becomes relative text from the current time with abbreviated
                // units and month; an unparseable one is shown as stored.
                if((item.date != null) && (item.date.length() > 0))
                {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if(pubDate != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = item.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if(titleText != null)
                {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if((this.trackIndex != -1) && (playlist != null))
                {
                    // Position is 1-based for display: index 0 in a playlist of 12 reads as "1 of
                    // 12" through the x_of_y format.
                    String text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if(trackText != null)
                    {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(trackText != null)
                    {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
                if((date != null) && (date.length() > 0))
                {
                    if(dateText != null)
                    {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(dateText != null)
                    {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if(descriptionText != null)
                {
                    // A null description shows the no_description text.
                    if(description != null)
                    {
                        descriptionText.setText(description);
                    }
                    else
                    {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistLabel = (TextView)findViewById(R.id.artist_heading);
                View artistHr = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if("".length() > 0)
                {
                    if(artistLabel != null)
                    {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if(artistHr != null)
                    {
                        artistHr.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null)
                    {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistLabel != null)
                    {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if(artistHr != null)
                    {
                        artistHr.setVisibility(View.GONE);
                    }
                    if(artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                // The download bar is hidden for anything not downloading at this moment.
                CacheItem.CacheState downloadState = getCacheState(item.uri);
                if(downloadState != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                // Restores the saved position for this item onto the bar and time label.
                updateDownloadProgress(item.uri);

                // A positive duration sets the total-time label and a bar maximum scaled by 1000,
                // so 90 gives 90000; zero or negative leaves both as they were.
                if(item.duration > 0)
                {
                    setTimeTotal(TimeFormatter.formatDuration(item.duration));
                    if(getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItem();
                updateCacheItems();

                updateFromService();

                getActivityTitleForAnalytics();

                String analyticsLabel = "Podcast (" + AppInfo.getAppName(this, appInfoId) + ")";
            }
        }
    }

    /**
     * Shows goto when the service holds this playlist and the playlist's current index is not the
     * shown track; the menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoItem()
    {
        if(gotoItem != null)
        {
            boolean visible = gotoItem.isVisible();
            boolean shouldShow = (audioService != null) && (trackIndex != -1) && isServicePlaylist() && !isPlaylistOnTrack();
            if(visible != shouldShow)
            {
                gotoItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps download, cancel and delete visibility in step with the cache state of the shown item,
     * invalidating the menu only when at least one item changes, which avoids a rebuild on every
     * progress broadcast.
     */
    private void updateCacheItems()
    {
        if((cacheService != null) && (playlist != null))
        {
            boolean optionsChanged = false;

            String currentUrl = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloads = (item != null) && item.isRemote() && !cacheService.isQueued(currentUrl);

            if(downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean shouldShow = showDownloads && canDownload(currentUrl);
                if(visible != shouldShow)
                {
                    downloadItem.setVisible(shouldShow);
                    optionsChanged = true;
                }
            }
            if(cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel here is tied to an active download only.
                boolean shouldShow = showDownloads && isDownloading(currentUrl);
                if(visible != shouldShow)
                {
                    cancelDownloadItem.setVisible(shouldShow);
                    optionsChanged = true;
                }
            }
            if(deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean shouldShow = (item != null) && item.isRemote() && cacheService.isQueued(currentUrl);
                if(visible != shouldShow)
                {
                    deleteItem.setVisible(shouldShow);
                    optionsChanged = true;
                }
            }

            if(optionsChanged)
            {
                supportInvalidateOptionsMenu();
            }
        }
        else
        {
            // Without a cache service or playlist every download-related item is hidden.
            boolean optionsChanged = false;

            if(downloadItem != null)
            {
                if(downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    optionsChanged = true;
                }
            }
            if(cancelDownloadItem != null)
            {
                if(cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    optionsChanged = true;
                }
            }
            if(deleteItem != null)
            {
                if(deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    optionsChanged = true;
                }
            }

            if(optionsChanged)
            {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The cache's state takes precedence unless it is NONE: while the service is playing, a cache
     * state of STREAMING shows STREAMING and NONE shows the given PLAYING default.
     */
    private CacheItem.CacheState resolveState(String uri, CacheItem.CacheState defaultValue)
    {
        CacheItem.CacheState cacheState;
        if(cacheService != null)
        {
            cacheState = cacheService.getCacheState(uri);
        }
        else
        {
            cacheState = CacheItem.CacheState.NONE;
        }
        if(cacheState != CacheItem.CacheState.NONE)
        {
            return cacheState;
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Pulls the current state from the bound service and applies it as applyServiceState does,
     * except that the buttons follow isPlaying rather than the state value.
     */
    private void updateFromService()
    {
        if(audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if(state == AudioService.PlaybackState.Playing)
            {
                refreshPlayerUi();
                stopBlink();

                setStatus(resolveState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
            }
            else if(state == AudioService.PlaybackState.Paused)
            {
                startBlink();

                setStatus(CacheItem.CacheState.PAUSED);
            }
            else if(state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                stopBlink();

                setStatus(resolveState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
            }
            else if(state == AudioService.PlaybackState.Preparing)
            {
                stopBlink();

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        // Buffering text is shown only for remote items the cache does not have
                        // queued.
                        if(audioItem.isRemote() && ((cacheService == null) || !cacheService.isQueued(audioItem.uri)))
                        {
                            String text = getString(R.string.buffering);
                            setStatusText(text);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the cache's state for this URI; with no cache service the status is left unchanged.
     */
    private void updateCacheStatus(String uri)
    {
        if(cacheService != null)
        {
            setStatus(cacheService.getCacheState(uri));
        }
    }

    /**
     * Restores the position the cache service stored for the URI; a stored position of 0 or less
     * leaves the bar untouched.
     */
    private void updateDownloadProgress(String uri)
    {
        if(cacheService != null)
        {
            int position = cacheService.getProgress(uri);
            if(position > 0)
            {
                if(getSeekBar() != null)
                {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    /**
     * Looks the bar up directly, sets it to 0 and resets the time label to "0:00".
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Polls the service about once a second while it is playing or paused. It moves the bar only
     * when the service is on this track, and reposts itself only while playing, so pausing or
     * stopping ends the loop; posting on the bar keeps it on the UI thread.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isThisTrackPlaying = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);
                if(isThisTrackPlaying)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of 0 or less is drawn as 0 with "0:00".
                    if(seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Redraws the bar from the service when it is prepared and on this track, otherwise from the
     * cache's saved progress, then installs the seek listener. Nothing happens until both the bar
     * and the service exist, so audioConnection calls this again once connected.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if((seekBar != null) && (audioService != null))
        {
            boolean isSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isThisTrackPlaying = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);

            if(audioService.isPrepared() && isThisTrackPlaying)
            {
                int duration = audioService.getDuration();
                // The bar's maximum follows the service's duration for the playing track,
                // replacing what showTrack derived from item.duration.
                seekBar.setMax(duration);

                int seekPosition = audioService.getPosition();
                if(seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.formatTime(seekPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                duration = audioService.getDuration();
                if(duration > 0)
                {
                    setTimeTotal(TimeFormatter.formatTime(duration));
                }
                else
                {
                    setTimeTotal("0:00");
                }

                // Starts the once-a-second polling loop only if playback is running.
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                AudioItem audioItem = null;
                if(playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if((cacheService != null) && (audioItem != null))
                {
                    int position = cacheService.getProgress(audioItem.uri);
                    if(position > 0)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // Only drags by the user act: the service seeks when it is on this track, the label
            // follows, and the position is saved as cache progress, so a later play starts from
            // the dragged point through getSeekProgress.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if(fromUser && (audioService != null))
                    {
                        boolean isSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isThisTrackPlaying = isSamePlaylist && (audioService.currentTrackIndex == trackIndex);
                        if(isThisTrackPlaying)
                        {
                            //Seek the service to this position
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.formatTime(progress));

                        if(cacheService != null)
                        {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0)
                {
                }
            });

            // Play and pause buttons reflect playback of this track, not of whatever else the
            // service is playing.
            updatePlayPauseButtons(audioService.isPlaying() && isThisTrackPlaying);
        }
    }

    /**
     * Shows exactly one of play and pause and points the container's click at the matching action,
     * so tapping the container toggles playback.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if(playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the label up on first use, then reuses it.
     */
    private void setTimeTotal(String text)
    {
        if(timeTotal == null)
        {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if(timeTotal != null)
        {
            timeTotal.setText(text);
        }
    }

    /**
     * Also the label the blinker toggles once it has been found here.
     */
    private void setTimeCurrent(String text)
    {
        if(timeCurrent == null)
        {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrent != null)
        {
            timeCurrent.setText(text);
        }
    }

    /**
     * Sends the command through startService, then binds with the same intent if not yet bound so
     * onServiceConnected redraws the UI; if already bound the UI is redrawn now.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);

        //Ensure it's bound
        if(!audioBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            //Refresh the UI
            refreshPlayerUi();
        }
    }

    /**
     * Begins blinking the current-time label, used for the paused state.
     */
    private void startBlink()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops blinking and forces the label visible, so it is not left hidden mid-blink; skipped
     * until the label has been looked up.
     */
    private void stopBlink()
    {
        if((blinker != null) && (timeCurrent != null))
        {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bar stays visible while progress is below the maximum: 40 of 100 shows it, 100 of 100
     * hides it.
     */
    private void setDownloadProgress(int progress, int maximum)
    {
        if(downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress != null)
        {
            downloadProgress.setMax(maximum);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < maximum) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A position of -1 means the service is not on this track. In that case the state is set
     * without a position.
     */
    private void setCacheState(String uri, CacheItem.CacheState newState)
    {
        // Needs a URI, a cache service and a playlist; the position is read only when the service
        // is on this track.
        if((uri != null) && (cacheService != null) && (playlist != null))
        {
            int position = -1;
            if(isThisTrackActive())
            {
                position = audioService.getPosition();
            }
            if(position != -1)
            {
                cacheService.setProgressState(uri, position, newState);
            }
            else
            {
                cacheService.setState(uri, newState);
            }
        }
    }

    /**
     * Maps a service state onto the screen. Playing redraws the bar and stops blinking, Paused
     * blinks the time label, Stopped resets the bar, and Preparing shows buffering for remote
     * items not queued in the cache.
     */
    private void applyServiceState(AudioService.PlaybackState state)
    {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

        if(state == AudioService.PlaybackState.Playing)
        {
            refreshPlayerUi();
            stopBlink();

            // A cache state other than NONE replaces the plain PLAYING text.
            setStatus(resolveState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
        }
        else if(state == AudioService.PlaybackState.Paused)
        {
            startBlink();

            setStatus(CacheItem.CacheState.PAUSED);
        }
        else if(state == AudioService.PlaybackState.Stopped)
        {
            resetSeekBar();
            stopBlink();

            setStatus(resolveState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
        }
        else if(state == AudioService.PlaybackState.Preparing)
        {
            stopBlink();

            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if(audioItem != null)
                {
                    if(audioItem.isRemote() && ((cacheService == null) || !cacheService.isQueued(audioItem.uri)))
                    {
                        String text = getString(R.string.buffering);
                        setStatusText(text);
                    }
                }
            }
        }
    }

    /**
     * Plays with the stored play mode; attached to the play button and, while stopped, the button
     * container.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            play(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses this track; attached to the pause button and, while playing, the button container.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Ids for context-menu entries added in code with addMenuItem; onContextItemSelected switches
     * on them and passes other ids to the base class.
     */
    private static final int MENU_PLAY_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Reacts to cache-service broadcasts; apart from LOADED every branch acts only when the
     * broadcast URI equals the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev413647.app1067517.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILENAME");
                // Only loads of the two cache files this screen selects refresh the menu items.
                if((fileName != null) && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39795_cache.dat")))
                {
                    updateCacheItems();
                }
            }
            else if("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String cacheUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if((cacheUri != null) && (cacheUri.length() > 0))
                {
                    if(cacheUri.equals(getCurrentUrl()))
                    {
                        updateCacheItems();
                    }
                }
            }
            else if("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev413647.app1067517.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Downloaded and already-cached are treated alike: hide the bar, refresh items,
                // and mark the item DOWNLOADED with the current position when this track is
                // active.
                String cacheUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if((cacheUri != null) && (cacheUri.length() > 0))
                {
                    if(cacheUri.equals(getCurrentUrl()))
                    {
                        hideDownloadProgress();
                        updateCacheItems();
                        setStatus(CacheItem.CacheState.DOWNLOADED);
                        setCacheState(cacheUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if("com.mivorio.dev413647.app1067517.AudioCache.broadcast.DELETED".equals(action))
            {
                String cacheUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if((cacheUri != null) && (cacheUri.length() > 0))
                {
                    if(cacheUri.equals(getCurrentUrl()))
                    {
                        setStatusText(context.getString(R.string.status_deleted));
                        if(handler != null)
                        {
                            // The deletion notice stays for 4500 ms, then the status is rebuilt
                            // from the service's play state, or from the cache state when the
                            // service is neither playing nor paused or is not bound.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(audioService != null)
                                    {
                                        if(audioService.isPlaying())
                                        {
                                            setStatus(CacheItem.CacheState.PLAYING);
                                        }
                                        else if(audioService.isPaused())
                                        {
                                            setStatus(CacheItem.CacheState.PAUSED);
                                        }
                                        else if(cacheService != null)
                                        {
                                            setStatus(cacheService.getCacheState(getCurrentUrl()));
                                        }
                                    }
                                    else if(cacheService != null)
                                    {
                                        setStatus(cacheService.getCacheState(getCurrentUrl()));
                                    }

                                    updateCacheItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast39795_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.mivorio.dev413647.app1067517.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // A cancelled cache job marks the item CANCELLED and refreshes the menu items.
                String cacheUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if((cacheUri != null) && (cacheUri.length() > 0))
                {
                    if(cacheUri.equals(getCurrentUrl()))
                    {
                        setStatus(CacheItem.CacheState.CANCELLED);
                        updateCacheItems();
                    }
                }
            }
            else if("com.mivorio.dev413647.app1067517.AudioCache.broadcast.ERROR".equals(action))
            {
                String cacheUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if((cacheUri != null) && (cacheUri.length() > 0))
                {
                    if(cacheUri.equals(getCurrentUrl()))
                    {
                        String message = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
                        // A non-empty service message is shown through error_message; otherwise
                        // the generic ERROR text.
                        if((message != null) && (message.length() > 0))
                        {
                            setStatusText(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatus(CacheItem.CacheState.ERROR);
                        }

                        updateCacheItems();
                    }
                }
            }
            else if("com.mivorio.dev413647.app1067517.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
                if((file != null) && (file.length() > 0))
                {
                    if(file.equals(getCurrentUrl()))
                    {
                        String status = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATUS");
                        if(status != null)
                        {
                            // valueOf needs the extra to be an exact constant name; any other
                            // string throws IllegalArgumentException.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            setStatus(state);

                            updateCacheItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to file-downloader broadcasts for the shown track: progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String cacheUri = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if((cacheUri != null) && (cacheUri.length() > 0))
                {
                    if(cacheUri.equals(getCurrentUrl()))
                    {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev413647.app1067517.extra.TOTAL_BYTES", 0);
                        // With a known total both text and bar show progress; with an unknown
                        // total only the downloaded bytes are shown and the bar is left as it was.
                        if(totalBytes > 0)
                        {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both values pass through TimeFormatter.toProgressUnits before reaching
                            // the ProgressBar, which takes int values.
                            setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                        }
                        else
                        {
                            setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateCacheItems();
                    }
                }
            }
            else if("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download marks the item CANCELLED, hides the bar and refreshes the
                // menu items.
                String fromUrl = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if(fromUrl.equals(getCurrentUrl()))
                    {
                        setStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheItems();
                    }
                }
            }
            else if("com.mivorio.dev413647.app1067517.FileDownloader.broadcast.ERROR".equals(action))
            {
                // A download error shows the service's message when there is one, otherwise the
                // ERROR state, then hides the bar.
                String fromUrl = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FROM_URI");
                if((fromUrl != null) && (fromUrl.length() > 0))
                {
                    if(fromUrl.equals(getCurrentUrl()))
                    {
                        String message = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.ERROR_MESSAGE");
                        if((message != null) && (message.length() > 0))
                        {
                            setStatusText(context.getString(R.string.error_message, message));
                        }
                        else
                        {
                            setStatus(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateCacheItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio-service broadcasts: state changes, position updates, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev413647.app1067517.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev413647.app1067517.extra.CURRENT_ITEM");

                // The new state is applied only for player type 2 when the sent item matches the
                // playlist's current item and that index is the shown track; otherwise this screen
                // shows a stopped player, so a service playing track 4 resets the bar on track 2's
                // screen.
                if((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameItem(playlist.getCurrentItem()))
                {
                    applyServiceState(AudioService.PlaybackState.valueOf(state));
                    // On Playing, goto visibility is recomputed because the service's track may
                    // now differ from the shown one.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if("com.mivorio.dev413647.app1067517.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev413647.app1067517.extra.FILE");
                // Position updates for other URIs are ignored; matching ones move the bar and are
                // saved as the item's cache progress.
                if(isCurrentUrl(fileName))
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.SEEK_POSITION", 0);

                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.formatTime(seekPosition));
                    }

                    if(cacheService != null)
                    {
                        cacheService.setProgress(fileName, seekPosition);
                    }
                }
            }
            else if("com.mivorio.dev413647.app1067517.broadcast.TRACK_CHANGED".equals(action))
            {
                int trackIndex = intent.getIntExtra("com.mivorio.dev413647.app1067517.extra.TRACK_INDEX", -1);

                // The screen follows the service to its new track when that track belongs to this
                // playlist and differs from the one shown.
                if((trackIndex != Podcast39795_Episode.this.trackIndex) && isServicePlaylist())
                {
                    showTrack(trackIndex);
                }
            }
            else if("com.mivorio.dev413647.app1067517.broadcast.ERROR".equals(action))
            {
                // Error status is shown only while the audio service is bound.
                if(audioService != null)
                {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives the bound audio service and reconciles its playlist with this screen's before
     * redrawing.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service is reached through the binder's serviceReference; if that yields null
            // the connection is ignored and audioBound stays false.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if(audioService == null)
                return;

            audioBound = true;

            //Refresh the UI
            refreshPlayerUi();

            // Same playlist: adopt the service's instance. Different playlist: hand ours over only
            // if the service is not preparing, playing or paused. Empty or missing service
            // playlist: hand ours over.
            if(playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                    }
                    else
                    {
                        boolean servicePlaylistActive = (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing) || (servicePlaylist.playbackState == AudioService.PlaybackState.Playing) || (servicePlaylist.playbackState == AudioService.PlaybackState.Paused);
                        if(!servicePlaylistActive)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Goto and download items depend on the service, so the menu is rebuilt once it is
                // connected.
                supportInvalidateOptionsMenu();

                if(audioService != null)
                {
                    // Reconnecting while this track is paused restarts the blinking label.
                    if((playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused))
                    {
                        AudioItem playlistAudioItem = playlist.getCurrentItem();
                        if((playlistAudioItem != null) && playlistAudioItem.isSameItem(audioService.getCurrentItem()))
                        {
                            startBlink();
                        }
                    }
                }
            }
            else
            {
                // With no playlist of its own, the screen adopts a non-empty player-type-2 service
                // playlist whose activityClassName equals this class name, or whose
                // classNameFragment this class name contains, and shows its current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
                {
                    String activityName = Podcast39795_Episode.this.getClass().getName();
                    if(activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.classNameFragment))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clears the reference when the service connection is lost; audioBindRequested stays set,
        // so onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Receives the cache service, selects this screen's cache files, then fills status, saved
     * progress and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // Marked bound even when the reference is null, so onStop still unbinds.
            cacheBound = true;

            if(cacheService != null)
            {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadIfNotMissing("Podcast39795_cache.dat");

                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null)
                    {
                        updateCacheStatus(audioItem.uri);

                        // Saved progress is restored only when the service is not on this track;
                        // for the active track refreshPlayerUi and progressUpdater supply the live
                        // position.
                        if(audioService != null)
                        {
                            boolean isThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                            if(!isThisTrack)
                            {
                                updateDownloadProgress(audioItem.uri);
                            }
                        }
                        else
                        {
                            updateDownloadProgress(audioItem.uri);
                        }
                    }
                    updateCacheItems();
                }
            }
        }

        // Drops the cache reference after an unexpected loss; cacheStarted keeps onStop's unbind
        // call in place.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheService = null;
        }
    };
}
