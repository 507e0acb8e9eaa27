/*
 * Shows the entry screen with login, registration and the manager path; each choice starts its
 * activity and finishes this one. Creating the screen also writes three preferences: app already
 * used, online notifications on, and server manager off. The back key sends the whole task to the
 * background instead of closing it, and RegisterActivity returns here by starting it anew.
 */
package org.rennenix.priv.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.web.UIHelper;

/**
 * 登录或者注册页面
 * 
 */
public class SelLoginOrRegisterActivity extends SherlockFragmentActivity
		implements View.OnClickListener {

	private static final String TAG = SelLoginOrRegisterActivity.class
			.getSimpleName();

	WaitDialog _waitDialog;

	private View btnImManager;
	private TextView btnLogin;
	private TextView btnRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_or_register_page);

		initView();
		
		//已经使用过了
		PrivSPUtils.getInstance(this).setPrivAleadyUsed(true);
		//使用在线推送
		PrivSPUtils.getInstance(this).setUseOnlineNotification(true);
		PrivSPUtils.getInstance(this).setIsServerManager(false);
		
	}

	private void initView() {
		btnImManager = (View) this.findViewById(R.id.ll_i_am_manager);

		btnLogin = (TextView) this.findViewById(R.id.login);
		btnRegister = (TextView) this.findViewById(R.id.register);

		btnImManager.setOnClickListener(this);

		btnLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}

	/**
	 * The dialog is created once as non-cancelable and is reused with new text on later calls.
	 */
	private void showWaitDialog(String text) {

		if (_waitDialog == null) {
			_waitDialog = DialogHelper.getWaitDialog(this, text);

			_waitDialog.setCancelable(false);
			_waitDialog.setMessage(text);
		} else {
			_waitDialog.setMessage(text);
		}

		_waitDialog.show();
	}

	private void hideWaitDialog() {
		if (_waitDialog != null) {
			_waitDialog.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While a wait dialog is showing, back does not move the task to the background.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (_waitDialog == null || !_waitDialog.isShowing()) {
				moveTaskToBack(true);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/*
	 * 监听返回键
	 */
	@Override
	public void onBackPressed() {
		// The task goes to the background; the default back handling runs only if it cannot.
		if (!moveTaskToBack(true)) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {

		// Each target opens with the left-push animation, and this activity finishes so it is not
		// left underneath.
		switch (v.getId()) {
		case R.id.login:
			UIHelper.startActivity(this, LoginActivity.class, null);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();
			break;

		case R.id.register:
			UIHelper.startActivity(this, RegisterActivity.class, null);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();
			break;

		case R.id.ll_i_am_manager:
			UIHelper.startActivity(this, IamManagerActivity.class, null);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();
			break;

		default:
			break;
		}
	}
}
