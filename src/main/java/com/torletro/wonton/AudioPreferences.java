package com.torletro.wonton;

import android.app.Activity;
import android.content.Context;

/**
 * Singleton store for audio settings in the "CLAudioPreferences" file.
 */
public final class AudioPreferences extends PrefsStore {
	
	private static AudioPreferences instance = null;
	
	
	private AudioPreferences(Activity activity) {
		super(activity, "CLAudioPreferences");	
	}
	
	private AudioPreferences(Context context) {
		super(context, "CLAudioPreferences");
	}
	
	/**
	 * Get the audio preference instance.
	 * @param activity The activity object.
	 * @return The audio preference instance.
	 */
	public synchronized static AudioPreferences getInstance(Activity activity) {
		// Both overloads share one instance, so the first caller's activity or context is kept for
		// the life of the process.
		if (instance == null) {
			instance = new AudioPreferences(activity);
		}
		return instance;
	}

    /**
     * Get the audio preference instance.
     * @param context The context object.
     * @return The audio preference instance.
     */
    public synchronized static AudioPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPreferences(context);
        }
        return instance;
    }
	
	private final static String _EQUALIZER = "_EQUALIZER"; 
	public final void saveEuqalizerSetting(int preset) {
		putInt(_EQUALIZER, preset);
	}
	
	/**
	 * Only the upper bound is checked, so a stored negative value is returned as is. Example: with
	 * 10 presets, a stored 10 returns 0.
	 */
	public final int getEuqalizerSetting() {
		int preset = getInt(_EQUALIZER, 0);

		// If the preset is not in the range of pre-defined ones, set it to default.
		if (preset >= com.torletro.player.EqualizerPresets.getPresetCount())
			return 0;

		return preset;
	}
}
