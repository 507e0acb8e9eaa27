/*
 * Hosts the unlock check screen. It chooses the pattern or the digital check fragment from the
 * CHECK_INTENT extra, hands that fragment the launching intent's extras, and offers a
 * forgot-password link that passes the same check type on to ForgetLockActivity. The shown
 * fragment registers itself through setActivityFunction, so key presses and saved-state calls
 * reach it instead of being handled here.
 */
package org.rennenix.priv.cloud.phonelock;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.rennenix.priv.R;

public class CheckLockActivity extends SherlockFragmentActivity implements
		View.OnClickListener {

	private String TAG = CheckLockActivity.class.getSimpleName();

	TextView forgetPsd;
	FragmentManager fm = getFragmentManager();
	FragmentTransaction transaction = fm.beginTransaction();

	/**
	 * Check type read from the launching intent. It is null when the extra is absent, which
	 * initView treats the same as an empty value.
	 */
	private String checkType = "";

	public static final String CHECK_INTENT = "check_intent";

	public static final String CHECK_INTENT_LOCK_PATTERN = "check_intent_lock_pattern";
	public static final String CHECK_INTENT_DIGITAL_LOCK = "check_intent_digital_lock";

	/**
	 * 校验成功后要打开的界面
	 */
	public static final String GO_ACTIVITY = "go_activity";
	public static final String GO_ACTIVITY_SERVER_MANAGER = "go_activity_server_manager";
	public static final String GO_ACTIVITY_PSD_RESET = "go_activity_psd_reset";

	CheckDigitalFragment checkDigitalFragment;
	CheckLockPatternFragment checkLockPatternFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockpattern_check_activity);

		checkType = getIntent().getStringExtra(CHECK_INTENT);
		initView();
	}

	private void initView() {

		// An empty or missing type falls back to the pattern check. Any other non-empty value, not
		// only CHECK_INTENT_DIGITAL_LOCK, selects the digital check.
		if (TextUtils.isEmpty(checkType)
				|| checkType.equals(CHECK_INTENT_LOCK_PATTERN)) {
			checkLockPatternFragment = new CheckLockPatternFragment();
			// The fragment reads GO_ACTIVITY from these arguments to decide which screen to open
			// after a correct check.
			checkLockPatternFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.lockpatter_check, checkLockPatternFragment)
					.commit();
		} else {
			checkDigitalFragment = new CheckDigitalFragment();
			checkDigitalFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.lockpatter_check, checkDigitalFragment)
					.commit();
		}

		forgetPsd = (TextView) findViewById(R.id.tv_forget_psd);
		forgetPsd.setText(Html.fromHtml("<u>" + getString(R.string.forget_password)
				+ "</u>"));
		forgetPsd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_forget_psd:
			Intent intent = new Intent(CheckLockActivity.this,
					ForgetLockActivity.class);
			// The current check type is forwarded so the reset screen matches the lock in use.
			// This activity then finishes, so back does not return to it.
			intent.putExtra(CHECK_INTENT, checkType);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Lets the active check fragment handle key events and saved state in place of the activity.
	 */
	public interface ActivityFunction {

		boolean onKeyDown(int keyCode, KeyEvent event);

		void onSaveInstanceState(Bundle outState,
				PersistableBundle outPersistentState);
	}

	public void setActivityFunction(ActivityFunction activityFunction) {
		this.activityFunction = activityFunction;
	}

	ActivityFunction activityFunction = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a registered delegate, the key is reported as not handled.
		if (activityFunction != null) {
			return activityFunction.onKeyDown(keyCode, event);
		} else {
			return false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState,
			PersistableBundle outPersistentState) {
		if (activityFunction != null) {
			activityFunction.onSaveInstanceState(outState, outPersistentState);
		}
		// The delegate runs before the framework saves the activity state.
		super.onSaveInstanceState(outState, outPersistentState);
	}

}
