/*
 * Runs the first-launch screen of the app and decides where to send the user. On creation it sets
 * up a fullscreen portrait window and a crash handler, and builds a three-page swipe group. It
 * then copies settings from several older preference files into PrivSPUtils. After that it checks
 * the stored markers and certificate paths: it either opens MainActivity or clears login data, and
 * it sends returning users without an account to the login-or-register screen. register() and
 * MyTimerTask share the login_* fields and taskCount. register() sends the SMS and the task polls
 * the server until it gets certificates or gives up. Failures from the timer thread reach the UI
 * through alertDialogHandler.
 */
package org.rennenix.priv.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.service.SipNotifications;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.Base64;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.MyCrashHandler;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.RandomString;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.crypt.AesCryptor;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.web.Client;
import org.rennenix.priv.widgets.MyGroup;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MyGroup.pointChanged so the swipe group can report page changes and the indicator
 * dots below it can follow.
 */
public class Welcome extends Activity implements MyGroup.pointChanged {

	/**
	 * Log tag used by the navigation log lines; the registration flow logs under its own "test
	 * auth" tag instead.
	 */
	private static final String TAG = "Welcome";

	private static final int FLING_MIN_DISTANCE = 100;
	/**
	 * Random values made by register(); MyTimerTask reads them later on a timer thread, so
	 * register() must run before any task is scheduled.
	 */
	private String login_head;
	private String login_uuid;
	private String login_newPassword;

	/**
	 * Encrypted "head:password" string that register() builds and each poll sends as the "auth"
	 * parameter.
	 */
	private String login_auth;

	// --------------------controller element-----------------------------------------------------
	private RelativeLayout[] pages = new RelativeLayout[3];
	private RelativeLayout mRegisterRl;

	private ImageView mRegisterIv;

	private TextView mRegisterTv;

	private ImageView[] mPoint = new ImageView[3];

