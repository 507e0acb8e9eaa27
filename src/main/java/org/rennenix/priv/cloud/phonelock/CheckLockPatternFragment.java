/*
 * Checks a drawn gesture pattern against the saved one and routes the user onward on success. The
 * LockPatternView listener compares each finished pattern. On a match it opens the screen named by
 * the GO_ACTIVITY argument and finishes the host. On a miss it counts attempts of at least four
 * cells, and after five it posts a lockout that disables input for a 30-second countdown. The
 * fragment registers with CheckLockActivity as its key and saved-state delegate, and it prompts
 * the user to set a pattern when none is saved.
 */
package org.rennenix.priv.cloud.phonelock;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.cloud.ServerManageActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.PromptDialog;
import org.rennenix.priv.ui.dialog.WaitDialog;

public class CheckLockPatternFragment extends SherlockFragment implements
        CheckLockActivity.ActivityFunction {
    private static final String TAG = CheckLockPatternFragment.class
            .getSimpleName();
    private Handler mHandler = new Handler();
    private Toast mToast;
    private TextView mHeadTextView;
    private TextView back;
    private LockPatternView mLockPatternView;
    private View rootView;

    /**
     * Counts wrong patterns of four or more cells. It is reset to zero only when a lockout
     * countdown finishes.
     */
    private int mFailedPatternAttemptsSinceLastTimeout = 0;
    private CountDownTimer mCountdownTimer = null;
    private Animation mShakeAnim;

    WaitDialog _waitDialog;
    PromptDialog promptDialog;

    private static final String LOCK_TYPE = "lock_type_pic";

    private static final String LOCK_TYPE_IMG = "lock_type_pic";

    private static final String LOCK_TYPE_PSD = "lock_type_psd";

    /**
     * Reuses one Toast instance and only updates its text for later messages.
     */
    private void showToast(CharSequence message) {
        if (null == mToast) {
            mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setText(message);
        }
        mToast.show();
    }

    /**
     * Returns null when the fragment was given no arguments, which the success path treats as
     * having no follow-up screen.
     */
    private String getGoActivityType() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(CheckLockActivity.GO_ACTIVITY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.check_lock_pattern_view, container,
                false);
        initView();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no saved pattern there is nothing to check against, so the user is sent to set one.
        // The dialog cannot be cancelled, which leaves its button as the only way forward.
        if (!MainApplication.getInstance().getLockPatternUtils().savedPatternExists()) {
            showPromptDialog("检测到您没设置密码,请设置密码.", "我知道了",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(),
                                    SettingLockActivity.class);
                            intent.putExtra("setting_intent",
                                    "setting_intent_lock_pattern");

                            intent.putExtra("GO_ACTIVITY",
                                    "go_activity__psd_setting");
                            // The host is finished right after this launch, so backing out of
                            // setup does not return to this check.
                            startActivity(intent);
                            ((CheckLockActivity) getActivity()).finish();
                        }
                    });
        }
        ((CheckLockActivity) getActivity()).setActivityFunction(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops a pending lockout and stops the countdown so neither touches the views after the
        // fragment is destroyed.
        mHandler.removeCallbacks(attemptLockout);
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }
        mCountdownTimer = null;
    }

    private void initView() {
        mLockPatternView = (LockPatternView) rootView.findViewById(R.id.gesturepwd_unlock_lockview);
        mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
        mLockPatternView.setTactileFeedbackEnabled(true);

        mHeadTextView = (TextView) rootView.findViewById(R.id.gesturepwd_unlock_text);
        mShakeAnim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.shake_x);
    }

    /**
     * Posted on the pattern view two seconds after a wrong pattern. It is removed again when a new
     * pattern starts or the pattern is cleared.
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    /**
     * Runs two seconds after the fifth counted failure. It clears and disables the pattern view,
     * then counts down about 30 seconds before input is re-enabled.
     */
    Runnable attemptLockout = new Runnable() {
        @Override
        public void run() {
            mLockPatternView.clearPattern();
            mLockPatternView.setEnabled(false);
            mCountdownTimer = new CountDownTimer(30001L,
                    1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The shown number is one less than the whole seconds left: with 5000 ms left,
                    // 5 - 1 = 4 is shown. From 1999 ms down the value is 0 or less, so the normal
                    // prompt is restored in white.
                    int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;
                    if (secondsRemaining > 0) {
                        mHeadTextView.setText(secondsRemaining + " 秒后重试");
                    } else {
                        mHeadTextView.setText("请绘制手势密码");
                        mHeadTextView.setTextColor(Color.WHITE);
                    }

                }

                @Override
                public void onFinish() {
                    // Input is re-enabled and the failure count reset only here, so a fresh set of
                    // five attempts begins.
                    mLockPatternView.setEnabled(true);
                    mFailedPatternAttemptsSinceLastTimeout = 0;
                }

            }.start();
        }
    };

    /**
     * 校验手势密码的Listener
     */
    protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

        public void onPatternStart() {
            // Starting a new stroke cancels a pending auto-clear so it cannot wipe the pattern
            // being drawn.
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
            patternInProgress();
        }

        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            if (pattern != null) {
                // Compares against the pattern stored through the application's LockPatternUtils.
                if (MainApplication.getInstance().getLockPatternUtils().checkPattern(pattern)) {
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);

                    String goActivity = getGoActivityType();
                    // Only the two known GO_ACTIVITY values open another screen. With any other or
                    // missing value the host is simply finished.
                    if (!TextUtils.isEmpty(goActivity)
                            && goActivity.equals(CheckLockActivity.GO_ACTIVITY_SERVER_MANAGER)) {
                        Intent intent = new Intent(getActivity(), ServerManageActivity.class);
                        // Marks this launch as coming straight after a successful check.
                        intent.putExtra("already_check_psd", true);
                        startActivity(intent);
                    } else if (!TextUtils.isEmpty(goActivity)
                            && goActivity.equals(CheckLockActivity.GO_ACTIVITY_PSD_RESET)) {
                        Intent intent = new Intent(getActivity(), SettingLockActivity.class);
                        intent.putExtra("setting_intent",
                                "setting_intent_lock_pattern");
                        intent.putExtra("GO_ACTIVITY",
                                "go_activity__psd_setting");
                        startActivity(intent);
                    }
                    ((CheckLockActivity) getActivity()).finish();
                } else {
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    // Patterns shorter than four cells only show a toast and are not counted as
                    // failures.
                    if (pattern.size() >= 4) {
                        mFailedPatternAttemptsSinceLastTimeout++;
                        // Remaining tries: after the third counted failure, 5 - 3 = 2. The fifth
                        // failure gives 0, which also shows the lockout toast. If the count passes
                        // five, retry is negative and the header is left unchanged.
                        int retry = 5
                                - mFailedPatternAttemptsSinceLastTimeout;
                        if (retry >= 0) {
                            if (retry == 0) {
                                showToast("您已5次输错密码，请30秒后再试");
                            }
                            mHeadTextView.setText("密码错误，还可以再输入" + retry + "次");
                            mHeadTextView.setTextColor(Color.RED);
                            mHeadTextView.startAnimation(mShakeAnim);
                        }
                    } else {
                        showToast("输入长度不够，请重试");
                    }
                    // Reaching five counted failures schedules the lockout after two seconds
                    // instead of the plain auto-clear.
                    if (mFailedPatternAttemptsSinceLastTimeout >= 5) {
                        mHandler.postDelayed(attemptLockout, 2000);
                    } else {
                        mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
                    }
                    {
                        mLockPatternView.postDelayed(mClearPatternRunnable, 2000);
                    }
                }
            }
        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        private void patternInProgress() {

        }
    };

    private void showWaitDialog(String msg) {
        // The wait dialog is built once and reused, and it cannot be cancelled. Later calls only
        // change its message.
        if (_waitDialog == null) {
            _waitDialog = DialogHelper.getWaitDialog(
                    getActivity(), msg);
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

    private void showPromptDialog(String msg, String btnString,
            DialogInterface.OnClickListener clickListener) {
        // Built once: later calls show the first dialog again and ignore the new message, button
        // text and listener.
        if (promptDialog == null) {
            promptDialog = (PromptDialog) DialogHelper.getPromptCustomDialog(
                    getActivity(), msg, btnString, clickListener);
            promptDialog.setCancelable(false);
        }
        promptDialog.show();
    }

    private void hidePromptDialog() {
        if (promptDialog != null) {
            promptDialog.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the host activity. The false result reports the key as not consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            getActivity().finish();
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState,
            PersistableBundle outPersistentState) {
        // Only the Fragment's own one-argument save is invoked; the persistent bundle is not used.
        super.onSaveInstanceState(outState);
    }

}
