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
 * A service that manages the loading, saving, and expansion of playlists.
 * It does this within its own background thread so the UI is not blocked and the app remains responsive.
 * It notifies Activities when it successfully loads, saves, or expands a Playlist, or when there is an error.
 * It also saves its current Status in the application's Shared Preferences.
 *
 *  This service uses the following to exchange messages with other parts of the app:
 *      - Extras in Intents sent from the activities to the service,
 *      - Broadcasts and Extras in Intents sent from the service to the activities
 *      - an internal Status that keeps track of what the service is doing and is broadcasted in error Intents
 *      - application Shared Preferences that mirror the PlaylistManager's Status and are consulted by activities
 */
public class Audio40891_PlaylistManager extends IntentService {
    private static final String LOG_TAG = "PlaylistManager";

    // Shared Preferences
    private static final String SHARED_PREFS_NAME = "xq55.jaltalia.Audio40891.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // Actions for Intents that specify what the PlaylistManager service will do
    private static final String ACTION_LOAD = "xq55.jaltalia.Audio40891.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "xq55.jaltalia.Audio40891.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "xq55.jaltalia.Audio40891.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =  "xq55.jaltalia.Audio40891.PlaylistManager.action.EXPAND";

    // Values for extras in Intents sent to the service that specify filenames, stale periods, etc
    private static final String EXTRA_FILENAME = "xq55.jaltalia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "xq55.jaltalia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the product cannot overflow
     * before it is widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    // Values for extras in Intents sent to the service used during playlist Expanding
    private static final String EXTRA_PLAYLIST = "xq55.jaltalia.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_FILES_RES_ID = "xq55.jaltalia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "xq55.jaltalia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "xq55.jaltalia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "xq55.jaltalia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "xq55.jaltalia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra carrying the name of the manager's status in broadcasts, so receivers can formulate an appropriate response
    public static final String EXTRA_STATUS = "xq55.jaltalia.PlaylistManager.extra.STATUS";

    // Broadcast Filters - activities can listen for these to get message and results back from PlaylistManager
    public static final String BROADCAST_PLAYLIST_LOADED = "xq55.jaltalia.Audio40891.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "xq55.jaltalia.Audio40891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "xq55.jaltalia.Audio40891.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "xq55.jaltalia.Audio40891.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "xq55.jaltalia.Audio40891.PlaylistManager.broadcast.ERROR";

    /**
     * Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker
     * thread, so volatile makes a cancel visible to the running job without locking.
     */
    private volatile boolean cancelled;
    private volatile PlaylistBuilder builder;
    private volatile PlaylistSerializer serializer;
    /**
     * Mirrors the value stored under STATUS_KEY; setStatus() is the only writer, so the two stay
     * in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static final String EXTRA_PLAYLIST_ID = "xq55.jaltalia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * IntentService runs onHandleIntent() on one worker thread, one Intent at a time, so load,
     * expand and save never overlap.
     */
    public Audio40891_PlaylistManager() {
        super("Audio40891_PlaylistManager");
    }

	/*
	 * MAJOR Methods - handle the various tasks and actions the Service performs,
	 * or call helper methods to do the real work.
	 */

