/*
 * Overrides both WebView setup hooks with empty bodies, so for this subclass those calls leave the
 * WebView unchanged.
 */
package org.rennenix.priv.wizards.utils;

import android.webkit.WebView;

public class AccountCreationWebviewHelper3 extends AccountCreationWebviewHelper {
	public AccountCreationWebviewHelper3() {
		super();
	}

	@Override
	public void setSSLNoSecure(WebView webView) {
	}

	@Override
	public void setAllowRedirect(WebView webView) {
	};
}
