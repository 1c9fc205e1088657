/*
 * Runs one MediaPlayer at a time for the current item of the Playlist handed in through
 * setPlaylist. Commands arrive as start intents carrying an action, or as direct calls from bound
 * screens. play and the prev and next actions move the playlist, and then load releases the old
 * player and prepares a new one asynchronously. The MediaPlayer callbacks carry on from there, and
 * every state change goes through setState, which copies it into the playlist and broadcasts it.
 */
package app.jaltalia;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer: an ASSET from the playlist's folder, a REMOTE
 * file or a STREAM by its URL. Screens bind to it and send it the play, pause, stop, prev and next
 * actions; it broadcasts its state, the now-playing text, seeks, track changes and errors, and at a
 * track's end moves on by the playlist's repeat mode and playback order.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private Playlist playlist;
    private MediaPlayer player;
    // The track in the player; null when stopped
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    // Start the track being prepared once it is ready
    private boolean autoPlay;
    /**
     * Sent with every STATE_CHANGED broadcast; bind and PLAY intents update it, and a missing
     * extra keeps the previous value.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra("xq55.jaltalia.extra.PLAYER_TYPE", playerType);
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action matches none of the branches, because equals on a
        // constant string is false for null.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra("xq55.jaltalia.extra.PLAYER_TYPE", playerType);
            play(intent.getIntExtra("xq55.jaltalia.extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // Reloads only when previous() returns true; otherwise the loaded track carries on.
            if (playlist != null && playlist.previous()) load(playlist.getCurrentItem());
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) load(playlist.getCurrentItem());
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
    }

    public String getPlayAction() {
        return "xq55.jaltalia.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "xq55.jaltalia.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "xq55.jaltalia.audio.action.STOP";
    }

    public String getPrevAction() {
        return "xq55.jaltalia.audio.action.PREV";
    }

    public String getNextAction() {
        return "xq55.jaltalia.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The playlist has changed: a track in the player that is no longer its current item stops.
     */
    public void reset() {
        // Nothing happens when no track is loaded; if the playlist is gone, any loaded track
        // stops.
        if (currentItem != null && (playlist == null || !AudioItem.isSameTrack(currentItem, playlist.getCurrentItem()))) {
            stop();
        }
    }

    // Makes the given track the playlist's current one
    public void applySettings(int index) {
        // An index for which hasItem is false leaves the current index unchanged.
        if (playlist != null && playlist.hasItem(index)) {
            playlist.setCurrentIndex(index);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void seekTo(int millis) {
        // Only a prepared player can seek; in Preparing or Stopped the call is ignored and nothing
        // is broadcast.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(millis);
            broadcast(new Intent("xq55.jaltalia.broadcast.POSITION_CHANGED").putExtra("xq55.jaltalia.extra.SEEK_POSITION", millis));
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.getTitle() : "";
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // True for REMOTE and STREAM tracks alike, since it relies on isRemote.
        return currentItem != null && currentItem.isRemote();
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.getPlaybackOrder() : PlaybackOrder.SEQUENTIAL;
    }

    // Plays the given track (or the current one, else the first); a paused track resumes
    private void play(int index) {
        if (playlist == null) return;
        // Set before the same-track check, so a PLAY that arrives while that track is preparing
        // makes it start once it is ready.
        autoPlay = true;
        applySettings(index);
        // When the current index is not valid, a MANUAL advance picks a track; if that also fails,
        // there is nothing to play.
        if (!playlist.hasItem(playlist.getCurrentIndex()) && !playlist.advance(AdvanceReason.MANUAL)) return;
        // The same track is not reloaded: a paused one resumes from its position, and a playing or
        // preparing one is left alone. For example, PLAY with the paused track's index continues
        // it instead of restarting it.
        if (AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // A chosen track starts a new shuffled order, so that all the others follow it
        if (index >= 0 && playlist.getPlaybackOrder() == PlaybackOrder.SHUFFLE) playlist.shuffle();
        load(playlist.getCurrentItem());
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    // Prepares the track in a new player; it starts once prepared
    private void load(AudioItem item) {
        // Releasing first means only one MediaPlayer exists at a time.
        release();
        currentItem = item;
        // Forced to true, so a false from setAutoPlay counts only if it is set while this track is
        // preparing.
        autoPlay = true;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The track and title broadcasts go out before the Preparing state, so receivers learn
        // about the new item first.
        broadcast(new Intent("xq55.jaltalia.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("xq55.jaltalia.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("xq55.jaltalia.extra.NOW_PLAYING_TEXT", item.getTitle()));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                // Asset sources are relative to the playlist's folder: folder music and source
                // a.mp3 open music/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + '/' + item.getSource());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.getSource());
            }
            // Returns at once; onPrepared or onError continues the flow when MediaPlayer has
            // finished preparing.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // Stops first, so the screen's Stopped branch does not blank the message
    private void fail() {
        stop();
        broadcast(new Intent("xq55.jaltalia.broadcast.ERROR").putExtra("xq55.jaltalia.extra.ERROR_MESSAGE", getString(R.string.error_playing_track)));
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.setState(state);
        }
        broadcast(new Intent("xq55.jaltalia.broadcast.STATE_CHANGED").putExtra("xq55.jaltalia.extra.STATE", state.name())
                .putExtra("xq55.jaltalia.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT and this package, so it reaches only this app's
        // receivers whose filters list that category.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // With autoPlay off, the prepared track waits as Paused, and play then resumes it with
        // start().
        if (autoPlay) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_END lets the playlist apply its repeat mode and order; when advance returns false,
        // the service stops and clears the item.
        if (playlist != null && playlist.advance(AdvanceReason.TRACK_END)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would otherwise try to advance.
        return true;
    }
}
