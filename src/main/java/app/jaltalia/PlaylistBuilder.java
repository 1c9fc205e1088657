package app.jaltalia;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist from the screen's track arrays (files, titles, descriptions, track types).
 * addTracks runs as a job that cancelBuildTask() stops between rows; build() never returns null.
 */
public class PlaylistBuilder {

    volatile JobState jobState = JobState.PAUSED;

    private String id;
    private String activityClassName;
    private String title;
    private String description;
    private int currentIndex = -1;
    private int position;
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    public PlaylistBuilder(Context context) {
        this.activityClassName = context.getClass().getName();
    }

    public PlaylistBuilder(String id, String activityClassName) {
        this.id = id;
        this.activityClassName = activityClassName;
    }

    public String getId() {
        return id;
    }

    public PlaylistBuilder setPath(String path) {
        this.id = path;
        return this;
    }

    public PlaylistBuilder setOwner(String activityClassName) {
        this.activityClassName = activityClassName;
        return this;
    }

    public PlaylistBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistBuilder setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    public PlaylistBuilder setPosition(int position) {
        this.position = position;
        return this;
    }

    public PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
        this.loadMode = loadMode;
        return this;
    }

    public PlaylistBuilder setPlaybackOrder(PlaybackOrder playbackOrder) {
        this.playbackOrder = playbackOrder;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * Adds the tracks of the given array resources (no FEED rows: those need the PlaylistManager).
     */
    public PlaylistBuilder setResources(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
    }

    /**
     * One track per row.
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        if (jobState == JobState.PAUSED) jobState = JobState.RUNNING;
        for (int i = 0; i < files.length && jobState == JobState.RUNNING; i++) {
            TrackType type = TrackType.parse(trackTypes[i]);
            items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null));
        }
        return this;
    }

    public Playlist build() {
        if (jobState == JobState.RUNNING) jobState = JobState.FINISHED;
        int index = currentIndex >= 0 && currentIndex < items.size() ? currentIndex : -1;
        return new Playlist(id, activityClassName, title, description, new ArrayList<AudioItem>(items),
                index, position, playbackOrder, repeatMode);
    }

    public boolean isRunning() {
        return jobState == JobState.RUNNING;
    }

    public boolean isPaused() {
        return jobState == JobState.PAUSED;
    }

    public boolean isCancelled() {
        return jobState == JobState.CANCELLED;
    }

    public void cancelBuildTask() {
        jobState = JobState.CANCELLED;
    }
}
