/*
 * Activity base with a custom title bar: its back button, title and main-title views are looked up
 * on the first call to any setter, and the back button either calls the registered Listener or
 * finishes the activity.
 */
package org.rennenix.priv.ui.base;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.rennenix.priv.R;

public class BaseCustomBarActivity extends SherlockFragmentActivity {
	private RelativeLayout back;
	private TextView title;
	private TextView mainTitle;
	private Listener listener;

	protected void setBackEnabled(boolean yes) {
		// Only back is tested, but initBack assigns all three views together, so one null check
		// covers all setters.
		if (back == null) {
			initBack();
		}
		if (yes) {
			back.setVisibility(View.VISIBLE);
		} else {
			back.setVisibility(View.GONE);
		}
	}

	/**
	 * This String overload is the one chosen for String arguments, ahead of
	 * Activity.setTitle(CharSequence).
	 */
	protected void setTitle(String title) {
		if (back == null) {
			initBack();
		}
		this.title.setText(title);
	}

	protected void setMainTitle(String mainTitle) {
		if (back == null) {
			initBack();
		}
		// Setting text also makes the main title visible; nothing in this class hides it again.
		this.mainTitle.setVisibility(View.VISIBLE);
		this.mainTitle.setText(mainTitle);
	}

	/**
	 * The layout holding these ids must already be set with setContentView, or findViewById
	 * returns null and the setter throws.
	 */
	private void initBack() {
		back = (RelativeLayout) findViewById(R.id.priv_custom_bar_back);
		title = (TextView) findViewById(R.id.priv_custom_bar_content);
		mainTitle = (TextView) findViewById(R.id.main_title);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The listener is read at click time, so setListener works whether it is called
				// before or after the views are initialised.
				if (listener != null) {
					listener.clickBack();
				} else {
					finish();
				}
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public interface Listener {
		//点击返回键事件的接口
		void clickBack();
	}
}
