package com.mivorio.dev442089.app499692;

import android.os.AsyncTask;

/**
 * The common base of the track info tasks. The work runs off the main thread; the observer hears
 * the outcome on the main thread, and nothing once the task is cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackData> {

    public interface TrackObserver {
        void onTrackInfoLoaded(AudioItem item, TrackData data, boolean fromCache);

        void onErrorLoading(AudioItem item);

        void onNoInfoFound(AudioItem item);
    }

    private final TrackObserver observer;
    /** Set by doInBackground when the info could not be fetched (as opposed to there being none). */
    protected volatile boolean failed;

    protected TrackInfoTask(TrackObserver observer) {
        this.observer = observer;
    }

    @Override
    protected void onPostExecute(TrackData data) {
        // With no observer, the result is dropped.
        if ((observer == null) || isCancelled()) {
            return;
        }
        // Data wins over failed, and failed tells an error apart from a track with no info.
        if (data != null) {
            // The observer always gets a null item from this base class.
            observer.onTrackInfoLoaded(null, data, false);
        } else if (failed) {
            observer.onErrorLoading(null);
        } else {
            observer.onNoInfoFound(null);
        }
    }
}
