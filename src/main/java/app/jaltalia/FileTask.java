/*
 * Deletes files off the main thread and hands DeleteCallback one result. The result is true only
 * if every delete succeeded, and also true when no paths are given.
 */
package app.jaltalia;

import android.os.AsyncTask;

import java.io.File;

final class FileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    FileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
