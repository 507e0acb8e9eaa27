package org.rennenix.priv.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * Key-press feedback for a dial pad: a short DTMF tone, only while the ringer is in normal mode,
 * and a short vibration when haptic feedback is on in the system settings. resume() reads those
 * settings and takes a tone generator; pause() gives it back.
 */
public class DialingFeedback {

	private static final String TAG = DialingFeedback.class.getSimpleName();
	private static final int TONE_LENGTH_MS = 150;
	private static final int TONE_RELATIVE_VOLUME = 80;
	private static final long VIBRATE_LENGTH_MS = 30;

	private final Context context;
	private final int toneStream;
	private final Object toneGeneratorLock = new Object();
	private ToneGenerator toneGenerator;
	private boolean dialPressTone = false;
	private boolean dialPressVibrate = false;

	/** inCall plays the tones on the call stream, otherwise on the DTMF stream. */
	public DialingFeedback(Context context, boolean inCall) {
		this.context = context;
		this.toneStream = inCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_DTMF;
	}

	public void resume() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		dialPressTone = audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
		dialPressVibrate = Settings.System.getInt(context.getContentResolver(),
				Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
		if (dialPressTone) {
			synchronized (toneGeneratorLock) {
				if (toneGenerator == null) {
					try {
						toneGenerator = new ToneGenerator(toneStream, TONE_RELATIVE_VOLUME);
					} catch (RuntimeException e) {
						Log.w(TAG, "no tone generator: " + e.getMessage());
						toneGenerator = null;
					}
				}
			}
		}
	}

	public void pause() {
		synchronized (toneGeneratorLock) {
			if (toneGenerator != null) {
				toneGenerator.release();
				toneGenerator = null;
			}
		}
	}

	/** tone is a ToneGenerator tone, e.g. ToneGenerator.TONE_DTMF_1. */
	public void giveFeedback(int tone) {
		if (dialPressTone) {
			synchronized (toneGeneratorLock) {
				if (toneGenerator != null) {
					toneGenerator.startTone(tone, TONE_LENGTH_MS);
				}
			}
		}
		if (dialPressVibrate) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				vibrator.vibrate(VIBRATE_LENGTH_MS);
			}
		}
	}
}
