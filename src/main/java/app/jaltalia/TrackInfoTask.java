package app.jaltalia;

import android.os.AsyncTask;

/**
 * The supertype of the track-info loaders, so a screen can hold and cancel whichever one runs.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
