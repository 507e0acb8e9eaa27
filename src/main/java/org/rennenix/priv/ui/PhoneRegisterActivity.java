/*
 * Runs a phone-number login screen. The user types an 11-digit number, which is shown as three
 * space-separated groups, and asks the server for an SMS code. A background countdown thread then
 * marks the code as valid for a limited time, and an SMS receiver can fill the code in by itself.
 * Submitting posts the number and code to the verify endpoint. Each network callback posts a flag
 * string to `handler`, which opens AfterWelcomeActivity or, for a manager role, first downloads a
 * lock password. The countdown's start time and number are saved in preferences so that a
 * recreated screen resumes the remaining seconds. MyTimerTask holds a key-fetch step that writes
 * certificate files and creates a SIP account before opening MainActivity.
 */
package org.rennenix.priv.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import java.util.TimerTask;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.cloud.phonelock.SettingLockActivity;
import org.rennenix.priv.cloud.phonelock.utils.DigitalLockUtil;
import org.rennenix.priv.cloud.phonelock.utils.LockPatternUtils;
import org.rennenix.priv.service.receiver.SMSBroadcastReceiver;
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
 * Handles clicks for the get-code and login buttons itself, and registers itself as the custom
 * bar's listener in onCreate.
 */
public class PhoneRegisterActivity extends BaseCustomBarActivity implements View.OnClickListener, BaseCustomBarActivity.Listener {

    /**
     * The system broadcast action for an incoming SMS, used as the receiver's intent filter.
     */
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Flag values for the manager password download, compared in `handler` the same way as the
     * instance flag constants below.
     */
    private static final String DOWNLOAD_MANAGE_PSD_SUCCESS = "download_manage_psd_success";
    private static final String DOWNLOAD_MANAGE_PSD_FAILED = "download_manage_psd_failed";
    /**
     * Full countdown length in seconds for an SMS code; clearAboutLoginData puts INIT_TIME back to
     * this value.
     */
    public static final int BASE_INIT_TIME = 100;
    private static final String TAG = PhoneRegisterActivity.class.getSimpleName();
    private static final String LOGIN_PROCESS_TAG = "PHONE_LOGIN_PROCESS_TAG";
    private EditText et_phoneNumber, et_identity_code;
    private TextView tv_iden_code_btn;
    private TextView btn_login;
    private SMSBroadcastReceiver mSMSBroadcastReceiver;

    /**
     * Filled from the "auth" field of the key response, then used as the SIP account password and
     * saved to preferences.
     */
    private String login_newPassword;
    /**
     * Created lazily by showWaitDialog; onKeyDown checks whether it is showing before sending the
     * task to the back.
     */
    WaitDialog _waitDialog;
    Dialog _tipDialog;
    /**
     * Overwritten from the code field each time the login input is checked or sent.
     */
    private String identityCode = "";

    /**
     * Set from the READ_PHONE_STATE permission result; on Android M and later it decides whether
     * the subscriber id is read during key setup.
     */
    private boolean ifCanReadPhoneState = true;

