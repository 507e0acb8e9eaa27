package org.rennenix.priv.utils.web;

import com.loopj.android.http.AsyncHttpClient;

/**
 * The app's asynchronous HTTP client (android-async-http): requests run on the library's worker
 * threads and answer through the handler. Headers added with addHeader go on every later request.
 */
public class AnAsyncHttpClient extends AsyncHttpClient {

	public AnAsyncHttpClient() {
		super();
	}
}
