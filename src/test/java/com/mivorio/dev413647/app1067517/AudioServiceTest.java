package com.mivorio.dev413647.app1067517;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev413647.app1067517.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<DataSource> opened = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The device's part: the media info that a real player would decode, 3 s for every source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            opened.add(ds);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Bound as the screens bind it.
        Intent bind = new Intent(PREFIX + "audio.action.START", null, context, AudioService.class);
        bind.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class).create().get().onBind(bind);
        service = (AudioService) binder.serviceReference.get();
        // The playlist as Podcast39790 builds it: two bundled tracks and a remote one.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.fileName = "Podcast39790/podcast_playlist_0";
        builder = builder.addTracks(context, R.array.Podcast39790_track_files, R.array.Podcast39790_track_titles,
                R.array.Podcast39790_track_descriptions, R.array.Podcast39790_track_types);
        builder.advanceMode = Playlist.AdvanceMode2.MANUAL;
        builder.detailActivityClassName = "com.mivorio.dev413647.app1067517.Podcast39790_Episode";
        playlist = builder.build();
        service.setPlaylist(playlist);
        service.setAutoPlay(true);
    }

    @After
    public void tearDown() {
        AudioCacheService.putCacheMap(AudioService.CACHE_FILE, null);
    }

    private void play(int track, int seekTo) {
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", track);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        if (seekTo >= 0) {
            intent.putExtra(PREFIX + "extra.SEEK_TO", seekTo);
        }
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void aBundledTrackPlaysAndPauseAndStopFollow() {
        play(1, 500);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(PREFIX + "extra.STATE"));
        assertEquals(2, state.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(1).isSameItem(state.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM")));
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isPlayingLocal());

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        send(service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        int paused = last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
        assertEquals(1500, paused);
        assertEquals("podcast39790_2.wav", last("POSITION_CHANGED").getStringExtra(PREFIX + "extra.FILE"));

        // PLAY of the paused track resumes it where it was.
        play(1, -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(1500, service.getPosition());

        send(service.getStopAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));
        assertEquals(-1, service.getPosition());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrack() {
        play(0, -1);
        send(service.getNextAction());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        assertTrue(service.isPlaying());

        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertEquals(2, service.currentTrackIndex);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2, -1);
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(0, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInError() {
        playlist.items.set(0, new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET));
        play(0, -1);

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("Missing"));
    }

    @Test
    public void aDownloadedCopyIsPlayedFromItsLocalPath() throws Exception {
        String remote = playlist.getUri(2);
        File file = File.createTempFile("episode", ".wav");
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setPath(remote, file.getPath());
        map.setFlag(remote, true);
        AudioCacheService.putCacheMap(AudioService.CACHE_FILE, map);

        play(2, -1);
        assertEquals(DataSource.toDataSource(file.getPath()), opened.get(opened.size() - 1));
        assertTrue(service.isPlayingLocal());

        // Without a complete download the uri itself is streamed.
        map.setFlag(remote, false);
        play(2, -1);
        assertEquals(DataSource.toDataSource(remote), opened.get(opened.size() - 1));
        assertTrue(service.isStreaming());
        file.delete();
    }
}
