/*
 * Screen that, when its button is tapped, fetches SIP credentials and creates the local account.
 * The tap starts a chain of MyTimerTask runs about 2 seconds apart. Each run builds encrypted
 * request parameters, sets them as headers on the shared async client, and posts to the server's
 * getkey endpoint. On a decrypted reply it writes the CA, certificate and private key to files,
 * recreates the account, stores paths and ids in preferences, and opens MainActivity. Failures go
 * to the activity-thread handler, and taskCount, shared by every run, caps the retries.
 */
package org.rennenix.priv.cloud;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Base64;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONException;
import org.json.JSONObject;

public class AfterWelcomeActivity extends SherlockFragmentActivity {

    private TextView login_after_des;

    private static final String TAG = AfterWelcomeActivity.class.getSimpleName();
    /**
     * Starting value for INIT_TIME, which clearAboutLoginData restores.
     */
    public static final int BASE_INIT_TIME = 180;
    WaitDialog _waitDialog;
    /**
     * Bundle key under which sendMessagetoHandler stores the outcome string that handleMessage
     * reads.
     */
    private static final String FLAG = "_flag";
    private static final String ACCOUNT_LOGIN_FAILED = "account_login_failed";
    private static final String ACCOUNT_LOGIN_SUCCESS = "ACCOUNT_LOGIN_SUCCESS";
    private String login_newPassword;

