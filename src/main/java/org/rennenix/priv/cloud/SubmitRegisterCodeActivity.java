/*
 * Drives the registration-code step: the user types an eight-digit code, scans one, or has it
 * filled in from an SMS, and the code is posted encrypted to a central registration service. On
 * success the returned server public key, server IP and server name are stored in PrivSPUtils, and
 * the returned role picks the next step. Ordinary users move on to phone registration. Managers
 * make two more requests to the returned server: first one that registers them as admin, then one
 * that downloads any lock password kept there. Every network callback reports by passing a flag
 * string to sendMessagetoHandler, and the Handler's switch on that flag runs the next step and the
 * UI changes on the main thread.
 */
package org.rennenix.priv.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.cloud.phonelock.SettingLockActivity;
import org.rennenix.priv.cloud.phonelock.utils.DigitalLockUtil;
import org.rennenix.priv.cloud.phonelock.utils.LockPatternUtils;
import org.rennenix.priv.service.receiver.SMSBroadcastReceiver;
import org.rennenix.priv.ui.PhoneRegisterActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.CenterSecureWebService;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONObject;

//输入注册码页面
public class SubmitRegisterCodeActivity extends Activity implements
        View.OnClickListener {

    private static final String TAG = SubmitRegisterCodeActivity.class
            .getSimpleName();

    private TextView goCaptureBtn;
    private EditText registerCodeView;
    private Button submitBtn;
    private TextView tv_how_to_get;
    /**
     * Standard broadcast action for incoming SMS; the receiver uses it to fill the code field from
     * a message automatically.
     */
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private SMSBroadcastReceiver mSMSBroadcastReceiver;
    /**
     * Bundle key under which sendMessagetoHandler stores the step flag, and from which the Handler
     * reads it back.
     */
    private static final String FLAG = "_flag";

    /**
     * Flag strings that name the outcome of each of the three requests; the Handler switches on
     * these exact values, so a new step needs a new constant and a matching case.
     */
    private static final String SUBMIT_REGISTER_CODE_SUCCESS = "submit_register_code_success";
    private static final String SUBMIT_REGISTER_CODE_FAILED = "submit_register_code_failed";
    private static final String SUBMIT_PUBLICKEY_SUCCESS = "submit_publickey_success";
    private static final String SUBMIT_PUBLICKEY_FAILED = "submit_publickey_failed";
    private static final String DOWNLOAD_MANAGE_PSD_SUCCESS = "download_manage_psd_success";
    private static final String DOWNLOAD_MANAGE_PSD_FAILED = "download_manage_psd_failed";

    /**
     * Request code passed to the scanner activity.
     */
    public static final int SCAN_CODE = 1;
    /**
     * Every check on the code uses this length: the SMS regex, the submit check, the input
     * truncation and the scan validation.
     */
    private static final int resCodeLength = 8;// 注册码长度
    /**
     * One dialog, created lazily and reused for every step, so consecutive steps only change its
     * message.
     */
    WaitDialog _waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_register_code_page);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is registered on each resume and unregistered in onPause, so SMS are only
        // read while the page is in the foreground.
        initReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with initReceiver in onResume; the field always holds the receiver registered
        // last.
        unregisterReceiver(mSMSBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a dialog that may still be showing, for example after the non-manager path calls
        // finish() without hiding it first.
        hideWaitDialog();
    }

    private void initView() {
        registerCodeView = (EditText) findViewById(R.id.et_register_code);
        tv_how_to_get = (TextView) findViewById(R.id.tv_how_to_get);
        // 下划线
        tv_how_to_get.setText(Html.fromHtml("<u>"
                + getResources().getString(R.string.how_to_get) + "</u>"));
        submitBtn = (Button) findViewById(R.id.btn_submit);
        // Caps the field at eight characters as the user types or pastes.
        registerCodeView.addTextChangedListener(mRegisterCodeCodeWatcher);
        goCaptureBtn = (TextView) findViewById(R.id.go_capture);
        tv_how_to_get.setOnClickListener(this);
        goCaptureBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
    }

    private void initReceiver() {
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION);
        // Highest priority, so this receiver is ordered ahead of other SMS receivers for the same
        // broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSMSBroadcastReceiver, intentFilter);
        mSMSBroadcastReceiver
                .setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
                    @Override
                    public void onReceived(String message) {
                        try {
                            String registerCode_str = "";
                            // Matches exactly eight digits that have no digit directly before or
                            // after them. In "code 12345678." it finds "12345678", but a
                            // nine-digit run such as "123456789" gives no match.
                            Pattern p = Pattern
                                    .compile("(?<![0-9])([0-9]{" + resCodeLength
                                            + "})(?![0-9])");
                            Matcher m = p.matcher(message);
                            if (m.find()) {
                                registerCode_str = m.group();
                            }
                            // With no match, registerCode_str stays empty, so charAt(0) throws,
                            // the catch below takes it, and the field is left unchanged.
                            boolean is8number = true;
                            for (int i = 0; i < resCodeLength; i++) {
                                if (!Character.isDigit(registerCode_str
                                        .charAt(i))) {
                                    is8number = false;
                                    break;
                                }
                            }

                            // 只接受密讯电话服务发来的注册码短信
                            if ((message.contains("【密讯电话服务】") || message
                                    .contains("[密讯电话服务]"))
                                    && message.contains("密讯电话")
                                    && is8number) {
                                // Fills the field only when the text carries the expected
                                // bracketed sender tag (full-width or ASCII brackets), the service
                                // name, and an eight-digit code; the cursor is then placed after
                                // the last digit.
                                registerCodeView.setText(registerCode_str);
                                registerCodeView.requestFocus();
                                registerCodeView.setSelection(registerCodeView
                                        .getText().toString().length());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    @Override
    public void onClick(View v) {
        // Dispatches the three clickable views wired in initView.
        switch (v.getId()) {
            case R.id.go_capture:
                Intent pactureIntent = new Intent(
                        SubmitRegisterCodeActivity.this, CaptureActivity.class);
                // The scan result comes back in onActivityResult under SCAN_CODE.
                startActivityForResult(pactureIntent, SCAN_CODE);//开启activity
                break;
            case R.id.btn_submit:
                submitRegisterCode();
                break;
            case R.id.tv_how_to_get:
                Intent howToGetIntent = new Intent(
                        SubmitRegisterCodeActivity.this, HowToGetActivity.class);//开启新页面
                startActivity(howToGetIntent);
                // Closes this page after opening the help page, so returning from help does not
                // come back here.
                finish();
                break;
        }

    }

    private void submitMyPublicKey() {//提交公钥
        // Sent only after the code has been accepted by the central service, because the target IP
        // read below was stored by that step.
        final String registerCode = registerCodeView.getText().toString();

        // 生成加密请求参数
        ContentValues httpParams = null;
        try {
            // Builds the encrypted request: the returned values hold the box public key, the
            // nonce, the server key and the encrypted body under the keys read below.
            httpParams = SecureWebService.getInstance().submitRegisterCode2(
                    registerCode);
        } catch (CryptorException e) {
            Log.v(TAG, "submitMyPublicKey获取httpParams失败");
            e.printStackTrace();

        }
        String pubKey = (String) httpParams.get("boxPublic");
        String nonce = (String) httpParams.get("nonce");
        String serverKey = (String) httpParams.get("serverKey");
        String param = (String) httpParams.get("param");

        // 添加口令
        Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
        Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
        Client.getInstance().addHeaderToASyncClient("server.key", serverKey);

        // Server IP saved from the "ip" field of the successful registration response.
        String ip = PrivSPUtils.getInstance(this).getSipServerIp();
        String url = String.format("http://%1$s/set/admin", ip);

        // 发起post请求
        Client.getInstance().postUrlASync(url, param,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String content) {
                        try {
                            // The reply is read as plain JSON, with no decryption step; a body
                            // that does not parse throws and ends in the failed flag.
                            JSONObject json = new JSONObject(content);
                            if (json == null) {
                                sendMessagetoHandler(SUBMIT_PUBLICKEY_FAILED);
                                return;
                            }

                            String resultType = (String) json.get("type");
                            // The cast throws if "value" is missing or not a boolean, and that
                            // also ends in SUBMIT_PUBLICKEY_FAILED through the catch.
                            boolean result = (Boolean) json.get("value");
                            // Success needs both type "Accept" and value true; any other reply is
                            // reported with the code-timeout message.
                            if (resultType.equals("Accept") && result) {
                                sendMessagetoHandler(SUBMIT_PUBLICKEY_SUCCESS);
                            } else {
                                Log.v(TAG,
                                        "验证码超时,请重新获取验证码");
                                // Stored for the Handler, which shows this text instead of the
                                // default failure toast and then clears it.
                                error_message = "验证码超时,请重新获取验证码";
                                sendMessagetoHandler(SUBMIT_PUBLICKEY_FAILED);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendMessagetoHandler(SUBMIT_PUBLICKEY_FAILED);
                        }
                        super.onSuccess(content);
                    }

                    @Override
                    @Deprecated
                    public void onFailure(java.lang.Throwable error) {
                        super.onFailure(error);
                        Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
                        // Transport failures report the same flag as a rejected reply, so the user
                        // sees one toast either way.
                        sendMessagetoHandler(SUBMIT_PUBLICKEY_FAILED);
                    }
                });
    }

    /**
     * Message for the next public-key failure toast; null or empty means the default text is used.
     */
    private String error_message = "";

    /**
     * Created with the activity, so its messages are handled on the main thread, where the views
     * and dialog may be touched.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A message without a flag yields an empty string, which matches no case and is
            // ignored.
            String flag = msg.getData().getString(FLAG, "");
            switch (flag) {
                case SUBMIT_REGISTER_CODE_SUCCESS:
                    // The manager flag was just written by the registration response, so it
                    // decides between the admin path and phone registration.
                    if (PrivSPUtils.getInstance(SubmitRegisterCodeActivity.this).getIsServerManager()) {
                        submitMyPublicKey();
                    } else {
                        Intent intent = new Intent(
                                SubmitRegisterCodeActivity.this,
                                PhoneRegisterActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        finish();
                    }
                    break;
                case SUBMIT_REGISTER_CODE_FAILED:
                    Toast.makeText(SubmitRegisterCodeActivity.this,
                            "提交注册码失败", Toast.LENGTH_SHORT).show();
                    hideWaitDialog();
                    break;
                case SUBMIT_PUBLICKEY_SUCCESS:
                    // Hidden here and then shown again with a new message by getServerManagePsd.
                    hideWaitDialog();
                    boolean isManager = PrivSPUtils.getInstance(SubmitRegisterCodeActivity.this).getIsServerManager();
                    if (isManager) {
                        getServerManagePsd();
                    }
                    break;
                case SUBMIT_PUBLICKEY_FAILED:
                    hideWaitDialog();
                    // Uses the specific message set by a rejected reply; transport or parse
                    // failures leave it empty and get the default text.
                    if (TextUtils.isEmpty(error_message)) {
                        Toast.makeText(SubmitRegisterCodeActivity.this,
                                "提交公钥失败", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SubmitRegisterCodeActivity.this,
                                error_message, Toast.LENGTH_SHORT).show();
                        // Cleared so that a later failure from another cause falls back to the
                        // default text.
                        error_message = null;
                    }
                    break;
                case DOWNLOAD_MANAGE_PSD_SUCCESS:
                    hideWaitDialog();
                    boolean isManager1 = PrivSPUtils.getInstance(SubmitRegisterCodeActivity.this).getIsServerManager();
                    if (isManager1) {
                        // After the download, any locally saved digital lock or pattern lets the
                        // user go straight on; otherwise the lock-setting page is opened to create
                        // one.
                        boolean digitalSaved = MainApplication.getInstance().getDigitalLockUtil().savedDigitalLockExists();
                        boolean patternSaved = MainApplication.getInstance().getLockPatternUtils().savedPatternExists();
                        if (patternSaved || digitalSaved) {
                            startActivity(new Intent(SubmitRegisterCodeActivity.this,
                                    AfterWelcomeActivity.class));
                            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                        } else {
                            Intent intent = new Intent(SubmitRegisterCodeActivity.this,
                                    SettingLockActivity.class);
                            // Extras tell the lock-setting page which activity to open afterwards
                            // and to start with pattern setup.
                            intent.putExtra("GO_ACTIVITY", "go_activity_after_wecome");
                            intent.putExtra("setting_intent", "setting_intent_lock_pattern");
                            startActivity(intent);
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                        // Closes this page on both routes; a non-manager never reaches this line,
                        // and then the page stays open.
                        finish();
                    }
                    break;
                case DOWNLOAD_MANAGE_PSD_FAILED:
                    hideWaitDialog();
                    Toast.makeText(SubmitRegisterCodeActivity.this,
                            "获取管理员密码失败", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    /**
     * Checks the code, shows the wait dialog, and posts the encrypted code to the central service;
     * the result arrives later as a Handler flag.
     */
    private void submitRegisterCode() {
        final String registerCode = registerCodeView.getText().toString();
        // Empty input and wrong length each get their own toast and send nothing; "1234567" (seven
        // digits) is refused at the length check.
        if (TextUtils.isEmpty(registerCode)) {
            Toast.makeText(this, "注册码不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else if (registerCode.length() != resCodeLength) {
            Toast.makeText(this, "请输入8位注册码", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Stays visible through the manager's further requests, until a failure or final step
            // hides it.
            showWaitDialog("提交中...");
            // 生成加密请求参数
            ContentValues httpParams = null;
            try {
                // Uses the central service's encryption helper; the later admin and password
                // requests use SecureWebService instead.
                httpParams = CenterSecureWebService.getInstance()
                        .submitRegisterCode(registerCode);
            } catch (CryptorException e) {
                Log.v(TAG, "submitRegisterCode获取httpParams失败");
                e.printStackTrace();

            }
            String pubKey = (String) httpParams.get("boxPublic");
            String nonce = (String) httpParams.get("nonce");
            String serverKey = (String) httpParams.get("serverKey");
            String param = (String) httpParams.get("param");

            // 添加口令
            Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
            Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
            Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
            // Fixed central registration endpoint; the server IP for later requests comes from
            // this endpoint's reply.
            String url = "https://center.example/init/register";
            // 发起post请求
            Client.getInstance().postUrlASync(url, param,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            try {
                                // The reply is decrypted into JSON by the same helper that built
                                // the request; a null result counts as failure.
                                JSONObject json = CenterSecureWebService.getInstance().getJsonResult(
                                        content);
                                if (json == null) {
                                    sendMessagetoHandler(SUBMIT_REGISTER_CODE_FAILED);
                                    return;
                                }

                                // Only "ok" is treated as success; "failed" also logs the server's
                                // reason, and any other value just reports failure.
                                String results = json.getString("results");
                                if (results.equals("ok")) {
                                    String pubkey = json.getString("pubkey");
                                    String ip = json.getString("ip");
                                    // role 和 servername 可能不存在
                                    String role = "";
                                    String servername = "";
                                    // getString throws when a key is absent, so each optional
                                    // field is read in its own try and stays empty when missing,
                                    // which makes a missing role count as non-manager.
                                    try {
                                        role = json.getString("role");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        servername = json.getString("servername");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // 是否管理员
                                    if (!TextUtils.isEmpty(role) && role.equals("Manager")) {
                                        // 管理员：保存手机号
                                        String phone = json.getString("phone");
                                        // A Manager role saves the phone number from the reply,
                                        // which getServerManagePsd later sends to fetch the
                                        // password.
                                        PrivSPUtils.getInstance(SubmitRegisterCodeActivity.this).setPhone(
                                                phone);
                                        PrivSPUtils.getInstance(SubmitRegisterCodeActivity.this)
                                                .setIsServerManager(true);
                                    } else {
                                        /*
                                         非管理员：保存邀请码
                                        */
                                        PrivSPUtils.getInstance(SubmitRegisterCodeActivity.this)
                                                .setIsServerManager(false);
                                        // For other users the typed code itself is stored as the
                                        // invite code.
                                        PrivSPUtils.getInstance(SubmitRegisterCodeActivity.this)
                                                .setInvideFriendsCode(registerCode);
                                    }

                                    // 保存数据
                                    PrivSPUtils.getInstance(SubmitRegisterCodeActivity.this)
                                            .setSecretServerPublicKey(pubkey);
                                    PrivSPUtils.getInstance(SubmitRegisterCodeActivity.this)
                                            .setSipServerIp(ip);
                                    PrivSPUtils.getInstance(SubmitRegisterCodeActivity.this)
                                            .setServerName(servername);
                                    // Sent only after all values are stored, because the Handler's
                                    // next step reads the manager flag and the server IP.
                                    sendMessagetoHandler(SUBMIT_REGISTER_CODE_SUCCESS);
                                } else {
                                    // 出错
                                    if (results.equals("failed")) {
                                        Log.e(TAG, "submitRegisterCode error\n"
                                                + json.getString("reason"));
                                        sendMessagetoHandler(SUBMIT_REGISTER_CODE_FAILED);
                                    } else {
                                        sendMessagetoHandler(SUBMIT_REGISTER_CODE_FAILED);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                sendMessagetoHandler(SUBMIT_REGISTER_CODE_FAILED);
                            }
                            super.onSuccess(content);
                        }

                        @Override
                        @Deprecated
                        public void onFailure(java.lang.Throwable error) {
                            super.onFailure(error);
                            Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
                            sendMessagetoHandler(SUBMIT_REGISTER_CODE_FAILED);
                        }
                    });
        }
    }

    private void getServerManagePsd() {
        // Reached from SUBMIT_PUBLICKEY_SUCCESS, so the phone number and server IP read here were
        // stored by the registration reply.
        showWaitDialog("获取密码中...");
        // 生成加密请求参数
        ContentValues httpParams = null;
        try {
            // Phone number saved for managers from the registration reply; the encrypted request
            // is built from it.
            String phone = PrivSPUtils.getInstance(this).getPhone();
            httpParams = SecureWebService.getInstance().getServerManagePsd(
                    phone);
        } catch (CryptorException e) {
            Log.v(TAG, "getServerManagePsd获取httpParams失败");
            e.printStackTrace();

        }
        String pubKey = (String) httpParams.get("boxPublic");
        String nonce = (String) httpParams.get("nonce");
        String serverKey = (String) httpParams.get("serverKey");
        String param = (String) httpParams.get("param");

        // 添加口令
        Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
        Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
        Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
        String ip = PrivSPUtils.getInstance(this).getSipServerIp();
        // Same host as the admin request, with the password path.
        String url = String.format("http://%1$s/get/passwd", ip);
        // 发起post请求
        Client.getInstance().postUrlASync(url, param,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(String content) {
                        // 明文应答：服务器上没有保存密码
                        try {
                            // First tries the reply as plain JSON: type "Accept" with value false
                            // means no password is kept on the server, which counts as success and
                            // leaves any local lock as it is.
                            JSONObject json = new JSONObject(content);
                            String resultType = json.getString("type");
                            boolean value = json.getBoolean("value");
                            // Any other plain reply, or a body that is not plain JSON, falls
                            // through to the encrypted parse below.
                            if (resultType.equals("Accept") && value == false) {
                                sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_SUCCESS);
                                return;
                            }

                        } catch (Exception e) {

                        }
                        try {

                            // Decrypts the reply; a null result is reported as a failed download.
                            JSONObject json = SecureWebService.getInstance()
                                    .getJsonResult(content);

                            if (json == null) {
                                sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_FAILED);
                                return;
                            }

                            String results = json.getString("results");
                            if (results.equals("ok")) {
                                String type = json.getString("type");
                                // The password arrives as comma-separated signed byte values, for
                                // example "3,-1,7" becomes {3, -1, 7}.
                                String[] psdKeyStrs = json
                                        .getString("passwd").split(",");
                                byte[] b = new byte[psdKeyStrs.length];
                                for (int i = 0; i < psdKeyStrs.length; i++) {

                                    // A value outside -128..127, such as "200", or a non-number
                                    // throws NumberFormatException, and the outer catch reports
                                    // failure without saving anything.
                                    b[i] = Byte.valueOf(psdKeyStrs[i]);
                                }
                                // The type "setting_intent_lock_pattern" stores the bytes as the
                                // lock pattern; any other type stores them as the digital key.
                                if (type.equals("setting_intent_lock_pattern")) {
                                    MainApplication
                                            .getInstance().getLockPatternUtils();
                                    LockPatternUtils
                                            .saveServerPattern(b);
                                } else {
                                    MainApplication
                                            .getInstance().getDigitalLockUtil();
                                    DigitalLockUtil
                                            .saveServerDigitalKey(b);
                                }
                                sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_SUCCESS);
                            } else {
                                sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_FAILED);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_FAILED);
                        }
                        // Runs after a failure from the encrypted parse but not after the early
                        // return for the plain no-password reply.
                        super.onSuccess(content);
                    }

                    @Override
                    @Deprecated
                    public void onFailure(java.lang.Throwable error) {
                        super.onFailure(error);
                        Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
                        sendMessagetoHandler(DOWNLOAD_MANAGE_PSD_FAILED);
                    }
                });
    }

    /**
     * Every network callback uses this to hand its result to the Handler, so all follow-up work
     * runs on the main thread, whatever thread called it.
     */
    private void sendMessagetoHandler(String FLAG_STR) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(FLAG, FLAG_STR);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are left empty.
     */
    private TextWatcher mRegisterCodeCodeWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String identityCode = registerCodeView.getText().toString();
            // Typing a ninth digit into "12345678" cuts the text back to "12345678"; the setText
            // call fires this watcher again, but the length is then eight, so it stops there.
            if (identityCode.length() > resCodeLength) {
                identityCode = identityCode.substring(0, resCodeLength);
                // Putting the cursor at the end keeps further typing after the kept digits.
                registerCodeView.setText(identityCode);
                registerCodeView.setSelection(identityCode.length());
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; any OK result is read as a scanned code.
        if (resultCode == RESULT_OK) {
            String result = data.getExtras().getString("result");
            // The scan must be exactly eight characters, all digits; "1234567a" or a nine-digit
            // code is refused with a toast.
            if (TextUtils.isEmpty(result) || result.length() != resCodeLength || !result.matches("[0-9]+")) {
                Toast.makeText(this, "非法的数据", Toast.LENGTH_SHORT).show();
                return;
            } else {
                registerCodeView.setText(result);
                // Selects the whole inserted code, then submits it at once without a button press.
                registerCodeView.setSelection(0, registerCodeView.getText().length());
                submitRegisterCode();
            }
        }
    }

    private void showWaitDialog(String msg) {
        // The first call creates the dialog with this message and makes it non-cancelable, so the
        // user cannot close it while a request is running.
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
        // Does nothing if no dialog was ever created.
        if (_waitDialog != null)
            _waitDialog.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {//监听物理按钮事件
        // The back key sends the whole task to the background before default key handling runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);//将所在任务移到后台
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // moveTaskToBack returns false when the task cannot be moved, and only then does default
        // back handling run.
        if (!moveTaskToBack(true)) {//将所在任务移到后台
            super.onBackPressed();
        }
    }

}
