package org.rennenix.priv.wizards.utils;

import android.webkit.WebView;

/**
 * Base of the helpers that set up the web view of an account-creation page for the platform.
 */
public abstract class AccountCreationWebviewHelper {

	/** Sets whether the page may load over TLS connections that fail validation. */
	public abstract void setSSLNoSecure(WebView webView);

	/** Sets whether the page may follow redirects inside the web view. */
	public abstract void setAllowRedirect(WebView webView);
}