	MyGroup myGroup;
	// --------------------controller element-----------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float scale = getResources().getDisplayMetrics().density;
		// Converts 13 dp and 9 dp to whole pixels, rounding half up; at density 2.0 this gives
		// 13*2+0.5=26.5, so 26 px, and 9*2+0.5=18.5, so 18 px.
		point_now_params = (int) (13 * scale + 0.5f);
		point_default_params = (int) (9 * scale + 0.5f);
		// Installed early so exceptions thrown later in onCreate reach the crash handler.
		initCrashHandler();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		final Window win = getWindow();
		win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 取消标题
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Cancels every notification this app has posted when the welcome screen opens.
		nm.cancelAll();
		setContentView(R.layout.welcome);
		// Builds the pages and binds the register button before the checks below, which may start
		// another activity and finish this one.
		findView();
		// -- migrate old preferences
		patch_over_0_4_5_5();
		// -- if already registered, go to main activity
		checkRegister();
		// Runs after checkRegister; it reads the account id that the migration and the checks may
		// have changed.
		checkAleadyUsed();
		SipNotifications notificationManager = new SipNotifications(this);
		notificationManager.cancelLogin();
	}

	
	/**
	 * 将旧版各个偏好设置文件中的数据迁移到 PrivSPUtils
	 */
	private void patch_over_0_4_5_5(){
		// NameNotFoundException is only logged, so the migration is skipped and startup goes on.
		try {
			PackageInfo packageInfo  = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Migration happens only when the installed versionCode is above 68.
			if(packageInfo.versionCode > 68){
				SharedPreferences account_login = getSharedPreferences("account_login", MODE_MULTI_PROCESS);
				PrivSPUtils spUtils = PrivSPUtils.getInstance(this);
				// The old account_id defaults to -1 when absent; the copy goes ahead only when
				// that id matches an existing SIP profile.
				SipProfile sipProfile = AccountListUtils.isAccountExit(this, account_login.getLong("account_id", -1));
				if(sipProfile != null){
					// The v_0_0_7 marker in the new store acts as a done flag, so a stored marker
					// stops the copy from running again.
					if(spUtils.getString("v_0_0_7", null) == null){
						SharedPreferences notificationData = this.getApplicationContext().getSharedPreferences("notificationData", MODE_MULTI_PROCESS);
						SharedPreferences priv_preferences = this.getSharedPreferences("org.rennenix.priv_preferences", MODE_MULTI_PROCESS);
						SharedPreferences prefs = this.getSharedPreferences("prefs", MODE_MULTI_PROCESS);
						SharedPreferences priv_phone = this.getSharedPreferences("priv_phone", MODE_MULTI_PROCESS);
						SharedPreferences reg_handler_db = this.getSharedPreferences("reg_handler_db", 0);
						SharedPreferences.Editor editor = spUtils.getEdit();
						String ip = "_" + account_login.getString("sip_server_ip", null);
						editor.putString("v_0_0_7", account_login.getString("v_0_0_7", null));
						editor.putString("v_2_0_1", account_login.getString("v_2_0_1", null));
						editor.putString("v_0_2_4", account_login.getString("v_0_2_4", null));
						editor.putString( "phone",               account_login.getString("phone",               null));
						editor.putString( "pri_key_pair",        account_login.getString("pri_key_pair",        null));
						editor.putString( "sip_server_ip",       account_login.getString("sip_server_ip",       null)); 
						editor.putString( "privkey_file" + ip,   account_login.getString("privkey_file",        null));
						editor.putString( "cert_file" + ip,      account_login.getString("cert_file",           null));
						editor.putString( "account_imsi",        account_login.getString("account_imsi",        null));
						editor.putString( "ca_list_file" + ip,   account_login.getString("ca_list_file",        null));
						editor.putString( "register_type",       account_login.getString("register_type",       null));
						editor.putString( "login_newPassword" + ip, account_login.getString("login_newPassword",   null));
						editor.putLong(   "account_id" + ip,     account_login.getLong("account_id", -1));
						editor.putBoolean("hasNewVersion", notificationData.getBoolean("hasNewVersion", false));
						editor.putInt(    "count",         notificationData.getInt("count", 0));
						editor.putString( "ringtone",      priv_preferences.getString("priv_preferences", null));
						editor.putBoolean("isSecphoneUse", priv_preferences.getBoolean( "isSecphoneUse", false));
						editor.putLong(   "update_contacts_time", prefs.getLong("update_contacts_time", -1)); 
						editor.putString( "ringtone",        prefs.getString( "ringtone", null));
						editor.putBoolean("use_online_notification", prefs.getBoolean("use_online_notification", false));
						editor.putBoolean("priv_aleady_used", prefs.getBoolean("priv_aleady_used", false));
						editor.putBoolean("vibrate", prefs.getBoolean("vibrate", true));
						editor.putBoolean("priv_aleady_used", prefs.getBoolean("priv_aleady_used", false));
						editor.putInt( "net_quality_value", priv_phone.getInt( "net_quality_value", 0));
						editor.putBoolean("answer_call", priv_phone.getBoolean( "answer_call", false));
						editor.putBoolean("is_recording_model", priv_phone.getBoolean( "is_recording_model", false));
						editor.putBoolean("openVoiceMsgBtn", priv_phone.getBoolean( "openVoiceMsgBtn", true));
						editor.putString( "reg_uri_1", 	   	 reg_handler_db.getString("reg_uri_1", null));
						editor.putInt(    "reg_expires_1",   reg_handler_db.getInt("reg_expires_1", 0));
						// All puts go through one editor, so the whole copy is written by this
						// single synchronous commit.
						editor.commit();
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	// -- 已使用过但没有账户时，前往注册页面
	private void checkAleadyUsed() {
		// Both values come from PrivSPUtils; -1 is the default that means no account is stored.
		boolean b = PrivSPUtils.getInstance(this).getPrivAleadyUsed();
		long accountId = PrivSPUtils.getInstance(this).getAccountId(-1);
		// The user has used the app before but no account id is stored, so the intro pages are
		// skipped for registration.
		if(b && accountId == -1){
			goRegisterActivity();
		}
	}

	// -- 前往　注冊页面
	private void goRegisterActivity() {
		Intent i = new Intent();
		i.setClass(this, SelLoginOrRegisterActivity.class);
		// finish() after the transition removes this screen from the back stack, so Back does not
		// return to the intro.
		startActivity(i);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		Log.v(TAG, "跳转到提交注册码界面");
		finish();
	}

	
	
	private void initCrashHandler() {
		MyCrashHandler crashHandler = MyCrashHandler.getInstance();
		// Uses the application context so the handler does not hold on to this activity.
		crashHandler.init(getApplicationContext());
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}

	// -- 检查sim卡的状态
	public boolean checkSimAvailable() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null or empty subscriber id, as with no SIM present, gives false.
		String imsi = mTelephonyMgr.getSubscriberId();
		return !TextUtils.isEmpty(imsi);
	}

	/**
	 * 检查是否已注册
	 */
	private void checkRegister() {
		checkIMSIOK();

	}

	// 清除登录数据
	private void checkIMSIFailed() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = mTelephonyMgr.getSubscriberId();
		if (TextUtils.isEmpty(imsi)) {
		}
		// --here clear caches
		AccountUtil.clearAllLoginData(this);
	}

	
	
	// --------------------------------------------------------------------------------------------------
	@SuppressLint("InflateParams")
	private void findView() {
		// The three inflated pages are added in order, so child index 0..2 matches the indices
		// that onPointChanged receives.
		myGroup = (MyGroup) findViewById(R.id.first_filpper);
		pages[0] = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.wel_page_1, null);
		pages[1] = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.wel_page_2, null);
		pages[2] = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.wel_page_3, null);
		myGroup.addView(pages[0]);
		myGroup.addView(pages[1]);
		myGroup.addView(pages[2]);

		// The register button lives on the third page, so it is looked up in pages[2] and not in
		// the activity layout.
		mRegisterRl = (RelativeLayout) pages[2].findViewById(R.id.rl_register);
		mRegisterTv = (TextView) pages[2].findViewById(R.id.tv_register);
		mRegisterIv = (ImageView) pages[2].findViewById(R.id.iv_register);

		mPoint[0] = (ImageView) findViewById(R.id.point_0);
		mPoint[1] = (ImageView) findViewById(R.id.point_1);
		mPoint[2] = (ImageView) findViewById(R.id.point_2);
		// Tapping the register area leads to the login-or-register screen and finishes this
		// activity.
		mRegisterRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				goRegisterActivity();
			}
		});
		
	}

	
	private void checkIMSIOK() {
		// Reads the three file paths first; they are needed only when every version marker is
		// present.
		String caPath = PrivSPUtils.getInstance(this).getCaListFile();
		String crtPath = PrivSPUtils.getInstance(this).getCertFile();
		String keyPath = PrivSPUtils.getInstance(this).getPrivkeyFile();

		String v_0_0_7 = PrivSPUtils.getInstance(this).getString("v_0_0_7",
				null);
		// Each of v_0_0_7, v_2_0_1 and v_0_2_4 must be present in turn; a missing first marker
		// only clears login data, while a missing later marker also deletes the call log.
		if (v_0_0_7 == null) {

			AccountUtil.clearAllLoginData(this);
		} else {
			String v_2_0_1 = PrivSPUtils.getInstance(this).getString(
					"v_2_0_1", null);
			if (v_2_0_1 == null) {
				// --clear calllog
				getContentResolver().delete(SipManager.CALLLOG_URI, null, null);
				AccountUtil.clearAllLoginData(this);
			} else {
				String v_0_2_4 = PrivSPUtils.getInstance(this).getString(
						"v_0_2_4", null);
				if (v_0_2_4 == null) {
					// --clear calllog
					getContentResolver().delete(SipManager.CALLLOG_URI, null,
							null);
					AccountUtil.clearAllLoginData(this);
				} else {
					// Even with every marker present, a missing CA, cert or key path clears login
					// data instead of opening the main screen.
					if (caPath == null || crtPath == null || keyPath == null) {
						AccountUtil.clearAllLoginData(this);
					} else {
						// --go to mainactivity
						Intent i = new Intent();
						i.setClass(this, MainActivity.class);
						// MainActivity receives the same three paths as extras that the
						// registration success path sends.
						i.putExtra("caPath", caPath);
						i.putExtra("crtPath", crtPath);
						i.putExtra("keyPath", keyPath);
						startActivity(i);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						finish();
					}
				}
			}
		}
	}

	private int point_now_params;
	private int point_default_params;

	@Override
	public void onPointChanged(int currentScreen) {
		// Only the dot whose index equals currentScreen gets the "now" drawable; for currentScreen
		// 1, point_1 is highlighted and points 0 and 2 are reset, and a value outside 0..2 leaves
		// all three dots at the default.
		for (int i = 0; i < mPoint.length; i++) {
			mPoint[i].getLayoutParams();
			if (i == currentScreen) {
				mPoint[i].setBackgroundResource(R.drawable.ic_point_now);
			} else {
				mPoint[i].setBackgroundResource(R.drawable.ic_point_default);
			}
		}
	}

	// ==================================================================================
	/**
	 * 通过短信提交uuid
	 */
	private void register() {

		// Each call makes a fresh head, uuid and password, so earlier values are replaced and a
		// poll already running will send the new auth.
		login_head = RandomString.getNextNumber(6);
		login_uuid = RandomString.getNextString(64);
		login_newPassword = RandomString.getNextString(64);
		// ----- 开始注册
		try {

			// The uuid is the AES key and "head:password" is the plaintext; the server can decrypt
			// this auth only after it receives the uuid by SMS.
			AesCryptor aesCryptor = new AesCryptor(login_uuid);
			String origin = new String(login_head + ":" + login_newPassword);
			String encodedOrigin = origin;
			encodedOrigin = aesCryptor.encrypt(new String(encodedOrigin));
			login_auth = encodedOrigin;
			// -- check that the auth can be decrypted again
			aesCryptor.decrypt(encodedOrigin);
		} catch (Exception e1) {
			e1.printStackTrace();
			Toast.makeText(this, "生成密匙错误", Toast.LENGTH_LONG).show();
			return;
		}
		Log.v("test auth", "head+uuid : " + login_head + login_uuid);
		Log.v("test auth", "auth : " + login_auth);
		// ---- 发送短信
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits the "jmp:" + head + uuid text into SMS-sized parts, and each part
		// is sent to the same number.
		List<String> divideContents = smsManager
				.divideMessage("jmp:" + login_head + login_uuid);

		for (String text : divideContents) {
			smsManager.sendTextMessage("106900000000", null, text, null, null);
		}
		// The first poll runs 2000 ms after the SMS; each "no" reply schedules the next one.
		new Timer().schedule(new MyTimerTask(), 2000);

	}

	/**
	 * Counts poll attempts across the chain of MyTimerTask instances; it lives on the activity
	 * because each attempt is a new task object.
	 */
	private int taskCount = 0;

	/**
	 * 定时查询服务器是否已经注册成功
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			// Attempts 1 to 9 send a request, and the 10th run gives up: it resets the counter,
			// dismisses the wait dialog by broadcast and reports the failure.
			taskCount++;
			if (taskCount >= 10) {
				Intent it = new Intent(
						"org.rennenix.priv.action.AC_CANCEL_CONNECT_WAIT_DIALOG");
				sendBroadcast(it);
				taskCount = 0;
				registerFaild("发送注册短信失败.");
			} else {
				RequestParams params = new RequestParams();
				params.put("auth", login_auth);
				Log.v("test auth", "auth:" + login_auth);
				String url = "http://%1$s/login/general/last/verify";
				url = url.replace("{1}", login_head);
				Log.v("test auth", "post:" + url);
				// The reply arrives in the handler below, which either finishes registration,
				// schedules another task or reports failure.
				Client.getInstance().postUrl(url, params,
						new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								try {
									JSONObject json = new JSONObject(content);
									// The "r" field selects the outcome: "ok" finishes, "no"
									// retries and "failed" reports a password failure; any other
									// value ends polling with no message.
									String r = (String) json.get("r");
									if (r.equals("ok")) { // --- 成功
										String ca = json.getString("ca");
										String crt = json.getString("crt");
										String key = json.getString("Key");
										String phone = json.getString("phone");
										Log.v("test auth", "get ca aes256  "
												+ ca);
										Log.v("test auth", "get crt aes256  "
												+ crt);
										Log.v("test auth", "get key aes256  "
												+ key);
										/** 解密 */
										try {
											/** ca 解密 */
											AesCryptor aesCryptor = new AesCryptor(
													login_newPassword);
											ca = aesCryptor.decrypt(ca);
											/** crt 解密 */
											aesCryptor = new AesCryptor(
													login_newPassword);
											crt = aesCryptor.decrypt(crt);
											/** key 解密 */
											aesCryptor = new AesCryptor(
													login_newPassword);
											key = aesCryptor.decrypt(key);
										} catch (CryptorException e) {
											e.printStackTrace();
											sendBroadcast(new Intent(
													"org.rennenix.priv.action.AC_CANCEL_CONNECT_WAIT_DIALOG"));
											registerFaild("解密失败.");
											// Returns before any file is written or account data
											// is cleared.
											return;
										}
										/** AES解密字符串转Base64代码 , 再转成文件 */
										Log.v("test auth",
												"get ca Base64  " + ca);
										Log.v("test auth",
												"get crt Base64  " + crt);
										Log.v("test auth",
												"get key Base64");
										// filesDirPath throws IOException if the phone value would
										// place the file outside the app's files directory; the
										// catch below turns that into a failure message.
										String confPath = filesDirPath("client-"
												+ phone + ".conf");
										String caPath = filesDirPath("client-ca-"
												+ phone + ".crt");
										String crtPath = filesDirPath("client-crt-"
												+ phone + ".crt");
										String keyPath = filesDirPath("client-key-"
												+ phone + ".key");

										// -- 解码成文件
										Log.v("test auth", "get key sucess");
										// Each decrypted value is Base64 text, decoded straight
										// into its file under the app's files directory.
										Base64.decodeToFile(ca, caPath);
										Base64.decodeToFile(crt, crtPath);
										Base64.decodeToFile(key, keyPath);
										Log.v("test auth", "decode key sucess");

										/* 3.clear old login data and profiles&contacts */
										AccountUtil
												.clearAllLoginData(Welcome.this);
										/* 4. create account */
										SipProfile account = AccountUtil
												.createAccount(
														Welcome.this,
														false,
														phone,
														login_newPassword,
														PrivSPUtils
																.getInstance(
																		Welcome.this)
																.getSipServerIp());
										// The current IMSI is stored with the account; a null
										// subscriber id is stored as well.
										String imsi = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
												.getSubscriberId();
										PrivSPUtils
												.getInstance(Welcome.this)
												.setAccountId(account.id);
										PrivSPUtils
												.getInstance(Welcome.this)
												.setAccountImsi(imsi);
										PrivSPUtils.getInstance(Welcome.this)
												.setPhone(phone);
										PrivSPUtils.getInstance(Welcome.this)
												.setCaListFile(caPath);
										PrivSPUtils.getInstance(Welcome.this)
												.setCertFile(crtPath);
										PrivSPUtils.getInstance(Welcome.this)
												.setPrivkeyFile(keyPath);
										// Setting all three markers lets checkIMSIOK open
										// MainActivity directly on the next launch.
										PrivSPUtils.getInstance(Welcome.this)
												.setString("v_0_0_7",
														"v_0_0_7");
										PrivSPUtils.getInstance(Welcome.this)
												.setString("v_2_0_1",
														"v_2_0_1");
										PrivSPUtils.getInstance(Welcome.this)
												.setString("v_0_2_4",
														"v_0_2_4");
										Log.v("test auth",
												"create account sucess account_id="
														+ account.id);
										Intent i = new Intent();
										i.putExtra("caPath", caPath);
										i.putExtra("crtPath", crtPath);
										i.putExtra("keyPath", keyPath);
										i.setClass(Welcome.this,
												MainActivity.class);
										startActivity(i);
										finish();
									} else if (r.equals("no")) { // --- 继续请求
										Log.v("test auth",
												"服务器未收到短信，uuid不存在 ["
														+ taskCount + "]"
														+ content);
										// A new TimerTask is needed because a TimerTask cannot be
										// scheduled twice; taskCount keeps counting across the
										// chain.
										new Timer().schedule(
												new MyTimerTask(), 2000);
									} else if (r.equals("failed")) {// 密码验证失败
										Log.v("test auth", "密码验证失败  "
												+ content);
										Intent it = new Intent(
												"org.rennenix.priv.action.AC_CANCEL_CONNECT_WAIT_DIALOG");
										sendBroadcast(it);
										registerFaild("密码验证失败.");
									}
								} catch (JSONException e) {
									e.printStackTrace();
									sendBroadcast(new Intent(
											"org.rennenix.priv.action.AC_CANCEL_CONNECT_WAIT_DIALOG"));
									registerFaild("请求失败.");
								} catch (IOException e) {
									e.printStackTrace();
									sendBroadcast(new Intent(
											"org.rennenix.priv.action.AC_CANCEL_CONNECT_WAIT_DIALOG"));
									registerFaild("请求失败.");
								}
								super.onSuccess(content);
							}

							@Override
							@Deprecated
							public void onFailure(Throwable error) {
								super.onFailure(error);
								Log.v("test auth",
										"请求失败 " + error.getLocalizedMessage());
								Intent it = new Intent(
										"org.rennenix.priv.action.AC_CANCEL_CONNECT_WAIT_DIALOG");
								sendBroadcast(it);
								registerFaild("请求失败.");
							}
						});

			}
		}
	}

	/**
	 * 注册失败的处理: 恢复注册按钮的状态
	 */
	Handler alertDialogHandler = new Handler() {
		// Created on the thread that builds the activity, so the button is reset on that thread
		// even though failures come from timer and HTTP callbacks; the message content is not
		// read.
		@Override
		public void dispatchMessage(Message msg) {
			mRegisterRl.setEnabled(true);
			mRegisterTv.setText(R.string.wel_btn_text_refresh);
			mRegisterIv.setBackgroundResource(R.drawable.wel_register_refresh);
			if (mRegisterIv.getAnimation() != null) {
				mRegisterIv.getAnimation().cancel();
				// Cancels and detaches any running animation so the refresh icon stays still.
				mRegisterIv.setAnimation(null);
			}
		}
	};

	private String filesDirPath(String name) throws IOException {
		File dir = getFilesDir();
		File target = new File(dir, name);
		// Compares the canonical files directory with the canonical parent of the target;
		// "client-123.conf" passes, while "a/b.conf" or "../x" gets a different parent and throws.
		if (!dir.getCanonicalFile().equals(
				target.getCanonicalFile().getParentFile())) {
			throw new IOException("Invalid file name: " + name);
		}
		return dir.getAbsolutePath() + "/" + name;
	}

	/**
	 * Posts through the handler instead of touching views directly, because callers run off the UI
	 * thread.
	 */
	private void registerFaild(String msg) {
		Message m = new Message();
		Bundle b = new Bundle();
		b.putString("msg", msg);
		m.setData(b);
		alertDialogHandler.sendMessage(m);
	}

}
