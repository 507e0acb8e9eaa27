/*
 * Shows the invite code passed in the launching intent and lets the user share an invitation text
 * through an app picked from a share dialog. Tapping the invite button needs a non-empty nickname;
 * the chosen app's activity is then offered through a chooser, its package is recorded in
 * openAppPackage, and the activity finishes. A separate polling path is started by
 * startCheckOpenApp: it shows a wait dialog and runs CheckAppOpenTimer on a Timer thread. Once
 * that package shows up among running processes, the task posts message 1 to handler, which stops
 * the timer and hides the dialog on the handler's thread.
 */
package org.rennenix.priv.cloud;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.PromptDialog;
import org.rennenix.priv.ui.dialog.SharedDialog;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;

public class SharedPhoneActivity extends BaseCustomBarActivity implements View.OnClickListener
{
    /**
     * Log tag for the process check and the share intent.
     */
    private String TAG = SharedPhoneActivity.class.getSimpleName();
    /**
     * Filled in by the share dialog callback and read by the polling task.
     */
    private String openAppPackage = "";
    /**
     * Runs on the Timer's own thread, so it does not touch views; it only posts message 1 and
     * leaves the stopping to the handler.
     */
    TimerTask CheckAppOpenTimer = new TimerTask()
    {

        @Override
        public void run() {
            if (appIsRuning(openAppPackage))
                handler.sendEmptyMessage(1);
        }
    };

    /**
     * Built as a field initializer, so it binds to the looper of the thread that constructs the
     * activity.
     */
    Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is sent only by CheckAppOpenTimer, once the watched package is found
            // running.
            if (msg.what == 1) {
                stopCheckOpenApp();
            }

        }

    };

    Timer timer;
    /**
     * Extras key that getInviteCode reads the invite code from.
     */
    public static final String INVITE_CODE = "invite_code";
    TextView inviteBtn;
    TextView tvInviteCode;
    EditText senderName;
    /**
     * Cached invite code, filled lazily from the intent extras by getInviteCode.
     */
    private String inviteCode;
    WaitDialog _waitDialog;
    private PromptDialog promptDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.shared_phone_page);
        setBackEnabled(true);
        setTitle(getString(R.string.invide_friends));
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are looked up again and the click listener re-attached on every resume, so onClick
        // can always read senderName.
        senderName = (EditText) findViewById(R.id.et_sender_name);
        inviteBtn = (TextView) findViewById(R.id.tv_invite);
        tvInviteCode = (TextView) findViewById(R.id.tv_invite_code);
        String inviteCodeStr = "注册码:%1$s";
        inviteCodeStr = String.format(inviteCodeStr, getInviteCode());
        SpannableStringBuilder style = new SpannableStringBuilder(inviteCodeStr);
        // The first four characters are the label before the code and get their own colour; the
        // rest gets main_green, e.g. code "AB12" gives a string of length 8, with the second span
        // covering 4 to 8.
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.invite_code_color)), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_green)), 4,
                inviteCodeStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tvInviteCode.setText(style);
        inviteBtn.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initView() {

    }

    /**
     * Returns the cached code when it is non-empty; otherwise reads the extra, which can leave it
     * null when there are no extras.
     */
    private String getInviteCode() {
        Bundle b = getIntent().getExtras();
        if (TextUtils.isEmpty(inviteCode) && b != null) {
            inviteCode = b.getString(INVITE_CODE);
        }
        return inviteCode;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running poll and dismisses the wait dialog so nothing outlives the activity.
        stopCheckOpenApp();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_invite:
                // The nickname becomes the second format argument of the share text, so an empty
                // one stops the flow with a toast.
                final String sharedName = senderName.getText().toString();
                if (TextUtils.isEmpty(sharedName)) {
                    Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                DialogHelper.getSharedGridDialog(this, new SharedDialog.Builder.OnAppItemClick() {
                    @Override
                    public void onItemClick(ResolveInfo resolveInfo) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        String activityName = resolveInfo.activityInfo.name;
                        String shareValue = "";
                        // Server managers share the code from the intent; other users share the
                        // friends code kept in PrivSPUtils. The link is the third argument in both
                        // cases.
                        if (PrivSPUtils.getInstance(SharedPhoneActivity.this).getIsServerManager()) {
                            shareValue = String.format(getString(R.string.people_invide_register_text),
                                    getInviteCode(), sharedName, "http://invite.example/");
                        } else {
                            shareValue = String.format(getString(R.string.people_invide_register_text),
                                    PrivSPUtils.getInstance(SharedPhoneActivity.this).getInvideFriendsCode(), sharedName, "http://invite.example/");
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        // Package and component together pin the intent to the exact activity
                        // picked in the dialog before it is wrapped in a chooser.
                        shareIntent.setPackage(packageName);
                        shareIntent.setComponent(new ComponentName(packageName, activityName));
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareValue);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Log.v(TAG, "name = " + activityName);
                        startActivity(Intent.createChooser(shareIntent, "分享密讯电话"));
                        // The package is stored for the process check, and the activity finishes
                        // right after launching the chooser.
                        openAppPackage = packageName;
                        SharedPhoneActivity.this.finish();
                    }
                }).show();

                break;
            default:
                break;
        }

    }

    /**
     * Keeps one wait dialog, built non-cancelable on first use; later calls only swap its message.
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
        if (_waitDialog != null) {
            _waitDialog.cancel();
        }
    }

    /**
     * Builds the prompt only when none exists, so a new message or listener takes effect only
     * after hidePromptDialog has cleared it.
     */
    private void showPromptDialog(String msg, String btnString, DialogInterface.OnClickListener clickListener) {
        if (promptDialog == null) {
            promptDialog = (PromptDialog) DialogHelper.getPromptCustomDialog(this, msg,
                    btnString, clickListener);
            promptDialog.setCancelable(true);
        }
        promptDialog.show();
    }

    private void hidePromptDialog() {
        if (promptDialog != null) {
            promptDialog.cancel();
            promptDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Once a wait dialog has ever been created, back finishes the activity; default key
        // handling still runs afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (_waitDialog != null) {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);

    };

    /**
     * The first check runs after 300 ms, then one runs every 1000 ms, while the wait dialog is
     * shown.
     */
    public void startCheckOpenApp() {
        this.showWaitDialog("请等待...");
        // 让timer在300毫秒后，每1秒执行一次
        if (timer == null) {
            timer = new Timer();
            timer.schedule(CheckAppOpenTimer, 300, 1000);
        } else {
            timer.schedule(CheckAppOpenTimer, 300, 1000);
        }
    }

    public void stopCheckOpenApp() {
        if (timer != null) {
            timer.cancel();
            // Nulling the field makes the next startCheckOpenApp create a fresh Timer.
            timer = null;
        }
        hideWaitDialog();
    }

    /**
     * Scans the running processes and returns true on the first one whose name contains the
     * package, e.g. "com.x.app:remote" matches "com.x.app". It returns false when nothing matches.
     */
    private boolean appIsRuning(String packageName) {
        // 获取ActivityManager
        ActivityManager am = (ActivityManager) MainApplication.getInstance().getSystemService(
                android.content.Context.ACTIVITY_SERVICE);
        // 获得当前运行的进程
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        boolean isRun = false;
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.processName.contains(packageName)) {
                Log.v(TAG, "PACKAGENAME=" + packageName + "已经启动");
                isRun = true;
                break;
            }
        }
        return isRun;
    }

}
