/*
 * Runs one java.io.File.delete on a background thread and passes its result to the callback; only
 * the first path given is used, and a missing file and a failed delete both report false.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.os.AsyncTask;

/**
 * Deletes the file at the given path off the main thread and reports the outcome to its
 * callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new java.io.File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
