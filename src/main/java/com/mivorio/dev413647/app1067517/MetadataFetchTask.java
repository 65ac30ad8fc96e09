/*
 * load points a MediaMetadataRetriever at the uri with an empty header map, hands it to readTags
 * and releases it in a finally block on every path. A RuntimeException from the retriever sets the
 * inherited failed flag and yields StreamInfo.empty().
 */
package com.mivorio.dev413647.app1067517;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            failed = true;
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * Title, artist, album and year of the retriever's source; empty() when it has none of them.
     */
    static StreamInfo readTags(MediaMetadataRetriever retriever) {
        StreamInfo info = new StreamInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.band = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Each tag is "" when missing, so the joined text is empty only when all four are; a file
        // with just a year still returns an info holding that year.
        if ((info.title + info.band + info.album + info.year).length() == 0) {
            return StreamInfo.empty();
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing tag, and trimming makes a tag of only blanks
        // count as missing too.
        return value != null ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        // Errors from release are logged and dropped so that, in load's finally block, they cannot
        // replace the result already being returned.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
