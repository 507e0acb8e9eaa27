/*
 * Runs a phone registration in three steps: checking an invite code, requesting an SMS identity
 * code for the phone number, then submitting all three values. Clicks call LoginProcessManager,
 * and its results come back as Messages on the handler passed to it, which then enable or disable
 * buttons and fields for the next step. The getIdentitying flag is set and cleared by countdown
 * messages and gates the final submit. An SMS receiver registered in onCreate and unregistered in
 * onDestroy can fill the identity code field. Text watchers format the phone number with spaces
 * and cap each field's length.
 */
package org.rennenix.priv.ui;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.cloud.HowToGetInviteCodeActivity;
import org.rennenix.priv.cloud.utils.LoginProcessManager;
import org.rennenix.priv.service.receiver.SMSBroadcastReceiver;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.web.UIHelper;

/**
 * 注册页面
 * 
 */
public class RegisterActivity extends BaseCustomBarActivity implements
		View.OnClickListener, BaseCustomBarActivity.Listener {

	private static final String TAG = RegisterActivity.class.getSimpleName();

	/**
	 * Only read by onKeyDown, where a null dialog counts as not showing.
	 */
	WaitDialog _waitDialog;

	/**
	 * The handler enables and disables btnCheckInvite and btnCheckPhone so that only the current
	 * step's button can be clicked.
	 */
	TextView btnCheckPhone;
	TextView btnCheckInvite;
	TextView btnFinished;
	TextView btnWantManager;

	EditText editPhone;
	EditText editInviteCode;
	EditText editIdentityCode;

	/**
	 * The manager gets this activity, the true flag and this handler; each reply carries its kind
	 * in the "_flag" extra and optional text in "_msg".
	 */
	private LoginProcessManager loginProcessManager = new LoginProcessManager(
			this, true, new Handler() {
				@Override
				public void handleMessage(Message msg) {

					final String flag = msg.getData().getString("_flag");
					final String msgText = msg.getData().getString("_msg");

					// Each Message must carry "_flag", since a switch on a null String throws
					// NullPointerException; an unknown flag matches no case and does nothing.
					switch (flag) {

					case "register_success":
						UIHelper.startActivity(RegisterActivity.this,
								AfterWelcomeActivity.class, null);
						RegisterActivity.this.finish();
						break;

					// A failed registration sends the flow back to the invite step: the invite
					// field and its button are re-enabled, the phone check is disabled, and the
					// cursor is placed after the code.
					case "register_failed":
						editInviteCode.requestFocus();
						editInviteCode.setSelection(editInviteCode.getText()
								.toString().length());
						editInviteCode.setEnabled(true);
						btnCheckInvite.setEnabled(true);
						btnCheckPhone.setEnabled(false);
						showKeyBoard(editInviteCode);

						if (!TextUtils.isEmpty(msgText)) {
							Toast.makeText(RegisterActivity.this, msgText,
									Toast.LENGTH_SHORT).show();
						}
						break;
					case "check_register_phone_success":
						// The null check matters because onDestroy clears loginProcessManager
						// while messages may still arrive.
						if (loginProcessManager != null) {
							loginProcessManager.countDownSec();
						}
						break;

					case "check_register_phone_failed":
						if (!TextUtils.isEmpty(msgText)) {
							Toast.makeText(RegisterActivity.this, msgText,
									Toast.LENGTH_SHORT).show();
						}
						break;

					// 检查注册邀请码成功
					case "check_register_invite_success":
						// Locks the accepted invite code so the phone check and the final submit
						// both read the value that passed.
						editInviteCode.setEnabled(false);
						btnCheckInvite.setEnabled(false);
						btnCheckPhone.setEnabled(true);
						showKeyBoard(editPhone);
						// msgText only decides whether the toast appears; the text shown is always
						// the fixed one.
						if (!TextUtils.isEmpty(msgText)) {
							Toast.makeText(RegisterActivity.this, "验证通过",
									Toast.LENGTH_SHORT).show();
						}
						break;

					case "check_register_invite_failed":
						if (!TextUtils.isEmpty(msgText)) {
							Toast.makeText(RegisterActivity.this, msgText,
									Toast.LENGTH_SHORT).show();
						}
						break;

					case "COUNT_DOWN_SEC":
						// _msg holds the remaining seconds and must parse as an integer. Values 0
						// to 100 show the number and keep getIdentitying true; anything else, such
						// as -1, restores the check label, re-enables the button and clears the
						// flag.
						int sec = Integer.valueOf(msgText);

						if (sec >= 0 && sec <= 100) {
							btnCheckPhone.setText(sec + "");
							btnCheckPhone.setEnabled(false);
							getIdentitying = true;
						} else {
							String check_text = getResources().getString(
									R.string.check);
							btnCheckPhone.setText(check_text);
							btnCheckPhone.setEnabled(true);
							getIdentitying = false;
						}
						break;
					}
				}
			});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_page);

		setBackEnabled(true);
		setTitle(getString(R.string.back));
		setMainTitle(getString(R.string.register));

		Log.v(TAG, "onCtreate" + TAG);
		initView();
		initReceiver();
		// Records the registration kind; the value equals SelLoginModeActivity.PHONE_REGISTER.
		PrivSPUtils.getInstance(RegisterActivity.this).setRegisterType("phone_register");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		//返回操作结果
		if(requestCode == AppConfig.PERMISSION_REQUEST_CODE.RECEIVE_SMS) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
			}
			
		}
	}

	private void initReceiver() {
		this.mSMSBroadcastReceiver = new SMSBroadcastReceiver();
		// Listens for SMS_RECEIVED at the highest priority an int allows, which orders this
		// receiver ahead of lower-priority ones.
		IntentFilter intentFilter = new IntentFilter(ACTION);
		intentFilter.setPriority(Integer.MAX_VALUE);
		this.registerReceiver(mSMSBroadcastReceiver, intentFilter);

		this.mSMSBroadcastReceiver
				.setOnReceivedCodeListener(new SMSBroadcastReceiver.OnReceivedCodeListener() {
					@Override
					public void onReceivedCode(String code) {
						// A received code replaces the identity field text, and
						// identityCodeWatcher still cuts it to 6 characters.
						editIdentityCode.setText(code);
						editIdentityCode.requestFocus();
						editIdentityCode.setSelection(editIdentityCode.getText().toString().length());
					}
				});
	}

	private void initView() {
		editPhone = (EditText) findViewById(R.id.et_phone);
		editInviteCode = (EditText) findViewById(R.id.et_invite_code);
		editIdentityCode = (EditText) findViewById(R.id.et_identity_code);

		btnCheckInvite = (TextView) findViewById(R.id.tv_check_invite_code);
		btnCheckPhone = (TextView) findViewById(R.id.tv_check_phone);
		btnFinished = (TextView) findViewById(R.id.tv_finished);
		btnWantManager = (TextView) findViewById(R.id.tv_how_to_get_invite);

		// Each watcher reads its own field on every change, so setText calls inside them fire the
		// same watcher again.
		editPhone.addTextChangedListener(phoneWatcher);
		editInviteCode.addTextChangedListener(inviteCodeWatcher);
		editIdentityCode.addTextChangedListener(identityCodeWatcher);

		btnCheckInvite.setOnClickListener(this);
		btnCheckPhone.setOnClickListener(this);
		btnFinished.setOnClickListener(this);
		btnWantManager.setOnClickListener(this);

		super.setListener(this);

		// Focus starts on the invite code, the first step of the flow.
		editInviteCode.requestFocus();
		editPhone.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	
		//禁用电话号码输入框的选择操作菜单
		editPhone.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				
				return false;
			}
		});
	}

	/**
	 * v must be an EditText because of the cast. Its text is fully selected so that typing
	 * replaces it, and the soft keyboard is toggled only when the input method manager reports
	 * itself not active.
	 */
	protected void showKeyBoard(View v) {
		v.requestFocus();
		((EditText) v).selectAll();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (!imm.isActive()) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			android.util.Log.v(TAG, "显示输入法");
		}
	}

	/**
	 * Hides the keyboard with each field's window token, so it closes whichever field currently
	 * owns it.
	 */
	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(editPhone.getApplicationWindowToken(), 0);
			imm.hideSoftInputFromWindow(editInviteCode.getApplicationWindowToken(), 0);
			imm.hideSoftInputFromWindow(editIdentityCode.getApplicationWindowToken(), 0);
			android.util.Log.v(TAG, "隐藏输入法");
		}
	}

	/**
	 * True while the last countdown value received was from 0 to 100; onClick submits registration
	 * only in that state.
	 */
	private boolean getIdentitying = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 完成注册
		case R.id.tv_finished:

			final String phoneNumber = getPhoneNumber();
			final String identityCode = editIdentityCode.getText().toString();

			// Without an active countdown the identity code is never sent: an empty field prompts
			// the user to get a code, and a filled one is reported invalid.
			if (getIdentitying) {
				// 发送注册校验
				hideKeyboard();

				final String inviteCode = editInviteCode.getText().toString();

				// The phone number arrives here with its spaces already stripped by
				// getPhoneNumber.
				loginProcessManager.register(inviteCode, phoneNumber, identityCode);
			} else {

				if (TextUtils.isEmpty(identityCode)) {
					Toast.makeText(RegisterActivity.this, "请获取验证码",Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(RegisterActivity.this, "验证码无效",Toast.LENGTH_SHORT).show();
				}
			}
			break;

		// 检查邀请码是否有效
		case R.id.tv_check_invite_code:

			hideKeyboard();

			final String inviteCode = editInviteCode.getText().toString();
			loginProcessManager.registerCheckInviteCode(inviteCode);
			break;

		// 验证该手机是否允许接收验证码
		case R.id.tv_check_phone:

			final String phoneNumber2 = getPhoneNumber();
			hideKeyboard();
			//获取接收短信验证码权限
			MainApplication.getInstance().requestPermission(this,Manifest.permission.RECEIVE_SMS,AppConfig.PERMISSION_REQUEST_CODE.RECEIVE_SMS);
			
			final String editInviteCode3 = editInviteCode.getText().toString();
			loginProcessManager.registerCheckPhone(phoneNumber2, editInviteCode3);
			break;

		// 怎么获得邀请码
		case R.id.tv_how_to_get_invite:
			hideKeyboard();
			UIHelper.startActivity(this, HowToGetInviteCodeActivity.class,
					null);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		default:
			break;
		}
	}

	/**
	 * Removes every space character; for example "138 1234 5678" becomes "13812345678", and empty
	 * input gives "".
	 */
	private String getPhoneNumber() {
		final String pn = editPhone.getText().toString();

		String res = "";
		if (TextUtils.isEmpty(pn)) {
			res = "";
		} else {

			char[] charPn = pn.toCharArray();

			res = "";
			for (final char c : charPn) {
				if (!String.valueOf(c).equals(" ")) {
					res += c;
				}
			}
			android.util.Log.v(TAG, "PHONE-NUMBER:" + res);
		}
		return res;
	}

	/**
	 * Formats the phone number as groups of 3, 4 and 4 digits. Only single-character edits (count
	 * 1) are handled, and the setText calls here replace the whole text, so they do not re-enter
	 * the formatting branch.
	 */
	private TextWatcher phoneWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,final int count) {

			if (count == 1) {

				final int sLength = s.toString().length();

				// Reaching length 3 or 8 appends a space, so typing the third digit of "138" gives
				// "138 ". At length 4 or 9 without a trailing space, the last character is moved
				// behind a new space. For example, deleting the space of "138 " and typing 1 gives
				// "1381", which becomes "138 1".
				if (sLength != 3 && sLength != 8) {

					if (sLength == 4 || sLength == 9) {
						String newStr = "";

						char[] c = s.toString().toCharArray();
						if (!s.toString().substring(sLength - 1, sLength).equals(" ")) {
							for (int i = 0; i < c.length; i++) {
								if (i == c.length - 1) {
									newStr += " " + c[i];
								} else {
									newStr += c[i];
								}
							}
						} else {
							newStr = s.toString();
						}

						editPhone.setText(newStr);
						editPhone.setSelection(editPhone.getText().toString().length());
					}
				} else {
					editPhone.setText(s + " ");
					editPhone.setSelection(editPhone.getText().toString().length());
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,final int after) {
			Log.e("beforeTextChanged", "-----------------------");
			Log.e("beforeTextChanged", "s:" + s + " start:" + start + " count:" + count + " after:"+ after);
		}

		@Override
		public void afterTextChanged(Editable s) {

			Log.e("afterTextChanged", "-----------------------");
			Log.e("afterTextChanged", "s:" + s);

			String phoneNumber = editPhone.getText().toString();
			// 13 characters is 11 digits plus the two separator spaces; longer text is cut and the
			// cursor moved to the end.
			if (phoneNumber.length() > 13) {
				phoneNumber = phoneNumber.substring(0, 13);
				editPhone.setText(phoneNumber);
				editPhone.setSelection(editPhone.getText().toString().length());
			}
		}

	};

	private TextWatcher inviteCodeWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String editInviteCodeString = editInviteCode.getText().toString();

			// Invite codes are capped at 8 characters, with the cursor kept at the end.
			if (editInviteCodeString.length() > 8) {
				editInviteCodeString = editInviteCodeString.substring(0, 8);
				editInviteCode.setText(editInviteCodeString);
				editInviteCode.setSelection(editInviteCodeString.length());
			}
		}

	};

	private TextWatcher identityCodeWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String editIdentityCodeString = editIdentityCode.getText().toString();

			// Identity codes are capped at 6 characters, which also applies to codes filled in by
			// the SMS listener.
			if (editIdentityCodeString.length() > 6) {
				editIdentityCodeString = editIdentityCodeString.substring(0, 6);
				editIdentityCode.setText(editIdentityCodeString);
				editIdentityCode.setSelection(editIdentityCodeString.length());
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the manager makes the handler skip countdown restarts after destruction; the
		// receiver is unregistered here to match its registration in onCreate.
		loginProcessManager = null;
		this.unregisterReceiver(this.mSMSBroadcastReceiver);
	}

	/**
	 * 监听按了物理按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns to SelLoginOrRegisterActivity with a right-push animation unless a wait
		// dialog is showing; super.onKeyDown still runs in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (_waitDialog == null || !_waitDialog.isShowing()) {
				UIHelper.startActivity(this,
						SelLoginOrRegisterActivity.class, null);
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void clickBack() {
		UIHelper.startActivity(this, SelLoginOrRegisterActivity.class, null);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	private SMSBroadcastReceiver mSMSBroadcastReceiver;
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
}
