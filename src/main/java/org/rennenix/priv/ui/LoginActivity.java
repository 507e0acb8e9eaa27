/*
 * Runs the phone-number login screen. The user enters a number and taps check, which fetches the
 * servers registered for that number. One server is used directly and several are offered in a
 * dialog. The chosen server is saved to PrivSPUtils before the phone check that starts the SMS
 * code countdown, and submitting the code logs in and opens AfterWelcomeActivity.
 * LoginProcessManager does the remote steps and reports each outcome to the Handler below, whose
 * _flag values decide the next step. An SMS receiver registered for the activity's lifetime fills
 * in the code, and two text watchers format and cap the inputs.
 */
package org.rennenix.priv.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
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

import java.util.ArrayList;
import java.util.List;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.cloud.HowToGetActivity;
import org.rennenix.priv.cloud.entity.Server;
import org.rennenix.priv.cloud.utils.LoginProcessManager;
import org.rennenix.priv.cloud.utils.Utils;
import org.rennenix.priv.service.receiver.SMSBroadcastReceiver;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.ServerListDialog;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.web.UIHelper;

/**
 * Implements the custom bar listener so that the bar's back button reaches clickBack through
 * setListener in initView.
 */
public class LoginActivity extends BaseCustomBarActivity implements View.OnClickListener, BaseCustomBarActivity.Listener {
    // Log Tag
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Broadcast action the SMS receiver is registered for in initReceiver.
     */
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Set while the countdown shows a value from 0 to 100 and cleared when it ends; the finish
     * button only submits a login while it is set.
     */
    private boolean getIdentitying = false;
    private List<Server> servers;

    // Ui references
    EditText editPhone;

    EditText editIdentityCode;

    TextView btnCheck;

    TextView btnFinished;

    TextView btnWantManager;
    private SMSBroadcastReceiver mSMSBroadcastReceiver;


