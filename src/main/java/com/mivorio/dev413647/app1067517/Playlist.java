package com.mivorio.dev413647.app1067517;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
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
            boolean hasCurrent = isValidIndex(currentIndex);
            int index = random.nextInt(hasCurrent ? size - 1 : size);
            currentIndex = hasCurrent && index >= currentIndex ? index + 1 : index;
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

    /** The four track arrays that an expanded list was made from (null for others). */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Keeps a playlist as a JSON file in the app's private files, with the time it was saved:
     * load reads the file and its save time, getPlaylist makes the playlist from it, save writes it.
     */
    public static class PlaylistLoader {
        public enum LoadState {PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        /** Set to CANCELLED from another thread to drop what is being loaded. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file and its save time; FileNotFoundException when there is no such file. */
        public void load(Context context, String fileName) throws IOException {
            begin(LoadState.LOADING);
            try {
                StringBuilder text = new StringBuilder();
                Reader in = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException(fileName + ": " + e.getMessage(), e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
            end(LoadState.LOADED);
        }

        /** The playlist in the file that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist(json.getString("id"));
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.info = json.optString("info", null);
                result.folder = json.optString("folder", null);
                result.activityClassName = json.optString("activityClassName", null);
                result.classNameFragment = json.optString("classNameFragment", "");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.date = t.optString("date", null);
                    item.duration = t.optInt("duration");
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        /** Writes the playlist with the time now as its save time. */
        public void save(Context context, String fileName) throws IOException {
            begin(LoadState.SAVING);
            try {
                JSONObject out = new JSONObject();
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.putOpt("title", playlist.title);
                out.putOpt("author", playlist.author);
                out.putOpt("description", playlist.description);
                out.putOpt("imageUrl", playlist.imageUrl);
                out.putOpt("info", playlist.info);
                out.putOpt("folder", playlist.folder);
                out.putOpt("activityClassName", playlist.activityClassName);
                out.putOpt("classNameFragment", playlist.classNameFragment);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.putOpt("title", item.title);
                    t.putOpt("description", item.description);
                    t.putOpt("artist", item.artist);
                    t.putOpt("album", item.album);
                    t.putOpt("date", item.date);
                    t.put("duration", item.duration);
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                out.put("tracks", tracks);
                Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(out.toString());
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                end(LoadState.FAILED);
                throw new IOException(e.getMessage(), e);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
            end(LoadState.SAVED);
        }

        private synchronized void begin(LoadState running) {
            if (state != LoadState.CANCELLED) {
                state = running;
            }
        }

        /** A cancel stays. */
        private synchronized void end(LoadState done) {
            if (state != LoadState.CANCELLED) {
                state = done;
            }
        }
    }

    /**
     * Makes a podcast's playlist from its four track arrays: plain tracks stay as they are, and each
     * "feed" track is replaced by the episodes of the RSS 2.0 feed at its uri, fetched over HTTP on
     * the thread that calls build. cancel, from another thread, stops it.
     */
    public static class PlaylistExpander {
        private enum State {PENDING, RUNNING, DONE, CANCELLED}

        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String info;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** The expanded playlist; null when cancelled or when a feed can't be fetched or read. */
        public Playlist build() {
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist(id);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.info = info;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            if (id != null && id.indexOf('/') > 0) {
                playlist.folder = id.substring(0, id.indexOf('/'));
            }
            try {
                for (int i = 0; i < files.length && i < trackTypes.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.of(trackTypes[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        readFeed(files[i], playlist.items);
                    } else if (type != null) {
                        playlist.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                                i < descriptions.length ? descriptions[i] : null, type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                }
                playlist = null;
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which can fail the fetch with any exception.
                if (!isCancelled()) {
                    throw e;
                }
                playlist = null;
            }
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.DONE;
            }
            return playlist;
        }

        /** Adds an item for each episode (an item with an enclosure) of the feed at uri. */
        private void readFeed(String uri, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            connection = c;
            try {
                if (isCancelled()) {
                    return;
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(uri + ": HTTP " + c.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(c.getInputStream(), null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            if (episode != null && episode.uri != null) {
                                items.add(episode);
                            }
                            episode = null;
                        }
                        continue;
                    }
                    // The parser keeps namespaces apart: only RSS's own tags and iTunes' duration are read.
                    String ns = parser.getNamespace();
                    String tag = ns.isEmpty() ? parser.getName() : ITUNES.equals(ns) ? "itunes:" + parser.getName() : null;
                    if ("item".equals(tag)) {
                        episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (episode == null) {
                        continue;
                    } else if ("enclosure".equals(tag)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        episode.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        episode.description = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        episode.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(tag)) {
                        episode.duration = parseDuration(parser.nextText().trim());
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** Seconds from "ss", "mm:ss" or "hh:mm:ss"; 0 when it can't be read. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }
}
