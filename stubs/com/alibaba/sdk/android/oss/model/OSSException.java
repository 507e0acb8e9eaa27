/*
 * Stand-in for the Aliyun OSS Android SDK 1.x (not served by any registry): only the members
 * utils/oss/SoundMessageTransfer and service/VoiceDownloadUploadLine call. Transfers go over plain
 * HTTP to http://<bucket>.<host id>/<key>, each request signed by the TokenGenerator the caller set,
 * and are kept by the file-storage stand-in (org.rennenix.stub.server.FileStorage).
 */
package com.alibaba.sdk.android.oss.model;

public class OSSException extends Exception {

	private final OSSResponseInfo ossRespInfo;

	/** A failure the server answered. */
	public OSSException(OSSResponseInfo info) {
		super(info.getStatusCode() + " " + info.getMessage());
		ossRespInfo = info;
	}

	/** A failure without an answer (network, local file). */
	public OSSException(Throwable cause) {
		super(cause);
		ossRespInfo = null;
	}

	/** null when the server gave no answer. */
	public OSSResponseInfo getOssRespInfo() {
		return ossRespInfo;
	}
}
