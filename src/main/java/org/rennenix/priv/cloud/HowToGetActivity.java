/*
 * Shows a static help screen built from the how_to_get layout, with the custom bar's back control
 * enabled and the main title taken from the how_to_get string.
 */
package org.rennenix.priv.cloud;

import android.os.Bundle;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;

/**
 * Explains where a manager gets the server's registration code.
 */
public class HowToGetActivity extends BaseCustomBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.how_to_get);
		setBackEnabled(true);
		setMainTitle(getString(R.string.how_to_get));
		setTitle("返回");
	}
}
