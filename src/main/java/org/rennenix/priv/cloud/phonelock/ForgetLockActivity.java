/*
 * Lets a user who forgot their lock request a reset code from the server and then submit it; on
 * acceptance it clears both the digital and the pattern lock and opens the lock-setting screen.
 * Both requests get encrypted values from SecureWebService, set three headers on the shared Client
 * and POST to the register path on the stored server IP. The async callbacks post string flags to
 * handler, which updates the UI. After a code request succeeds, a background thread ticks once per
 * second into refreshHandler, which sets gettingResetPsd to block new requests until the countdown
 * ends.
 */
package org.rennenix.priv.cloud.phonelock;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetLockActivity extends SherlockFragmentActivity implements View.OnClickListener {

    private String TAG = ForgetLockActivity.class.getSimpleName();

    /**
     * Extra key naming the screen to continue to; onKeyDown sends GO_ACTIVITY_SERVER_MANAGER under
     * it.
     */
    public static final String GO_ACTIVITY = "go_activity";

    public static final String GO_ACTIVITY_PSD_RESET = "go_activity_psd_reset";

    public static final String GO_ACTIVITY_SERVER_MANAGER = "go_activity_server_manager";

    /**
     * Extra key carrying the lock type; onCreate reads it into checkType, which is passed back on
     * Back and picks the setting screen after a reset.
     */
    public static final String CHECK_INTENT = "check_intent";

    public static final String CHECK_INTENT_LOCK_PATTERN = "check_intent_lock_pattern";

    public static final String CHECK_INTENT_DIGITAL_LOCK = "check_intent_digital_lock";

    private TextView getResetPsdBtn,resetPsdBtn, sendPhoneText, showTime;

    private EditText etResetCode;

    /**
     * Input longer than this is cut by the watcher, and checkAndSendResetCode rejects any other
     * length.
     */
    private final static int RESET_CODE_LENGTH = 6;

    private String checkType = "";
    
    WaitDialog _waitDialog;

    /**
     * Countdown start in seconds; the thread posts 60 down to 0, which is 61 ticks about a second
     * apart, then a final -1.
     */
    public static final int BASE_INIT_TIME = 60;

    private int INIT_TIME = BASE_INIT_TIME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_lock_activity);
        
        // getStringExtra gives null when the extra is absent; later uses go through
        // TextUtils.isEmpty or a constant's equals, so null is tolerated.
        checkType = getIntent().getStringExtra(CHECK_INTENT);

        initView();

    }

    private void initView() {

        getResetPsdBtn = (TextView) findViewById(R.id.tv_get_reset_psd);

        etResetCode = (EditText) findViewById(R.id.et_reset_code);
        etResetCode.addTextChangedListener(myEtResetCodeWatcher);

        resetPsdBtn = (TextView) findViewById(R.id.tv_reset_psd);

        sendPhoneText = (TextView) findViewById(R.id.tv_send_phone_text);

        showTime = (TextView) findViewById(R.id.tv_show_time);

        getResetPsdBtn.setOnClickListener(this);

        resetPsdBtn.setOnClickListener(this);

        if (!TextUtils.isEmpty(checkType)) {
            
            if (checkType.equals(CHECK_INTENT_LOCK_PATTERN)) {

            } else if (checkType.equals(CHECK_INTENT_DIGITAL_LOCK)) {

            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_get_reset_psd:
            getResetPsdCode();
            break;
        case R.id.tv_reset_psd:
            checkAndSendResetCode();
            break;
        default:
            break;
        }
    }

    /**
     * 验证并发送验证码
     */
    private boolean checkAndSendResetCode() {
        // Empty input shows "口令不能为空", any length other than six shows "非法的口令", and only a
        // six-character code starts the request and returns true.
        String resetCode = etResetCode.getText().toString();
        if (TextUtils.isEmpty(resetCode)) {
            Toast.makeText(this, "口令不能为空", Toast.LENGTH_SHORT).show();
        } else {
            if (resetCode.length() != RESET_CODE_LENGTH) {
                Toast.makeText(this, "非法的口令", Toast.LENGTH_SHORT).show();
            } else {// 该进行服务器交互了
                sendResetPsdCode(resetCode);
                return true;
            }
        }
        return false;
    }

    /**
     * afterTextChanged keeps the field at six characters at most; pasting "1234567" leaves
     * "123456" with the cursor at the end. The setText call fires the watcher again, but the
     * length is then six, so it does not loop.
     */
    private TextWatcher myEtResetCodeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String resetCode = etResetCode.getText().toString();
            if (resetCode.length() > RESET_CODE_LENGTH) {
                resetCode = resetCode.substring(0, RESET_CODE_LENGTH);
                etResetCode.setText(resetCode);
                etResetCode.setSelection(resetCode.length());
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens CheckLockActivity with the same lock type and finishes this screen; the event
        // still goes on to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(ForgetLockActivity.this, CheckLockActivity.class);
            intent.putExtra(CHECK_INTENT, checkType);
            intent.putExtra(GO_ACTIVITY, GO_ACTIVITY_SERVER_MANAGER);
            startActivity(intent);
            ForgetLockActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bundle key under which the four flag strings below travel from the callbacks to handler.
     */
    private final String FLAG = "flag";

    private final String SEND_GET_RESET_CODE_SUCCESS = "send_get_reset_code_success";

    private final String SEND_GET_RESET_CODE_FAILED = "send_get_reset_code_failed";

    private final String SEND_RESET_CODE_SUCCESS = "send_reset_code_success";

    private final String SEND_RESET_CODE_FAILED = "send_reset_code_failed";

    /**
     * Wraps a result flag in a Bundle so the network callbacks hand results to handler rather than
     * touching views themselves.
     */
    private void sendMessagetoHandler(String FLAG_STR) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(FLAG, FLAG_STR);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it runs on that
     * thread's looper; every branch hides the wait dialog first.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // The "" default keeps the string switch from getting null when a message has no flag;
            // it falls to default.
            String flag = bundle.getString(FLAG, "");
            switch (flag) {
            case SEND_GET_RESET_CODE_SUCCESS://获取重置口令成功
                hideWaitDialog();
                countDownSec();
                sendPhoneText.setVisibility(View.VISIBLE);
                showTime.setVisibility(View.VISIBLE);
                Log.v(TAG,"获取重置口令成功开始计时");
                break;
            case SEND_GET_RESET_CODE_FAILED:
                hideWaitDialog();
                Toast.makeText(ForgetLockActivity.this, "获取重置口令失败", Toast.LENGTH_SHORT).show();
                Log.v(TAG, "获取重置口令失败");
                break;
            case SEND_RESET_CODE_SUCCESS:
                hideWaitDialog();
                // Both locks are cleared whatever checkType is; the setting screen opens in
                // digital mode only when checkType is the digital constant, otherwise in pattern
                // mode, including for null.
                MainApplication.getInstance().getDigitalLockUtil().clearLock();
                MainApplication.getInstance().getLockPatternUtils().clearLock();

                Intent intent = new Intent(ForgetLockActivity.this, SettingLockActivity.class);
                intent.putExtra(SettingLockActivity.SETTING_INTENT, CHECK_INTENT_DIGITAL_LOCK.equals(checkType)
                        ? SettingLockActivity.SETTING_INTENT_DIGITAL_LOCK : SettingLockActivity.SETTING_INTENT_LOCK_PATTERN);
                intent.putExtra(SettingLockActivity.GO_ACTIVITY, SettingLockActivity.GO_ACTIVITY__PSD_SETTING);
                startActivity(intent);
                ForgetLockActivity.this.finish();
                break;
            case SEND_RESET_CODE_FAILED:
                hideWaitDialog();
                Toast.makeText(ForgetLockActivity.this, "校验重置口令失败", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        };
    };

    /**
     * Set true by refreshHandler on each countdown tick and false on the -1 tick; it only becomes
     * true once the first tick is handled after a successful request.
     */
    private boolean gettingResetPsd = false;

    /**
     * Kept so onDestroy can interrupt the countdown.
     */
    private Thread countDownThread;

    // 请求密码重置码
    private void getResetPsdCode() {
        // While a countdown is running, taps on the get-code button are ignored.
        if (gettingResetPsd) {
            return;
        }
        ContentValues httpParams = null;
        showWaitDialog("获取中...");
        try {
            httpParams = SecureWebService.getInstance().getResetPsdCode();
        } catch (CryptorException e) {
            Log.v(TAG, "getResetPsdCode获取httpParams失败");
            e.printStackTrace();
            sendMessagetoHandler(SEND_GET_RESET_CODE_FAILED);
            return;
        }

        // Three values become request headers and param becomes the POST body.
        String pubKey = (String) httpParams.get("boxPublic");
        String nonce = (String) httpParams.get("nonce");
        String serverKey = (String) httpParams.get("serverKey");
        String param = (String) httpParams.get("param");

        // Headers are set on the shared Client instance before each post; both requests set the
        // same three names.
        Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
        Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
        Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
        String ip = PrivSPUtils.getInstance(this).getSipServerIp();
        // Both requests POST to this same path; they differ in the param SecureWebService builds.
        String url = String.format("http://%1$s/register", ip);

        Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                JSONObject json;
                try {
                    json = new JSONObject(content);
                    if (json == null) {
                        sendMessagetoHandler(SEND_GET_RESET_CODE_FAILED);
                        return;
                    }
                    Log.v(TAG, "--------getResetPsdCode----- " + json.toString());

                    // Success needs type "Accept" and value true, e.g.
                    // {"type":"Accept","value":false} fails. A missing key throws JSONException,
                    // and a value that is not a Boolean throws ClassCastException, caught below;
                    // both post failure.
                    String resultType = (String) json.get("type");
                    // value 值为boolean类型
                    boolean result = (boolean) json.get("value");
                    if (resultType.equals("Accept") && result) {
                        sendMessagetoHandler(SEND_GET_RESET_CODE_SUCCESS);
                        Log.v(TAG, "获取重置口令返回成功");
                    } else {
                        sendMessagetoHandler(SEND_GET_RESET_CODE_FAILED);
                        Log.v(TAG, "获取重置口令失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendMessagetoHandler(SEND_GET_RESET_CODE_FAILED);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessagetoHandler(SEND_GET_RESET_CODE_FAILED);
                }
                super.onSuccess(content);
            }

            @Deprecated
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
                sendMessagetoHandler(SEND_GET_RESET_CODE_FAILED);
            }
        });

    }

    // 发送密码重置码
    private void sendResetPsdCode(String resetCode) {
        ContentValues httpParams = null;
        // Shown before the request is built so every outcome, including an encryption error, ends
        // in a flag that hides it.
        showWaitDialog("校验中...");
        try {
            // The six-character code entered by the user goes into the encrypted values.
            httpParams = SecureWebService.getInstance().sendResetPsdCode(resetCode);
        } catch (CryptorException e) {
            Log.v(TAG, "sendResetPsdCode获取httpParams失败");
            e.printStackTrace();
            sendMessagetoHandler(SEND_RESET_CODE_FAILED);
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
        String url = String.format("http://%1$s/register", ip);

        Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                JSONObject json;
                try {
                    json = new JSONObject(content);
                    if (json == null) {
                        sendMessagetoHandler(SEND_RESET_CODE_FAILED);
                        return;
                    }

                    String resultType = (String) json.get("type");
                    // value 值为boolean类型
                    boolean result = (boolean) json.get("value");
                    // Same acceptance rule as the code request; success leads handler to clear the
                    // locks and leave this screen.
                    if (resultType.equals("Accept") && result) {
                        sendMessagetoHandler(SEND_RESET_CODE_SUCCESS);
                        Log.v(TAG, "重置返回成功");
                    } else {
                        sendMessagetoHandler(SEND_RESET_CODE_FAILED);
                        Log.v(TAG, "重置失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendMessagetoHandler(SEND_RESET_CODE_FAILED);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessagetoHandler(SEND_RESET_CODE_FAILED);
                }
                super.onSuccess(content);
            }

            @Deprecated
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
                // Posts failure so the dialog closes and "校验重置口令失败" is shown.
                sendMessagetoHandler(SEND_RESET_CODE_FAILED);
            }
        });

    }

    // 倒计时秒数
    private void countDownSec() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each tick posts the remaining seconds as message.what, then sleeps one second;
                // with 60 this shows 60 down to 0.
                for (int i = INIT_TIME; i >= 0; i--) {
                    Message message = new Message();
                    message.what = i;
                    refreshHandler.sendMessage(message);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt during sleep ends the thread without posting the final -1.
                        return;
                    }
                }

                Message message = new Message();
                // The -1 tick is outside refreshHandler's range, so it clears gettingResetPsd and
                // allows a new request.
                message.what = -1;
                refreshHandler.sendMessage(message);
            }
        });

        countDownThread = thread;
        thread.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown thread and drops queued ticks so no view updates reach a destroyed
        // activity.
        if (countDownThread != null) {
            countDownThread.interrupt();
        }
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Values from 0 to INIT_TIME are shown through the forget_lock_show_time format
            // string; anything else, in practice -1, ends the block.
            if (msg.what >= 0 && msg.what <= INIT_TIME) {
                String showTimeStr = getResources().getString(R.string.forget_lock_show_time);
                showTime.setText(String.format(showTimeStr,msg.what));
                gettingResetPsd = true;
            } else {
                gettingResetPsd = false;
            }
        }
    };
    
    /**
     * One dialog is created and reused; it is not cancelable, so the user cannot dismiss it while
     * a request runs.
     */
    private void showWaitDialog(String msg){
        
        if (_waitDialog == null) {
            _waitDialog = DialogHelper.getWaitDialog(this, msg);
            _waitDialog.setCancelable(false);
            _waitDialog.setMessage(msg);
        } else {
            _waitDialog.setMessage(msg);
        }
        _waitDialog.show();
    }
    
    private void hideWaitDialog(){
        if(_waitDialog != null){
            // Called from every result branch of handler so the dialog closes on success and on
            // failure.
            _waitDialog.cancel();
        }
    }
}
