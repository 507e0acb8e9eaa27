/*
 * Runs the two-step lock pattern setup: the user draws a pattern, draws it again to confirm, and
 * on a match it is saved locally and uploaded to the server. LockPatternView reports strokes to
 * mChooseNewLockPatternListener, which moves mUiStage through the Stage enum by calling
 * updateStage. updateStage sets the header text, input state and display mode, and schedules the
 * next step: a delayed reset after an error, an automatic move to confirmation, or the save. The
 * server reply comes back through sendMessagetoHandler to handler, which either finishes the
 * screen according to the GO_ACTIVITY argument or offers a retry. The host must be
 * SettingLockActivity, because mContext is cast to it.
 */
package org.rennenix.priv.cloud.phonelock;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.cloud.phonelock.utils.LockPatternUtils;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.PromptDialog;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONObject;

/**
 * 手势密码管理界面
 * @see LockPatternView
 * 锁核心见 @see LockPatternUtils
 */
public class LockPatternSettingFragment extends SherlockFragment implements SettingLockActivity.ActivityFunction,
		View.OnClickListener {

	/**
	 * Bundle keys used to restore the stage and the first pattern after the view is recreated.
	 */
	private static final String KEY_UI_STAGE = "uiStage";// 设置界面UI的状态
	private static final String KEY_PATTERN_CHOICE = "chosenPattern";// 保存选择的密码
	private static final int ID_EMPTY_MESSAGE = -1;// 无提示文本

	private static final String TAG = LockPatternSettingFragment.class
			.getSimpleName();
	/**
	 * The only message code autoHandler acts on; it is sent 500 ms after a valid first pattern.
	 */
	private static final int GO_NEEDTOCONFIRM = 0;// 第一次输入图案符合格式的自动跳转
	/**
	 * Bundle key in messages to handler; its value is SAVE_LOCK_SUCCESS or SAVE_LOCK_FAILED.
	 */
	private static final String FLAG = "_flag";// handler , 图案密码保存至service
												// 结果的标示
	private static final String SAVE_LOCK_SUCCESS = "save_lock_success";
	private static final String SAVE_LOCK_FAILED = "save_lock_failed";

	private View rootView;

	private LockPatternView mLockPatternView;// 手勢密碼主要View，負責顯示所有界面

	private View[][] mPreviewViews = new View[3][3];// 手势引导编码(待定, 未見引用)

	/**
	 * The first valid pattern, copied from the view's list; it is null until then and is reset to
	 * null whenever setup restarts at Introduction.
	 */
	protected List<LockPatternView.Cell> mChosenPattern = null;// 当前选中的密码组

	private Stage mUiStage = Stage.Introduction;// 用于显示UI的状态 ,UI文本等注意提示

	private final List<LockPatternView.Cell> mAnimatePattern = new ArrayList<LockPatternView.Cell>();// 引导图案编码
																		// ，未見引用

	protected LockPatternView.OnPatternListener mChooseNewLockPatternListener;// UI状态切换
	private TextView mHeaderText;// 屏幕上提示用戶的文本

	private Context mContext;

	private TextView tv_ignore;// 忽略(设置手势界面才显示)

	Handler autoHandler;

	private Toast mToast;// 使用toast提示用戶
	private Runnable mClearPatternRunnable;// 用于清除输入图案的任务

	WaitDialog _waitDialog;
	PromptDialog promptDialog;
	Handler handler;
	
	/**
	 * The listener, both handlers and the clear runnable are built here, so each Handler binds to
	 * the looper of the thread that constructs the fragment.
	 */
	public LockPatternSettingFragment() {
		
		mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {
			public void onPatternStart() {
				// A new stroke cancels any pending 2-second reset, so an error display cannot wipe
				// a pattern the user is drawing.
				mLockPatternView.removeCallbacks(mClearPatternRunnable);
				patternInProgress();
			}

			public void onPatternCleared() {
				mLockPatternView.removeCallbacks(mClearPatternRunnable);
			}

			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				if (pattern == null)
					return;
				// Confirmation compares the stroke cell by cell with the stored first pattern
				// using List.equals, so the same cells in a different order count as a mismatch.
				if (mUiStage == Stage.NeedToConfirm
						|| mUiStage == Stage.ConfirmWrong) { // 如果状态是确认密码,或者确认失败
					if (mChosenPattern == null)
						throw new IllegalStateException(
								"null chosen pattern in stage 'need to confirm");
					if (mChosenPattern.equals(pattern)) {
						updateStage(Stage.ChoiceConfirmed);
						// 输入的密码和选择的密码一致。
					} else {
						updateStage(Stage.ConfirmWrong);
						// 输入的密码和选择的密码不一致。
					}
				} else if (mUiStage == Stage.Introduction
						|| mUiStage == Stage.ChoiceTooShort) { // 如果状态是第一次输入密码,或者输入密码太短
					// Four cells is the minimum: a 3-cell stroke gives ChoiceTooShort, while a
					// 4-cell stroke is copied into mChosenPattern and gives FirstChoiceValid.
					if (pattern.size() < 4) {
						updateStage(Stage.ChoiceTooShort);
						// 输入的密码太短。
					} else {
						mChosenPattern = new ArrayList<LockPatternView.Cell>(
								pattern);
						updateStage(Stage.FirstChoiceValid);
					}
				} else {
					// Strokes are rejected in FirstChoiceValid and ChoiceConfirmed, because input
					// is disabled in those stages.
					throw new IllegalStateException(
							"Unexpected stage " + mUiStage
									+ " when entering the pattern.");
				}
			}

			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

			}

			private void patternInProgress() {
				mHeaderText.setText(R.string.lockpattern_recording_inprogress);
			}
		};

		autoHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case GO_NEEDTOCONFIRM:
					// The stage can change during the 500 ms wait; in that case this check throws
					// instead of skipping ahead.
					if (mUiStage != Stage.FirstChoiceValid) {
						throw new IllegalStateException("expected ui stage "
								+ Stage.FirstChoiceValid);
					}
					updateStage(Stage.NeedToConfirm);
				}
				super.handleMessage(msg);
			}
		};
		
		// Runs 2 seconds after an error stage. From ChoiceTooShort or ConfirmWrong it returns to
		// Introduction and drops the first pattern, so a failed confirmation restarts the whole
		// setup.
		mClearPatternRunnable = new Runnable() {
			public void run() {
				mLockPatternView.clearPattern();
				if (mUiStage == Stage.ChoiceTooShort) {
					mChosenPattern = null;
					mLockPatternView.clearPattern();
					updateStage(Stage.Introduction);
				}
				if (mUiStage == Stage.ConfirmWrong) {
					updateStage(Stage.Introduction);
					mChosenPattern = null;
				}
			}
		};

		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// A missing flag reads as "" and matches no case, so such a message is ignored.
				String flag = msg.getData().getString(FLAG, "");
				switch (flag) {
				case SAVE_LOCK_SUCCESS:
					hideWaitDialog();
					saveChosenPatternAndFinish();
					break;
				case SAVE_LOCK_FAILED:
					hideWaitDialog();
					// The retry button calls saveLockPatternToServer again, which shows the wait
					// dialog again.
					showPromptDialog("提交密码失败,请重试", "重试",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									saveLockPatternToServer();
									dialog.dismiss();
								}
							});
					break;
				}
			}

		};
	}

	/**
	 * 当前屏幕按下了按鍵; 从密码设置进入时按返回键关闭界面, 始终返回false,由系统处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reached through SettingLockActivity.onKeyDown. It returns false for every key, and that
		// value is what the activity returns.
		String goActivity = getGoActivity();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& SettingLockActivity.GO_ACTIVITY__PSD_SETTING.equals(goActivity)) {
			getActivity().finish();
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState,
			PersistableBundle outPersistentState) {
		// Called by the activity through ActivityFunction. The stage is stored by ordinal and the
		// pattern as a string from LockPatternUtils, and onCreateView reads both back.
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_UI_STAGE, mUiStage.ordinal());
		if (mChosenPattern != null) {
			String outpatternkey = LockPatternUtils
					.patternToString(mChosenPattern);
			outState.putString(KEY_PATTERN_CHOICE, outpatternkey);
		}
	}

	/**
	 * 获取传递过来的跳转目标
	 * 
	 * @return
	 */
	private String getGoActivity() {
		String string = "";
		try {
			// Without arguments, getArguments() is null and the exception leaves ""; a missing key
			// gives null. Callers only use TextUtils.isEmpty or constant.equals(goActivity), which
			// accept both values.
			string = getArguments().getString(SettingLockActivity.GO_ACTIVITY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * just the ignore option ;
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ignore:
			// Skipping setup opens AfterWelcomeActivity and closes the host with a fade, without
			// saving any pattern.
			startActivity(new Intent(getActivity(), AfterWelcomeActivity.class));
			((SettingLockActivity) mContext).overridePendingTransition(
					R.anim.alpha_in, R.anim.alpha_out);
			((SettingLockActivity) mContext).finish();
			break;
		}
	}

	private void showToast(CharSequence message) {
		// A single Toast is reused, so a new message replaces the shown one instead of queueing
		// another.
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(message);
		}
		mToast.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.lockpattern_setting_view,
				container, false);
		// initView must run before updateStage, because updateStage uses mHeaderText and
		// mLockPatternView.
		initView();

		if (savedInstanceState == null) {
			updateStage(Stage.Introduction);
		} else {
			final String patternString = savedInstanceState
					.getString(KEY_PATTERN_CHOICE);
			if (patternString != null) {
				mChosenPattern = LockPatternUtils.stringToPattern(patternString);
			}
			// Restore depends on the declaration order of Stage; reordering the enum would restore
			// the wrong stage. A missing key reads as 0, which is Introduction.
			updateStage(Stage.values()[savedInstanceState.getInt(KEY_UI_STAGE)]);
		}
		return rootView;
	}

	/**
	 * Activity回调函数 Activity 关联回调
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreateView, so mContext is set by the time initView casts it.
		mContext = activity;
	}

	private void initView() {
		((SettingLockActivity) mContext).setActivityFunction(this);

		mLockPatternView = (LockPatternView) rootView
				.findViewById(R.id.gesturepwd_create_lockview);
		mHeaderText = (TextView) rootView.findViewById(R.id.gesturepwd_create_text);

		mLockPatternView
				.setOnPatternListener(mChooseNewLockPatternListener);
		mLockPatternView.setTactileFeedbackEnabled(true);

		// 设置手势图案界面 进入判断
		// 根据是否是弹出手势界面判断,
		// 如果是开机引导进入手势图案,显示忽略按钮
		String goActivity = getGoActivity();
		tv_ignore = (TextView) rootView.findViewById(R.id.tv_ignore);
		// The ignore link appears only when the activity was opened from the welcome flow.
		if (!TextUtils.isEmpty(goActivity)
				&& goActivity.equals(SettingLockActivity.GO_ACTIVITY_AFTER_WECOME)) {
			tv_ignore.setVisibility(View.VISIBLE);
			tv_ignore.setOnClickListener(this);
		} else {
			tv_ignore.setVisibility(View.GONE);
		}
	}

	// region Manage Views
	/**
	 * 解锁界面UI切换,按照状态进行逻辑处理; 根据不同的状态,将进行对应UI处理,参考Stage Enum 部分
	 * 
	 * @param stage
	 */
	private void updateStage(Stage stage) {
		// The stage is stored first so that listeners and delayed tasks fired from here see the
		// new value.
		mUiStage = stage;
		if (stage == Stage.ChoiceTooShort) {
			// The too-short header is a format string filled with the minimum of 4 cells, the same
			// number checked in onPatternDetected.
			mHeaderText.setText(getResources().getString(stage.headerMessage,
					4));
		} else {
			mHeaderText.setText(stage.headerMessage);
		}
		if (stage.patternEnabled) {
			mLockPatternView.enableInput();
		} else {
			mLockPatternView.disableInput();
		}
		// Every stage starts in Correct mode; the two error stages then switch to Wrong, which
		// keeps the red pattern visible until the delayed clear.
		mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
		switch (mUiStage) {
		case Introduction:
			mLockPatternView.clearPattern();
			break;
		case ChoiceTooShort:
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			postClearPatternRunnable();
			break;
		case FirstChoiceValid:
			headerNextSetp();
			break;
		case NeedToConfirm:
			mLockPatternView.clearPattern();
			break;
		case ConfirmWrong:
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			postClearPatternRunnable();
			break;
		case ChoiceConfirmed:
			// 清除数字密码
			MainApplication.getInstance().getDigitalLockUtil().clearLock();
			MainApplication.getInstance().getLockPatternUtils()
					.saveLockPattern(mChosenPattern);
			//保存完成后,需要传递至服务器
			saveLockPatternToServer();
			break;
		}
	}

	/**
	 * 開啟子線程,延時後切換到再次输入密码的状态</br></br> 這個方法是只要進行了輸入图案,
	 * 頭部提示就需要切換,
	 */
	private void headerNextSetp() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The first pattern stays on screen for 500 ms. The stage change is then
					// posted to autoHandler, because updateStage touches views and cannot run on
					// this background thread.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				autoHandler.sendEmptyMessage(GO_NEEDTOCONFIRM);
			}
		}).start();
	}

	private void postClearPatternRunnable() {
		// Removing the callback first means repeated errors keep one pending reset, timed from the
		// latest error.
		mLockPatternView.removeCallbacks(mClearPatternRunnable);// 取消任务
		mLockPatternView.postDelayed(mClearPatternRunnable, 2000);// 延迟执行任务
	}

	/**
	 * 设置图案完成后的动作进行动作
	 */
	private void saveChosenPatternAndFinish() {
		String goActivity = getGoActivity();
		((SettingLockActivity) getActivity()).showSettingSuccess();
		if (!TextUtils.isEmpty(goActivity)
				&& goActivity
						.equals(SettingLockActivity.GO_ACTIVITY_AFTER_WECOME)) {
			startActivity(new Intent(getActivity(), AfterWelcomeActivity.class));
			((SettingLockActivity) mContext).overridePendingTransition(
					R.anim.alpha_in, R.anim.alpha_out);
			((SettingLockActivity) mContext).finish();
		} else if (!TextUtils.isEmpty(goActivity)
				&& goActivity
						.equals(SettingLockActivity.GO_ACTIVITY__PSD_SETTING)) {
			((SettingLockActivity) mContext).finish();
		}
	}

	/**
	 * 提交一次密码至服务器
	 */
	private void saveLockPatternToServer() {
		// The dialog cannot be cancelled, so it stays until handler receives a result flag.
		showWaitDialog("提交密码中...");
		ContentValues ps = null;
		try {
			String phone = PrivSPUtils.getInstance(getActivity()).getPhone();
			String psdType = SettingLockActivity.SETTING_INTENT_LOCK_PATTERN;
			byte[] psdKey = MainApplication.getInstance().getLockPatternUtils()
					.getPatternToFile();
			String psdKeyStr = "";
			// Joins the saved bytes as signed decimals separated by commas, so the bytes {1, -2,
			// 3} become "1,-2,3,"; the substring then removes the trailing comma.
			for (int i = 0; i < psdKey.length; i++) {
				psdKeyStr += String.valueOf(psdKey[i]) + ",";
			}
			psdKeyStr = psdKeyStr.substring(0, psdKeyStr.length() - 1);
			ps = SecureWebService.getInstance().submitServerManagePsd(phone,
					psdType, psdKeyStr);
		} catch (CryptorException e) {
			Log.v(TAG, "saveLockPatternToServer获取httpParams失败");
			// The failure is reported through handler, so the retry prompt replaces the wait
			// dialog.
			sendMessagetoHandler(SAVE_LOCK_FAILED);
			e.printStackTrace();
			return;
		}
		String pubKey = (String) ps.get("boxPublic");
		String nonce = (String) ps.get("nonce");
		String serverKey = (String) ps.get("serverKey");

		String param = (String) ps.get("param");
		// These three headers come from the encrypted parameter set. They are added to the shared
		// async client before the POST that relies on them.
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		// 添加服务器key
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);

		String ip = PrivSPUtils.getInstance(getActivity()).getSipServerIp();
		String url = String.format("http://%1$s/save/passwd", ip);

		Client.getInstance().postUrlASync(url, param,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						try {
							JSONObject json = SecureWebService.getInstance()
									.getJsonResult(content);
							// Success requires a decoded reply whose "results" field is "ok". A
							// null reply, any other value or a parse exception counts as a
							// failure.
							if (json == null) {
								sendMessagetoHandler(SAVE_LOCK_FAILED);
								return;
							}
							if (json.getString("results").equals("ok")) {
								sendMessagetoHandler(SAVE_LOCK_SUCCESS);
							} else {
								sendMessagetoHandler(SAVE_LOCK_FAILED);
							}
						} catch (Exception e) {
							e.printStackTrace();
							sendMessagetoHandler(SAVE_LOCK_FAILED);
						}
						super.onSuccess(content);
					}

					@SuppressWarnings("deprecation")
					@Override
					public void onFailure(Throwable error) {
						super.onFailure(error);
						Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
						sendMessagetoHandler(SAVE_LOCK_FAILED);
					}
				});
	}

	/**
	 * handler 发送消息
	 */
	private void sendMessagetoHandler(String FLAG_STR) {
		// Results are passed as a Bundle flag through handler, so dialog and navigation work runs
		// on the handler's looper thread and not inside the HTTP callback.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(FLAG, FLAG_STR);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * enum 用于UI、界面文本切换
	 */
	protected enum Stage {

		// 开始,UID设置初始化
		Introduction(R.string.lockpattern_recording_intro_header, ID_EMPTY_MESSAGE, true),
		// 密码太短
		ChoiceTooShort(R.string.lockpattern_recording_incorrect_too_short,
				ID_EMPTY_MESSAGE, true),
		// 第一次输入(输入密码是否OK)
		FirstChoiceValid(R.string.lockpattern_pattern_entered_header,
				ID_EMPTY_MESSAGE, false),
		// 再次输入密码
		NeedToConfirm(R.string.lockpattern_need_to_confirm, ID_EMPTY_MESSAGE,
				true),
		// 确认密码失败2次输入结果不一致
		ConfirmWrong(R.string.lockpattern_need_to_unlock_wrong,
				ID_EMPTY_MESSAGE, true),
		// 密码设置成功
		ChoiceConfirmed(R.string.lockpattern_pattern_confirmed_header,
				ID_EMPTY_MESSAGE, false);

		/** 界面顶部文本 */
		final int headerMessage;

		/** 界面底部提示文本 */
		final int footerMessage;

		/** 是否可以手势input 为false 只能重设或完成动作 */
		final boolean patternEnabled;

		Stage(int headerMessageId, int footerMessageId, boolean patternEnabled) {
			this.headerMessage = headerMessageId;
			this.footerMessage = footerMessageId;
			this.patternEnabled = patternEnabled;
		}
	}

	// endregion

	// region ShowMessageDialog
	/**
	 * 设置等待提示dialog
	 * 
	 * @param msg
	 */
	private void showWaitDialog(String msg) {
		// The dialog is created once and reused; each call only changes its message.
		if (_waitDialog == null) {
			_waitDialog = DialogHelper.getWaitDialog(getActivity(), msg);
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
	 * 提示dialog
	 * 
	 * @param msg
	 * @param btnString
	 * @param clickListener
	 */
	private void showPromptDialog(String msg, String btnString,
			DialogInterface.OnClickListener clickListener) {
		// The dialog is built once, so later calls show it again with the first call's message,
		// button text and listener.
		if (promptDialog == null) {
			promptDialog = (PromptDialog) DialogHelper.getPromptCustomDialog(
					getActivity(), msg, btnString, clickListener);
			promptDialog.setCancelable(false);
		}
		promptDialog.show();
	}

	private void hidePromptDialog() {
		if (promptDialog != null)
			promptDialog.cancel();
	}
	// endregion
}
