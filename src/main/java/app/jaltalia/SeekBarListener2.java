/*
 * Turns user drags on the seek bar into seeks on the player's audio service and updates the shown
 * time. Progress set by code is ignored because fromUser is false.
 */
package app.jaltalia;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
	
	final Audio40889 player;

	SeekBarListener2(Audio40889 playerRef) {
		this.player = playerRef;
	}

	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// update the elapsed time view
		if (fromUser && this.player.audioService != null) {
			// scrub the current track
			if (this.player.isPlaylistActive()) {
				// Seeks only while this playlist is active; the time label moves either way.
				player.audioService.seekTo(progress);
			}
			player.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
