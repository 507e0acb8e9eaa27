/*
 * Stand-in for the Aliyun OSS Android SDK 1.x (not served by any registry): only the members
 * utils/oss/SoundMessageTransfer and service/VoiceDownloadUploadLine call. Transfers go over plain
 * HTTP to http://<bucket>.<host id>/<key>, each request signed by the TokenGenerator the caller set,
 * and are kept by the file-storage stand-in (org.rennenix.stub.server.FileStorage).
 */
package com.alibaba.sdk.android.oss.model;

public class ResumableTaskOption {

	private int threadNum = 1;
	private int autoRetryTime = 0;

	/** Parts moved at the same time. */
	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	/** Further tries of a request that failed without an answer from the server (or with 5xx). */
	public void setAutoRetryTime(int autoRetryTime) {
		this.autoRetryTime = autoRetryTime;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public int getAutoRetryTime() {
		return autoRetryTime;
	}
}
