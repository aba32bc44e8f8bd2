package com.nordaria.funnysmsringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is executed with off the main thread, then reports the result to its
 * callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onComplete(deleted);
    }
}
