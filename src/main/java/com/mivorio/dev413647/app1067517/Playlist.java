package com.mivorio.dev413647.app1067517;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast, with the current track, the repeat and shuffle modes and the state the
 * audio service last reported for it.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** How the builder's playlist moves between tracks. */
    public enum AdvanceMode2 {MANUAL}

    /** Why next() is called. */
    public enum AdvanceMode {MANUAL}

    private static Random random = new Random();

    /** The list's id, such as "Podcast39790/podcast_playlist_0". */
    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String info;
    /** The assets folder that the asset tracks are in; null or "" for the root. */
    public String folder;
    /** The class name of the screen that shows one track. */
    public String activityClassName;
    /** The part of that name that all screens of this podcast share, such as "Podcast39790". */
    public String classNameFragment = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode2 advanceMode = AdvanceMode2.MANUAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public Playlist(String id) {
        this.id = id;
    }

    /** Starts the shuffle order afresh. */
    public static void reset() {
        random = new Random();
    }

    /** True when one of the tracks in the arrays is of a kind that must be expanded (a feed). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index >= 0 && index == currentIndex;
    }

    /** The uri of the item at index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list, by id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same object. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    /** Moves to the next track (a random other one when shuffling), from the last to the first. */
    public void next(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int index = random.nextInt(size - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
        } else {
            currentIndex = currentIndex + 1 < size ? currentIndex + 1 : 0;
        }
    }

    /** Builds a playlist from a podcast's four track arrays. */
    public static class PlaylistBuilder {
        private final List<AudioItem> tracks = new ArrayList<>();
        /** The list's id; its folder part ("Podcast39790" of "Podcast39790/podcast_playlist_0") is the assets folder. */
        public String fileName;
        public AdvanceMode2 advanceMode = AdvanceMode2.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;

        public PlaylistBuilder(Context context) {
        }

        /** Adds a track for each entry of the arrays; a type that is not known is left out. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length && i < types.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                if (type != null) {
                    tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                            i < descriptions.length ? descriptions[i] : null, type));
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(fileName);
            playlist.items.addAll(tracks);
            if (fileName != null && fileName.indexOf('/') > 0) {
                playlist.folder = fileName.substring(0, fileName.indexOf('/'));
            }
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = detailActivityClassName;
            if (detailActivityClassName != null) {
                String name = detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1);
                playlist.classNameFragment = name.indexOf('_') > 0 ? name.substring(0, name.indexOf('_')) : name;
            }
            return playlist;
        }
    }
}
