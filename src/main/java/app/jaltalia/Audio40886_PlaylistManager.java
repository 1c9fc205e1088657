/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a saved playlist
 * from a file, expanding a playlist with tracks taken from string-array resources, and saving a
 * playlist to a file. Each outcome goes out as a broadcast with category DEFAULT. Queued intents
 * are dispatched by action in onHandleIntent, while a cancel intent is acted on at once in
 * onStartCommand: it sets a flag, marks the current serializer or builder cancelled and stops the
 * service. Every step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so the static helpers can read progress from any component with a Context.
 * The serializer and builder fields hold the job in progress so that cancel and onDestroy can
 * reach it from the main thread.
 */
package app.jaltalia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, requests are handled in arrival order on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio40886_PlaylistManager extends IntentService {

    /**
     * Request actions; onStartCommand and onHandleIntent match them with equals, so senders must
     * use these exact strings.
     */
    private static final String ACTION_LOAD_PLAYLIST = "xq55.jaltalia.Audio40886.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "xq55.jaltalia.Audio40886.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "xq55.jaltalia.Audio40886.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "xq55.jaltalia.Audio40886.PlaylistManager.action.CANCEL";

    /**
     * Keys shared by requests and outgoing broadcasts: the filename and playlist id are echoed
     * back so receivers can tell which job a result belongs to.
     */
    private static final String EXTRA_FILENAME = "xq55.jaltalia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "xq55.jaltalia.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_PLAYLIST = "xq55.jaltalia.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "xq55.jaltalia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays read with getStringArray during expansion; a missing extra
     * yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = "xq55.jaltalia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "xq55.jaltalia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "xq55.jaltalia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "xq55.jaltalia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only for expand requests, and ignored when the filename is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "xq55.jaltalia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Result broadcast actions; ERROR carries the status name plus whatever filename or playlist
     * id is known.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "xq55.jaltalia.Audio40886.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "xq55.jaltalia.Audio40886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "xq55.jaltalia.Audio40886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "xq55.jaltalia.Audio40886.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "xq55.jaltalia.Audio40886.PlaylistManager.broadcast.ERROR";

    /**
     * Holds status.name() on error and not-loaded broadcasts, e.g. "STALE" or "NOT_FOUND".
     */
    private static final String EXTRA_STATUS = "xq55.jaltalia.PlaylistManager.extra.STATUS";

    /**
     * SharedPreferences file name; the PREF_STATUS key holds the enum name that getStatus turns
     * back into a PlaylistStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS =
            "xq55.jaltalia.Audio40886.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Status is kept in this field and also in shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread replaces these for each load, save or expand, while
     * onDestroy and the cancel path read them on the main thread.
     */
    private volatile PlaylistSerializer playlistSerializer;
    private volatile PlaylistBuilder    playlistBuilder;

    /**
     * Set by a cancel request; nothing shown clears it, so later loads and expands handled by the
     * same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio40886_PlaylistManager() {
        super("Audio40886_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    /**
     * Cancels a running load unless a save is in progress, and any running expansion.
     */
    @Override
    public void onDestroy(){
        // A save in progress is left to finish writing its file; loads are cancelled, and a
        // running build is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistSerializer != null &&
                    (playlistSerializer.isPaused() ||
                            playlistSerializer.isRunning())) {

                // Cancels by setting the serializer's job state directly; loadSavedPlaylist sees
                // this through isCancelled after readFromFile returns.
                playlistSerializer.jobState = JobState.CANCELLED;
            }
        }
        if (playlistBuilder != null &&
                (playlistBuilder.isPaused() || playlistBuilder.isRunning())) {
            playlistBuilder.cancelBuildTask();
        }

        super.onDestroy();
    }

    /**
     * Convenience method to load a Playlist from a file synchronously.
     *
     * @param filename Name of a previously-saved playlist file.
     * @param maxAgeInMillis Maximum age for the playlist to be deemed fresh,
     *      i.e. still valid; no limit if not positive.
     * @return a populated Playlist instance, or null if not found,
     *      stale or loading fails.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeInMillis) {
        // Stays null on every early exit, so the caller tells the reason apart only through the
        // status stored here or the cancel checks.
        Playlist loadedPlaylist = null;

        // A fresh serializer replaces the field each call, so a cancel arriving now targets this
        // read rather than an earlier job.
        playlistSerializer = new PlaylistSerializer();
        if (playlistSerializer != null) {
            try {

                // Time is taken before the read, so the read's own duration doesn't add to the
                // measured age.
                long thisTimeMillis = System.currentTimeMillis();

                playlistSerializer.readFromFile(this, filename);
                // A failed read is stored as ERROR_LOADING. A cancelled one keeps its status; the
                // caller checks the cancel flags right after this method returns.
                if (playlistSerializer.isCancelled() || playlistSerializer.hasFailed()) {
                    if (playlistSerializer.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: with the default limit of 86400000 ms (one day) and a file stamped
                // 90000000 ms before now, age is 90000000, over the limit, so STALE; a stamp in
                // the future gives a negative age and is also stale; a limit of 0 or less skips
                // the check.
                long age = thisTimeMillis - playlistSerializer.timestamp;
                if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The status becomes FRESH only once the age check passes and the playlist has
                // been built from the serializer.
                loadedPlaylist = playlistSerializer.getPlaylist(this);

                updateStatus(PlaylistStatus.FRESH);

            } catch (FileNotFoundException fnfEx) {
                // A missing file ends as NOT_FOUND with a null result, which onHandleIntent
                // reports as PLAYLIST_NOT_LOADED rather than ERROR.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Broadcasts error details if there was a problem loading, expanding or saving the
     * playlist.
     */
    private void broadcastError2(String filename, String playlistId) {

        // Sends the status as it stands at call time, so every caller runs updateStatus first;
        // null filename or id extras are simply left out.
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(i);
    }

    /**
     * Persists the specified playlist to the supplied filename and broadcasts
     * either the success or an error.
     */
    private void savePlaylist2(Playlist playlist, String filename) {

        // Empty or null input fails without touching the serializer field, so a running load stays
        // reachable by cancel.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError2(filename, null);
            return;
        }

        // SAVING also makes onDestroy leave the serializer alone while the file is written.
        updateStatus(PlaylistStatus.SAVING);

        playlistSerializer = new PlaylistSerializer(playlist);

        if (playlistSerializer != null) {
            try {
                // Success sends PLAYLIST_SAVED and returns, so the error lines below run only
                // after an IOException.
                playlistSerializer.writeToFile(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(i);
                return;

            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError2(filename, null);
        }

    }

    /**
     * Stores the specified status in the volatile field and
     * additionally in the app's private SharedPreferences.
     */
    private void updateStatus(PlaylistStatus newStatus) {

        // The field is set first so the in-process readers (onDestroy, broadcasts) see the new
        // value before the preferences write.
        status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so once it returns, getStatus from another
                // component already reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Helper method to check if expanding is in progress, based on the status
     * stored in SharedPreferences.
     *
     * @return true if the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper wrapperComponent) {
        // Reads the persisted status, so it works without a reference to the running service.
        return getStatus(wrapperComponent) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to check if loading is in progress, based on the status
     * stored in SharedPreferences.
     *
     * @return true if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper wrapperComponent) {
        PlaylistStatus status = getStatus(wrapperComponent);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to check if saving is in progress, based on the status
     * stored in SharedPreferences.
     *
     * @return true if the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper wrapperComponent) {
        PlaylistStatus status = getStatus(wrapperComponent);
        // EXPANDING counts too, since an expand request can end by saving the result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current PlaylistManager status, as stored in this app's SharedPreferences.
     *
     * @param packageContext the Context from which to obtain the SharedPreferences
     *      instance.
     *
     * @return PlaylistStatus status set in the playlist manager's SharedPreferences, or
     *      UNKNOWN if none is stored.
     */
    private static PlaylistStatus getStatus(ContextWrapper packageContext) {
        // Stays UNKNOWN when the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                packageContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The stored text is always written by updateStatus as newStatus.name(), which is what
            // valueOf expects.
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Handles the cancel action immediately, before it is queued for onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // another job is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                handleStopLoadingOrExpanding();
            }
        }

        // The cancel intent is still queued by super and later reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    // Handler methods

    /**
     * Invoked on the worker thread for each queued request: loads, expands
     * or saves a playlist and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Status is LOADING for the whole read, so isLoading returns true from other
                // components meanwhile.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day (86400000 ms) counts as stale.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError2(filename, null);
                    return;
                }

                // A cancel during the read leaves the serializer cancelled; the check below turns
                // that into CANCELLED_LOADING and overrides any status set inside.
                Playlist playlist = loadSavedPlaylist(filename, maxAgeInMillis);

                // A builder left cancelled by an earlier expand also marks this load cancelled.
                if (cancelled
                        || (playlistSerializer != null && playlistSerializer.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError2(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio40886_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcastIntent);
                    }

                } else {
                    // The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio40886_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Set before validation, so even a request with no playlist briefly shows as
                // expanding.
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist unexpandedPlaylist =
                        intent.getParcelableExtra(EXTRA_PLAYLIST);

                if (unexpandedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError2(null, null);
                    return;
                }

                // Captured up front so the error broadcasts below can name the playlist even when
                // no expanded result exists.
                final String playlistId = unexpandedPlaylist.getId();

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; only the empty string disables saving.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // A cancel that arrived before this request was handled stops it before any
                // builder is created.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError2((String)null, unexpandedPlaylist.getId());
                    return;

                } else if (unexpandedPlaylist != null) {

                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so a cancel or onDestroy on the main thread can call
                        // cancelBuildTask on it.
                        playlistBuilder =
                                new PlaylistBuilder(unexpandedPlaylist.getId(),
                                        unexpandedPlaylist.getActivityClassName());

                        if (playlistBuilder != null) {
                            // The four arrays are passed to addTracks together; each id comes from
                            // the request extras, defaulting to 0.
                            String[] arrFiles = res.getStringArray(filesResId);
                            String[] arrTitles = res.getStringArray(titlesResId);
                            String[] arrDescriptions = res.getStringArray(descriptionsResId);
                            String[] arrTrackTypes = res.getStringArray(trackTypesResId);

                            // Copy the playlist's settings, add the tracks from the resource arrays and build.
                            expandedPlaylist =
                                    playlistBuilder.setTitle(unexpandedPlaylist.getTitle())
                                            .setCurrentIndex(unexpandedPlaylist.getCurrentIndex())
                                            .setPosition(unexpandedPlaylist.getPosition())
                                            .setDescription(unexpandedPlaylist.getDescription())
                                            .addTracks(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
                        }
                    }
                }

                // A cancelled build wins over any result it produced, so no EXPANDED broadcast or
                // save follows a cancel.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError2((String)null, playlistId);
                } else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);

                    if (expandedPlaylist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio40886_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

                        sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist2(expandedPlaylist, filename);
                    }
                } else {
                    // A missing Resources object or a null build result both end here.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError2((String)null, playlistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist2 decides the final status: SAVED, or ERROR_SAVING for a missing
                // playlist, missing filename or failed write.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist2(
                        (Playlist) intent.getParcelableExtra(EXTRA_PLAYLIST),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Cancels loading and expanding and stops the service.
     */
    private void handleStopLoadingOrExpanding() {

        // Unlike onDestroy, this cancels the serializer even when a save is in progress.
        cancelled = true;
        if (playlistSerializer != null) {
            playlistSerializer.jobState = JobState.CANCELLED;
        }
        if (playlistBuilder != null) {
            playlistBuilder.cancelBuildTask();
        }

        // Stopping the service then runs onDestroy, which repeats the cancellation for any job
        // still paused or running.
        stopSelf();
    }
}
