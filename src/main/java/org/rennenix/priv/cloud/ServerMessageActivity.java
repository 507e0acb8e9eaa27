/*
 * Shows the server information screen with a back button, a fixed configuration title and the
 * stored server name as its main title. findView has an empty body, so the inflated layout is
 * shown unchanged.
 */
package org.rennenix.priv.cloud;

import android.os.Bundle;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.utils.PrivSPUtils;

public class ServerMessageActivity extends BaseCustomBarActivity {
	private String TAG = ServerMessageActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_message);
		setBackEnabled(true);
		setTitle(getString(R.string.server_config_about_mf));
		setMainTitle(PrivSPUtils.getInstance(this).getServerName());
		findView();
	}

	private void findView() {

	}
}
