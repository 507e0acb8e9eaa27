/*
 * Stand-in for the Aliyun OSS Android SDK 1.x (not served by any registry): only the members
 * utils/oss/SoundMessageTransfer and service/VoiceDownloadUploadLine call. Transfers go over plain
 * HTTP to http://<bucket>.<host id>/<key>, each request signed by the TokenGenerator the caller set,
 * and are kept by the file-storage stand-in (org.rennenix.stub.server.FileStorage).
 */
package com.alibaba.sdk.android.oss.storage;

import java.util.concurrent.Future;

/** The handle of a transfer running in the background. */
public class TaskHandler {

	final Future<?> future;

	TaskHandler(Future<?> future) {
		this.future = future;
	}
}
