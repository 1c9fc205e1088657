/*
 * Copies the playback service's position into the Audio40886 seek bar and time label. It reposts
 * progressUpdater after 1000 ms while the service is playing, so the updates stop once playback
 * stops.
 */
package app.jaltalia;

final class ProgressRunnable implements Runnable {

    final Audio40886 activity;

    ProgressRunnable(Audio40886 audio40886) {
        activity = audio40886;
    }

    @Override
	public final void run() {
        if (activity.audioService != null)
            if (activity.seekBar != null) {
                int i = activity.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows "0:00"
                // instead of a formatted time.
                if (i != -1) {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime(TimeFormatter.format(i));
                } else {
                    activity.seekBar.setProgress(i);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    // refresh again in a second while playing
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar the static seek-bar reset runs instead; without a service
                // nothing happens at all.
                Audio40886.resetSeekBar();
            }
    }
}
