/*
 * Runs playlist jobs in the background as an IntentService, taking LOAD, EXPAND and SAVE intents
 * one at a time on a worker thread and sending a broadcast with each outcome. A LOAD reads a saved
 * playlist through PlaylistSerializer and accepts it only if it is young enough. An EXPAND fills a
 * playlist with tracks from four string-array resources through PlaylistBuilder, and can then save
 * it. Each step records a PlaylistStatus both in a field and in SharedPreferences, so static
 * helpers can ask whether the service is busy. A CANCEL intent acts at once on the main thread by
 * flagging the serializer and builder that the worker is using.
 */
package app.jaltalia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio40889_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Nothing here clears it, so every later LOAD or EXPAND handled by this service instance
     * reports cancellation.
     */
    private volatile boolean mCancelled;
    /**
     * Holds the serializer of the newest load or save. Each load and save replaces it, so a cancel
     * or onDestroy reaches only the newest one.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts read it for EXTRA_STATUS,
     * while the static helpers read the persisted copy instead.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Holds the builder from the latest EXPAND. It is kept after the build, so a CANCEL can stop
     * it and a later LOAD can see that it was cancelled.
     */
    private volatile PlaylistBuilder mPlaylistBuilder;

    public static final String ACTION_CANCEL =
            "xq55.jaltalia.Audio40889.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "xq55.jaltalia.Audio40889.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
            "xq55.jaltalia.Audio40889.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "xq55.jaltalia.Audio40889.PlaylistManager.action.SAVE";

    /**
     * Preferences file that holds the status under SHARED_PREFS_STATUS; both setStatus and the
     * static getStatus use it.
     */
    private static final String SHARED_PREFS_NAME =
            "xq55.jaltalia.Audio40889.PlaylistManager";
    private static final String SHARED_PREFS_STATUS =
            "STATUS";

    public static final String BROADCAST_ERROR =
            "xq55.jaltalia.Audio40889.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_NOT_LOADED =
            "xq55.jaltalia.Audio40889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_LOADED =
            "xq55.jaltalia.Audio40889.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED =
            "xq55.jaltalia.Audio40889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED =
            "xq55.jaltalia.Audio40889.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when a LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS. The product fits in an int before it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    public static final String EXTRA_FILENAME =
            "xq55.jaltalia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "xq55.jaltalia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST =
            "xq55.jaltalia.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID =
            "xq55.jaltalia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "xq55.jaltalia.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
            "xq55.jaltalia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "xq55.jaltalia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "xq55.jaltalia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "xq55.jaltalia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "xq55.jaltalia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio40889_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio40889_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, while onHandleIntent works through queued intents one at a
        // time on the worker. Handling CANCEL here lets it reach a job that is already running
        // instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            String msg = "onStartCommand() - action: " + action;
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                // Marking the job CANCELLED and cancelling the build task let a running read or
                // build end early. The LOAD and EXPAND branches then see isCancelled() and report
                // a CANCELLED_ status.
                if(mPlaylistSerializer != null) mPlaylistSerializer.jobState = JobState.CANCELLED;
                if(mPlaylistBuilder != null) mPlaylistBuilder.cancelBuildTask();
                // Stopping leads to onDestroy, which cancels any serializer or builder still
                // running or paused.
                stopSelf();
            }
        }
        // Super is still called for CANCEL, so the intent is also queued to onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a running writeToFile is not marked cancelled. The builder
        // is cancelled in every state.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mPlaylistSerializer != null && (mPlaylistSerializer.isRunning() || mPlaylistSerializer.isPaused()))
                mPlaylistSerializer.jobState = JobState.CANCELLED;
        }
        if (mPlaylistBuilder != null && (mPlaylistBuilder.isRunning() || mPlaylistBuilder.isPaused()))
            mPlaylistBuilder.cancelBuildTask();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String msg = "onHandleIntent() - action: " + action;
            if (ACTION_LOAD.equals(action)) {
                // Committed before the read starts, so isLoadingOrExpanding returns true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename ends the load with ERROR_LOADING and never creates a
                // serializer.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    msg = "handleLoading: \"" + filename + "\", " + maxAgeMilliSecs +
                            ", mCancelled: " + mCancelled;

                    Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAgeMilliSecs);
                    // The builder test looks at a builder left by an earlier EXPAND on this same
                    // instance.
                    if (mCancelled || mPlaylistSerializer != null && mPlaylistSerializer.isCancelled() ||
                            mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result carries its cause in mStatus: NOT_FOUND, STALE or
                        // ERROR_LOADING. A failed read therefore ends in BROADCAST_NOT_LOADED, not
                        // BROADCAST_ERROR. On success the status stays FRESH, since no separate
                        // loaded status is set.
                        if (loadedPlaylist == null) {
                            msg = "broadcastNotLoaded(), status: " + mStatus;
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_STATUS, mStatus.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent2);
                        } else {
                            msg = "broadcastLoaded(), status: " + mStatus;
                            if (loadedPlaylist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                intent2.putExtra(EXTRA_PLAYLIST, loadedPlaylist);
                                intent2.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intent2);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                Playlist expandedPlaylist = null;
                String playlistID = "";

                int playlistFilesResId = 0;
                int playlistTitlesResId = 0;
                int playlistDescriptionsResId = 0;
                int playlistTrackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String filename = "";
                // A missing playlist ends the handling at once, with ERROR_EXPANDING and an error
                // broadcast that carries neither a filename nor an id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistID = playlist.getId();

                    // Each id must name a string-array resource. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    playlistDescriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    playlistTrackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false. The save
                    // flag is then still read, and savePlaylist rejects the null name with
                    // ERROR_SAVING. An empty filename keeps the flag false.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    msg = "handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled;

                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                // The new builder replaces any earlier one, so a CANCEL during
                                // this build reaches it through the field.
                                mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                                if (mPlaylistBuilder != null) {
                                    String[] filesArray =
                                            resources.getStringArray(playlistFilesResId);
                                    String[] titlesArray =
                                            resources.getStringArray(playlistTitlesResId);
                                    String[] descriptionsArray =
                                            resources.getStringArray(playlistDescriptionsResId);
                                    String[] trackTypeNamesArray =
                                            resources.getStringArray(playlistTrackTypesResId);
                                    // Title, current index, description and position are copied
                                    // from the incoming playlist, and the tracks come from the
                                    // four resource arrays.
                                    expandedPlaylist = mPlaylistBuilder
                                            .setTitle(playlist.getTitle())
                                            .setCurrentIndex(playlist.getCurrentIndex())
                                            .setDescription(playlist.getDescription())
                                            .setPosition(playlist.getPosition())
                                            .addTracks(filesArray, titlesArray, descriptionsArray, trackTypeNamesArray)
                                            .build();

                                    msg = "playlist ID = " + playlist.getId() + ", activityClassName = " +
                                            playlist.getActivityClassName();
                                    msg = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
                                    msg = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) +
                                            ", activityClassName = " + playlist.getActivityClassName();
                                }
                            }
                        }
                    }
                }
                // Cancellation is tested before the null result, so a build cancelled part way
                // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                } else {
                    // EXPANDED is broadcast before the optional save. The save then moves the
                    // status through SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    msg = "broadcastExpanded(), status: " + mStatus;
                    if (expandedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                        sendBroadcast(intent2);
                    }
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Committed here as well as inside savePlaylist, so isSavingOrExpanding and
                // onDestroy see SAVING from the start of handling.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        (Playlist) intent.getParcelableExtra(EXTRA_PLAYLIST),
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * These helpers read the persisted status rather than mStatus, so any component with a context
     * can ask without the service instance. The value is whatever setStatus last committed, which
     * may come from an instance that has since stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        if (getStatus(context) == PlaylistStatus.EXPANDING)
            isExpanding = true;
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isBusy = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            isBusy = true;
        return isBusy;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isBusy = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            isBusy = true;
        return isBusy;
    }

    /**
     * Returns the saved playlist only when the read neither failed nor was cancelled and the age
     * test passes. Otherwise it returns null, with the reason left in the status.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMilliSecs) {
        String msg = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMilliSecs;

        msg = "Checking for playlist: " + filename;

        Playlist playlist = null;
        // Stored in the field before reading, so a CANCEL arriving during readFromFile can mark
        // this serializer.
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                // Captured before the read, so the age is measured from when loading began.
                long startTimeMilliSecs = System.currentTimeMillis();
                mPlaylistSerializer.readFromFile(this, filename);

                // A cancelled read leaves the status at LOADING. onHandleIntent then sets
                // CANCELLED_LOADING after seeing isCancelled().
                if (mPlaylistSerializer.isCancelled() || mPlaylistSerializer.hasFailed()) {
                    if (mPlaylistSerializer.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    msg = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
                        // Example: a start of 10,000 and a timestamp of 4,000 give an age of
                        // 6,000. With a max age of 5,000 the playlist is STALE; with a max age of
                        // 0 it is FRESH. A timestamp later than the start gives a negative age,
                        // which is rejected unless the max age is zero or below.
                        long ageMilliSecs = startTimeMilliSecs -
                                mPlaylistSerializer.timestamp;
                        // A non-positive max age accepts a playlist of any age
                        if (maxAgeMilliSecs <= 0 ||
                                (ageMilliSecs >= 0 &&
                                        ageMilliSecs <= maxAgeMilliSecs)) {
                            playlist = mPlaylistSerializer.getPlaylist(this);
                            msg = "playlist ID = " + playlist.getId();
                            msg = "Playlist deemed fresh, age: " + ageMilliSecs + "ms, loaded: " + filename;
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            msg = "Playlist deemed stale, age: " + ageMilliSecs + "ms, rejected: " + filename;
                            setStatus(PlaylistStatus.STALE);
                        }

                }
            } catch (FileNotFoundException exc) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file becomes NOT_FOUND rather than ERROR_LOADING. Both paths return null.
                msg = "File not found, VAVAVOOM: " + filename;
                Log.w("PlaylistManager", msg);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                // Any other read error is printed and recorded as ERROR_LOADING.
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts SAVED, or records ERROR_SAVING and
     * broadcasts an error. It is used both by SAVE and after an EXPAND.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String msg = "savePlaylist(), filename: " + filename;
        msg = "playlist: " + playlist;

        // A null playlist, or a null or empty filename, is rejected before any serializer is made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            msg = "Saving playlist to: \"" + filename + "\"";

            // The serializer wraps the playlist and replaces any earlier one in the field.
            mPlaylistSerializer = new PlaylistSerializer(playlist);
            msg = "playlist ID = " + playlist.getId();
            msg = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
            if (mPlaylistSerializer != null) {
                try {
                    mPlaylistSerializer.writeToFile(this, filename);
                    // SAVED and its broadcast follow only after writeToFile returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    msg = "broadcastSaved(), status: " + mStatus;
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException exc) {
                    exc.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from mStatus, so each caller sets the status first. The filename and
     * id extras are added only when non-null, so receivers may get neither.
     */
    private void broadcastError(String filename, String playlistID) {
        String msg = "broadcastError(), status: " + mStatus;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(intent);
    }

    /**
     * Updates the field and the preferences together. commit() writes synchronously, so a
     * getStatus right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(SHARED_PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf needs the stored string to be a
     * PlaylistStatus constant name, which setStatus ensures by writing status.name().
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        String msg;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            if(sharedPreferences.contains(SHARED_PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
                msg = "got Status from prefs: " + status;
            }
        }
        return status;
    }
}
