/*
 * Plays the current playlist with one MediaPlayer on the main thread. Its source is a bundled
 * asset under the playlist's folder, or a complete download recorded in AudioCacheService's map
 * for CACHE_FILE, or else the track's uri. Commands arrive as start intents (PLAY, PAUSE, STOP,
 * PREVIOUS, NEXT) and through the binder. Each state change is copied into the playlist and
 * announced in local broadcasts. A PLAY for a playlist that the service does not hold fires the
 * request's load intent, then waits in the pending fields until onPlaylistLoaded or
 * onPlaylistExpanded delivers a playlist with that id. The static instance field links those
 * callbacks to the running service.
 */
package com.mivorio.dev413647.app1067517;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Plays the current playlist with MediaPlayer: a bundled track from assets under the playlist's folder,
 * a downloaded copy that AudioCacheService holds, else the track's uri or live stream. Screens bind it
 * (action START), hand it their playlist, send it PLAY, PAUSE, STOP, PREVIOUS and NEXT, and follow its
 * local broadcasts.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from prepareAsync until the prepared callback. Paused also covers a prepared
     * track that is held because autoPlay is false.
     */
    public enum PlaybackState {Playing, Preparing, Paused, Stopped}

    private static final String PREFIX = "com.mivorio.dev413647.app1067517.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The cache file that every screen makes AudioCacheService's current one. */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * While a track plays, positionUpdater broadcasts the position once per interval.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, for the playlist managers' static calls. */
    private static AudioService instance;

    /** Which player started the playback; the screens' embedded player is 2. */
    public int playerType;
    /**
     * -1 until a track is chosen. hasCurrentTrack checks it against the playlist, so an index the
     * playlist lacks reads as no track.
     */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    /**
     * Set along with the data source. isStreaming and isPlayingLocal read it only while not
     * stopped.
     */
    private boolean playingLocal;
    private boolean autoPlay = true;
    /**
     * A seek in ms to apply once the track is prepared. onTrackPrepared seeks only for values
     * above 0, so -1 or 0 start from the beginning.
     */
    private int pendingSeek = -1;
    /** A PLAY for a playlist the service does not hold waits here until that playlist is loaded. */
    private String pendingPlaylistId;
    /**
     * The track for the waiting PLAY. A negative value plays track 0 once the playlist arrives.
     */
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // It reschedules itself only while playing, so pause, stop and release end the loop.
            // start removes any queued run first, so only one loop runs.
            if (playbackState == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // onPlaylistReady reaches the service only through this field.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on; the playback notification posts to
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // A bind may name the player type; without the extra, the previous value stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            // With no playlist, or an empty one, the command is ignored.
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                } else {
                    playlist.previous();
                }
                // While stopped, only the selection moves and listeners learn the new index.
                // Otherwise the chosen track starts from its beginning.
                if (playbackState == PlaybackState.Stopped) {
                    currentTrackIndex = playlist.getCurrentIndex();
                    broadcastTrackChanged();
                } else {
                    play(playlist.getCurrentIndex(), -1);
                }
            }
        }
        // If the process is killed, the service is not restarted to redeliver a command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        handler.removeCallbacksAndMessages(null);
        // The static link is cleared only if it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Applies only when the intent names a playlist other than the one held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Started for a playlist that is not here (for example after a download, with the
            // screen gone): ask its manager to load it, and play once onPlaylistLoaded brings it.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With no load intent, control falls through and plays from the held playlist, or
            // reports that none is loaded.
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                pendingSeek = seekTo;
                try {
                    // The pending fields are set before sending, because the manager may report
                    // the load from another thread at any time afterwards.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(getString(R.string.error_playlist_not_loaded));
                }
                return;
            }
        }
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_playlist_not_loaded));
            return;
        }
        // With no index, the playlist's current track plays, or the first one.
        if (index < 0) {
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        }
        // Resumes in place only when paused, prepared, with no seek, and on the same track at the
        // same index; any other PLAY rebuilds the player. Example: paused on track 2, a PLAY with
        // index 2 and no seek calls start, while a seek of 5000 replays track 2 from 5 s.
        if (playbackState == PlaybackState.Paused && prepared && seekTo < 0 && index == currentTrackIndex
                && AudioItem.isSameItem(playlist.getItem(index), getCurrentItem())) {
            start();
        } else {
            play(index, seekTo);
        }
    }

    /** Plays the playlist's track at index from seekTo ms (from the start when negative). */
    private void play(int index, int seekTo) {
        // The old player goes first, so a failure below leaves no player and prepared false.
        release();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_unable_to_play_track, String.valueOf(index)));
            return;
        }
        // Index and broadcasts are updated before preparing, so screens show the new track while
        // it loads.
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        pendingSeek = seekTo;
        broadcastTrackChanged();
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onTrackPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                fail(item);
                return true;
            }
        });
        try {
            // Source order is the bundled asset first, then a checked download, then the network
            // uri.
            String localPath = getDownloadedPath(item.uri);
            if (item.isAsset()) {
                // Example: folder "p1" and uri "a.mp3" open "p1/a.mp3"; with no folder, the uri is
                // the asset path.
                String location = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(location);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the descriptor once setDataSource has returned.
                afd.close();
                playingLocal = true;
            } else if (localPath != null) {
                player.setDataSource(localPath);
                playingLocal = true;
            } else {
                player.setDataSource(item.uri);
                playingLocal = false;
            }
            setState(PlaybackState.Preparing);
            // prepareAsync returns at once. Preparing then ends in onTrackPrepared, via the
            // prepared listener, or in fail, via the error listener.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to open or set the source, such as a missing asset, stops playback and
            // broadcasts an error.
            fail(item);
        }
    }

    /** The path of a complete download of uri that AudioCacheService holds, or null. */
    private static String getDownloadedPath(String uri) {
        // Only the map for the current cache file counts. If that map is not registered, the track
        // streams.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        if (map == null || uri == null || !map.isCached(uri)) {
            return null;
        }
        CacheItem cacheItem = map.getItem(uri);
        // The entry must be complete and have a path, and that file must still exist. A partial or
        // deleted download streams instead.
        if (cacheItem.downloaded && !TextUtils.isEmpty(cacheItem.fileName) && new File(cacheItem.fileName).isFile()) {
            return cacheItem.fileName;
        }
        return null;
    }

    private void onTrackPrepared() {
        prepared = true;
        // The seek comes before start, so playback begins at the requested point.
        if (pendingSeek > 0) {
            player.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        if (autoPlay) {
            start();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        // Playback stays in the foreground while a track plays; pause, stop and release leave the
        // foreground.
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .build());
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /** Follows the repeat mode: the same track again, the next one (the first after the last), or stop. */
    private void onTrackCompleted() {
        // With no playlist, this acts like repeat OFF and stops.
        Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        if (repeat == Playlist.RepeatMode.ONE_TRACK) {
            play(currentTrackIndex, -1);
        } else if (repeat == Playlist.RepeatMode.ALL_TRACKS) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            play(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    /**
     * Handles both listener errors and setup exceptions. The message names the title, or the uri
     * when there is no title.
     */
    private void fail(AudioItem item) {
        release();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play_track, item.title != null ? item.title : item.uri));
    }

    private void pause() {
        // A PAUSE while preparing is ignored, so the track still starts once prepared if autoPlay
        // is on.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Sent here because positionUpdater stops once the state leaves Playing.
            broadcastPosition(getPosition());
            stopForeground(true);
        }
    }

    private void stop() {
        if (playbackState != PlaybackState.Stopped) {
            release();
            setState(PlaybackState.Stopped);
            // After release, prepared is false, so getPosition gives -1 and Math.max sends 0.
            broadcastPosition(getPosition());
        }
    }

    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        stopForeground(true);
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        // Copied into the playlist; setPlaylist copies it the other way when a playlist is handed
        // in.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // AudioItem is Parcelable, so the whole current item travels with the broadcast. It is
        // AudioItem.empty() when there is no current track.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        // No broadcast without a valid current track, since the extra carries that track's uri.
        if (hasCurrentTrack()) {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", Math.max(position, 0));
            intent.putExtra(PREFIX + "extra.FILE", getCurrentItem().uri);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastTrackChanged() {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, currentTrackIndex));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    /** The playlist manager has loaded a playlist; a PLAY waiting for it plays now. */
    public static void onPlaylistLoaded(Playlist loaded) {
        onPlaylistReady(loaded);
    }

    /** The playlist manager has expanded a playlist; a PLAY waiting for it plays now. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistReady(expanded);
    }

    /**
     * Loaded and expanded playlists take the same path.
     */
    private static void onPlaylistReady(final Playlist ready) {
        // The managers call from their worker thread; the player lives on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Acts only when the service runs, the id matches the waiting PLAY and the
                // playlist has tracks. Any other result leaves the request waiting.
                if (service != null && ready != null && ready.id != null && ready.id.equals(service.pendingPlaylistId)
                        && ready.size() > 0) {
                    // Cleared first, so a second callback for the same id does not restart
                    // playback.
                    service.pendingPlaylistId = null;
                    service.playlist = ready;
                    // Example: a pendingTrack of -1 and a pendingSeek of 3000 play track 0 from 3
                    // s.
                    int track = service.pendingTrack >= 0 ? service.pendingTrack : 0;
                    service.play(track, service.pendingSeek);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Copies the service's state into the new playlist. The current index and the player stay as
     * they are.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether a prepared track starts at once (true) or waits paused. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track from the network is playing, paused or being prepared. */
    public boolean isStreaming() {
        // Both this and isPlayingLocal are false once stopped, whatever playingLocal holds.
        return playbackState != PlaybackState.Stopped && !playingLocal;
    }

    /** A bundled or downloaded file is playing, paused or being prepared. */
    public boolean isPlayingLocal() {
        return playbackState != PlaybackState.Stopped && playingLocal;
    }

    public boolean hasCurrentTrack() {
        return playlist != null && playlist.isValidIndex(currentTrackIndex);
    }

    /** The current track's title, or the "no track" text while stopped. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // A missing current track or a stop both give the no-track text; item is read only after
        // this check.
        if (!hasCurrentTrack() || playbackState == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(item.title) ? item.uri : item.title;
    }

    /** A track is prepared, so position, duration and seeking apply. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getPosition() {
        // prepared is false whenever player is null, so this never reaches a released player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the prepared track in ms, 0 when none. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // The player reports the new position only once the seek completes.
            broadcastPosition(ms);
        } else {
            // Before preparing, the seek is stored for onTrackPrepared, where 0 or less starts
            // from the beginning.
            pendingSeek = ms;
        }
    }

    /** The track played last, or AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        return hasCurrentTrack() ? playlist.getItem(currentTrackIndex) : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * Ignored when no playlist is held; onTrackCompleted reads the mode from the playlist.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
