/*
 * AsyncTask that deletes the first path given on a worker thread and passes the result to the
 * listener on the main thread.
 */
package com.garriza.jozz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean successful);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already missing also counts as success.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        listener.onDeleteResult(successful);
    }
}
