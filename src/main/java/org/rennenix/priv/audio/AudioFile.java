/*
 * Records voice into an encrypted file. startRecord names the file from the clock, opens it and
 * runs an AudioStreamCryptedRecorder with this object's key on a new thread. stopRecord frees the
 * recorder, waits for that thread, then stores the recorder's start and stop times and the file
 * size. Until startRecord has run, the getters return a notice text, 0 or null. The key is either
 * generated at construction or supplied by the caller.
 */
package org.rennenix.priv.audio;

import android.os.Handler;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

import org.rennenix.priv.AppConfig;

//保存audiofile文件
public class AudioFile {

	/**
	 * Joined to the file name with no separator, so this path must end with one.
	 */
	String audioFilePath = AppConfig.DEFAULT_VOICE_FILE_SELF;
	String audioFileName = "";

	String key = "";
	String nonce = "";

	long audioFileLength = 0;
	long audioTimeLength = 0;
	long threadStartMark = 0;
	long threadStopMark = 0;

	Date fileDate = null;
	File audioFile = null;
	FileOutputStream file = null;
	Thread work_thread = null;
	AudioStreamCryptedRecorder recorder = null;
	Handler handler = null;

	boolean isInitiated = false;//已经初始化，检测录音文件设置的正确性
	boolean isDefaultPassword = true; //默认加密，使用设备私有密码进行加密，否则需要外部提供通讯密码

	private boolean isRecording = false;

	/**
	 * Returns the SHA-1 digest of 40 random bytes, encoded as Base64 without line breaks.
	 * The result is plain ASCII text, so it keeps every byte of the digest.
	 */
	private String generateRadomKey () {
		byte[] dig = new byte[40];
		MessageDigest md = null;

		try {
			SecureRandom random = new SecureRandom();
			random.nextBytes(dig);
			md = MessageDigest.getInstance("sha-1");
		} catch (Exception e) { e.printStackTrace();}
		return Base64.encodeToString(md.digest(dig), Base64.NO_WRAP);
	}

	/**
	 * Hashes 40 random bytes with SHA-1 as the key generator does, but turns the digest bytes into
	 * a String directly instead of Base64.
	 */
	private String generateNonceKey () {
		byte[] dig = new byte[40];
		MessageDigest md = null;

		try {
			SecureRandom random = new SecureRandom();
			random.nextBytes(dig);
			md = MessageDigest.getInstance("sha-1");
		} catch (Exception e) { e.printStackTrace();}
		return new String(md.digest(dig));
	}

	public String getNonceKey () {
		return Base64.encodeToString(nonce.getBytes(), 0);
	}

	//获取文件名称
	//@return 未初始化时返回提示信息，否则返回文件名称
	public String getAudioFileName () {
		if (!isInitiated) return "audioFile not initiated!";
		else return audioFileName;
	}

	//获取文件路径
	public String getAudioFilePath () {
		if (!isInitiated) return "audioFile not initiated!";
		else return audioFilePath;
	}

	//获取文件全名 = 路径+名称
	public String getAudioFileFullPath () {
		if (!isInitiated) return "audioFile not initiated!";
		else return audioFilePath + audioFileName;
	}

	//获取文件对象
	public File getFile () {
		if (!isInitiated) return null;
		else {
			audioFile = new File(audioFilePath + audioFileName);
			return audioFile;
		}
	}

	//获取文件大小
	public long length () {
		if (!isInitiated) return 0;
		else return audioFileLength;
	}

	//获取录音时长
	public long getTimeLenth () {
		if (!isInitiated) return 0;
		else {
			// Computed on each call. Before stopRecord both marks are 0, so it gives 0; marks 1000
			// and 4500 give 3500.
			audioTimeLength = threadStopMark - threadStartMark;
			return audioTimeLength;
		}
	}

	//获取密钥
	public String getKey () {
		return key;
	}

	//获取被保存的密钥
	public String getKeyBase64 () {
		return Base64.encodeToString(key.getBytes(), 0);
	}

	public AudioFile(Handler handler) {
		key = generateRadomKey();
		nonce = generateNonceKey();
		isDefaultPassword = true;
		this.handler = handler;
	}

	/**
	 * A caller-supplied key clears the default-password flag; no nonce is generated on this path.
	 */
	public AudioFile(String key, Handler handler) {
		this.key = key;
		isDefaultPassword = false;
		this.handler = handler;
	}

	//开始录音
	//流程：建立目录与文件对象，启动加密录音线程
	public void startRecord (boolean dispose) {
		fileDate = new Date();
		// The name comes from the millisecond clock. Two starts in the same millisecond get the
		// same name, and the second stream overwrites the first file.
		audioFileName = String.valueOf(System.currentTimeMillis()) + ".pvoc";
		audioFile = new File(audioFilePath);
		// Set before the stream is opened, so if opening fails the getters still report a name and
		// path.
		isInitiated = true;
		if (!audioFile.exists()) audioFile.mkdirs();
		try {
			file = new FileOutputStream(audioFilePath + audioFileName);
			recorder = new AudioStreamCryptedRecorder(file, key, AudioConfig.DEFAULT_SAMPLE_RATE, handler, dispose);
			work_thread = new Thread(recorder);
			work_thread.start();
			isRecording = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//停止录音，等待录音线程结束并记录时长与文件大小
	public void stopRecord () {
		// The recorder is freed before join so its thread can end. The times are read after join
		// so they are final.
		try {
			recorder.free();
			isRecording = false;
			work_thread.join();
			threadStartMark = recorder.getStartTime();
			threadStopMark = recorder.getStopTime();
			audioFileLength = (new File(getAudioFileFullPath())).length() ;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isRecording () {
		return isRecording;
	}
}
