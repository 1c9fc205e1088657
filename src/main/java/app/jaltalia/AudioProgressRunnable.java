/*
 * Updates the seek bar and the current-time label from the service's playback position. While the
 * service still reports playing, it posts the activity's seekUpdater one second later, which gives
 * a polling loop that stops at the first run after playback ends. Nothing happens when no service
 * is bound.
 */
package app.jaltalia;

final class AudioProgressRunnable implements Runnable
{
    final Audio40889 activity;

    AudioProgressRunnable(final Audio40889 p)
    {
        activity = p;
    }

    @Override
    public final void run()
    {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                // Update the position of the seek bar
                final int currentPosition = activity.audioService.getPosition();
                // -1 stands for "no position". The bar is still given -1, which SeekBar clamps to
                // its minimum, and the label shows "0:00" instead of a formatted negative time.
                if (currentPosition != -1) {
                    activity.seekBar.setProgress(currentPosition);
                    activity.setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    activity.seekBar.setProgress(currentPosition);
                    activity.setCurrentTime("0:00");
                }

                // Check back progress if still playing
                if (activity.audioService.isPlaying()) {
                    // The delay is 1000 ms, so the label and the bar move in one-second steps.
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000);
                }
            } else {
                // Without a seek bar nothing is reposted, so the update loop ends here.
                activity.resetSeekBar();
            }
        }
    }
}
