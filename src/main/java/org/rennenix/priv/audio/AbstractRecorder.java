/*
 * Base class for recorders holding an AudioRecord and its AudioRecordConfig; the setters write
 * straight into m_recConfig, so a subclass must assign it before calling them.
 */
package org.rennenix.priv.audio;

import android.media.AudioRecord;

/**
 * 录音类对象
 */
public abstract class AbstractRecorder {

	protected AudioRecordConfig m_recConfig = null;
	protected AudioRecord m_AudioRec = null;

	public abstract void free ();

	public void changeConfig (int audioSource, int sampleRateInHz, int channelConfig, int audioFormat,
                              boolean gzipCompress) {
		m_recConfig.changeConfig(audioSource, sampleRateInHz, channelConfig, audioFormat, gzipCompress);
	}

	public void changeSampleRate (int sampleRateInHz, boolean gzipCompress) {
		m_recConfig.sampleRateInHz = sampleRateInHz;
		m_recConfig.gzipCompress = gzipCompress;
	}
}
