package org.rennenix.priv.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The home activity the SIP service is given as its outgoing activity. Opening it goes through
 * the launcher screen, which shows the main screen when a login is stored and the sign-in
 * otherwise. It also holds the interfaces the home pages implement.
 */
public class PrivHome extends Activity {

	public interface OnKeyDownListener {
		/** true when the page handled the back key itself. */
		boolean onFragmentKeyDown();
	}

	public interface ViewPagerVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}

	public interface OnCallLogListFragmentTouch {
		void OnCallLogListFragmentTouch();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = new Intent(this, Welcome.class);
		startActivity(it);
		finish();
	}
}
