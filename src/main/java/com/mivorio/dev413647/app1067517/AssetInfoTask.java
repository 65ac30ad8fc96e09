/*
 * Loads a bundled track's tags for TrackInfoTask: the retriever reads only the byte range that the
 * asset descriptor marks. Any runtime failure sets failed and yields StreamInfo.empty().
 */
package com.mivorio.dev413647.app1067517;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file, opened with AssetManager.openFd, and closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo load(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // openFd describes a slice of a larger file, so offset and length are both needed to
            // read the asset alone.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return MetadataFetchTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            failed = true;
            return StreamInfo.empty();
        } finally {
            MetadataFetchTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
