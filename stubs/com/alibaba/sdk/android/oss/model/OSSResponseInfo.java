/*
 * Stand-in for the Aliyun OSS Android SDK 1.x (not served by any registry): only the members
 * utils/oss/SoundMessageTransfer and service/VoiceDownloadUploadLine call. Transfers go over plain
 * HTTP to http://<bucket>.<host id>/<key>, each request signed by the TokenGenerator the caller set,
 * and are kept by the file-storage stand-in (org.rennenix.stub.server.FileStorage).
 */
package com.alibaba.sdk.android.oss.model;

/** The server's answer to a failed request: HTTP status and the Message of its error body. */
public class OSSResponseInfo {

	private final int statusCode;
	private final String message;

	public OSSResponseInfo(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}
}
