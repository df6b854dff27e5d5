package com.mivorio.dev442089.app499692;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file on the device (a path) or at a URL. */
public class LocalInfoTask extends TrackInfoTask<String> {

    public LocalInfoTask(TrackObserver observer) {
        super(observer);
    }

    @Override
    protected TrackData doInBackground(String... paths) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isHttp(paths[0])) {
                // The overload with a header map is the one that takes an HTTP URL. No headers are
                // sent.
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return tagData(retriever);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            close(retriever);
        }
    }

    /** "artist – title" from the tags; null when there is no title tag. */
    static TrackData tagData(MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if ((title == null) || title.trim().isEmpty()) {
            return null;
        }
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Artist "Band" and title "Song" give "Band – Song". With a blank artist the result is
        // just "Song".
        return new TrackData(((artist == null) || artist.trim().isEmpty()) ? title.trim() : artist.trim() + " – " + title.trim());
    }

    static void close(MediaMetadataRetriever retriever) {
        // Catches both the checked IOException that release() may declare and runtime failures.
        // The retriever is not used after this.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }
}
