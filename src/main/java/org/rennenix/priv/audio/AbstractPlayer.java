/*
 * Base class for players that hold an AudioTrack, its playback settings and a Speex codec, which
 * subclasses create and release. The setters here write straight into m_playConfig. A subclass
 * must assign it before they are called. Changes reach only an AudioTrack built after them.
 */
package org.rennenix.priv.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.rennenix.codec.Speex;

public abstract class AbstractPlayer {
	/**
	 * Sent as arg1 of a handler message to mark the end of playback, instead of a progress
	 * percentage.
	 */
	public static int MARK_STOP = 90000000;
	protected Context context = null;
	protected AudioPlayConfig m_playConfig = null; // 存储播放配置
	protected AudioTrack m_AudioTrack = null; // Track
	protected AudioManager audioManager = null;//音量控制器

	protected ByteBuffer m_Buffer = null; //播放buff
	protected ShortBuffer s_buffer = null;

	protected Speex coedecSpeex = null; //编解码器

	public AbstractPlayer (Context context) {
		this.context = context;
	}

	public abstract void free();

	/**
	 * 改变播放配置
	 */
	public void changeConfig (int streamType, int audioSource, int sampleRateInHz, int channelConfig, int audioFormat,
                              int PlayMode, boolean gzipCompress) {
		m_playConfig.changeConfig(streamType, audioSource, sampleRateInHz, channelConfig, audioFormat, PlayMode, gzipCompress);
	}

	public void changeSampleRate (int sampleRateInHz, boolean gzipCompress) {
		m_playConfig.sampleRateInHz = sampleRateInHz;
		m_playConfig.gzipCompress = gzipCompress;
	}

}
