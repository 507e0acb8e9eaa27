/*
 * Collects a phone number and an SMS verification code for manager registration and hands them,
 * with a registration code from the launching intent, to a LoginProcessManager. Each request goes
 * through that manager, and its results come back to the Handler given to it as messages whose
 * "_flag" string picks the case and whose "_msg" string carries text or a countdown number. The
 * check button asks the manager to verify the phone, and a success reply starts a countdown that
 * disables the button and sets getIdentitying. The finish button submits only while that flag is
 * true. An SMS receiver registered in onCreate fills the code field when a code arrives, and it is
 * unregistered in onDestroy.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.cloud.utils.LoginProcessManager;
import org.rennenix.priv.cloud.utils.Utils;
import org.rennenix.priv.service.receiver.SMSBroadcastReceiver;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.web.UIHelper;

/**
 * 管理员注册
 */
public class ManagerRegisterActivity extends BaseCustomBarActivity implements View.OnClickListener, BaseCustomBarActivity.Listener {

    private final static String TAG = ManagerRegisterActivity.class.getSimpleName();
    WaitDialog _waitDialog;
    TextView btnCheck, btnFinished, btnWantManager;
    EditText editPhone, editIdentityCode;
    private final static String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Set while the countdown shows a value from 0 to 100 and cleared once it reports a value
     * outside that range; the finish button submits only while it is true.
     */
    private boolean getIdentitying = false; //正在获取验证码
    /**
     * Each result the manager posts is routed by its "_flag" value; flags not listed below fall
     * through with no action.
     */
    private LoginProcessManager loginProcessManager = new LoginProcessManager(this, true, new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = msg.getData().getString("_flag");
            String msgContent = msg.getData().getString("_msg");
            switch (message) {
                case "check_manager_register_success": //管理员注册成功，跳转管理员修改服务器名 ModifyServerNameActivity
                    // Finishing removes this screen, so coming back here relies on
                    // ModifyServerNameActivity's back handling, which starts this activity again.
                    UIHelper.startActivity(ManagerRegisterActivity.this, ModifyServerNameActivity.class, null);
                    ManagerRegisterActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    ManagerRegisterActivity.this.finish();
                    break;
                case "check_manager_register_failed":
                    if (!TextUtils.isEmpty(msgContent)) {
                        Toast.makeText(ManagerRegisterActivity.this, msgContent, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "check_manager_register_phone_success":
                    // The field is set to null in onDestroy, so a success that arrives after
                    // destruction does not start a countdown.
                    if (loginProcessManager != null) {
                        loginProcessManager.countDownSec();
                    }
                    break;
                case "check_manager_register_phone_failed":
                    if (!TextUtils.isEmpty(msgContent)) {
                        Toast.makeText(ManagerRegisterActivity.this, msgContent, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "COUNT_DOWN_SEC":
                    // Countdown ticks arrive as text. For example, "59" shows 59 on the disabled
                    // button, while a value below 0 or above 100, such as -1, restores the check
                    // label and re-enables the button.
                    int sec = Integer.valueOf(msgContent);
                    if (sec >= 0 && sec <=  100) {
                        btnCheck.setText(sec + "");
                        btnCheck.setEnabled(false);//减倒计时时，禁用按钮
                        getIdentitying = true;
                    }else{
                        String identityString = getResources().getString(R.string.check);
                        btnCheck.setText(identityString);
                        btnCheck.setEnabled(true); //恢复按钮可用
                        getIdentitying = false;
                    }
                    break;
            }
        }
    }
    );

    /**
     * Cached registration code, filled on first use by getRegCode.
     */
    private String regCode = "";

    /**
     * 获取注册邀请码
     */
    private String getRegCode() {
        // Read lazily from the "manager_reg_code" extra of the launching intent and reused by both
        // the check and finish clicks.
        if (regCode.isEmpty()) {
            regCode = getIntent().getExtras().getString("manager_reg_code");
        }
        return regCode;
    }

    /**
     * Formats the phone field as groups of 3, 4 and 4 digits separated by spaces. For example,
     * typing 13812345678 displays "138 1234 5678", which is 13 characters.
     */
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //在s中，从第start个字符开始的count个字符刚刚替换了原来长度为before的旧文本
            if (count == 1) { //插入了一个字符
                // Only single-character insertions are formatted. The setText calls below replace
                // the whole text with a change count above one, so they do not re-enter this
                // branch.
                int length = s.toString().length();
                if (length == 3 || length == 8) {
                    editPhone.setText(s + " ");//输入了3或8个字符后补一个空格
                    editPhone.setSelection(editPhone.getText().toString().length());
                } else if (length == 4 || length == 9) {//长度为4或9时，在最后一个字符前补一个空格
                    String formatNumber = "";
                    char[] c = s.toString().toCharArray();
                    // If the last character is already a space, the text is kept as it is.
                    if (!s.toString().substring(length - 1, length).equals(" ")) {//最后一个字符不是空格时，在它前面插入一个空格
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
                    editPhone.setText(formatNumber);
                    editPhone.setSelection(editPhone.getText().toString().length());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.e("beforeTextChanged", "-----------------------");
            Log.e("beforeTextChanged", "s:" + s +  " start:" + start + " count:" + count + " after:" +after);
            //在s中，从第start个字符开始起count个字符将被after个新的字符代替
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.e("afterTextChanged", "-----------------------");
            Log.e("afterTextChanged", "s:" + s);
            //输入完毕输入框字符文本发生改变后，立即将多余字符输入框中去掉
            String phoneNumber = editPhone.getText().toString();
            // Caps the field at 13 characters, which is 11 digits plus two spaces. The trimming
            // setText re-enters this method but then passes the check.
            if (phoneNumber.length() > 13) {
                phoneNumber =  phoneNumber.substring(0, 13);
                editPhone.setText(phoneNumber);
                editPhone.setSelection(editPhone.getText().toString().length());
            }
        }
    };
    /**
     * Trims the verification code field to at most 6 characters and moves the cursor to the end
     * after a trim.
     */
    private TextWatcher identityCodeWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            String inviteCode = editIdentityCode.getText().toString();
            if (inviteCode.length() > 6) {
                inviteCode =  inviteCode.substring(0, 6);
                editIdentityCode.setText(inviteCode);
                editIdentityCode.setSelection(inviteCode.length());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_register_page);
        setBackEnabled(true);
        setTitle(getString(R.string.back));
        setMainTitle(getString(R.string.register));
        Log.v(TAG, "onCtreate" + TAG);

        initView();
        initReceiver();

        // Records "phone_register" as the registration type in PrivSPUtils preferences each time
        // this screen is created.
        PrivSPUtils.getInstance(this).setRegisterType("phone_register");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AppConfig.PERMISSION_REQUEST_CODE.RECEIVE_SMS) {
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            }
        }
    }

