/*
 * Stand-in for the Aliyun OSS Android SDK 1.x (not served by any registry): only the members
 * utils/oss/SoundMessageTransfer and service/VoiceDownloadUploadLine call. Transfers go over plain
 * HTTP to http://<bucket>.<host id>/<key>, each request signed by the TokenGenerator the caller set,
 * and are kept by the file-storage stand-in (org.rennenix.stub.server.FileStorage).
 */
package com.alibaba.sdk.android.oss.model;

public class ClientConfiguration {

	private int connectTimeout = 15 * 1000;
	private int socketTimeout = 15 * 1000;
	private int maxConnections = 50;

	public void setConnectTimeout(int millis) {
		connectTimeout = millis;
	}

	public void setSocketTimeout(int millis) {
		socketTimeout = millis;
	}

	public void setMaxConnections(int max) {
		maxConnections = max;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public int getMaxConnections() {
		return maxConnections;
	}
}
