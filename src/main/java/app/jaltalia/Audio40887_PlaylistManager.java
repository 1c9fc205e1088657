/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen in onHandleIntent by the intent's action, and reports each outcome as a broadcast. Every
 * job moves through PlaylistStatus values via setStatus, which keeps them in memory for the
 * broadcasts and in SharedPreferences for the static isLoading, isSaving and isExpanding checks.
 * Cancel intents are acted on in onStartCommand, on the main thread, while a job may still be
 * running: they raise the cancelled flag, cancel the current serializer and builder, and stop the
 * service. The running job checks those signals once its step returns and then picks a CANCELLED
 * status. An expand can chain straight into a save when a filename and the save flag are supplied.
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
 * Playlist loading, expanding (multi-track resource expanded to extra playlist entries) & saving runs on background thread via {@link android.app.IntentService}
 */
public class Audio40887_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread. Every status broadcast sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared here, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * The builder and serializer of the most recent job, each replaced when a new job starts, so
     * that cancel handling and onDestroy can reach whichever one is running.
     */
    private volatile PlaylistBuilder builder;
    private volatile PlaylistSerializer serializer;

    /**
     * Intent actions that onHandleIntent and onStartCommand switch on.
     */
    static final String ACTION_LOAD = "xq55.jaltalia.Audio40887.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "xq55.jaltalia.Audio40887.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "xq55.jaltalia.Audio40887.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "xq55.jaltalia.Audio40887.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts.
     */
    static final String EXTRA_STATUS = "xq55.jaltalia.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST = "xq55.jaltalia.PlaylistManager.extra.PLAYLIST";
    static final String EXTRA_PLAYLIST_ID = "xq55.jaltalia.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "xq55.jaltalia.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "xq55.jaltalia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "xq55.jaltalia.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "xq55.jaltalia.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "xq55.jaltalia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "xq55.jaltalia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "xq55.jaltalia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions; receivers match on these, and the extras they carry depend on the
     * outcome.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "xq55.jaltalia.Audio40887.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "xq55.jaltalia.Audio40887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "xq55.jaltalia.Audio40887.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "xq55.jaltalia.Audio40887.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "xq55.jaltalia.Audio40887.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key under which setStatus stores the status name.
     */
    static final String PREFS_NAME = "xq55.jaltalia.Audio40887.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";

    /**
     * The name given to the superclass labels the worker thread that runs onHandleIntent.
     */
    public Audio40887_PlaylistManager() { super(Audio40887_PlaylistManager.class.getSimpleName()); }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An unfinished serializer job is cancelled unless the status is SAVING, so a save under
        // way is not interrupted here.
        if (status != PlaylistStatus.SAVING && serializer != null && (serializer.isRunning() || serializer.isPaused()))
            serializer.jobState = JobState.CANCELLED;
        if (builder != null && (builder.isRunning() || builder.isPaused())) {
            builder.cancelBuildTask();
        }

        super.onDestroy();
    }

    /**
     * EXPANDING counts as loading, and also as saving below, because an expand can chain into a
     * save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string matches no PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper app) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // read from Shared Preferences
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String prefValue = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(prefValue);
        }

        return result;
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the caller goes on to
     * broadcast; each status change costs a disk write on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // write to memory
        status = newStatus;

        // write to Shared Preferences, so the static status checks can read it
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so nothing is done.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                    handleLoading(filename, maxAge);
                else { // no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // load the "just the basic data" playlist, to be expanded with the string arrays from the resources
                Playlist newPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String playlistId = newPlaylist != null ? newPlaylist.getId() : null;
                if (newPlaylist != null) {
                    int resId_FileNames = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resId_Titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resId_Descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resId_TrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; with the flag set,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = handleExpanding(newPlaylist, resId_FileNames, resId_Titles, resId_Descriptions, resId_TrackTypes);

                    // builder is null when handleExpanding returned before building; isCancelled
                    // catches a cancel that arrived during the build and takes priority over any
                    // result.
                    if (builder == null || !builder.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            broadcastExpanded(expandedPlaylist);

                            if (saveAfterExpand)
                                savePlaylist(expandedPlaylist, filename);
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else { // no playlist given
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null playlist or empty filename makes savePlaylist report ERROR_SAVING.
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    private void handleLoading(String filename, long maxAge) {
        Playlist playlist = loadSavedPlaylist(filename, maxAge);

        // Any one of the three cancel signals replaces whatever status loadSavedPlaylist set with
        // CANCELLED_LOADING. Otherwise a null playlist goes out as NOT_LOADED, whose status extra
        // (NOT_FOUND, STALE, ERROR_LOADING or LOADING) says why.
        if (!cancelled && (serializer == null || !serializer.isCancelled()) && (builder == null || !builder.isCancelled())) {
            if (playlist != null)
                broadcastLoaded(playlist, filename);
            else
                broadcastNotLoaded(filename);
        } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadSavedPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        // Stored in the field before reading so a cancel intent can reach this read.
        serializer = new PlaylistSerializer();

        if (serializer != null) {
            try {
                // Taken before the read, so the time spent reading does not add to the age.
                long now = System.currentTimeMillis();

                // DESERIALIZE playlist object from filesystem
                serializer.readFromFile(this, filename);

                // A cancelled read returns null and leaves the status at LOADING, for the caller
                // to report; a failed one is ERROR_LOADING.
                if (serializer.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!serializer.isCancelled() && !serializer.hasFailed()) {
                    // Example: saved two days ago with maxAge 86400000 gives age 172800000 >
                    // maxAge, so the status becomes STALE and null is returned. A maxAge of zero
                    // or less disables the check.
                    long age = now - serializer.timestamp;

                    // treat negative age as bogus Playlist, e.g. with saved date in future
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // FRESH is set only after getPlaylist returns, so readers never see FRESH
                        // before a playlist exists.
                        playlist = serializer.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND, which handleLoading broadcasts as NOT_LOADED
                // rather than ERROR.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                // Any other read failure gives ERROR_LOADING and a null result.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any previous serializer; while the status is SAVING, onDestroy leaves this
            // one alone.
            serializer = new PlaylistSerializer(playlist);

            if (serializer == null)
                return;
            try {
                // SAVE playlist object to filesystem
                serializer.writeToFile(this, filename);

                // Success returns early; invalid arguments and IOException both fall through to
                // ERROR_SAVING and an error broadcast carrying the filename.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist handleExpanding(Playlist abbreviatedPlaylist, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;

        // The caller passes only non-null playlists, so getId() is reached safely; this path
        // broadcasts its own cancel error.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, abbreviatedPlaylist.getId());
            return null;
        } else if (abbreviatedPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
                // The builder starts from the abbreviated playlist's id and activity class name,
                // copies its title, current index, description and position, and appends tracks
                // built from the four resource string arrays.
                builder = new PlaylistBuilder(abbreviatedPlaylist.getId(), abbreviatedPlaylist.getActivityClassName());

                if (builder != null) {
                    String[] extraFiles = res.getStringArray(filesResId);
                    String[] extraTitles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    expandedPlaylist = builder
                            .setTitle(abbreviatedPlaylist.getTitle())
                            .setCurrentIndex(abbreviatedPlaylist.getCurrentIndex())
                            .setDescription(abbreviatedPlaylist.getDescription())
                            .setPosition(abbreviatedPlaylist.getPosition())
                            .addTracks(extraFiles, extraTitles, descriptions, trackTypes)
                            .build();
                }
            }
        }

        // Null when resources were unavailable; the caller then reports ERROR_EXPANDING.
        return expandedPlaylist;
    }

    /**
     * Sends nothing for a null playlist; the filename travels with the playlist so receivers can
     * tell which load finished.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status read here is whatever loadSavedPlaylist last set.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            // The id is also sent on its own, so receivers can match the result without reading
            // the playlist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

            sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String savedFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, savedFilename);

        sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers tell error kinds apart by this status name, such as ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel acts at once even while
        // the worker is busy with another job.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (serializer != null)
                    serializer.jobState = JobState.CANCELLED;
                if (builder != null)
                    builder.cancelBuildTask();

                // stopSelf() ends the service, which leads to onDestroy cancelling any unfinished
                // builder.
                stopSelf();
            }
        }

        // Queues the intent for onHandleIntent, including cancel intents, which are ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
