/*
 * Each playOnce creates its own MediaPlayer, so calls in quick succession play over one another.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a short raw sound once and frees the player when it ends.
 */
public class SoundPlayer {
	private Context mContext;

	public SoundPlayer(Context context) {
		mContext = context;
	}

	public void playOnce(int rawResId) {
		// create gives null when the sound can't be opened; then nothing plays.
		MediaPlayer mp = MediaPlayer.create(mContext, rawResId);
		if (mp == null) {
			return;
		}
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				// playOnce keeps no reference to the player, so this is where it is released.
				player.release();
			}
		});
		mp.start();
	}
}