    /**
     * Created with the activity, so messages sent from Timer threads and HTTP callbacks are
     * handled on that thread, where the dialog and toast may be touched. Only the failure flag has
     * an effect; success is a no-op because the success path hides the dialog itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Defaults to an empty string, so a message without the key falls through to the
            // default branch.
            String flag = msg.getData().getString(FLAG, "");
            switch (flag) {
                case ACCOUNT_LOGIN_FAILED:
                    hideWaitDialog();
                    Toast.makeText(AfterWelcomeActivity.this, "密讯电话开启失败,请重试", Toast.LENGTH_SHORT).show();
                    break;
                case ACCOUNT_LOGIN_SUCCESS:
                default:
                    break;
            }
        }
    };

    /**
     * Counts MyTimerTask runs across one retry chain. It is reset to 0 on each button tap and
     * after a timeout.
     */
    private int taskCount = 0;
    private int INIT_TIME = BASE_INIT_TIME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_after_wecome);
        initView();
    }

    /**
     * Fills the title from a format string with two arguments: a role word for a server manager
     * (empty otherwise) and the server name. The same manager flag picks the description text.
     */
    private void initView() {
        String str = getResources().getString(R.string.login_after_title);
        TextView tv = (TextView) findViewById(R.id.login_after_title);
        login_after_des = (TextView) findViewById(R.id.login_after_des);

        boolean ismanager = PrivSPUtils.getInstance(this).getIsServerManager();
        String serverName = PrivSPUtils.getInstance(this).getServerName();
        String formatStr = "";
        if (ismanager) {
            formatStr = String.format(str, "管理员", serverName);
            login_after_des.setText(getString(R.string.login_after_manager_des));
        } else {
            login_after_des.setText(getString(R.string.login_after_user_des));
            formatStr = String.format(str, "", serverName);
        }
        tv.setText(formatStr);
        findViewById(R.id.login_after_go_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission request is not awaited and the timer starts right away. The later
                // IMSI read catches SecurityException in case the permission is still missing.
                MainApplication.getInstance().requestPermission(AfterWelcomeActivity.this, Manifest.permission.READ_PHONE_STATE, 201);
                //初始化sip账号
                showWaitDialog("密讯电话开启中...");
                // Resetting here gives each tap a fresh budget of runs, and the first run fires
                // 2000 ms after the tap.
                taskCount = 0;
                new Timer().schedule(new MyTimerTask(), 2000);
            }
        });
    }

    private void sendMessagetoHandler(String FLAG_STR) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(FLAG, FLAG_STR);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Each run is scheduled on a new Timer and, when it retries, schedules the next run the same
     * way, so runs of one chain follow each other rather than overlap.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Trace: runs 1 to 9 try a request. A retry follows only a null parameter set or an
            // HTTP failure, so if every attempt fails that way, the tenth run, at least 20 seconds
            // after the tap, reports failure and resets the count instead of requesting.
            taskCount++;
            if (taskCount >= 10) {
                //没有获取到key
                sendMessagetoHandler(ACCOUNT_LOGIN_FAILED);
                Log.v(TAG,"获取各种key失败(超时)");
                taskCount = 0;
            } else {
                ContentValues httpParams = null;
                try {
                    httpParams = SecureWebService.getInstance().getKey();
                } catch (CryptorException e) {
                    Log.v(TAG,"getKey获取httpParams失败");
                    e.printStackTrace();
                }
                // Without parameters there is nothing to send, so this run schedules another
                // attempt 2 seconds later instead of failing at once.
                if (httpParams == null) {
                    new Timer().schedule(new MyTimerTask(), 2000);
                    return;
                }
                String pubKey = (String) httpParams.get("boxPublic");// Box Public Key
                String nonce = (String) httpParams.get("nonce");// Nonce
                String serverKey = (String) httpParams.get("serverKey");// Server Key
                String param = (String) httpParams.get("param");// param
                // The box public key, nonce and server key travel as headers on the shared client,
                // while param is the posted body. The headers are set before postUrlASync so that
                // this request carries them.
                Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
                Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
                Client.getInstance().addHeaderToASyncClient("server.key", serverKey);

                String ip = PrivSPUtils.getInstance(AfterWelcomeActivity.this).getSipServerIp();
                String url = String.format("http://%1$s/v4/getkey", ip);

                Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        try {
                            JSONObject json = null;
                            // A reply that fails to decrypt or parse reports failure and schedules
                            // no retry. Only an HTTP failure leads to another run.
                            try {
                                json = SecureWebService.getInstance().getJsonResult(content);//解密
                            } catch (CryptorException e) {
                                e.printStackTrace();
                                //没有获取到key
                                sendMessagetoHandler(ACCOUNT_LOGIN_FAILED);
                                Log.v(TAG,"获取各种key成功，但是解密失败");
                            }
                            if (json != null) {
                                String ca = json.getString("ca");
                                String crt = json.getString("crt");
                                String key = json.getString("key");
                                String phone = PrivSPUtils.getInstance(AfterWelcomeActivity.this).getPhone();
                                //保存各种key
                                login_newPassword = (json.getString("auth"));
                                // ca, crt, key and auth must all be non-empty before anything is
                                // written. If any is empty, the flow ends with a failure and no
                                // retry.
                                if (TextUtils.isEmpty(ca) || TextUtils.isEmpty(crt) || TextUtils.isEmpty(key) || TextUtils.isEmpty(login_newPassword)) {
                                    sendMessagetoHandler(ACCOUNT_LOGIN_FAILED);
                                    Log.v(TAG, "获取各种key成功，但结果为空");
                                    return;
                                }
                                Log.v(TAG, "get ca Base64  " + ca);
                                Log.v(TAG, "get crt Base64  " + crt);
                                Log.v(TAG, "get key Base64");
                                String caPath = getFilesDir().getAbsolutePath() + "/" + PrivSPUtils.getInstance(AfterWelcomeActivity.this).getSipServerIp() + "-client-ca-" + phone + ".crt";
                                String crtPath = getFilesDir().getAbsolutePath() + "/" + PrivSPUtils.getInstance(AfterWelcomeActivity.this).getSipServerIp() + "-client-crt-" + phone + ".crt";
                                String keyPath = getFilesDir().getAbsolutePath() + "/" + PrivSPUtils.getInstance(AfterWelcomeActivity.this).getSipServerIp() + "-client-key-" + phone + ".key";
                                Log.v(TAG, "get key sucess");
                                // Decodes each Base64 string into its file. An IOException from
                                // this is caught below and reported as a failure.
                                Base64.decodeToFile(ca, caPath);
                                Base64.decodeToFile(crt, crtPath);
                                Base64.decodeToFile(key, keyPath);
                                Log.v(TAG, "decode key sucess");
                                // Earlier login data is cleared before the new account is created
                                // from the phone, the auth value and the server address.
                                AccountUtil.clearAllLoginData(AfterWelcomeActivity.this);//先删除之前的账号

                                SipProfile account = null;
                                account = AccountUtil.createAccount(AfterWelcomeActivity.this, false, phone, login_newPassword,
                                        PrivSPUtils.getInstance(AfterWelcomeActivity.this).getSipServerIp());
                                // getSubscriberId can throw SecurityException without
                                // READ_PHONE_STATE. In that case imsi stays null, and null is what
                                // gets stored.
                                TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                String imsi = null;
                                try {
                                    imsi = mTelephonyMgr.getSubscriberId();//获取sim卡的IMSI
                                } catch (SecurityException e) {
                                    Log.v(TAG, "获取IMSI失败");
                                }
                                // Preferences record the account id, the auth password, the IMSI
                                // and the three file paths, all before the bound flag is set.
                                PrivSPUtils.getInstance(AfterWelcomeActivity.this).setAccountId(account.id);
                                PrivSPUtils.getInstance(AfterWelcomeActivity.this).setLoginNewpassword(login_newPassword);
                                PrivSPUtils.getInstance(AfterWelcomeActivity.this).setAccountImsi(imsi);
                                PrivSPUtils.getInstance(AfterWelcomeActivity.this).setCaListFile(caPath);
                                PrivSPUtils.getInstance(AfterWelcomeActivity.this).setCertFile(crtPath);
                                PrivSPUtils.getInstance(AfterWelcomeActivity.this).setPrivkeyFile(keyPath);
                                PrivSPUtils.getInstance(AfterWelcomeActivity.this).setString("v_0_0_7", "v_0_0_7");
                                PrivSPUtils.getInstance(AfterWelcomeActivity.this).setString("v_2_0_1", "v_2_0_1");
                                PrivSPUtils.getInstance(AfterWelcomeActivity.this).setString("v_0_2_4", "v_0_2_4");
                                Log.v(TAG, "create account sucess account_id=" + account.id);
                                // The account is marked as bound only after every value above has
                                // been stored.
                                PrivSPUtils.getInstance(AfterWelcomeActivity.this).setIsAlreadyBund(true);
                                sendMessagetoHandler(ACCOUNT_LOGIN_SUCCESS);
                                // The dialog is hidden here directly because the handler ignores
                                // the success flag.
                                hideWaitDialog();
                                // The three file paths are also passed as extras to MainActivity.
                                // This activity then finishes with a fade transition, and its
                                // login timer data is cleared.
                                Intent i = new Intent();
                                i.putExtra("caPath", caPath);
                                i.putExtra("crtPath", crtPath);
                                i.putExtra("keyPath", keyPath);
                                i.setClass(AfterWelcomeActivity.this, MainActivity.class);
                                startActivity(i);
                                finish();
                                overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
                                clearAboutLoginData();
                                Log.v(TAG, "获取各种key成功，登录流程走完");
                            }else {
                                //没有获取到key
                                sendMessagetoHandler(ACCOUNT_LOGIN_FAILED);
                                Log.v(TAG, "获取各种key成功，但结果为空");
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            //没有获取到key
                            sendMessagetoHandler(ACCOUNT_LOGIN_FAILED);
                            Log.v(TAG,"获取各种key失败(JSONException)");
                        } catch (IOException e) {
                            e.printStackTrace();
                            //没有获取到key
                            sendMessagetoHandler(ACCOUNT_LOGIN_FAILED);
                            Log.v(TAG,"获取各种key失败(IOException)");
                        }
                        super.onSuccess(content);
                    }

                    @Override
                    @Deprecated
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                        Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
                        //没有获取到key
                        new Timer().schedule(new MyTimerTask(), 2000);
                        Log.v(TAG,"获取各种key失败(请求失败)");
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && requestCode == 201 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        }
    }

    /**
     * Creates the non-cancelable dialog once and reuses it, updating only its message on later
     * calls.
     */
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
     * Restores INIT_TIME to its base value and clears the stored phone login timer by writing
     * null.
     */
    private void clearAboutLoginData() {
        INIT_TIME = BASE_INIT_TIME;
        PrivSPUtils.getInstance(this).setPhoneLoginTimer(null);
    }

    /**
     * Back moves the task to the background only when no wait dialog is showing. The event is
     * passed on to super in every case.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (_waitDialog == null || !_waitDialog.isShowing()) {//是否在执行任务
                moveTaskToBack(true);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Prefers sending the task to the background, and runs the default back handling only if
     * moveTaskToBack returns false.
     */
    @Override
    public void onBackPressed() {
        if (!moveTaskToBack(true)) {
            super.onBackPressed();
        }
    }
}
