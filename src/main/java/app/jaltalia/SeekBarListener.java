/*
 * Turns user drags of the Audio40886 seek bar into seeks on the playback service and updates the
 * time label to match.
 */
package app.jaltalia;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio40886 activity;

    SeekBarListener(Audio40886 audio40886) {
        activity = audio40886;
    }

    @Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // Changes made from code, such as the progress runnable's setProgress, arrive with flag
        // false and are ignored.
        if (flag && activity.audioService != null) {
            if (activity.canSeek())
                activity.audioService.seekTo(i);
            // The label follows the drag even when canSeek refuses the seek.
            activity.setCurrentTime(TimeFormatter.format(i));
        }
    }

    @Override
	public final void onStartTrackingTouch(SeekBar seekbar) {}

    @Override
	public final void onStopTrackingTouch(SeekBar seekbar) {}
}
