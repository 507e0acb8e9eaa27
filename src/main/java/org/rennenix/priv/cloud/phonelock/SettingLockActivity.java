/*
 * Hosts the lock setup screen and fills its container with either the pattern fragment or the
 * digital lock fragment. The choice comes from the SETTING_INTENT extra, and a pattern lock is
 * used when the extra is empty or missing. An underlined link swaps between the two fragments,
 * which both receive the activity's intent extras. Key presses and state saving are forwarded to
 * whichever fragment has registered itself through setActivityFunction.
 */
package org.rennenix.priv.cloud.phonelock;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.rennenix.priv.R;

/**
 * 手机锁设置Activity
 */
public class SettingLockActivity extends SherlockFragmentActivity implements
		View.OnClickListener {
	private String TAG = SettingLockActivity.class.getSimpleName();
	/**
	 * 设置手势密码界面(分开引导或设置时的监听参数) 以,把手势界面当做系统设置看待
	 */
	public static final String GO_ACTIVITY = "GO_ACTIVITY";
	public static final String GO_ACTIVITY__PSD_SETTING = "go_activity__psd_setting";
	public static final String GO_ACTIVITY_AFTER_WECOME = "go_activity_after_wecome";

	/*
	 * SETTING_INTENT判断设置界面调用哪个fragment (预备 数字锁和图案锁的fragment)
	 */
	public static final String SETTING_INTENT = "setting_intent";
	// 数字密码设置fragment标识参数
	public static final String SETTING_INTENT_DIGITAL_LOCK = "setting_intent_digital_lock";
	// 图案密码设置fragment标识参数
	public static final String SETTING_INTENT_LOCK_PATTERN = "setting_intent_lock_pattern";

	/* fragment transation */
	FragmentManager fm = getFragmentManager();
	FragmentTransaction transaction = fm.beginTransaction();

	/* fragment do something */
	LockPatternSettingFragment lockPatternSettingFragment;
	DigitalLockSettingFragment digitalLockSettingFragment;

	private Bundle bundle;
	private String settingType = "";
	private TextView changeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockpattern_setting_activity);
		settingType = getIntent().getStringExtra(SETTING_INTENT);
		initView();
	}

	private void initView() {
		changeBtn = (TextView) findViewById(R.id.change_setting_mode);
		changeBtn.setOnClickListener(this);
		// Both fragments receive the same extras, so the GO_ACTIVITY value is kept when the user
		// switches modes.
		bundle = getIntent().getExtras();
		lockPatternSettingFragment = new LockPatternSettingFragment();
		digitalLockSettingFragment = new DigitalLockSettingFragment();
		if (TextUtils.isEmpty(settingType)
				|| settingType.equals(SETTING_INTENT_LOCK_PATTERN)) {// 默认图案锁
			lockPatternSettingFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.lockpatter_setting, lockPatternSettingFragment)
					.commit();
			changeBtn.setText(Html.fromHtml("<u>"
					+ getString(R.string.change_setting_digitallock) + "</u>"));
		} else {// 数字锁
			digitalLockSettingFragment.setArguments(bundle);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.lockpatter_setting,
							digitalLockSettingFragment).commit();
			changeBtn.setText(Html.fromHtml("<u>"
					+ getString(R.string.change_setting_lockpattern)));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.change_setting_mode) {
			// The current mode is read from the link's text. Html.fromHtml removes the underline
			// tags, so the plain text is compared with the two string resources; any other text
			// does nothing.
			String nowText = changeBtn.getText().toString();
			String lockpattern = getString(R.string.change_setting_lockpattern);
			String digitallock = getString(R.string.change_setting_digitallock);
			if (nowText.equals(digitallock)) {
				changeBtn.setText(Html.fromHtml("<u>" + lockpattern + "</u>"));
				digitalLockSettingFragment.setArguments(bundle);
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.lockpatter_setting,
								digitalLockSettingFragment).commit();
			} else if (nowText.equals(lockpattern)) {
				changeBtn.setText(Html.fromHtml("<u>" + digitallock + "</u>"));
				lockPatternSettingFragment.setArguments(bundle);
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.lockpatter_setting,
								lockPatternSettingFragment).commit();
			}
		}
	}

	/**
	 * Set by the fragment in its initView; after a swap it still points to the last fragment that
	 * registered.
	 */
	ActivityFunction activityFunction = null;

	public void setActivityFunction(ActivityFunction activityFunction) {
		this.activityFunction = activityFunction;
	}

	public interface ActivityFunction {
		public boolean onKeyDown(int keyCode, KeyEvent event);

		public void onSaveInstanceState(Bundle outState,
				PersistableBundle outPersistentState);
	}

	/**
	 * Activity 回调函数 ; 只有当activityFunction不为空时才有代理函数
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false when no fragment has registered.
		return activityFunction != null ? activityFunction.onKeyDown(keyCode,
				event) : false;
	}

	/**
	 * Activity回调函数
	 */
	@Override
	public void onSaveInstanceState(Bundle outState,
			PersistableBundle outPersistentState) {
		// The fragment writes its stage and pattern into outState before the superclass saves it.
		if (activityFunction != null)
			activityFunction.onSaveInstanceState(outState, outPersistentState);
		super.onSaveInstanceState(outState, outPersistentState);
	}

	protected void showSettingSuccess() {
		// Builds a toast from a custom layout and centers it on screen instead of using a plain
		// text toast.
		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		View view = getLayoutInflater()
				.inflate(R.layout.toast_setting_success, null);
		toast.setView(view);
		toast.show();
	}

}
