package app.jaltalia;

// cyclic playback progress updates
final class ProgressUpdater implements Runnable {
	
	final Audio40891 activity;
	
	ProgressUpdater(Audio40891 activityRef) {
		this.activity = activityRef;
	}

	@Override
	public final void run() {
		// player service bound
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				// fetch current playback position
				final int offset = activity.audioService.getPosition();

				// synchronize progress
				if (offset != -1) {
					activity.seekBar.setProgress(offset);
					activity.setCurrentTime(TimeFormatter.format(offset));
				} else {
					activity.seekBar.setProgress(offset);
					activity.setCurrentTime("0:00");
				}

				// The task reposts itself only while playing, so the one-second cycle stops on
				// pause until seekUpdater is posted again.
				if (activity.audioService.isPlaying()) {
					// reinitiate delayed call
					activity.seekBar.postDelayed(activity.seekUpdater, 1000);
				}
			} else {
				// no seek bar available
				activity.resetSeekBar();
			}
		}
	}
}