    /**
     * Start by checking for existence of playlist then loading and de-serializing it from permanent storage.
     * Then age is checked against maxAgeMillis passed in to make sure Playlist is fresh, and the status is set accordingly.
     *
     * @param filename name of file to load playlist from
     * @param maxAgeMillis maximum age of playlist (how long ago since saved to file) in order to consider it a success,
     *                     use zero or negative to disable
     * @return the loaded playlist, or null if it is missing, stale, or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        String methodMessage = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMillis;
        Playlist playlist = null;

        String checkMessage = "Checking for playlist: " + filename;

        // Kept in a field, not a local, so a cancel handled in onStartCommand() can reach the
        // serializer while it reads.
        serializer = new PlaylistSerializer();

        if (serializer != null) {
            try {
                // Taken before the read, so the time spent reading is not counted in the age.
                long now = System.currentTimeMillis();

                serializer.readFromFile(this, filename);

                // When the read was cancelled, no status is set here: it stays LOADING and null is
                // returned. A read that failed without an exception is ERROR_LOADING.
                if (serializer.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!serializer.isCancelled() && !serializer.hasFailed() ) {
                    String serializerIdMessage = "mPlaylistSerializer ID = " + serializer.id;
                    long playlistAge = now - serializer.timestamp;
                    // Zero or negative maxAgeMillis skips the check. A negative age, meaning the
                    // saved time is later than now, counts as stale. Example: saved 30 minutes ago
                    // gives an age of 1,800,000 ms, fresh under the 86,400,000 ms default.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = serializer.getPlaylist(this);
                        String playlistIdMessage = "playlist ID = " + playlist.getId();
                        String freshMessage = "Playlist deemed fresh, age: " + playlistAge + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        String staleMessage = "Playlist deemed stale, age: " + playlistAge + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the general one or it is never reached.
                Log.w(LOG_TAG, "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the playlist is stale, missing, unreadable, cancelled or failed; the status
        // set above tells these apart.
        return playlist;
    }

    /**
     * Broadcast a message back to PlaylistManager activities to notify them as to what failed.
     *
     * @param filename filename the operation failed on, may be null if no file attempted
     * @param playlistId the id of the playlist under construction when the error occurred, may be null
     */
    private void broadcastError4(String filename, String playlistId) {
        String methodMessage = "broadcastError(), status: " + status;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum name; receivers and getStatus() rely on valueOf() round-tripping it, so
        // renaming a PlaylistStatus constant changes what they receive.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Extras are left out when null, so receivers get null back from getStringExtra().
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Serialize the playlist to a file and broadcast the result.
     *
     * @param playlist the playlist to serialize to a file
     * @param filename name of file to save playlist contents to
     */
    private void savePlaylist4
            (Playlist playlist, String filename) {

        String methodMessage = "savePlaylist(), filename: " + filename;
        String playlistMessage = "playlist: " + playlist;

        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching storage.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            String savingMessage = "Saving playlist to: \"" + filename + "\"";

            // Stored in the field so onStartCommand() can reach it, although onDestroy() leaves it
            // running while the status is SAVING.
            serializer = new PlaylistSerializer(playlist);

            String playlistIdMessage = "playlist ID = " + playlist.getId();
            String serializerIdMessage = "mPlaylistSerializer ID = " + serializer.id;

            if (serializer == null) return;
            try {
                if (false) throw new IOException();
                serializer.writeToFile(this, filename);
                setStatus(PlaylistStatus.SAVED);

                String savedMessage = "broadcastSaved(), status: " + status;

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError4(filename, null);
            }
        }

        else { // error cases
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError4(filename, null);
        }
    }


	/*
	 * Start of methods that provide support for the Status attribute
	 * - Setter, and Getter that consults Shared Preferences
	 * - queries used to determine if the Service is busy and why
	 */

    /**
     * Set the status attribute and save it to shared preferences,
     * so it can be accessed by other components even if this service is no longer running.
     * @param newStatus The value to set the status variable and squirrel away in the Shared Preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows; blocking is acceptable because this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * This static method can be called to determine if it is safe to initiate an action on this playlist manager.
     *
     * @param context any context that can access Shared Preferences - application or activity
     * @return true if the Playlist Manager service is in the process of loading or expanding a Playlist
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading because an expansion produces a playlist just as a load
        // does.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the PlaylistManager service either in the process of Saving or Expanding
     * @param context with app context
     * @return true if the service is saving or expanding a playlist
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving too, because an expansion may end in a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status of the PlaylistManager from Shared Preferences.
     * This can be called entirely independently of the PlaylistManager itself
     *
     * @param context could be application or activity
     * @return the Status of the PlaylistManager Service, or UNKNOWN if not found in Shared Preferences
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        // Also returned when the service has never run, since nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;  // assume the worst
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // valueOf() throws IllegalArgumentException for a stored name that no longer
                // matches a constant.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
                String statusMessage = "got Status from prefs: " + status;
            } // if has value
        } // if prefs
        return status;
    }

    /*
     * Major operating state methods - onCreate, onDestroy, and onHandleIntent.
     */

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy () {
        // A save in progress is left to finish so the file is not cut short; only loads are
        // cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (serializer != null && (serializer.isRunning() || serializer.isPaused())) serializer.jobState = JobState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPaused())) builder.cancelBuildTask();
        super.onDestroy();
    }

