package org.rennenix.priv.utils.web;

import com.loopj.android.http.SyncHttpClient;

/**
 * The app's blocking HTTP client (android-async-http): each request runs on the calling thread and
 * its handler is called before the request method returns. Headers added with addHeader go on
 * every later request.
 */
public class AnSyncHttpClient extends SyncHttpClient {

	public AnSyncHttpClient() {
		super();
	}
}
