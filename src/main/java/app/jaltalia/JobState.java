/*
 * A single enum of the five states a job can be in.
 */
package app.jaltalia;

// State of a PlaylistSerializer or PlaylistBuilder job; PAUSED means not started yet
public enum JobState {
    PAUSED, RUNNING, FINISHED, FAILED, CANCELLED
}