    /**
     * The Handler is built during construction on the main thread, so every result from
     * LoginProcessManager is handled on the UI thread. Each message must carry a non-null _flag
     * string in its data bundle, because a switch on a null String throws.
     */
    private LoginProcessManager loginProcessManager = new LoginProcessManager(this, true, new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String _flag = bundle.getString("_flag");
            String _msg = bundle.getString("_msg");
            switch (_flag) {
                case "login_success":
                    UIHelper.startActivity(LoginActivity.this, AfterWelcomeActivity.class, null);
                    finish();
                    break;
                case "login_failed":
                    if (!TextUtils.isEmpty(_msg)) {
                        Toast.makeText(LoginActivity.this, _msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Zero servers shows a toast, exactly one is used directly, and several let the
                // user pick. getServers() sorts by is_manager DESC; managers are stored as 0, so
                // ordinary servers come first in the list.
                case "get_server_list_success":
                    List<Server> servers = getServers();
                    if (servers == null || servers.size() == 0) {
                        Toast.makeText(LoginActivity.this, "您没有注册密讯电话", Toast.LENGTH_SHORT).show();
                    } else if (servers.size() == 1) {
                        // initServerConfig only fails for a null server; on success the phone
                        // check is started against the server just saved.
                        if (initServerConfig(servers.get(0))) {
                            checkLoginPhone();
                        } else {
                            Log.v(TAG, "服务器参数有误server==null");
                            Toast.makeText(LoginActivity.this, "验证失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        showServerListDialog(servers);
                    }
                    break;
                case "get_server_list_failed":
                    if (!TextUtils.isEmpty(_msg)) {
                        // The marker "no_register" gets the same toast as an empty server list;
                        // any other text is shown as it is.
                        if (_msg.equals("no_register")) {
                            Toast.makeText(LoginActivity.this, "您没有注册密讯电话", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, _msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case "check_login_phone_success":
                    // The countdown answers with a series of COUNT_DOWN_SEC messages. The null
                    // check covers messages that arrive after onDestroy has cleared the manager.
                    if (loginProcessManager != null) {
                        loginProcessManager.countDownSec();
                    }
                    break;
                case "check_login_phone_failed":
                    if (!TextUtils.isEmpty(_msg)) {
                        Toast.makeText(LoginActivity.this, _msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "COUNT_DOWN_SEC":
                    // _msg must hold an integer here. For example, "45" shows 45 on a disabled
                    // button and opens the finish button. A value above 100 or below 0, such as
                    // -1, puts the check label back and closes it.
                    int millis = Integer.valueOf(_msg);
                    if (millis >= 0 && millis <= 100) {
                        btnCheck.setText("" + millis);
                        //设置按钮不可使用
                        btnCheck.setEnabled(false);
                        getIdentitying = true;
                    } else {
                        //设置按钮的文字和状态
                        String identityString = getResources().getString(R.string.check);
                        btnCheck.setText(identityString);
                        btnCheck.setEnabled(true);
                        getIdentitying = false;
                    }
                    break;
            }

        }
    });
    WaitDialog _waitDialog;


    /**
     * 初始化广播接收
     */
    private void initReceiver() {
        // The receiver is created and registered once per activity and is unregistered in
        // onDestroy, so the two calls must stay paired.
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();

        // 注册短信广播
        IntentFilter intentFilter = new IntentFilter(ACTION);
        // Asks for the highest priority so this receiver is placed ahead of other receivers of the
        // same broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSMSBroadcastReceiver, intentFilter);

        // 设置短信广播回调
        mSMSBroadcastReceiver.setOnReceivedCodeListener(new SMSBroadcastReceiver.OnReceivedCodeListener() {
            @Override
            public void onReceivedCode(String code) {
                // Puts the code from the SMS into the code field, then focuses it and moves the
                // cursor to the end of the text.
                editIdentityCode.setText(code);
                // 设置验证码光标为焦点
                editIdentityCode.requestFocus();
                // 显示光标
                editIdentityCode.setSelection(editIdentityCode.getText().toString().length());

            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);
        //使用默认样式的标题。
        setBackEnabled(true);
        setTitle(this.getString(R.string.back));
        setMainTitle(this.getString(R.string.login));

        Log.v(TAG, "onCtreate" + TAG);
        initView();

        //注册短信接收广播
        initReceiver();

        // Records that this login went through the phone registration path.
        PrivSPUtils.getInstance(this).setRegisterType("phone_register");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Both the grant and the denial fetch the server list. The permission only decides
            // whether the SMS code can be filled in on its own.
            case AppConfig.PERMISSION_REQUEST_CODE.RECEIVE_SMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意申请接收短信权限。
                    loginProcessManager.getServerList(getPhoneNumber());
                } else {
                    loginProcessManager.getServerList(getPhoneNumber());
                    //用户拒绝申请接收短信权限。
                }
                break;

            // If the number can be read, it is filled in and focus goes to the code field;
            // otherwise the keyboard opens on the phone field. A denial changes nothing on screen.
            case AppConfig.PERMISSION_REQUEST_CODE.READ_PHONE_STATE:
                if (grantResults.length > 0 && requestCode == AppConfig.PERMISSION_REQUEST_CODE.READ_PHONE_STATE) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//同意授权权限。
                        String phoneNumber = Utils.getTelephoneNumber(this);
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            editPhone.setText(phoneNumber);
                            showKeyBoard(editIdentityCode);
                        } else {
                            showKeyBoard(editPhone);
                        }
                    }
                }
                break;
        }
    }

    private void initView() {
        //初始化试图
        editPhone = (EditText) findViewById(R.id.et_phone);
        editIdentityCode = (EditText) findViewById(R.id.et_identity_code);
        btnCheck = (TextView) findViewById(R.id.tv_check);
        btnFinished = (TextView) findViewById(R.id.tv_finished);
        btnWantManager = (TextView) findViewById(R.id.tv_i_want_manager);

        editPhone.addTextChangedListener(phoneWatcher);

        editIdentityCode.addTextChangedListener(identityCodeWatcher);

        //设置按钮的点击事件
        btnCheck.setOnClickListener(this);
        btnFinished.setOnClickListener(this);
        btnWantManager.setOnClickListener(this);

        //设置Activity的监听者。
        super.setListener(this);

        // Before Android 6.0, permissions are granted at install, so the number can be read at
        // once. From 6.0 on, the same handling waits for the READ_PHONE_STATE result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String phoneNumber = Utils.getTelephoneNumber(this);
            if (!TextUtils.isEmpty(phoneNumber)) {
                editPhone.setText(phoneNumber);
                showKeyBoard(editIdentityCode);
                return;
            } else {
                showKeyBoard(editPhone);
            }
        } else {
            MainApplication.getInstance().requestPermission(this, Manifest.permission.READ_PHONE_STATE, AppConfig.PERMISSION_REQUEST_CODE.READ_PHONE_STATE);
        }
        // Stops the keyboard from using a full-screen extract editor for the phone field.
        editPhone.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // Returning false from onCreateActionMode cancels the selection action mode, so no copy or
        // paste menu appears on the phone field.
        editPhone.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

    }

    /**
     * Focuses the given view and toggles the soft keyboard only when the input method is not
     * already active.
     */
    protected void showKeyBoard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!imm.isActive()) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hides the keyboard from the window of both input fields, so it closes whichever field has
     * it.
     */
    protected void hideKeyboard() {


        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(editPhone.getApplicationWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(editIdentityCode.getApplicationWindowToken(), 0); //强制隐藏键盘
        }
    }

    @Override
    public void onClick(View v) {
        // The number is read once with its spaces removed, so each button works with digits only.
        String phoneNumber = getPhoneNumber();
        switch (v.getId()) {
            case R.id.tv_check://点击，验证
                //先验证电话号码是否有注册过。

                hideKeyboard();

                //接收短信需要6.0的权限：Manifest.permission.RECEIVE_SMS
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//6.0以前。
                    // Before 6.0 the list is fetched right away. From 6.0 on, the fetch runs in
                    // onRequestPermissionsResult once the RECEIVE_SMS request returns.
                    loginProcessManager.getServerList(phoneNumber);
                } else {
                    MainApplication.getInstance().requestPermission(this, Manifest.permission.RECEIVE_SMS, AppConfig.PERMISSION_REQUEST_CODE.RECEIVE_SMS);
                }
                break;
            case R.id.tv_finished://点击完成

                String identityCode = editIdentityCode.getText().toString();

                //点击验证和完成
                if (getIdentitying) {
                    //如果倒计时没走完。
                    hideKeyboard();
                    // Login is sent only while a countdown is running. Outside one, the toast
                    // depends on whether a code was typed.
                    loginProcessManager.login(phoneNumber, identityCode);
                } else {//正常点击。
                    if (TextUtils.isEmpty(identityCode)) {
                        Toast.makeText(this, "请获取验证码", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "验证码无效", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.tv_i_want_manager://点击如何获取
                hideKeyboard();

                // Opens the how-to screen with a push-left animation and leaves this activity open
                // beneath it.
                UIHelper.startActivity(LoginActivity.this, HowToGetActivity.class, null);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
        }
    }

    /**
     * Returns "" for an empty field; otherwise it drops every space, so "138 1234 5678" becomes
     * "13812345678".
     */
    private String getPhoneNumber() {
        String pn = editPhone.getText().toString();
        if (TextUtils.isEmpty(pn)) {
            pn = "";
        } else {
            char[] charPn = pn.toCharArray();
            StringBuffer sb = new StringBuffer();
            for (char c : charPn) {
                if (!String.valueOf(c).equals(" ")) {
                    sb.append(c);
                }
            }
            //去掉所有空格
            pn = sb.toString();
            android.util.Log.v(TAG, "PHONE-NUMBER:" + pn);
        }
        return pn;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, the Handler cases and checkLoginPhone that test for null do nothing.
        loginProcessManager = null;
        // Balances the registerReceiver call in initReceiver.
        unregisterReceiver(mSMSBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the login-or-register screen only when no wait dialog is showing, the same
        // way as the bar's back button in clickBack.
        if (keyCode == KeyEvent.KEYCODE_BACK && (_waitDialog == null || (_waitDialog != null && !_waitDialog.isShowing()))) {
            //退回导航
            UIHelper.startActivity(this, SelLoginOrRegisterActivity.class, null);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void clickBack() {
        UIHelper.startActivity(this, SelLoginOrRegisterActivity.class, null);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }

    private void showServerListDialog(List<Server> servers) {
        // Each server the user picks goes through the same save-then-check steps as the
        // single-server case in the Handler.
        Dialog dialog = DialogHelper.getServerListDialog(this, servers, new ServerListDialog.Builder.OnServerItemClick() {
            @Override
            public void onItemClick(Server server) {
                Log.v(TAG, "您选择了...." + server.toString());
                if (initServerConfig(server)) {
                    checkLoginPhone();
                } else {
                    Log.v(TAG, "服务器参数有误server==null");
                    Toast.makeText(LoginActivity.this, "验证失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A non-cancelable dialog means a back press or a touch outside cannot dismiss it, so the
        // user has to pick a server.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Checks the number as it stands now, with spaces removed, not the number captured when the
     * server list was requested.
     */
    private void checkLoginPhone() {
        if (loginProcessManager != null) {
            loginProcessManager.checkloginPhone(getPhoneNumber());
        }
    }

    /**
     * Saves the server's name, address and public key, the current phone number and the manager
     * flag to preferences. A null server saves nothing and returns false.
     */
    private boolean initServerConfig(Server server) {
        if (server != null) {
            Log.v(TAG, server.toString());
            PrivSPUtils.getInstance(this).setServerName(server.getName());
            PrivSPUtils.getInstance(this).setPhone(getPhoneNumber());
            PrivSPUtils.getInstance(this).setSipServerIp(server.getIp());
            PrivSPUtils.getInstance(this).setSecretServerPublicKey(server.getPubKey());
            // An is_manager value of 0 is saved as true and any other value as false.
            PrivSPUtils.getInstance(this).setIsServerManager(server.getIsManager() == 0 ? true : false);
            return true;
        } else {
            return false;
        }
    }

    //输入电话号码的时候的按监听者
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.e("beforeTextChanged", "-----------------------");
            Log.e("beforeTextChanged", "s:" + s + " start:" + start + " count:" + count + " after:" + after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count == 1 means one character was just typed. The watcher's own setText calls
            // replace the whole text, so their count equals the new length, and formatting runs
            // again only if that length is 1.
            if (count == 1) {
                //手机号码至多有11位，加上2个空格。
                int length = s.toString().length();

                // Spaces go after the 3rd and 7th digits. Typing the third digit of "138" gives
                // "138 ", and "138 1234" becomes "138 1234 ".
                if ((length == 3) || (length == 8)) {//空格位置,多1，自动加一个空格。
                    editPhone.setText(s + " ");
                    //将光标移到最后。
                    editPhone.setSelection(editPhone.getText().toString().length());
                } else if ((length == 4) || (length == 9)) {//输入数字之前，有空格未打。
                    // Handles a fourth or ninth character that is not a space, for example after a
                    // space was deleted. "1381" is rebuilt as "138 1" by putting a space before
                    // the last character.
                    char[] c = s.toString().toCharArray();
                    String phone = "";
                    if (!s.toString().substring(length - 1, length).equals(" ")) {
                        for (int i = 0; i < c.length; i++) {
                            if (i == c.length - 1) {
                                phone += " " + String.valueOf(c[i]);
                            } else {
                                phone += String.valueOf(c[i]);
                            }
                        }
                    } else {
                        phone = s.toString();
                    }
                    editPhone.setText(phone);
                    //将光标移到最后。
                    editPhone.setSelection(editPhone.getText().toString().length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.e("afterTextChanged", "-----------------------");
            Log.e("afterTextChanged", "s:" + s);
            String phone = editPhone.getText().toString();
            int length = phone.length();
            // Thirteen characters is 11 digits plus 2 spaces. Longer text, such as a paste, is cut
            // to 13 and the cursor moves to the end.
            if (length > 13) {
                phone = phone.substring(0, 13);
                editPhone.setText(phone);
                editPhone.setSelection(editPhone.getText().toString().length());
            }
        }
    };

    private TextWatcher identityCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String identityCode = editIdentityCode.getText().toString();
            int length = identityCode.length();
            // Limits the code to 6 characters. The setText call runs this watcher again, but the
            // length is then 6, so it stops there.
            if (length > 6) {
                identityCode = identityCode.substring(0, 6);
                editIdentityCode.setText(identityCode);
                editIdentityCode.setSelection(editIdentityCode.getText().toString().length());
            }
        }
    };


    /**
     * Reads every stored server into a new list, which is empty when nothing is stored. Any
     * exception during the read is logged and the servers read so far are returned.
     */
    public List<Server> getServers() {
        List<Server> servers = new ArrayList<>();
        // Sorted by is_manager in descending order, which sets the order shown in the server
        // dialog.
        Cursor c = getContentResolver().query(Server.CONTENT_URI, Server.SERVER_PROJECTION,
                null, null, "is_manager DESC");
        try {
            // Puts the cursor before the first row, so the moveToNext loop starts at row 0.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                Server serverEntity = new Server();
                // The column indexes follow the order of Server.SERVER_PROJECTION, so a change to
                // that projection must be matched here.
                serverEntity.setId(c.getInt(0));
                serverEntity.setName(c.getString(1));
                serverEntity.setIp(c.getString(2));
                serverEntity.setCreateDate(c.getLong(3));
                serverEntity.setRegNumber(c.getString(4));
                serverEntity.setPubKey(c.getString(5));
                serverEntity.setPhone(c.getString(6));
                serverEntity.setCaPath(c.getString(7));
                serverEntity.setCrtPath(c.getString(8));
                serverEntity.setKeyPath(c.getString(9));
                serverEntity.setLoginPsd(c.getString(10));
                serverEntity.setIsManager(c.getInt(11));
                servers.add(serverEntity);
            }
        } catch (Exception e) {
            // A null cursor also ends up here through the first moveToPosition call, and an empty
            // list is returned.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return servers;
    }

}
