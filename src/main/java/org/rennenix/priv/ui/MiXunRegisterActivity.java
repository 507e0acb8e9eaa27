/*
 * Runs a two-step sign-in: the user enters a number of at most six characters, asks for a
 * six-character verification code, then submits both to get certificates and account credentials.
 * Every server call follows one pattern: SecureWebService builds encrypted parameters, three of
 * its values become headers on the shared Client, and the param string is posted asynchronously to
 * a URL built from the stored SIP server address. Most network callbacks report by posting a flag
 * string to handler, which updates buttons, toasts, closes the wait dialog or starts the next
 * step. Login runs getSipServer, then sendSmsToServer, then a MyTimerTask that fetches keys, each
 * started by the previous step's success flag. A countdown thread drives refreshHandler, and the
 * number plus send time are persisted so a recreated screen resumes the countdown.
 */
package org.rennenix.priv.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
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

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Base64;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.rennenix.priv.widgets.NetWorkInfoUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the base bar's listener in onCreate, so the custom back button arrives in
 * clickBack.
 */
public class MiXunRegisterActivity extends BaseCustomBarActivity implements
		View.OnClickListener, BaseCustomBarActivity.Listener {

	private static final String TAG = MiXunRegisterActivity.class
			.getSimpleName();
	/**
	 * Separate log tag used to trace each step of the login flow, apart from TAG.
	 */
	private static final String LOGIN_PROCESS_TAG = "MIXUN_LOGIN_PROCESS_TAG";

	/**
	 * Filled by checkLoginParemeter from the code field and read later by sendSms, so it holds the
	 * code that was checked when login was pressed, not text typed afterwards.
	 */
	private String identityCode = "";


	private TextView btn_login;

	private EditText et_mixunNumber;
	private EditText et_identity_code;
	private TextView tv_iden_code_btn;

	/**
	 * Both dialogs are created lazily on first use and then reused.
	 */
	Dialog _tipDialog;
	WaitDialog _waitDialog;

	@Override
	protected void onStart() {
		super.onStart();


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mixun_register_page);
		Log.v(TAG, "onDestroy" + TAG);
		setBackEnabled(true);
		setTitle("返回");
		setMainTitle("密讯登录");
		super.setListener(MiXunRegisterActivity.this);
		initView();
		// The RECEIVE_SMS result is ignored in onRequestPermissionsResult, so the flow goes on
		// whether or not it is granted.
		MainApplication.getInstance().requestPermission(MiXunRegisterActivity.this, Manifest.permission.RECEIVE_SMS,AppConfig.PERMISSION_REQUEST_CODE.RECEIVE_SMS);


	}

	/**
	 * Only the READ_PHONE_STATE result moves the flow on: it records whether the IMSI may be read
	 * later and then calls getSipServer, granted or denied. An empty grantResults, as when the
	 * request is interrupted, matches neither branch for that code, so login does not start.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == AppConfig.PERMISSION_REQUEST_CODE.RECEIVE_SMS)
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {



			}
		}
		else if(grantResults.length > 0 && requestCode == AppConfig.PERMISSION_REQUEST_CODE.READ_PHONE_STATE)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				ifCanReadPhoneState = true;
			} else {
				ifCanReadPhoneState = false;
			}
			getSipServer();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back becomes navigation to the mode-selection screen only while no wait dialog is
		// showing; the key is still passed to the default handling afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (_waitDialog == null || !_waitDialog.isShowing())) {
			goSelLoginModeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the mode-selection screen with a right-slide transition and finishes this one, so it
	 * is not left on the back stack.
	 */
	private void goSelLoginModeActivity() {
		Intent intent = new Intent();
		intent.setClass(MiXunRegisterActivity.this, SelLoginModeActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		finish();
	}

	private void initView() {
		et_mixunNumber = (EditText) this.findViewById(R.id.et_mixun_number);
		et_identity_code = (EditText) this.findViewById(R.id.et_identity_code);
		tv_iden_code_btn = (TextView) this.findViewById(R.id.tv_iden_code_btn);
		btn_login = (TextView) this.findViewById(R.id.btn_login);

		tv_iden_code_btn.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		
		// Restores a pending countdown from the persisted string in the form number/millis written
		// by setAboutLoginData.
		String loadDataStr = getAboutLoginData();
		if(!TextUtils.isEmpty(loadDataStr))
		{
			String[] loadDatas = loadDataStr.split("/");
			// The cast applies to the elapsed milliseconds before the integer division: with the
			// code requested 30,500 ms ago, 30500/1000 = 30, so time = 100 - 30 = 70 while
			// INIT_TIME is still 100.
			int time = INIT_TIME - (int) (System.currentTimeMillis() - Long.valueOf(loadDatas[1]))/1000;
			// Only a countdown with time left is resumed, and INIT_TIME is shortened to the
			// remaining seconds so countDownSec starts there; an expired entry, or a saved time
			// later than now (time above INIT_TIME), is discarded.
			if(time>0 && time<= INIT_TIME)
			{
				et_mixunNumber.setText(loadDatas[0]);
				INIT_TIME = time;
				tv_iden_code_btn.setEnabled(false);
				et_identity_code.setFocusable(true);
				et_identity_code.requestFocus();
				// Reuses the normal success path: the handler focuses the code field and starts
				// countDownSec.
				sendMessagetoHandler(SEND_GET_MESSAGE_SUCCESS);
			}
			else
			{
				clearAboutLoginData();
			}
		}
		//禁用copy


        et_mixunNumber.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Returning false from onCreateActionMode keeps the selection action mode from starting,
        // so no copy or paste menu appears for the number field; IME_FLAG_NO_EXTRACT_UI keeps the
        // full-screen landscape editor from opening.
        et_mixunNumber.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
		//限制长度为6
		et_mixunNumber.addTextChangedListener(mEtMiXunNumberWatcher);
		et_identity_code.addTextChangedListener(mEtIdentityCodeWatcher);
	}
	
	private TextWatcher mEtIdentityCodeWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			String identityCode = et_identity_code.getText().toString();
			// Keeps only the first six characters; the setText inside fires this watcher again,
			// but that pass finds length 6 and stops, and setSelection moves the cursor to the
			// end.
			if (identityCode.length() > 6) {
				identityCode = identityCode.substring(0, 6);
				et_identity_code.setText(identityCode);
				et_identity_code.setSelection(identityCode.length());
			}
			
		}
	};
	private TextWatcher mEtMiXunNumberWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			String mixunNumber = et_mixunNumber.getText().toString();
			// Same six-character cap as the code field; because the first six are kept, inserting
			// 9 in front of 123456 leaves 912345, not 123456.
			if (mixunNumber.length() > 6) {
				mixunNumber = mixunNumber.substring(0, 6);
				et_mixunNumber.setText(mixunNumber);
				et_mixunNumber.setSelection(mixunNumber.length());
			}
			
		}
	};
	/**
	 * 隐藏软键盘
	 */
	protected void HideKeyboard() {
		// Hides the soft keyboard for both fields' window tokens, and only when isActive reports
		// the input method in use.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(et_mixunNumber.getApplicationWindowToken(), 0);
			imm.hideSoftInputFromWindow(et_identity_code.getApplicationWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_iden_code_btn:
			checkOrSetIdentityCode();
			break;
		case R.id.btn_login:
			HideKeyboard();
			// Below SDK 23 getSipServer is called directly here; from 23 on it runs from
			// onRequestPermissionsResult when the READ_PHONE_STATE request code comes back.
			MainApplication.getInstance().requestPermission(MiXunRegisterActivity.this, Manifest.permission.READ_PHONE_STATE,AppConfig.PERMISSION_REQUEST_CODE.READ_PHONE_STATE);
			if (Build.VERSION.SDK_INT <23)
			{
				getSipServer();
			}
			break;
		}
	}

	private boolean checkLoginParemeter() {
		boolean valid = false;
		// Stores the code as a side effect even when it fails the checks below. The checks run in
		// order and toast only the first problem: number empty or over six characters, code not
		// exactly six characters, then no running countdown, meaning the code expired or was never
		// requested.
		identityCode = et_identity_code.getText().toString();
		String phoneNumber = getMiXunNumber();
		if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() > 6) {
			Toast.makeText(MiXunRegisterActivity.this, "非法的密讯号", Toast.LENGTH_LONG)
					.show();
		} else if (identityCode.length()!=6) {
			Toast.makeText(MiXunRegisterActivity.this, "非法的验证码",
					Toast.LENGTH_LONG).show();
		} else if(!getIdentitying){
			Toast.makeText(MiXunRegisterActivity.this, "验证码超时，请重新获取",
					Toast.LENGTH_LONG).show();
		}
		else {
			valid = true;
		}
		return valid;
	}

	/**
	 * 发送短信
	 */
	private void sendSms() {
		// Sends the code saved by the last checkLoginParemeter, so that check must run first, as
		// getSipServer ensures.
		sendSmsToServer(identityCode);
	}


	/**
	 * Second login step: submits the verification code, built into register_2 parameters, to the
	 * register URL on the server address saved by getSipServer's success path.
	 */
	private void sendSmsToServer(String identityCode) {

		ContentValues httpParams = null;
		try {
			httpParams = SecureWebService.getInstance().register_2(identityCode);
		} catch (CryptorException e) {
			Log.v(LOGIN_PROCESS_TAG, "register_2获取httpParams失败");
			e.printStackTrace();
			// A parameter failure goes through loginFailed, which closes the wait dialog and shows
			// the default failure text.
			loginFailed(null);
			return;
		}

		String pubKey = (String) httpParams.get("boxPublic");
		String nonce = (String) httpParams.get("nonce");
		String serverKey = (String) httpParams.get("serverKey");
		String param = (String) httpParams.get("param");

		// The three headers are set on the shared client right before the post that carries the
		// matching param.
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		String ip = PrivSPUtils.getInstance(this).getSipServerIp();
		String url = String.format(Client.URL_REGISTER_MIXUN, ip);
		Client.getInstance().postUrlASync(url, param,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						try {
							JSONObject json;
							// Unlike the other replies, this one is parsed as plain JSON without
							// getJsonResult.
							json = new JSONObject(content);

							if (json == null) {
								sendMessagetoHandler(CHECK_SMS_FAILED);
								Log.v(LOGIN_PROCESS_TAG, "register_2获取json为空");
								return;
							}
							String resultType = (String) json.get("type");
							boolean result = (Boolean) json.get("value");
							// Success needs type equal to Accept and value true; a missing key
							// throws JSONException and a non-Boolean value throws
							// ClassCastException, and both end as CHECK_SMS_FAILED.
							if (resultType.equals("Accept") && result) {
								sendMessagetoHandler(CHECK_SMS_SUCCESS);
							} else {
								sendMessagetoHandler(CHECK_SMS_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							sendMessagetoHandler(CHECK_SMS_FAILED);
						} catch (Exception e) {
							e.printStackTrace();
							sendMessagetoHandler(CHECK_SMS_FAILED);
						}
						super.onSuccess(content);
					}

					@Deprecated
					@Override
					public void onFailure(Throwable error) {
						super.onFailure(error);
						Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
						sendMessagetoHandler(CHECK_SMS_FAILED);
					}

				});
	}

	/**
	 * Reads the field fresh on every call, with no validation; each caller checks the value
	 * itself.
	 */
	private String getMiXunNumber() {
		String phoneNumber = et_mixunNumber.getText().toString();
		Log.v(TAG, "PHONE-NUMBER:" + phoneNumber);
		return phoneNumber;
	}


	@Override
	public void clickBack() {
		// Acts like the hardware back key but skips the wait-dialog check.
		goSelLoginModeActivity();
	}
	
	/**
	 * Runs of MyTimerTask counted toward the limit of 10; reset to 0 each time CHECK_SMS_SUCCESS
	 * schedules a run.
	 */
	private int taskCount = 0;

	private void loginFailed(String failedDes) {
		// Closes the wait dialog at once, then posts LOGIN_FAILED with an optional message; a null
		// or empty message makes the handler show the default failure text.
		hideWaitDialog();
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(FLAG, LOGIN_FAILED);
		bundle.putString(TIP, failedDes);
		message.setData(bundle);
		handler.sendMessage(message);
	}


	/**
	 * True only while refreshHandler is showing countdown seconds; set false when the countdown
	 * ends, which makes checkLoginParemeter reject the code as timed out.
	 */
	private boolean getIdentitying = false;

	private void checkOrSetIdentityCode() {
		// Does nothing beyond the settings dialog when the network is down.
		if (checkNetStatus()) {
			String mixunNumber = getMiXunNumber();
			// 验证输入的密迅号是否合法
			 if (TextUtils.isEmpty(mixunNumber) || mixunNumber.length() > 6) {
			 Toast.makeText(MiXunRegisterActivity.this, "非法的密讯号",
			 Toast.LENGTH_LONG).show();
			 } else {
				 
				// The button text decides the action: a request is sent only when it reads the
				// get-code string. While a request is in flight it shows the getting text, and
				// during the countdown it shows seconds, so taps then do nothing even though the
				// button is enabled; an empty text is only reset to the get-code string.
				String nowNumber = tv_iden_code_btn.getText().toString();
				String identityString = getResources().getString(
						R.string.get_identity_code);
				if (TextUtils.isEmpty(nowNumber)) {
					tv_iden_code_btn.setText(identityString);
				} else if (nowNumber.equals(identityString)) {
					sendGetIdentityCode();
				}
			}
		}
	}

	/**
	 * Returns false after showing a dialog whose positive button opens the wireless settings and
	 * then the Wi-Fi settings; the caller stops and the user has to try again.
	 */
	private boolean checkNetStatus() {
		if (NetWorkInfoUtils.isNetworkAvailable(MiXunRegisterActivity.this)) {
		} else {
			new AlertDialog.Builder(MiXunRegisterActivity.this).setTitle("提示!")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("网络连接失败,请检查您的网络!")
					.setNegativeButton("取消", null)
					.setPositiveButton("开启", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog,
								int which) {
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS));
							startActivity(new Intent(
									android.provider.Settings.ACTION_WIFI_SETTINGS));
						}
					}).show();
			return false;
		}
		return true;
	}

	/**
	 * First step: disables the button and shows the getting text, then posts register_1 parameters
	 * for the number. The reply is decrypted by getJsonResult, and a non-empty phone field counts
	 * as the code having been sent.
	 */
	private void sendGetIdentityCode() {
		tv_iden_code_btn.setEnabled(false);
		tv_iden_code_btn.setText(R.string.getting_identity_code);

		String mixunNumber = getMiXunNumber();
		Log.v(TAG, "mixunNumber" + mixunNumber);

		ContentValues httpParams = null;
		try {
			httpParams = SecureWebService.getInstance().register_1(mixunNumber);
		} catch (CryptorException e) {
			Log.v(LOGIN_PROCESS_TAG, "register_1获取httpParams失败");
			e.printStackTrace();
			// The failure flag restores the get-code text and re-enables the button, so the user
			// can retry.
			sendMessagetoHandler(SEND_GET_MESSAGE_FAILED);
			return;
		}

		String pubKey = (String) httpParams.get("boxPublic");
		String nonce = (String) httpParams.get("nonce");
		String serverKey = (String) httpParams.get("serverKey");
		String param = (String) httpParams.get("param");

		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		String ip = PrivSPUtils.getInstance(this).getSipServerIp();
		String url = String.format(Client.URL_GET_IDENTITY_CODE_MIXUN, ip);
		Client.getInstance().postUrlASync(url, param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {

						try {
							JSONObject json = SecureWebService.getInstance()
									.getJsonResult(content);
							if (json == null) {
								sendMessagetoHandler(SEND_GET_MESSAGE_FAILED);
								return;
							}

							Log.v(TAG, "--------sendGetIdentityCode----- "
									+ json.toString());
							String phonNumber = (String) json.get("phone");
							// The phone is saved before it is checked; MyTimerTask later uses the
							// stored value to name the key files and create the SIP account.
							PrivSPUtils.getInstance(
									MiXunRegisterActivity.this).setPhone(
									phonNumber);

							if (!TextUtils.isEmpty(phonNumber)) {
								sendMessagetoHandler(SEND_GET_MESSAGE_SUCCESS);
								// Records the number and send time so initView can resume the
								// countdown if the screen is recreated.
								setAboutLoginData(getMiXunNumber(),System.currentTimeMillis());
								Log.v(TAG, "获取短信的请求已经发出请等待~");
							} else {
								sendMessagetoHandler(SEND_GET_MESSAGE_FAILED);
								Log.v(TAG, "获取虚拟账号请求失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							sendMessagetoHandler(SEND_GET_MESSAGE_FAILED);
						} catch (Exception e) {
							e.printStackTrace();
							sendMessagetoHandler(SEND_GET_MESSAGE_FAILED);
						}

						super.onSuccess(content);
					}

					@Deprecated
					@Override
					public void onFailure(Throwable error) {
						super.onFailure(error);
						Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
						sendMessagetoHandler(SEND_GET_MESSAGE_FAILED);
					}
				});
	}

	/**
	 * First login step, run only when the inputs pass and the network is up. It posts to the
	 * address already stored, and on success replaces it with the returned server, so the code
	 * submission and key fetch go to that server.
	 */
	private void getSipServer() {
		if (checkLoginParemeter()) {
			if (checkNetStatus()) {
				
				// The dialog is non-cancelable; it closes on GET_SIPSERVER_FAILED,
				// CHECK_SMS_FAILED or LOGIN_FAILED, or through onDestroy once MainActivity has
				// been opened.
				showWaitDialog("登录中...");
				
				ContentValues httpParams = null;
				try {
					httpParams = SecureWebService.getInstance().getSipServer();
				} catch (CryptorException e) {
					Log.v(LOGIN_PROCESS_TAG, "getSipServer获取httpParams失败");
					e.printStackTrace();
					// If building the parameters fails, a failure message goes to the handler,
					// which closes the wait dialog.
					sendMessagetoHandler(GET_SIPSERVER_FAILED);
					return;
				}

				String pubKey = (String) httpParams.get("boxPublic");
				String nonce = (String) httpParams.get("nonce");
				String serverKey = (String) httpParams.get("serverKey");
				String param = (String) httpParams.get("param");

				Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
				Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
				Client.getInstance().addHeaderToASyncClient("server.key",
						serverKey);
				String ip = PrivSPUtils.getInstance(this).getSipServerIp();
				String url = String.format(Client.URL_GET_SIP_SERVER, ip);
				Client.getInstance().postUrlASync(url, param,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {

								try {
									JSONObject json = SecureWebService
											.getInstance().getJsonResult(content);
									if (json == null) {
										sendMessagetoHandler(GET_SIPSERVER_FAILED);
										Log.v(LOGIN_PROCESS_TAG,
												"getSipServer返回json为空");
										return;
									}

									Log.v(TAG,
											"--------getSipServer----- "
													+ json.toString());
									// A missing server key throws JSONException and a non-string
									// value throws ClassCastException; both end as
									// GET_SIPSERVER_FAILED, as an empty value does.
									String sipServer = (String) json
											.get("server");
									if (TextUtils.isEmpty(sipServer)) {
										sendMessagetoHandler(GET_SIPSERVER_FAILED);
										Log.v(LOGIN_PROCESS_TAG,
												"getSipServer返回 json.get(\"server\")为空");
										return;
									}
									PrivSPUtils.getInstance(
											MiXunRegisterActivity.this)
											.setSipServerIp(sipServer);
									sendMessagetoHandler(GET_SIPSERVER_SUCCESS);
								} catch (JSONException e) {
									e.printStackTrace();
									sendMessagetoHandler(GET_SIPSERVER_FAILED);
								} catch (Exception e) {
									e.printStackTrace();
									sendMessagetoHandler(GET_SIPSERVER_FAILED);
								}

								super.onSuccess(content);
							}

							@Deprecated
							@Override
							public void onFailure(Throwable error) {
								super.onFailure(error);
								Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
								sendMessagetoHandler(GET_SIPSERVER_FAILED);
							}
						});
			}else{
				hideWaitDialog();
			}
		}
	}

	/**
	 * Auth string from the key reply; it is checked for emptiness, passed to createAccount and
	 * saved to preferences.
	 */
	private String login_newPassword;

	/**
	 * Bundle keys and flag values for handler; flags are plain strings compared with equals, so a
	 * missing flag, read as empty, matches no branch.
	 */
	private final String FLAG = "flag";
	private final String TIP = "tip";
	private final String SEND_GET_MESSAGE_SUCCESS = "SEND_GET_MESSAGE_SUCCESS";
	private final String SEND_GET_MESSAGE_FAILED = "SEND_GET_MESSAGE_FAILED";
	private final String CHECK_SMS_SUCCESS = "CHECK_SMS_SUCCESS";
	private final String CHECK_SMS_FAILED = "CHECK_SMS_FAILED";
	private final String LOGIN_FAILED = "LOGIN_FAILED";
	private final String GET_SIPSERVER_SUCCESS = "GET_SIPSERVER_SUCCESS";
	private final String GET_SIPSERVER_FAILED = "GET_SIPSERVER_FAILED";
	/**
	 * Stays true unless the READ_PHONE_STATE request is denied; read only on SDK 23 and above,
	 * before asking for the IMSI.
	 */
	private boolean ifCanReadPhoneState = true;
	/**
	 * Created during construction on the main thread, so the messages posted from network and
	 * timer callbacks run there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String flag = bundle.getString(FLAG, "");
			if (flag.equals(SEND_GET_MESSAGE_SUCCESS)) {
				// The button keeps its getting text until the first countdown tick replaces it
				// with seconds.
				tv_iden_code_btn.setEnabled(true);
				et_identity_code.setFocusable(true);
				et_identity_code.requestFocus();
				countDownSec();
				Log.v(LOGIN_PROCESS_TAG, "获取验证码成功开始计时");
			} else if (flag.equals(SEND_GET_MESSAGE_FAILED)) {
				tv_iden_code_btn.setText(R.string.get_identity_code);
				tv_iden_code_btn.setEnabled(true);

				btn_login.setEnabled(true);

				Toast.makeText(MiXunRegisterActivity.this, "获取验证码失败",
						Toast.LENGTH_LONG).show();
				Log.v(LOGIN_PROCESS_TAG, "获取验证码失败");
			} else if (flag.equals(CHECK_SMS_SUCCESS)) {
				// The key fetch runs on a one-shot Timer after 2 seconds; canceling in finally
				// ends the Timer thread after that single run, even if the run throws.
				final Timer timer = new Timer();
				taskCount = 0;
				timer.schedule(new MyTimerTask() {
					@Override
					public void run() {
						try {
							super.run();
						} finally {
							timer.cancel();
						}
					}
				}, 2 * 1000);
				btn_login.setEnabled(true);

				Log.v(LOGIN_PROCESS_TAG, "提交验证码成功（通过），开始获取各种Key");

			} else if (flag.equals(GET_SIPSERVER_SUCCESS)) {
				// Reaching the SIP server starts the code submission; the wait dialog stays up
				// through this step.
				sendSms();
				Log.v(LOGIN_PROCESS_TAG, "获取SIP服务器地址成功");

			} else if (flag.equals(GET_SIPSERVER_FAILED)) {
				btn_login.setEnabled(true);
				hideWaitDialog();
				Toast.makeText(MiXunRegisterActivity.this, "连接服务器失败",
						Toast.LENGTH_LONG).show();
				Log.v(LOGIN_PROCESS_TAG, "获取SIP服务器地址失败");

			} else if (flag.equals(CHECK_SMS_FAILED)) {
				btn_login.setEnabled(true);
				hideWaitDialog();
				Toast.makeText(MiXunRegisterActivity.this, "验证码有误，登录失败",
						Toast.LENGTH_LONG).show();
				Log.v(LOGIN_PROCESS_TAG, "提交校验码失败（未通过）");
			} else if (flag.equals(LOGIN_FAILED)) {
				btn_login.setEnabled(true);
				hideWaitDialog();
				String tipsString = bundle.getString(TIP);
				if (TextUtils.isEmpty(tipsString)) {
					tipsString = "登录失败";
				}
				Toast.makeText(MiXunRegisterActivity.this, tipsString,
						Toast.LENGTH_LONG).show();
				Log.v(LOGIN_PROCESS_TAG, "获取各种key失败(登录失败)");

			}
		}
	};

	/**
	 * Countdown length in seconds: 100 normally, shortened by initView when resuming, and set back
	 * to 100 by clearAboutLoginData.
	 */
	private int INIT_TIME = 100;

	/**
	 * Wraps a flag in a Bundle and queues it on handler, which lets background callbacks report to
	 * the main thread.
	 */
	private void sendMessagetoHandler(String FLAG_STR) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(FLAG, FLAG_STR);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Values from 0 to INIT_TIME are remaining seconds. The final -1 falls outside that
			// range and ends the countdown: it restores the button, clears getIdentitying and
			// drops the persisted timer, which also resets INIT_TIME to 100.
			if (msg.what >= 0 && msg.what <= INIT_TIME) {
				tv_iden_code_btn.setText(msg.what + "");
				getIdentitying = true;
			} else {
				String identityString = getResources().getString(
						R.string.get_identity_code);
				tv_iden_code_btn.setText(identityString);
				tv_iden_code_btn.setEnabled(true);
				getIdentitying = false;
				clearAboutLoginData();
			}
		}
	};

	/**
	 * A background thread sends INIT_TIME down to 0, one second apart, then -1; with INIT_TIME at
	 * 70 that is 71 ticks, and the end message comes about 71 seconds later. INIT_TIME is read
	 * only when the loop starts.
	 */
	private void countDownSec() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int time = INIT_TIME; time >= 0; time--) {
					Message message = new Message();
					message.what = time;
					refreshHandler.sendMessage(message);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message message = new Message();
				message.what = -1;
				refreshHandler.sendMessage(message);
			}
		});
		thread.start();
		btn_login.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		// Closing the wait dialog here keeps it from outliving the activity window.
		super.onDestroy();
		hideWaitDialog();
		Log.v(TAG, "onDestroy" + TAG);
	}

	/**
	 * Final step: fetches the CA, certificate, private key and auth string, writes the three keys
	 * to files, creates the SIP account, stores the settings and opens MainActivity.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			// taskCount is reset before each run is scheduled and again when it reaches 10. A run
			// that reaches 10 reports a timeout without sending a request.
			taskCount++;
			if(taskCount >= 10){
				loginFailed("登录超时，请重试");
				Log.v(LOGIN_PROCESS_TAG, "获取各种key失败(超时)");
				taskCount = 0;
			} else {
				ContentValues httpParams = null;
				try {
					httpParams = SecureWebService.getInstance().getKey();
				} catch (CryptorException e) {
					Log.v(LOGIN_PROCESS_TAG, "getKey获取httpParams失败");
					loginFailed(null);
					e.printStackTrace();
					return;
				}

				String pubKey = (String) httpParams.get("boxPublic");
				String nonce = (String) httpParams.get("nonce");
				String serverKey = (String) httpParams.get("serverKey");
				String param = (String) httpParams.get("param");

				Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
				Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
				Client.getInstance().addHeaderToASyncClient("server.key",
						serverKey);
				String ip = PrivSPUtils.getInstance(MiXunRegisterActivity.this)
						.getSipServerIp();
				String url = String.format(Client.URL_GET_KEY_MIXUN, ip);
				Client.getInstance().postUrlASync(url, param,
						new AsyncHttpResponseHandler() {
	
							@Override
							public void onSuccess(String content) {
	
								try {
									JSONObject json;
									try {
										json = SecureWebService.getInstance()
												.getJsonResult(content);
	
									} catch (CryptorException e) {
										e.printStackTrace();
										loginFailed(null);
										Log.v(LOGIN_PROCESS_TAG,
												"获取各种key成功，但是解密失败");
										return;
									}
	
									if (json == null) {
										loginFailed(null);
										Log.v(LOGIN_PROCESS_TAG,
												"获取各种key成功，但结果为空");
										return;
									}
					
									// getString throws JSONException for a missing field, which
									// the catch below turns into a failed login.
									String ca = json.getString("ca");
									String crt = json.getString("crt");
									String key = json.getString("key");
									login_newPassword = json.getString("auth");
									String phone = PrivSPUtils.getInstance(
											MiXunRegisterActivity.this).getPhone();
	
									// All four values must be non-empty before anything is
									// written.
									if (!TextUtils.isEmpty(ca) && !TextUtils.isEmpty(crt) 
											&& !TextUtils.isEmpty(key) && !TextUtils.isEmpty(login_newPassword)) {

										Log.v(TAG, "get ca Base64  " + ca);
									} else {
										loginFailed(null);
										return;
									}
									Log.v(TAG, "get crt Base64  " + crt);
									Log.v(TAG, "get key Base64");
					
									// The file names embed the stored phone: for phone P they are
									// client-ca-P.crt, client-crt-P.crt and client-key-P.key. As
									// the decode calls show, caFilePath holds the CA and caPath
									// holds the client certificate.
									String sipconfPath = getFilesDir().getAbsolutePath() + "/" + "client-"+phone+".conf";
									String caFilePath = getFilesDir().getAbsolutePath() + "/" + "client-ca-"+phone+".crt";
									String caPath = getFilesDir().getAbsolutePath() + "/" + "client-crt-"+phone+".crt";
									String keyPath = getFilesDir().getAbsolutePath() + "/" + "client-key-"+phone+".key";
						
									Log.v(TAG, "get key sucess");
					
									// decodeToFile can throw IOException, which the catch below
									// reports as a failed login.
									Base64.decodeToFile(ca, caFilePath);
									Base64.decodeToFile(crt, caPath);
									Base64.decodeToFile(key, keyPath);
									Log.v(TAG, "decode key sucess");
					
									// Existing login data is cleared before the new account is
									// created for the phone and auth on the stored server.
									AccountUtil
											.clearAllLoginData(MiXunRegisterActivity.this);
									SipProfile account = AccountUtil.createAccount(
											MiXunRegisterActivity.this, false, phone,
											login_newPassword, PrivSPUtils
													.getInstance(MiXunRegisterActivity.this)
													.getSipServerIp());
									
									TelephonyManager mTelephonyMgr;
					              	mTelephonyMgr = (TelephonyManager) MiXunRegisterActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
				              	  
					              	String imsi = "";
					              	// The IMSI stays empty when permission was denied on SDK 23
					              	// and above, or when reading it throws SecurityException.
					              	try {
				              	  if (Build.VERSION.SDK_INT >=23)
				              	  {
				              	  		if(ifCanReadPhoneState){
				              	  			imsi = mTelephonyMgr.getSubscriberId();
				              	  		}
				              	  }else{
				              		  	imsi = mTelephonyMgr.getSubscriberId();
				              	  }
					              	} catch (SecurityException e) {
					              		imsi = "";
					              	}


								// Persists the account id, credentials, IMSI, register type and
								// key file paths; the three version-named keys are stored with
								// values equal to their names.
								PrivSPUtils.getInstance(MiXunRegisterActivity.this).setAccountId(account.id);
								PrivSPUtils.getInstance(MiXunRegisterActivity.this).setLoginNewpassword(login_newPassword);
								PrivSPUtils.getInstance(MiXunRegisterActivity.this).setAccountImsi(imsi);
								PrivSPUtils.getInstance(MiXunRegisterActivity.this).setRegisterType("mixun_register");
								PrivSPUtils.getInstance(MiXunRegisterActivity.this).setCaListFile(caFilePath);
								PrivSPUtils.getInstance(MiXunRegisterActivity.this).setCertFile(caPath);
								PrivSPUtils.getInstance(MiXunRegisterActivity.this).setPrivkeyFile(keyPath);
								PrivSPUtils.getInstance(MiXunRegisterActivity.this).setString("v_0_0_7", "v_0_0_7");
								PrivSPUtils.getInstance(MiXunRegisterActivity.this).setString("v_2_0_1", "v_2_0_1");
								PrivSPUtils.getInstance(MiXunRegisterActivity.this).setString("v_0_2_4", "v_0_2_4");
								
								
									Log.v(TAG, "create account sucess account_id="
											+ account.id);
									PrivSPUtils.getInstance(MiXunRegisterActivity.this)
											.setIsAlreadyBund(true);
									Intent intent = new Intent();
									// The same key file paths are also passed to MainActivity as
									// extras.
									intent.putExtra("caPath", caFilePath);
									intent.putExtra("crtPath", caPath);
									intent.putExtra("keyPath", keyPath);

									intent.setClass(MiXunRegisterActivity.this,
											MainActivity.class);
									startActivity(intent);
									// Clearing the timer keeps a later visit from resuming a
									// countdown for a login that has finished.
									clearAboutLoginData();
									Log.v(LOGIN_PROCESS_TAG, "获取各种key成功，登录流程走完");
									finish();
								} catch (JSONException e) {
										e.printStackTrace();
										loginFailed(null);
										Log.v(LOGIN_PROCESS_TAG, "获取各种key失败(JSONException)");
								} catch (IOException e) {
										e.printStackTrace();
										loginFailed(null);
										Log.v(LOGIN_PROCESS_TAG, "获取各种key失败(IOException)");
								}
				
								super.onSuccess(content);
							}
	
							@Deprecated
							@Override
							public void onFailure(Throwable error) {
								super.onFailure(error);
								Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
								loginFailed("请求失败");
								Log.v(LOGIN_PROCESS_TAG, "获取各种key失败(请求失败)");
							}
						});
			}
		}
		
	}

	private void showWaitDialog(String msg) {
		// Builds the dialog once as non-cancelable; later calls only update its message before
		// showing it.
		if (_waitDialog == null) {
			_waitDialog = DialogHelper.getWaitDialog(this, msg);
			_waitDialog.setCancelable(false);
			_waitDialog.setMessage(msg);
		} else {
			_waitDialog.setMessage(msg);
		}

		_waitDialog.show();
	}

	private void hideWaitDialog() {

		// Callers use this on every failure path without checking whether the dialog is showing.
		if (_waitDialog != null) {
			_waitDialog.cancel();
		}
	}

	private void showTipDialog(String message,
			DialogInterface.OnClickListener listener) {
		// The prompt is built only on first use, so later calls show the first message and
		// listener again.
		if (_tipDialog == null)
			_tipDialog = DialogHelper.getPromptCustomDialog(this, message, "",
					listener);
		_tipDialog.show();
	}

	/**
	 * 保存登录时限的相关信息
	 */

	private void setAboutLoginData(String phonenumber,long time) {
		// Saved in the form number/millis that initView splits on the slash; clearing the
		// phone-login timer leaves only this mode's countdown to resume.
		PrivSPUtils.getInstance(MiXunRegisterActivity.this).setMixunLoginTimer(phonenumber+"/"+time);
		PrivSPUtils.getInstance(MiXunRegisterActivity.this).setPhoneLoginTimer(null);
	}
	
	private String getAboutLoginData()
	{
		// initView treats an empty result as no pending countdown.
		return PrivSPUtils.getInstance(MiXunRegisterActivity.this).getMixunLoginTimer();
	}
	
	private void clearAboutLoginData(){
		// Resets the countdown length as well, so the next code request counts a full 100 seconds.
		INIT_TIME =100;
		PrivSPUtils.getInstance(MiXunRegisterActivity.this).setMixunLoginTimer(null);
	}

}