    /**
     * Seconds left in the current countdown; initView shortens it when resuming a saved countdown,
     * and clearAboutLoginData restores it.
     */
    private int INIT_TIME = BASE_INIT_TIME;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_login_page);
        Log.v(TAG, "onCtreate" + TAG);

        setBackEnabled(true);
        setTitle("返回");
        setMainTitle("手机登录");
        super.setListener(this);
        // initView must run before initReceiver, because the receiver's callback writes into the
        // code field that initView looks up.
        initView();
        initReceiver();
        // Marks the registration type in preferences before any request runs; the key setup step
        // writes the same value again.
        PrivSPUtils.getInstance(this).setRegisterType("phone_register");
        // Asks for RECEIVE_SMS so the registered receiver can get the code message; a grant needs
        // no further action here.
        MainApplication.getInstance().requestPermission(this, Manifest.permission.RECEIVE_SMS, AppConfig.PERMISSION_REQUEST_CODE.RECEIVE_SMS);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == AppConfig.PERMISSION_REQUEST_CODE.RECEIVE_SMS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        } else if (grantResults.length > 0 && requestCode == AppConfig.PERMISSION_REQUEST_CODE.READ_PHONE_STATE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ifCanReadPhoneState = true;
            } else {
                ifCanReadPhoneState = false;
            }
            sendSms();
        }
    }

    /**
     * Registers the SMS receiver with the highest filter priority. Its callback copies the
     * received code into the code field and moves the cursor to the end. onDestroy unregisters it.
     */
    private void initReceiver() {
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();
        //实例化过滤器并设置要过滤的广播
        IntentFilter intentFilter = new IntentFilter(ACTION);
        intentFilter.setPriority(Integer.MAX_VALUE);
        //注册广播
        registerReceiver(mSMSBroadcastReceiver, intentFilter);
        mSMSBroadcastReceiver.setOnReceivedCodeListener(new SMSBroadcastReceiver.OnReceivedCodeListener() {
            @Override
            public void onReceivedCode(String code) {
                et_identity_code.setText(code);
                et_identity_code.requestFocus();
                et_identity_code.setSelection(et_identity_code.getText().toString().length());
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_waitDialog == null || !_waitDialog.isShowing())
                moveTaskToBack(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (!moveTaskToBack(true)) {
            super.onBackPressed();
        }
    }

    /**
     * Wires the buttons, prefills the number from the SIM, then resumes any saved countdown.
     * Example: a saved start 30 s ago gives 100 - 30 = 70, so INIT_TIME becomes 70 and the
     * countdown restarts from 70. A start 150 s ago gives -50, so the saved record is cleared.
     */
    private void initView() {
        et_phoneNumber = (EditText) findViewById(R.id.et_phone_number);
        et_identity_code = (EditText) findViewById(R.id.et_identity_code);
        tv_iden_code_btn = (TextView) findViewById(R.id.tv_iden_code_btn);
        btn_login = (TextView) findViewById(R.id.btn_login);
        tv_iden_code_btn.setOnClickListener(this);
        btn_login.setOnClickListener(this);

        setTelephoneNumber();
        String loadDataStr = getAboutLoginData();
        if (!TextUtils.isEmpty(loadDataStr)) {
            // The saved value has the form "number/millis", as written by setAboutLoginData, so
            // index 1 is the start time in milliseconds.
            String[] loadDatas = loadDataStr.split("/");
            int time = INIT_TIME - (int) ((System.currentTimeMillis() - Long.valueOf(loadDatas[1])) / 1000);
            if (time > 0 && time <= INIT_TIME) {
                et_phoneNumber.setText("");
                // The saved number already holds its spaces; a whole-text setText reaches the
                // watcher with count above 1, so it is not reformatted.
                et_phoneNumber.setText(loadDatas[0]);
                INIT_TIME = time;
                tv_iden_code_btn.setEnabled(false);
                et_identity_code.setFocusable(true);
                et_identity_code.requestFocus();
                // Reuses the path of a fresh code request. The handler re-enables the button, but
                // the button then shows digits, so checkOrSetIdentityCode ignores taps until the
                // countdown ends.
                sendMessagetoHandler(SEND_GET_MESSAGE_SUCCESS);
            } else {
                clearAboutLoginData();
            }
        }

        // Stops the keyboard from taking over the screen with a full-screen edit view in
        // landscape.
        et_phoneNumber.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Returning false from onCreateActionMode cancels the selection action mode, so no
        // cut/copy/paste menu appears on the number field.
        et_phoneNumber.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

        et_phoneNumber.addTextChangedListener(mEtPhoneNumberWatcher);
        et_identity_code.addTextChangedListener(mEtIdentityCodeWatcher);
    }

    /**
     * Formats typed digits as "XXX XXXX XXXX": a space after the 3rd and 7th digit, 13 characters
     * at most.
     */
    private TextWatcher mEtPhoneNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            Log.e("beforeTextChanged", "-----------------------");
            Log.e("beforeTextChanged", "s:" + s + " start:" + start + " count:"
                    + count + " after:" + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only single-character insertions are reformatted. Deletions (count 0) and whole-text
            // replacements such as pastes or setText calls (count above 1) pass through unchanged.
            if (count == 1) {
                int length = s.toString().length();
                // After typing the third digit, "123" becomes "123 "; after "123 4567" the text
                // becomes "123 4567 ". The re-entrant setText arrives with count 4 or 9, so it
                // does not loop.
                if (length == 3 || length == 8) {
                    et_phoneNumber.setText(s + " ");
                    et_phoneNumber.setSelection(et_phoneNumber.getText().toString().length());
                } else if (length == 4 || length == 9) {
                    String formatNumber = "";
                    char[] c = s.toString().toCharArray();
                    if (!s.toString().substring(length - 1, length).equals(" ")) {
                        for (int i = 0; i < c.length; i++) {
                            if (i == c.length - 1) {
                                formatNumber = formatNumber + " " + String.valueOf(c[i]);
                            } else {
                                formatNumber = formatNumber + String.valueOf(c[i]);
                            }
                        }
                    } else {
                        formatNumber = s.toString();
                    }
                    et_phoneNumber.setText(formatNumber);
                    et_phoneNumber.setSelection(et_phoneNumber.getText().toString().length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.e("afterTextChanged", "-----------------------");
            Log.e("afterTextChanged", "s:" + s);
            String phoneNumber = et_phoneNumber.getText().toString();
            if (phoneNumber.length() > 13) {
                phoneNumber = phoneNumber.substring(0, 13);
                et_phoneNumber.setText(phoneNumber);
                et_phoneNumber.setSelection(et_phoneNumber.getText().toString().length());
            }
        }
    };

    /**
     * Limits the code field to 6 characters, the exact length checkLoginParemeter requires.
     */
    private TextWatcher mEtIdentityCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String identityCode = et_identity_code.getText().toString();
            if (identityCode.length() > 6) {
                identityCode = identityCode.substring(0, 6);
                et_identity_code.setText(identityCode);
                et_identity_code.setSelection(identityCode.length());
            }
        }
    };

    /**
     * Prefills the SIM's line number: keeps its last 11 characters and adds spaces after indexes 2
     * and 6. Example: "+8612345678901" → "12345678901" → "123 4567 8901". Any exception, such as a
     * missing phone permission, is printed and leaves the field as it is.
     */
    private void setTelephoneNumber() {

        try {

            TelephonyManager phoneMgr = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String myPhoneNumber = phoneMgr.getLine1Number();

            String truePhoneNumber = "";
            Log.v("tel", "begin read phoneNumber"
                    + (TextUtils.isEmpty(myPhoneNumber) ? "" : myPhoneNumber));
            if (!TextUtils.isEmpty(myPhoneNumber)) {
                for (int i = myPhoneNumber.length() - 1; i >= 0; i--) {
                    truePhoneNumber = myPhoneNumber.charAt(i) + truePhoneNumber;
                    if (truePhoneNumber.length() == 11) {
                        break;
                    }
                }
                myPhoneNumber = "";
                for (int i = 0; i < truePhoneNumber.length(); i++) {
                    if (i == 2 || i == 6) {
                        myPhoneNumber = myPhoneNumber + truePhoneNumber.charAt(i) + " ";
                    } else {
                        myPhoneNumber = myPhoneNumber + truePhoneNumber.charAt(i);
                    }
                }
            }
            Log.v("tel", "end read phoneNumber phone = "
                    + (TextUtils.isEmpty(myPhoneNumber) ? "" : myPhoneNumber));
            // Writing the whole formatted string at once reaches the watcher with count above 1,
            // so no extra spaces are added.
            et_phoneNumber.setText(TextUtils.isEmpty(myPhoneNumber) ? "" : myPhoneNumber);
            // When a number was found, focus moves to the code field, since the user only needs to
            // enter the code.
            if (!TextUtils.isEmpty(myPhoneNumber)) {
                et_identity_code.setFocusable(true);
                et_identity_code.requestFocus();
                et_identity_code.setSelection(et_identity_code.getText().length());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard for the window of each input field, but only while the input method
     * reports itself active.
     */
    protected void HideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(
                    et_phoneNumber.getApplicationWindowToken(), 0);
            imm.hideSoftInputFromWindow(
                    et_identity_code.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        // Login on API 23 and later goes through the READ_PHONE_STATE request and continues in
        // onRequestPermissionsResult; older versions call sendSms directly.
        switch (v.getId()) {
            case R.id.tv_iden_code_btn:
                checkOrSetIdentityCode();
                break;
            case R.id.btn_login:
                HideKeyboard();
                MainApplication.getInstance().requestPermission(this, android.Manifest.permission.READ_PHONE_STATE, AppConfig.PERMISSION_REQUEST_CODE.READ_PHONE_STATE);
                if (Build.VERSION.SDK_INT < 23) {
                    sendSms();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks in a fixed order, showing a toast at the first failure: the number must be 11 digits
     * once spaces are removed, the code must be exactly 6 characters, and the countdown must still
     * be running (getIdentitying). A code entered after the countdown ends is rejected locally.
     */
    private boolean checkLoginParemeter() {
        boolean z_return = false;
        identityCode = et_identity_code.getText().toString();
        String phoneNumber = getPhoneNumber();
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11) {
            if (identityCode.length() != 6) {
                Toast.makeText(this, "非法的验证码", Toast.LENGTH_LONG).show();
            } else {
                if (!getIdentitying) {
                    Toast.makeText(this, "验证码超时，请重新获取", Toast.LENGTH_LONG).show();
                } else {
                    z_return = true;
                }
            }
        } else {
            Toast.makeText(this, "非法的手机号", Toast.LENGTH_LONG).show();
        }
        return z_return;
    }

    /**
     * Sends to the server only when the local checks pass; otherwise the toast from the check is
     * the only feedback.
     */
    private void sendSms() {

        if (checkLoginParemeter()) {
            sendSmsToServer();
        }
    }

    /**
     * 发送短信给服务器并验证
     */
    private void sendSmsToServer() {
        identityCode = et_identity_code.getText().toString();
        String phoneNumber = getPhoneNumber();

        ContentValues httpParams = null;
        try {
            httpParams = SecureWebService.getInstance().registerVerify(
                    phoneNumber, identityCode);
        } catch (CryptorException e) {
            Log.v(LOGIN_PROCESS_TAG, "registerVerify获取httpParams失败");
            e.printStackTrace();
        }
        // The encryption step returns the public key, nonce and server key as headers, and the
        // encrypted body as "param".
        String pubKey = (String) httpParams.get("boxPublic");
        String nonce = (String) httpParams.get("nonce");
        String serverKey = (String) httpParams.get("serverKey");
        String param = (String) httpParams.get("param");

        // Headers go on the shared Client singleton right before each post, as in the other
        // requests in this class.
        Client.getInstance().addHeaderToASyncClient(
                "box.public", pubKey);
        Client.getInstance().addHeaderToASyncClient(
                "server.nonce", nonce);
        Client.getInstance().addHeaderToASyncClient(
                "server.key", serverKey);

        String ip = PrivSPUtils.getInstance(this).getSipServerIp();
        // The endpoint host is the SIP server IP saved in preferences, reached over plain http.
        String url = String.format("http://%1$s/phone/verify", ip);
        Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {

                try {
                    JSONObject json = SecureWebService.getInstance()
                            .getJsonResult(content);
                    if (json == null) {
                        sendMessagetoHandler(CHECK_SMS_FAILED);
                        return;
                    }
                    String result = json.getString("results");
                    // getString throws when "role" is missing, so even an "ok" result without a
                    // role ends in CHECK_SMS_FAILED through the catch.
                    String role = json.getString("role");
                    Log.v(TAG, "json=" + json.toString());
                    if (result.equals("ok")) {
                        if (role.equals("Manager")) {
                            PrivSPUtils.getInstance(PhoneRegisterActivity.this).setIsServerManager(true);
                        } else {
                            PrivSPUtils.getInstance(PhoneRegisterActivity.this).setIsServerManager(false);
                        }
                        // The phone number saved here is the one getServerManagePsd reads for a
                        // manager account.
                        PrivSPUtils.getInstance(PhoneRegisterActivity.this).setPhone(phoneNumber);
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

            @Override
            @Deprecated
            public void onFailure(Throwable error) {
                super.onFailure(error);
                Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
                sendMessagetoHandler(CHECK_SMS_FAILED);
            }
        });
    }

    /**
     * Returns the field text with spaces removed, so "123 4567 8901" gives "12345678901". An empty
     * field gives "", and any character other than a space is kept.
     */
    private String getPhoneNumber() {
        String pn = et_phoneNumber.getText().toString();
        if (TextUtils.isEmpty(pn)) {
            pn = "";
        } else {
            char[] charPn = pn.toCharArray();
            pn = "";
            for (char c : charPn) {
                if (!String.valueOf(c).equals(" ")) {
                    pn = pn + c;
                }
            }
            Log.v(TAG, "PHONE-NUMBER:" + pn);
        }
        return pn;
    }

    /**
     * The custom bar's back callback needs no extra handling on this screen.
     */
    @Override
    public void clickBack() {

    }

    /**
     * FLAG and TIP are bundle keys; the other strings are flag values. As final fields set from
     * literals they are constant expressions, so they can serve as switch case labels.
     */
    private final String FLAG = "flag";
    private final String TIP = "tip";
    private final String SEND_GET_MESSAGE_SUCCESS = "SEND_GET_MESSAGE_SUCCESS";
    private final String SEND_GET_MESSAGE_FAILED = "SEND_GET_MESSAGE_FAILED";
    private final String CHECK_SMS_SUCCESS = "CHECK_SMS_SUCCESS";
    private final String CHECK_SMS_FAILED = "CHECK_SMS_FAILED";
    private final String LOGIN_FAILED = "LOGIN_FAILED";

    /**
     * Dispatches on the FLAG string in each message's data; a missing flag reads as "" and falls
     * to the default branch.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String flag = bundle.getString(FLAG, "");
            String tipsString;
            switch (flag) {
                // Starts the countdown thread. The button is enabled again, but while it shows
                // digits its taps do nothing.
                case SEND_GET_MESSAGE_SUCCESS:
                    hideWaitDialog();
                    tv_iden_code_btn.setEnabled(true);
                    countDownSec();
                    Log.v(LOGIN_PROCESS_TAG, "获取验证码成功开始计时");
                    break;
                // Puts back the get-code label, which is the text checkOrSetIdentityCode requires
                // before it will send another request.
                case SEND_GET_MESSAGE_FAILED:
                    tv_iden_code_btn.setText(R.string.get_identity_code);
                    tv_iden_code_btn.setEnabled(true);
                    btn_login.setEnabled(true);
                    Toast.makeText(PhoneRegisterActivity.this, "获取验证码失败", Toast.LENGTH_LONG).show();
                    Log.v(LOGIN_PROCESS_TAG, "获取验证码失败");
                    break;
                case CHECK_SMS_SUCCESS:
                    // Reads the manager flag that sendSmsToServer saved just before posting this
                    // message.
                    boolean isManager = PrivSPUtils.getInstance(PhoneRegisterActivity.this).getIsServerManager();
                    // A manager first fetches the server lock password, which continues in the
                    // DOWNLOAD_MANAGE_PSD branches; any other role goes straight to
                    // AfterWelcomeActivity and this screen finishes.
                    if (isManager) {
                        getServerManagePsd();
                    } else {
                        Intent i = new Intent();
                        i.setClass(PhoneRegisterActivity.this, AfterWelcomeActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        finish();
                        btn_login.setEnabled(true);
                    }
                    Log.v(LOGIN_PROCESS_TAG, "提交验证码成功（通过），开始获取各种Key");
                    break;
                case CHECK_SMS_FAILED:
                    btn_login.setEnabled(true);
                    hideWaitDialog();
                    Toast.makeText(PhoneRegisterActivity.this, "验证码有误，登录失败", Toast.LENGTH_LONG).show();
                    Log.v(LOGIN_PROCESS_TAG, "提交校验码失败（未通过）");
                    break;
                case LOGIN_FAILED:
                    btn_login.setEnabled(true);
                    hideWaitDialog();
                    // The tip is null when loginFailed(null) was called, so the generic
                    // login-failed text is shown instead.
                    tipsString = bundle.getString(TIP);
                    if (TextUtils.isEmpty(tipsString)) {
                        tipsString = "登录失败";
                    }
                    Toast.makeText(PhoneRegisterActivity.this, tipsString, Toast.LENGTH_LONG).show();
                    Log.v(LOGIN_PROCESS_TAG, "获取各种key失败(登录失败)");
                    break;
                case DOWNLOAD_MANAGE_PSD_SUCCESS:
                    // For a manager, the lock setup screen opens only when neither a digital lock
                    // nor a pattern is saved; otherwise AfterWelcomeActivity opens. If the manager
                    // flag is false, the dialog is hidden and the screen stays open.
                    hideWaitDialog();
                    boolean isManager1 = PrivSPUtils.getInstance(PhoneRegisterActivity.this).getIsServerManager();
                    if (isManager1) {
                        boolean patternSaved = MainApplication.getInstance().getDigitalLockUtil().savedDigitalLockExists();
                        boolean digitalSaved = MainApplication.getInstance().getLockPatternUtils().savedPatternExists();
                        if (!(patternSaved || digitalSaved)) {
                            Intent intent = new Intent(PhoneRegisterActivity.this, SettingLockActivity.class);
                            intent.putExtra("GO_ACTIVITY", "go_activity_after_wecome");
                            intent.putExtra("setting_intent", "setting_intent_lock_pattern");
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                        } else {
                            startActivity(new Intent(PhoneRegisterActivity.this, AfterWelcomeActivity.class));
                            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                        }
                        PhoneRegisterActivity.this.finish();
                    }
                    break;
                case DOWNLOAD_MANAGE_PSD_FAILED:
                    // Only a toast; the user stays on this screen and can log in again.
                    hideWaitDialog();
                    Toast.makeText(PhoneRegisterActivity.this, "获取管理员密码失败", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Posts LOGIN_FAILED with an optional tip text, which the handler shows in place of the
     * default message.
     */
    private void loginFailed(String failedDes) {
        hideWaitDialog();
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(FLAG, LOGIN_FAILED);
        bundle.putString(TIP, failedDes);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Sends a code request only when the network is up, the number has 11 digits, and the button
     * shows the get-code label. While it shows the countdown digits or the "getting" text, taps
     * are ignored. Empty text is reset to the label without sending.
     */
    private void checkOrSetIdentityCode() {
        if (checkNetStatus()) {
            String phoneNumber = getPhoneNumber();
            if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() == 11) {
                String nowNumber = tv_iden_code_btn.getText().toString();
                String identityString = getResources().getString(
                        R.string.get_identity_code);
                if (TextUtils.isEmpty(nowNumber)) {
                    tv_iden_code_btn.setText(identityString);
                } else {
                    if (nowNumber.equals(identityString)) {
                        sendGetIdentityCode();
                    }
                }
            } else {
                Toast.makeText(this, "非法的手机号", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 检查网络是否可用
     */
    private boolean checkNetStatus() {
        boolean netUsable = false;
        if (NetWorkInfoUtils.isNetworkAvailable(this)) {
            netUsable = true;
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("提示!")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage("网络连接失败,请检查您的网络!")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("开启",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    startActivity(new Intent(
                                            Settings.ACTION_WIRELESS_SETTINGS));
                                    startActivity(new Intent(
                                            Settings.ACTION_WIFI_SETTINGS));
                                }
                            }).show();
        }
        return netUsable;
    }

    /**
     * 向服务器发送请求获取短信验证码
     */
    private void sendGetIdentityCode() {
        String registerCode = PrivSPUtils.getInstance(this).getInvideFriendsCode();
        tv_iden_code_btn.setEnabled(false);
        tv_iden_code_btn.setText(R.string.getting_identity_code);

        String phoneNumber = getPhoneNumber();

        ContentValues httpParams = null;
        try {
            httpParams = SecureWebService.getInstance().register(phoneNumber, registerCode);
        } catch (CryptorException e) {
            Log.v(LOGIN_PROCESS_TAG, "register获取httpParams失败");
            e.printStackTrace();
        }
        String pubKey = (String) httpParams.get("boxPublic");
        String nonce = (String) httpParams.get("nonce");
        String serverKey = (String) httpParams.get("serverKey");
        String param = (String) httpParams.get("param");

        Client.getInstance().addHeaderToASyncClient(
                "box.public", pubKey);
        Client.getInstance().addHeaderToASyncClient(
                "server.nonce", nonce);
        Client.getInstance().addHeaderToASyncClient(
                "server.key", serverKey);

        String ip = PrivSPUtils.getInstance(this).getSipServerIp();
        String url = String.format("http://%1$s/register", ip);
        Client.getInstance().postUrlASync(url, param,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {

                        try {
                            // This response is parsed as plain JSON, without the getJsonResult
                            // decryption used by the verify request.
                            JSONObject json = new JSONObject(content);
                            if (json == null) {
                                sendMessagetoHandler(SEND_GET_MESSAGE_FAILED);
                                return;
                            }
                            Log.v(TAG, "--------sendGetIdentityCode----- "
                                    + json.toString());
                            String resultType = (String) json.get("type");
                            // If "value" is not a boolean, the cast throws ClassCastException,
                            // which the generic catch turns into SEND_GET_MESSAGE_FAILED.
                            boolean result = (Boolean) json.get("value");
                            if (resultType.equals("Accept") && result) {
                                sendMessagetoHandler(SEND_GET_MESSAGE_SUCCESS);
                                // Saves the number with its spaces and the request time, so
                                // initView can resume the countdown after the screen is recreated.
                                setAboutLoginData(et_phoneNumber.getText().toString(), System.currentTimeMillis());
                                Log.v(TAG, "获取短信的请求已经发出请等待~");
                            } else {
                                sendMessagetoHandler(SEND_GET_MESSAGE_FAILED);
                                Log.v(TAG, "获取短信请求失败");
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

                    @Override
                    @Deprecated
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                        Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
                        sendMessagetoHandler(SEND_GET_MESSAGE_FAILED);
                    }
                });

    }

    /**
     * Parses the response in two stages. It is first read as plain JSON: a "type" of "Accept" with
     * a "value" of false counts as success with nothing to download. Any other value, or a parse
     * error, falls through to decryption with getJsonResult.
     */
    private void getServerManagePsd() {
        showWaitDialog("获取密码中...");
        ContentValues httpParams = null;

        try {
            String phone = PrivSPUtils.getInstance(this).getPhone();
            httpParams = SecureWebService.getInstance().getServerManagePsd(phone);
        } catch (CryptorException e) {
            Log.v(TAG, "getServerManagePsd获取httpParams失败");
            e.printStackTrace();
        }
        String pubKey = (String) httpParams.get("boxPublic");
        String nonce = (String) httpParams.get("nonce");
        String serverKey = (String) httpParams.get("serverKey");
        String param = (String) httpParams.get("param");

        Client.getInstance().addHeaderToASyncClient(
                "box.public", pubKey);
        Client.getInstance().addHeaderToASyncClient(
                "server.nonce", nonce);
        Client.getInstance().addHeaderToASyncClient(
                "server.key", serverKey);

        String ip = PrivSPUtils.getInstance(this).getSipServerIp();
        String url = String.format("http://%1$s/get/passwd", ip);
        Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject json = new JSONObject(content);
                    String resultType = json.getString("type");
                    boolean value = json.getBoolean("value");
                    if (resultType.equals("Accept")) {
                        if (!value) {
                            sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_SUCCESS);
                            return;
                        }
                    }
                } catch (Exception e) {

                }
                try {
                    JSONObject json = SecureWebService.getInstance().getJsonResult(content);
                    if (json == null) {
                        sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_FAILED);
                        return;
                    }
                    Log.v(TAG, "--------getSipServer----- ");
                    // A missing "server" key throws here and is reported as
                    // DOWNLOAD_MANAGE_PSD_FAILED.
                    String s = (String) json.get("server");
                    String result = json.getString("results");
                    if (result.equals("ok")) {
                        String type = json.getString("type");
                        // "passwd" holds comma-separated signed byte values; "1,-2,3" becomes {1,
                        // -2, 3}. A value outside -128..127, such as "200", throws and ends in
                        // failure.
                        String[] psdKeyStrs = json.getString("passwd").split(",");
                        byte b[] = new byte[psdKeyStrs.length];
                        for (int i = 0; i < psdKeyStrs.length; i++) {
                            b[i] = (byte) Byte.valueOf(psdKeyStrs[i]);
                        }
                        // The lock pattern type string selects the pattern store; any other type
                        // is saved as a digital key, each through the static save method.
                        if (type.equals("setting_intent_lock_pattern")) {
                            MainApplication.getInstance().getLockPatternUtils();
                            LockPatternUtils.saveServerPattern(b);
                        } else {
                            MainApplication.getInstance().getDigitalLockUtil();
                            DigitalLockUtil.saveServerDigitalKey(b);
                        }
                        sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_SUCCESS);
                    } else {
                        sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_FAILED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_FAILED);
                }
                super.onSuccess(content);
            }

            @Override
            @Deprecated
            public void onFailure(Throwable error) {
                super.onFailure(error);
                android.util.Log.v(TAG,
                        "请求失败 " + error.getLocalizedMessage());
                sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_FAILED);
            }
        });
    }

    /**
     * Wraps a flag in a Bundle under FLAG and posts it to `handler`, which was created with the UI
     * thread's looper when the activity was built, so network callbacks can use it.
     */
    private void sendMessagetoHandler(String FLAG_STR) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(FLAG, FLAG_STR);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Kept so onDestroy can interrupt a countdown that is still running.
     */
    private Thread countDownThread;

    /**
     * Sends one tick per second from INIT_TIME down to 0, then -1. With INIT_TIME at 100, that is
     * 101 ticks, with the -1 about 101 s after the start. An interrupt ends the thread without
     * sending -1.
     */
    private void countDownSec() {
        countDownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int time = INIT_TIME;
                while (time >= 0) {
                    Message message = new Message();
                    message.what = time;
                    refreshHandler.sendMessage(message);
                    time--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                Message message = new Message();
                message.what = -1;
                refreshHandler.sendMessage(message);
            }
        });
        countDownThread.start();
        btn_login.setEnabled(true);
    }

    /**
     * Ticks from 0 to INIT_TIME show the seconds and mark the code valid. -1 restores the label,
     * re-enables the button, marks the code invalid, and clears the saved record, which also sets
     * INIT_TIME back to 100.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what >= 0 && msg.what <= INIT_TIME) {
                tv_iden_code_btn.setText("" + msg.what);
                getIdentitying = true;
            } else {
                String identityString = getResources().getString(R.string.get_identity_code);
                tv_iden_code_btn.setText(identityString);
                tv_iden_code_btn.setEnabled(true);
                getIdentitying = false;
                clearAboutLoginData();
            }
        }
    };

    /**
     * Stops the countdown and drops its pending ticks so none reach the views after destruction,
     * then unregisters the receiver from onCreate. The saved countdown record is kept so a new
     * instance can resume it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideWaitDialog();
        Log.v(TAG, "onDestroy" + TAG);
        if (countDownThread != null) {
            countDownThread.interrupt();
        }
        refreshHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mSMSBroadcastReceiver);
    }

    /* ------------------------------------- 对话框提示相关接口 ------------------------------------- */

    private void showWaitDialog(String msg) {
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
        if (_waitDialog != null)
            _waitDialog.cancel();
    }

    /**
     * The dialog is built on the first call only; later calls show it again with the first message
     * and listener.
     */
    private void showTipDialog(String message,
                               DialogInterface.OnClickListener listener) {
        if (_tipDialog == null)
            _tipDialog = DialogHelper.getPromptCustomDialog(this, message, "",
                    listener);

        _tipDialog.show();
    }

    /**
     * True only while countdown ticks are arriving; checkLoginParemeter refuses login without it.
     * It starts false on every new instance until the first tick.
     */
    private boolean getIdentitying = false;

    /**
     * Stores "number/millis" and clears the Mixun login timer in preferences.
     */
    private void setAboutLoginData(String phoneNumber, long starTime) {
        PrivSPUtils.getInstance(this).setPhoneLoginTimer(phoneNumber + "/" + starTime);
        PrivSPUtils.getInstance(this).setMixunLoginTimer(null);
    }

    /**
     * A null or empty value means there is no countdown to resume; initView checks with
     * TextUtils.isEmpty.
     */
    private String getAboutLoginData() {
        return PrivSPUtils.getInstance(this).getPhoneLoginTimer();
    }

    /**
     * Resets the countdown length as well as the saved record, so the next request counts a full
     * 100 seconds.
     */
    private void clearAboutLoginData() {
        INIT_TIME = BASE_INIT_TIME;
        PrivSPUtils.getInstance(this).setPhoneLoginTimer(null);
    }

    /* ----------------------------------------业务请求-------------------------------- */

    private int taskCount = 0;

    /**
     * Each run increments taskCount. The first nine runs request the client keys, and the tenth
     * reports a timeout through loginFailed and sets the count back to zero for the next cycle.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            taskCount++;
            if (taskCount >= 10) {
                hideWaitDialog();
                loginFailed("登录超时，请重试");
                Log.v(LOGIN_PROCESS_TAG, "获取各种key失败(超时)");
                taskCount = 0;
                return;
            }
            // The key request is encrypted like the others and posted to the fixed
            // Client.URL_GET_KEY address, not the saved server IP.
            ContentValues httpParams = null;
            try {
                httpParams = SecureWebService.getInstance().getKey();
            } catch (CryptorException e) {
                Log.v(LOGIN_PROCESS_TAG, "getKey获取httpParams失败");
                e.printStackTrace();
            }
            String pubKey = (String) httpParams
                    .get("boxPublic");
            String nonce = (String) httpParams.get("nonce");
            String serverKey = (String) httpParams
                    .get("serverKey");
            String param = (String) httpParams.get("param");

            Client.getInstance().addHeaderToASyncClient(
                    "box.public", pubKey);
            Client.getInstance().addHeaderToASyncClient(
                    "server.nonce", nonce);
            Client.getInstance().addHeaderToASyncClient(
                    "server.key", serverKey);

            // 请求密钥
            String url = Client.URL_GET_KEY;
            Client.getInstance().postUrlASync(url, param,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String content) {
                            try {
                                JSONObject json = null;
                                try {
                                    json = SecureWebService.getInstance()
                                            .getJsonResult(content);
                                } catch (CryptorException e) {
                                    e.printStackTrace();
                                    loginFailed(null);
                                    Log.v(LOGIN_PROCESS_TAG, "获取各种key成功，但是解密失败");
                                }
                                if (json == null) {
                                    loginFailed(null);
                                    Log.v(LOGIN_PROCESS_TAG, "获取各种key成功，但结果为空");
                                    return;
                                }

                                // "ca", "crt", "key" and "auth" are required; getString throws
                                // JSONException if any is missing, which ends in loginFailed.
                                String ca = json.getString("ca");
                                String crt = json.getString("crt");
                                String key = json.getString("key");
                                String phone = getPhoneNumber();
                                login_newPassword = json.getString("auth");

                                if (!TextUtils.isEmpty(ca)
                                        && !TextUtils.isEmpty(crt)
                                        && !TextUtils.isEmpty(key)
                                        && !TextUtils
                                        .isEmpty(login_newPassword)) {
                                    Log.v(TAG, "get ca Base64  " + ca);
                                }
                                Log.v(TAG, "get crt Base64  " + crt);
                                Log.v(TAG, "get key Base64");

                                // Files go in the app's private files directory and are named
                                // after the phone number, for example client-ca-12345678901.crt
                                // for number 12345678901.
                                String filePath = getFilesDir()
                                        .getAbsolutePath()
                                        + "/"
                                        + "client-"
                                        + phone
                                        + ".conf";
                                String caPath = getFilesDir().getAbsolutePath()
                                        + "/"
                                        + "client-ca-"
                                        + phone
                                        + ".crt";
                                String crtPath = getFilesDir()
                                        .getAbsolutePath()
                                        + "/"
                                        + "client-crt-" + phone + ".crt";
                                String keyPath = getFilesDir()
                                        .getAbsolutePath()
                                        + "/"
                                        + "client-key-" + phone + ".key";

                                Log.v(TAG, "get key sucess");

                                // Writes the Base64-decoded certificate authority, certificate and
                                // private key to those paths; an IOException ends in loginFailed.
                                Base64.decodeToFile(ca, caPath);
                                Base64.decodeToFile(crt, crtPath);
                                Base64.decodeToFile(key, keyPath);

                                Log.v(TAG, "decode key sucess");

                                // --------------清除上次的登录信息
                                AccountUtil
                                        .clearAllLoginData(PhoneRegisterActivity.this);
                                SipProfile account = AccountUtil.createAccount(
                                        PhoneRegisterActivity.this, false,
                                        phone, login_newPassword,
                                        PrivSPUtils.getInstance(PhoneRegisterActivity.this)
                                                .getSipServerIp());
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setRegisterType("phone_register");
                                String imsi = "";
                                TelephonyManager mTelephonyMgr = (TelephonyManager) PhoneRegisterActivity.this
                                        .getSystemService(Context.TELEPHONY_SERVICE);
                                // On Android M and later, the subscriber id is read only if
                                // READ_PHONE_STATE was granted; otherwise an empty string is
                                // saved.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (ifCanReadPhoneState)
                                        imsi = mTelephonyMgr.getSubscriberId();
                                } else {
                                    imsi = mTelephonyMgr.getSubscriberId();
                                }
                                // Saves the account id, credentials, IMSI and the three file
                                // paths; the later steps rely on these preferences.
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setAccountId(account.id);
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setLoginNewpassword(login_newPassword);
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setAccountImsi(imsi);
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setPhone(phone);
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setRegisterType("phone_register");
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setCaListFile(caPath);
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setCertFile(crtPath);
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setPrivkeyFile(keyPath);
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setString("v_0_0_7", "v_0_0_7");
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setString("v_2_0_1", "v_2_0_1");
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setString("v_0_2_4", "v_0_2_4");
                                Log.v(TAG,
                                        "create account sucess account_id="
                                                + account.id);

                                // Marks the phone as bound, then opens MainActivity with the file
                                // paths as extras, clears the countdown record and finishes.
                                PrivSPUtils.getInstance(PhoneRegisterActivity.this).setIsAlreadyBund(true);

                                Intent i = new Intent();
                                i.putExtra("caPath", caPath);
                                i.putExtra("crtPath", crtPath);
                                i.putExtra("keyPath", keyPath);
                                i.setClass(PhoneRegisterActivity.this, MainActivity.class);
                                startActivity(i);
                                clearAboutLoginData();
                                Log.v(LOGIN_PROCESS_TAG, "获取各种key成功，登录流程走完");
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loginFailed(null);
                                Log.v(LOGIN_PROCESS_TAG,
                                        "获取各种key失败(JSONException)");
                            } catch (IOException e) {
                                e.printStackTrace();
                                loginFailed(null);
                                Log.v(LOGIN_PROCESS_TAG, "获取各种key失败(IOException)");
                            }

                            super.onSuccess(content);
                        }

                        @Override
                        @Deprecated
                        public void onFailure(Throwable error) {
                            // A transport failure shows the request-failed text as the toast.
                            super.onFailure(error);
                            Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
                            loginFailed("请求失败");
                            Log.v(LOGIN_PROCESS_TAG, "获取各种key失败(请求失败)");
                        }
                    });
        }
    }
}
