/*
 * Stand-in for the Aliyun OSS Android SDK 1.x (not served by any registry): only the members
 * utils/oss/SoundMessageTransfer and service/VoiceDownloadUploadLine call. Transfers go over plain
 * HTTP to http://<bucket>.<host id>/<key>, each request signed by the TokenGenerator the caller set,
 * and are kept by the file-storage stand-in (org.rennenix.stub.server.FileStorage).
 */
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.TokenGenerator;

public class OSSBucket {

	final String name;
	volatile String hostId;
	final TokenGenerator tokenGenerator;
	volatile AccessControlList acl;
	final ClientConfiguration configuration;

	public OSSBucket(String name, String hostId, TokenGenerator tokenGenerator, AccessControlList acl,
			ClientConfiguration configuration) {
		this.name = name;
		this.hostId = hostId;
		this.tokenGenerator = tokenGenerator;
		this.acl = acl;
		this.configuration = configuration;
	}

	public void setBucketHostId(String hostId) {
		this.hostId = hostId;
	}

	/** Kept with the bucket; the storage stand-in checks signatures, not ACLs. */
	public void setBucketACL(AccessControlList acl) {
		this.acl = acl;
	}
}