    /**
     * Dispatch Intents received to different class methods
     * @param intent specifies the action to take
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            String methodMessage = "onHandleIntent() - action: " + action;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    String loadingMessage = "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled;

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // a cancel could have arrived while the playlist was loading
                    if (cancelled || serializer != null && serializer.isCancelled() || builder != null && builder.isCancelled()) {
                        // Overwrites FRESH or STALE set inside loadPlaylist().
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError4(filename, null);
                    } else if (playlist != null) {
                        String loadedMessage = "broadcastLoaded(), status: " + status;

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_PLAYLIST, playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else { // tell apps that load did not work, what was tried and the result
                        // The status sent is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the serializer failed without throwing.
                        String notLoadedMessage = "broadcastNotLoaded(), status: " + status;

                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else { // bad Intent: invalid filename
                    // Reached for a missing or empty filename; the error broadcast then carries no
                    // filename or an empty one.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError4(filename, null);
                }
            } // ACTION_LOAD

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist != null) {
                    String playlistIdMessage = playlist.getId();

                    final int  filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);  // 0 is not a valid resource id, so a missing extra fails in r.getStringArray()
                    final int  titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int  descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int  trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null and passes the empty check, so saving is then
                    // attempted and reported as ERROR_SAVING by savePlaylist4().
                    final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    String expandingMessage = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError4((String)null, playlist.getId());
                        return;

                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Assigned to the field before building so a cancel arriving mid-build
                            // can reach it.
                            builder = new PlaylistBuilder(playlist.getId(), (playlist.getActivityClassName()));
                            if (builder != null) {
                                String[] files = r.getStringArray(filesResourceId);
                                String[] titles = r.getStringArray(titlesResourceId);
                                String[] descriptions = r.getStringArray(descriptionsResourceId);
                                String[] trackTypes = r.getStringArray(trackTypesResourceId);

                                expandedPlaylist = builder.setTitle(playlist.getTitle()).setDescription(playlist.getDescription())
                                    .setCurrentIndex(playlist.getCurrentIndex()).setPosition(playlist.getPosition())
                                    .addTracks(files, titles, descriptions, trackTypes).build();

                                String expandedIdMessage = "playlist ID = " + playlist.getId() +
                                        ", activityClassName = " + playlist.getActivityClassName();
                                String builderIdMessage = "mPlaylistBuilder ID = " + builder.getId();
                                String expandedPlaylistMessage = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) +
                                        ", activityClassName = " + playlist.getActivityClassName();
                            }
                        } // if resources
                    } // else playlist is valid

                    // the builder may have been cancelled while expanding
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError4((String)null, playlistIdMessage);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        String expandedMessage = "broadcastExpanded(), status: " + status;

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            expandedIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }

                        // The expanded broadcast goes out first, so receivers get the playlist
                        // even if the save then fails; the status moves from EXPANDED to SAVING,
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpansion) savePlaylist4(expandedPlaylist, filename);

                    } else { // expanding could not be completed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError4((String)null, playlistIdMessage);
                    }
                } // if playlist
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError4((String)null, (String)null);
                } // bad Intent - null playlist
            } // ACTION_EXPAND

            else if (ACTION_SAVE.equals(action)) {
                // Set before the arguments are checked, so isSaving() is already true while
                // savePlaylist4() runs.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist4(playlist, filename);
            }  // ACTION_SAVE

            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is already handled in onStartCommand()
            } // ACTION_CANCEL

        } // intent
    }

    // Cancel requests are acted on here right away, before the Intent is queued for onHandleIntent().
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            String methodMessage = "onStartCommand() - action: " + action;

            // onStartCommand() runs on the main thread as soon as the Intent arrives.
            // onHandleIntent() would see the cancel only after the job it is meant to stop had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) serializer.jobState = JobState.CANCELLED;
                if (builder != null) builder.cancelBuildTask();
                // Stopping the service runs onDestroy(), which cancels a builder or loading
                // serializer that is still pending or running.
                stopSelf();
            }
        }
        // Still passed to IntentService so the Intent is queued; the CANCEL branch in
        // onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
