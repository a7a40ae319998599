package com.mivorio.dev842139.app976894;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener, on the main thread, whether all of
 * them are gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleted(boolean success);
    }

    private final DeleteResultListener listener;

    public DeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
