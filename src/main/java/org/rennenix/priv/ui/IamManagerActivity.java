/*
 * Lets a user prove they manage a server by entering an address and a registration code, either by
 * typing them or by scanning a QR code, and forwards them according to the result. Clicks on the
 * check button hand both field values to LoginProcessManager, whose messages come back through the
 * handler in the loginProcessManager field. On success that handler opens the manager registration
 * screen and closes this one. The scan path runs from a short timer to myHandler, then through a
 * camera permission check, to the capture screen. The capture screen's result is split into the
 * two fields.
 */
package org.rennenix.priv.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.HowToGetActivity;
import org.rennenix.priv.cloud.utils.LoginProcessManager;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.web.UIHelper;

public class IamManagerActivity extends BaseCustomBarActivity implements View.OnClickListener, BaseCustomBarActivity.Listener {
    public static final String TAG = IamManagerActivity.class.getSimpleName();
    WaitDialog _waitDialog;
    TextView btnCheck, btnGetData, btnWantManager;
    EditText editIp, editRegCode;
    /**
     * Receives outcome messages from LoginProcessManager, which reads the "_flag" and "_msg"
     * string extras from the message data bundle; flags other than the two handled ones are
     * ignored.
     */
    private LoginProcessManager loginProcessManager = new LoginProcessManager(this, true, new Handler() {
        @Override
        public void handleMessage(Message _msg) {
            String flag = _msg.getData().getString("_flag");
            String msg = _msg.getData().getString("_msg");
            switch (flag) {
                case "check_i_am_manager_success":
                    Bundle bundle = new Bundle();
                    // On success the message text is treated as the registration code and passed
                    // on under "manager_reg_code".
                    bundle.putString("manager_reg_code", msg);
                    UIHelper.startActivity(IamManagerActivity.this, ManagerRegisterActivity.class, bundle);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    finish();
                    break;
                case "check_i_am_manager_failed":
                    // A failure with an empty message shows nothing, so the user gets no toast in
                    // that case.
                    if (!TextUtils.isEmpty(msg))
                        Toast.makeText(IamManagerActivity.this, msg, Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String phone = PrivSPUtils.getInstance(this).getPhone();
        String serverName = PrivSPUtils.getInstance(this).getServerName();
        boolean isManager = PrivSPUtils.getInstance(this).getIsServerManager();
        // A phone, a server name and the manager flag all stored in PrivSPUtils mean this user is
        // already a known manager, so they go straight to renaming the server.
        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(serverName) && isManager) {
            UIHelper.startActivity(this, ModifyServerNameActivity.class, null);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        }
        setContentView(R.layout.i_am_manager_page);
        setBackEnabled(true);
        setTitle(getString(R.string.back));
        setMainTitle(getString(R.string.mf_check));
        Log.v(TAG, "onCtreate" + TAG);
        initView();

    }

    private void initView() {
        editIp = (EditText) findViewById(R.id.et_ip);
        editRegCode = (EditText) findViewById(R.id.et_reg_code);
        btnGetData = (TextView) findViewById(R.id.tv_auto_get_data);
        btnCheck = (TextView) findViewById(R.id.check);
        btnWantManager = (TextView) findViewById(R.id.tv_i_want_manager);
        editIp.addTextChangedListener(ipWatcher);
        editRegCode.addTextChangedListener(invideCodeWatcher);
        btnGetData.setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        btnWantManager.setOnClickListener(this);
        // Registers this activity so the custom bar's back button reaches clickBack.
        super.setListener(this);
        showKeyBoard(editIp);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.check:
                hideKeyboard();
                // Sends the raw field text without local validation; the only limits applied are
                // the length caps in the two text watchers.
                loginProcessManager.checkIamManager(editIp.getText().toString(), editRegCode.getText().toString());
                break;
            case R.id.tv_i_want_manager:
                hideKeyboard();
                UIHelper.startActivity(this, HowToGetActivity.class, null);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.tv_auto_get_data:
                hideKeyboard();
                // Waits 100 ms, then posts message 0 to myHandler, which runs its code back on the
                // thread that created it. The timer cancels itself after that single run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        myHandler.sendEmptyMessage(0);
                        timer.cancel();
                    }
                }, 100);
                break;
        }
    }

    private static final int OPEN_CAMERA_PERMISSION = 1;

    /**
     * Handles message 0 from the scan timer; other message codes are ignored.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // From API 23 on, the camera permission must be granted at runtime; if it is
                // missing, the request result arrives in onRequestPermissionsResult, which opens
                // the scanner or warns.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(IamManagerActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(IamManagerActivity.this,new String[]{Manifest.permission.CAMERA},OPEN_CAMERA_PERMISSION);
                    } else {
                        openCaptureActivity();
                    }
                } else {
                    openCaptureActivity();
                }

            }
        }
    };


    private void openCaptureActivity() {
        Intent openCameraIntent = new Intent(this, CaptureActivity.class);
        // Request code 0 is not checked in onActivityResult, which acts on any RESULT_OK.
        startActivityForResult(openCameraIntent, 0);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_not_move_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == OPEN_CAMERA_PERMISSION) {
            // An empty grantResults array, as happens when the request is interrupted, counts as
            // denied and shows the warning toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCaptureActivity();
            } else {
                Toast.makeText(this, "请打开摄像头权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results, such as backing out of the scanner, are ignored silently.
        if (resultCode == RESULT_OK) {
            //扫描结果回调
            String scanResult = data.getExtras().getString("result"); //得到新Activity 关闭后返回的数据
            if (TextUtils.isEmpty(scanResult)) {
                Toast.makeText(IamManagerActivity.this, "扫码错误，请重新扫码", Toast.LENGTH_LONG).show();
            } else {
                Log.v(TAG, scanResult);
                String[] results = scanResult.split("/");
                if (results.length == 2) {
                    editIp.setText(results[0]);
                    editRegCode.setText(results[1]);
                    // Focus and cursor go to the end of the code so the user can check or edit it
                    // right away.
                    editRegCode.requestFocus();
                    editRegCode.setSelection(editRegCode.getText().toString().length());
                    showKeyBoard(editRegCode);
                } else
                    Toast.makeText(IamManagerActivity.this, "扫码错误，请重新扫码", Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void showKeyBoard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is toggled only when the input method is not already active, which avoids
        // hiding a keyboard that is already showing.
        if (!imm.isActive()) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            // Both fields' window tokens are passed so the keyboard closes whichever field holds
            // focus.
            imm.hideSoftInputFromWindow(editIp.getApplicationWindowToken(), 0);
            imm.hideSoftInputFromWindow(editRegCode.getApplicationWindowToken(), 0);
        }
    }

    private TextWatcher ipWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String identityCode = editIp.getText().toString();
            if (identityCode.length() > 15) {
                identityCode = identityCode.substring(0, 15);
                editIp.setText(identityCode);
                // Moves the cursor back to the end, because setText resets the selection.
                editIp.setSelection(identityCode.length());
            }

        }
    };
    private TextWatcher invideCodeWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String regCode = editRegCode.getText().toString();
            // Caps the registration code at 8 characters, the same way the address watcher caps
            // its field.
            if (regCode.length() > 8) {
                regCode = regCode.substring(0, 8);
                editRegCode.setText(regCode);
                editRegCode.setSelection(regCode.length());
            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back navigation is suppressed while the wait dialog is showing. Otherwise the user
            // returns to the login-or-register screen. super.onKeyDown still runs in every case.
            if (_waitDialog == null || !_waitDialog.isShowing()) {
                UIHelper.startActivity(this, SelLoginOrRegisterActivity.class, null);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void clickBack() {
        // Does the same as the hardware back key, but without the wait-dialog check.
        UIHelper.startActivity(this, SelLoginOrRegisterActivity.class, null);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }
}
