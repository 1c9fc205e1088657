/*
 * User drags on this seek bar seek the activity's audio service to the new progress and update the
 * shown time. Changes set by code are ignored because fromUser is false.
 */
package app.jaltalia;

import android.widget.SeekBar;

final class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	final Audio40891 activity;
	
	VolumeSeekListener(Audio40891 activityRef) {
		this.activity = activityRef;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// update the elapsed time view
		if (fromUser && activity.audioService != null) {
			// scrub the current track
			if (activity.isPlaylistActive()) {
				// Seeks only while the activity's playlist is active; otherwise only the time
				// label follows the drag.
				activity.audioService.seekTo(progress);
			}
			activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
