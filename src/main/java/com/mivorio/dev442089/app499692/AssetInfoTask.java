/*
 * Reads the tags of the bundled asset passed first and returns them as TrackData from
 * LocalInfoTask.tagData, or returns null with failed set when the retriever throws.
 */
package com.mivorio.dev442089.app499692;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled asset's tags. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackObserver observer) {
        super(observer);
    }

    @Override
    protected TrackData doInBackground(AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's bytes, since an asset descriptor can
            // point into a larger file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return LocalInfoTask.tagData(retriever);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            LocalInfoTask.close(retriever);
            // The descriptor is closed on every path, including failure.
            try {
                files[0].close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}
