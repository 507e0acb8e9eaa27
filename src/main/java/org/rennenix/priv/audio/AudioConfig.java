/*
 * Shared audio defaults. These are mutable statics, so changing DEFAULT_SAMPLE_RATE changes every
 * config made later and the rate AudioFile records at.
 */
package org.rennenix.priv.audio;

import android.media.AudioFormat;

public class AudioConfig {
	public static int SAMPLE_RATE_IN_Hz_44100 = 44100;
	public static int SAMPLE_RATE_IN_Hz_8000 = 8000;
	public static int DEFAULT_SAMPLE_RATE = SAMPLE_RATE_IN_Hz_8000;
	public static int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	public static int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	public static int DEFAULT_STREAM_TYPE = android.media.AudioManager.STREAM_VOICE_CALL;
}
