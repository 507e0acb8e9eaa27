/*
 * Mutable recording settings that default to microphone input, mono 16-bit PCM and AudioConfig's
 * default rate. changeConfig overwrites all five fields, while changeSampleRate in
 * AbstractRecorder writes two of them.
 */
package org.rennenix.priv.audio;

import android.media.MediaRecorder;

/**
 * 录音配置文件
 */
public class AudioRecordConfig {
	public static int FRAME_SIZE = 160;
	public boolean gzipCompress = false; //是否压缩录音文件
	
	public int audioSource = MediaRecorder.AudioSource.MIC;
	public int channelConfig = AudioConfig.DEFAULT_CHANNEL_CONFIG;
	public int audioFormat = AudioConfig.DEFAULT_AUDIO_FORMAT;
	public int sampleRateInHz = AudioConfig.DEFAULT_SAMPLE_RATE;
	
	public AudioRecordConfig () {
		gzipCompress = false;
	}
	
	/**
	 * 改变录音配置
	 */
	public void changeConfig (int audioSource, int sampleRateInHz, int channelConfig, int audioFormat,
                              boolean gzipCompress) {
		this.audioSource = audioSource;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.sampleRateInHz = sampleRateInHz;
		this.gzipCompress = gzipCompress;
	}
}
