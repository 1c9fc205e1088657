/*
 * Handles seek bar changes made by the user. It seeks the audio service only while the activity is
 * playing its playlist, and it updates the time label whenever a service is bound.
 */
package app.jaltalia;

import android.widget.SeekBar;

final class AudioSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    final Audio40887 activity;

    AudioSeekBarListener(final Audio40887 p)
    {
        activity = p;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        // setProgress calls made in code arrive with fromUser false and are ignored here, so code
        // updates never trigger a seek.
        if (fromUser) {
            if (activity.audioService != null) {
                if (activity.isPlayingPlaylist()) {
                    activity.audioService.seekTo(progress);
                }

                // The label changes even when no seek is made, so dragging shows the chosen time.
                activity.setCurrentTime(TimeFormatter.format(progress));
            }
        }
    }

    /**
     * Touch start and stop need no handling, because seeking happens on each progress change.
     */
    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar)
    {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar)
    {
    }
}
