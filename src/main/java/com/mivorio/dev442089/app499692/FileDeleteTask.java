/*
 * Deletes the given paths on a background thread and hands one combined outcome to the listener,
 * if there is one.
 */
package com.mivorio.dev442089.app499692;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the listener, on the main thread, whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            final File file = new File(path);
            // A file that is already gone counts as deleted. Because &= does not short-circuit,
            // delete() still runs for every later path after one failure.
            allDeleted &= file.delete() || !file.exists();
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
