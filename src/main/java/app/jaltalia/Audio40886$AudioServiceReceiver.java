/*
 * Turns the audio service's broadcasts into updates of the Audio40886 screen. State changes toggle
 * the play and pause buttons, the position ticker and the seek bar; position broadcasts move the
 * seek bar and the time label; text and error broadcasts set the track title. Nothing is done
 * unless the activity's canSeek reports that the service holds this screen's playlist, so
 * broadcasts about another playlist leave this screen untouched. The receiver reads and writes the
 * activity's package-level fields directly, and null checks guard views that are not found yet or
 * were cleared in onStop.
 */
package app.jaltalia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio40886$AudioServiceReceiver extends BroadcastReceiver {

    final Audio40886 activity;

    public Audio40886$AudioServiceReceiver(Audio40886 audio) {
        activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (activity.canSeek()) {
            if ("xq55.jaltalia.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum constant name. If the name is missing or unknown,
                // parseState returns null and the broadcast is dropped.
                String stateString = intent.getStringExtra("xq55.jaltalia.extra.STATE");
                intent.getIntExtra("xq55.jaltalia.extra.PLAYER_TYPE", 0);
                PlaybackState state = parseState(stateString);
                if (state == null) {
                    return;
                }
                switch (state) {
                    // Preparing means a track is starting. The title is taken from the service,
                    // the pause button is shown, the ticker runs, and the seek bar and time label
                    // restart at zero.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getTrackTitle());
                        }
                        activity.updatePlayPauseButtons(true);
                        // The ticker starts only once currentTimeView exists, and that view is
                        // made visible in the same step.
                        if (activity.positionTicker != null) {
                            if (activity.currentTimeView != null) {
                                activity.positionTicker.start();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar rereads the duration and position from the service, and
                        // schedules progressUpdater while the service is playing.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.positionTicker != null) {
                            if (activity.currentTimeView != null) {
                                activity.positionTicker.start();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before it is
                        // reset.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.positionTicker != null) {
                            if (activity.currentTimeView != null) {
                                activity.positionTicker.start();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clears the title when the screen shows any text other than the no-track
                        // string, so a stopped player shows no track name.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // Paused stops the ticker but leaves the seek bar and the time label where
                    // they are.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.positionTicker != null) {
                            activity.positionTicker.stop();
                        }
                        break;
                }

                // The list rows are redrawn after every handled state, so rows that show playback
                // state match the service.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("xq55.jaltalia.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing extra reads as 0 and moves the bar back to the start. The same
                    // value is formatted by TimeFormatter for the label.
                    int position = intent.getIntExtra("xq55.jaltalia.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    activity.setCurrentTime(timeString);
                }
            } else if ("xq55.jaltalia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleString = intent.getStringExtra("xq55.jaltalia.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string. A non-empty text is
                // replaced by an empty one when the service is stopped and the screen already
                // shows something other than the no-track string.
                if (titleString == null || titleString.length() == 0) {
                    titleString = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null) {
                        if (activity.audioService.getState() == PlaybackState.Stopped) {
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                titleString = "";
                            }
                        }
                    }
                }
                activity.setTrackTitle(titleString);
            } else if ("xq55.jaltalia.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here
            } else if ("xq55.jaltalia.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it is.
                String message = intent.getStringExtra("xq55.jaltalia.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Returns null for a missing or unknown name instead of letting valueOf throw.
     */
    private static PlaybackState parseState(String stateString) {
        if (stateString == null) {
            return null;
        }
        try {
            return PlaybackState.valueOf(stateString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
