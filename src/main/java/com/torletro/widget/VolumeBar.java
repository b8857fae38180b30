/*
 * Binds a SeekBar to the music stream's volume range and reports user drags to a listener as a
 * volume fraction. The thumb switches to a mute drawable at zero. The constructor sizes the bar
 * from AudioManager and installs the change listener; updateThumb can also be called directly.
 */
package com.torletro.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.torletro.powerdvd.PMA140804_01.R;

public final class VolumeBar {
	private static String TAG = "VolumeBar";

	private int muteThumbRes = R.drawable.player_seekbar_volume_thumb_mute;
	private int thumbRes = R.drawable.player_seekbar_volume_thumb;
	/**
	 * -1 matches no resource id, so the first updateThumb call always loads a drawable.
	 */
	private int currentThumbRes = -1;

	private Drawable thumbDrawable;

	private final double maxVolume;
	private boolean muted = false;

	final Activity activity;
	final SeekBar seekBar;
	private final VolumeListener listener;

	public VolumeBar(Activity activity, View volumeSeekBar, VolumeListener volumeListener) {
		this.activity = activity;
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Number of volume steps of STREAM_MUSIC, used both as the bar's maximum and as the
		// divisor.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		seekBar = (SeekBar) volumeSeekBar;
		listener = volumeListener;
		seekBar.setMax((int) maxVolume);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Programmatic progress changes are ignored, so only user drags reach the
				// listener.
				if (!fromUser)
					return;

				Log.i(TAG, "onProgressChanged: " + progress);

				// Example: a maximum of 15 and progress 6 give 0.4; progress 0 gives 0.0 and the
				// mute thumb.
				float volume = (float) ((double) progress / maxVolume); // 0.0 ~ 1.0
				bar.setProgress(progress);
				updateThumb(volume <= 0);

				if (listener != null)
					listener.onVolumeChanged(volume);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	public interface VolumeListener {
		void onVolumeChanged(float volume);
	}

	public void updateThumb(boolean mute) {
		int resid = mute ? muteThumbRes : thumbRes;

		// Loads and sets a drawable only when the choice changes, so repeated drags in the same
		// mute state do no work.
		if (currentThumbRes != resid) {
			currentThumbRes = resid;
			thumbDrawable = activity.getResources().getDrawable(resid);
			thumbDrawable.setBounds(0, 0, thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
			seekBar.setThumb(thumbDrawable);
		}
	}
}
