/*
 * Lets a newly registered manager set a server name, prefilled from PrivSPUtils and capped at 25
 * characters, and submits it through a LoginProcessManager. The manager reports back through the
 * Handler given to it, using the "_flag" bundle string. A failure shows the "_msg" text as a
 * toast, and success opens AfterWelcomeActivity and finishes this screen. Back, from either the
 * key or the toolbar, returns to ManagerRegisterActivity.
 */
package org.rennenix.priv.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.cloud.utils.LoginProcessManager;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.web.UIHelper;

/**
 * 管理员修改服务器名称
 */
public class ModifyServerNameActivity extends BaseCustomBarActivity implements View.OnClickListener, BaseCustomBarActivity.Listener {

    private final static String TAG = ModifyServerNameActivity.class.getSimpleName();
    WaitDialog _waitDialog;
    TextView btnFinished;
    EditText editServerName;

    /**
     * Only the two flags below are handled; any other flag is ignored.
     */
    private LoginProcessManager loginProcessManager = new LoginProcessManager(this, true, new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = msg.getData().getString("_flag");
            String msgContent = msg.getData().getString("_msg");
            switch (message) {
                case "modify_server_name_failed":
                    if (!TextUtils.isEmpty(msgContent)) {
                        Toast.makeText(ModifyServerNameActivity.this, msgContent, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "modify_server_name_success":
                    //修改成功跳转 AfterWelcomeActivity
                    UIHelper.startActivity(ModifyServerNameActivity.this, AfterWelcomeActivity.class, null);
                    // Finishing here keeps back from the welcome screen from landing on this form.
                    ModifyServerNameActivity.this.finish();
                    break;
            }
        }
    }
    );

    /**
     * Upper bound on the name length, enforced in afterTextChanged by trimming the text rather
     * than by blocking input.
     */
    private static final int SERVER_NAME_LENGTH = 25;
    private TextWatcher serverNameTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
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
            String phoneNumber = editServerName.getText().toString();
            // Trims overlong input. For example, a 30-character paste keeps its first 25
            // characters and the cursor moves to the end. The trimming setText re-enters this
            // method but then passes the check.
            if (phoneNumber.length() > SERVER_NAME_LENGTH) {
                phoneNumber = phoneNumber.substring(0, SERVER_NAME_LENGTH);
                editServerName.setText(phoneNumber);
                editServerName.setSelection(editServerName.getText().toString().length());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_server_name_page);
        setBackEnabled(true);
        setTitle(getString(R.string.back));
        setMainTitle(getString(R.string.improve_mf_data));
        Log.v(TAG, "onCtreate" + TAG);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initView() {
        editServerName = (EditText) findViewById(R.id.et_server_name);
        btnFinished = (TextView) findViewById(R.id.tv_finished);
        editServerName.addTextChangedListener(serverNameTextWatcher);
        btnFinished.setOnClickListener(this);
        String serverName = PrivSPUtils.getInstance(this).getServerName();
        super.setListener(this);
        // A saved name is shown fully selected so typing replaces it; with no saved name the field
        // stays empty.
        if (!TextUtils.isEmpty(serverName)) {
            editServerName.setText(serverName);
            editServerName.requestFocus();
            editServerName.setSelection(0, editServerName.getText().toString().length());
        }
        showKeyBoard(editServerName);
    }

    protected void showKeyBoard(View item) {
        item.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard for this view directly instead of toggling it, and only when the
        // input method manager reports that it is not active.
        if(!inputMethodManager.isActive()) {
            inputMethodManager.showSoftInput(item, 0);
        }
    }

    protected void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(editServerName.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_finished:
                //修改服务器名称
                String serverName= editServerName.getText().toString();
                // The name is sent exactly as typed; this click does no trimming of spaces and no
                // check for empty text.
                loginProcessManager.modifyServerName(serverName);
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the activity's reference to the manager once the screen is destroyed.
        loginProcessManager = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is ignored while the wait dialog is showing; otherwise it starts
            // ManagerRegisterActivity again with no extras and passes the event to the superclass.
            if (_waitDialog == null || !_waitDialog.isShowing()) {
                UIHelper.startActivity(this, ManagerRegisterActivity.class, null);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void clickBack() {
        // Toolbar back takes the same route as the back key, without the dialog check.
        UIHelper.startActivity(this, ManagerRegisterActivity.class, null);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }
}
