package com.mivorio.dev413647.app1067517;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is, what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as written in the PodcastN_track_types arrays: "asset" (a bundled file in
     * assets under the playlist's folder), "remote" (a remote file that can be downloaded), "stream" (a
     * live stream, only streamed) and "feed" (an RSS feed that the playlist managers expand).
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type for a track-type string, such as "remote"; null for an unknown string. */
        public static TrackType of(String name) {
            for (TrackType t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String uri;
    public String title;
    public String description;
    /** Empty when not known: the track-info dialog reads their length. */
    public String artist = "";
    public String album = "";
    public String date = "";
    /** Length in seconds; 0 when not known. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        type = TrackType.valueOf(in.readString());
    }

    /** The item that stands for "nothing": it matches no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A bundled file, opened from assets under the playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file, which can be streamed or downloaded. */
    public boolean isRemote() {
        return type == TrackType.REMOTE;
    }

    /** A live stream: it can only be streamed, never downloaded. */
    public boolean isStreamOnly() {
        return type == TrackType.STREAM;
    }

    /** The uri names a file on this device (a file: uri or an absolute path). */
    public boolean isDownloaded() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    /** The sound ships with the app, so it plays without a download. */
    public boolean isCached() {
        return isAsset();
    }

    /** The track is on this device already: bundled or a local file. */
    public boolean isLocal() {
        return isAsset() || isDownloaded();
    }

    /** The same track: same kind and same uri. */
    public boolean isSameItem(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
