/*
 * Mutable playback settings that AudioStreamCryptedPlayer reads once when it builds its
 * AudioTrack. The change methods only overwrite fields, so an existing track keeps its settings.
 * Defaults come from AudioConfig, except the channel, which uses CHANNEL_CONFIGURATION_MONO rather
 * than AudioConfig's CHANNEL_IN_MONO.
 */
package org.rennenix.priv.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * 播放器配置文件
 */
public class AudioPlayConfig {

	public static int FRAME_SIZE = 160;
	public boolean gzipCompress = false; //是否压缩录音文件

	public int streamType = AudioConfig.DEFAULT_STREAM_TYPE;
	public int audioSource = 4;
	public int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public int audioFormat = AudioConfig.DEFAULT_AUDIO_FORMAT;
	public int sampleRateInHz = AudioConfig.DEFAULT_SAMPLE_RATE;
	/**
	 * Passed to the AudioTrack constructor as its mode; changeConfig sets it from PlayMode.
	 */
	public int playName = AudioTrack.MODE_STREAM;    //STREAM流的模式,一般用于比较大的声音数据,static模式一般用于比较小的声音缓存数据
	
	public AudioPlayConfig() {
		gzipCompress = false;
	}
	
	public void changeVoiceType(int streamType) {
		this.streamType = streamType;
	}
	
	public void changeVoiceTypeVOICECALL() {
		this.streamType = android.media.AudioManager.STREAM_VOICE_CALL;
	}
	
	public void changeVoiceTypeMUSIC() {
		this.streamType = android.media.AudioManager.STREAM_MUSIC;
	}

	/**
	 * 改变播放录音配置
	 */
	public void changeConfig (int streamType, int audioSource, int sampleRateInHz, int channelConfig, int audioFormat,
                              int PlayMode, boolean gzipCompress) {
		this.streamType = streamType;
		this.audioSource = audioSource;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		this.sampleRateInHz = sampleRateInHz;
		this.playName = PlayMode;
		this.gzipCompress = gzipCompress;
	}
}