    private void initView() {
        editPhone = (EditText) findViewById(R.id.et_phone);
        editIdentityCode = (EditText) findViewById(R.id.et_identity_code);
        btnCheck = (TextView) findViewById(R.id.tv_check);
        btnFinished = (TextView) findViewById(R.id.tv_finished);
        btnWantManager = (TextView) findViewById(R.id.tv_i_want_manager);
        editPhone.addTextChangedListener(phoneWatcher);
        editIdentityCode.addTextChangedListener(identityCodeWatcher);
        btnCheck.setOnClickListener(this);
        btnFinished.setOnClickListener(this);
        btnWantManager.setOnClickListener(this);
        super.setListener(this);
        // A number read from the device prefills the phone field and moves focus to the code
        // field; otherwise the phone field gets focus. Prefilled text reaches phoneWatcher as a
        // multi-character change, so it is not spaced, only capped at 13.
        String phoneNumber = Utils.getTelephoneNumber(this);
        if (!TextUtils.isEmpty(phoneNumber)) {
            editPhone.setText(phoneNumber);
            showKeyBoard(editIdentityCode);
        } else {
            showKeyBoard(editPhone);
            editPhone.setImeOptions(268435456);

            // Every callback returns false, so the selection action mode is never created and no
            // copy or paste menu appears for the phone field.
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
    }

    /**
     * Focuses the view, then toggles the soft keyboard only when the input method manager reports
     * that it is not active.
     */
    protected void showKeyBoard(View item) {
        item.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(!inputMethodManager.isActive()) {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hides the keyboard through the window tokens of both input fields.
     */
    protected void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(editPhone.getApplicationWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(editIdentityCode.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_i_want_manager:
                hideKeyboard();
                break;
            case R.id.tv_check:

                // Spaces are stripped from the phone number. RECEIVE_SMS is requested so the
                // receiver can pick up the code, but the phone check is sent without waiting for
                // the permission result.
                String phoneNumber = getPhoneNumber();
                String regCode = getRegCode();
                MainApplication.getInstance().requestPermission(this, Manifest.permission.RECEIVE_SMS, AppConfig.PERMISSION_REQUEST_CODE.RECEIVE_SMS);
                hideKeyboard();
                loginProcessManager.checkManagerPhone(phoneNumber, regCode);
                break;
            case R.id.tv_finished:
                //管理员验证码注册
                String phoneNumber2 = getPhoneNumber();
                String identityCode = editIdentityCode.getText().toString();
                String regCode2 = getRegCode();
                // Submits only while a countdown is running. Otherwise an empty code asks the user
                // to fetch one, and a non-empty code is rejected as invalid.
                if (getIdentitying) {
                    hideKeyboard();
                    loginProcessManager.managerRegister(phoneNumber2, identityCode, regCode2);
                } else if (TextUtils.isEmpty(identityCode) ) {
                    Toast.makeText(this, "请获取验证码", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "验证码无效", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Returns the phone text with every space removed, so "138 1234 5678" becomes "13812345678";
     * empty text gives an empty string.
     */
    private String getPhoneNumber() {
        String pn = editPhone.getText().toString();
        if (TextUtils.isEmpty(pn)) {
            pn = "";
        } else {
            char[] chars = pn.toCharArray();
            pn = "";
            for (char charAt : chars) {
                if (!String.valueOf(charAt).equals(" ")) {
                    pn += charAt;
                }
            }
            android.util.Log.v(TAG, "PHONE-NUMBER:" + pn);
        }
        return pn;
    }

    private SMSBroadcastReceiver mSMSBroadcastReceiver;

    private void initReceiver() {
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();
        //实例化过滤器并设置要过滤的广播
        IntentFilter intentFilter = new IntentFilter(ACTION);
        // The highest possible priority means this receiver is offered the SMS broadcast before
        // receivers with lower priority.
        intentFilter.setPriority(Integer.MAX_VALUE);
        //注册广播
        registerReceiver(mSMSBroadcastReceiver, intentFilter);
        // 设置监听
        mSMSBroadcastReceiver.setOnReceivedCodeListener(new SMSBroadcastReceiver.OnReceivedCodeListener() {
            @Override
            public void onReceivedCode(String code) {
                // 收到验证码后填入输入框
                editIdentityCode.setText(code);
                // The identityCodeWatcher has already trimmed the text to 6 characters by this
                // point; focus and cursor then move to the end of the code field.
                editIdentityCode.requestFocus();
                editIdentityCode.setSelection(editIdentityCode.getText().toString().length());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, the Handler's null check skips the countdown for any late phone-check
        // success.
        loginProcessManager = null;
        // Matches the registerReceiver call in initReceiver.
        unregisterReceiver(mSMSBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is ignored while the wait dialog is showing; otherwise it returns to
            // IamManagerActivity. In both cases the key event is still passed to the superclass.
            if (_waitDialog == null || !_waitDialog.isShowing()) {
                UIHelper.startActivity(this, IamManagerActivity.class, null);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void clickBack() {
        UIHelper.startActivity(this, IamManagerActivity.class, null);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }
}
