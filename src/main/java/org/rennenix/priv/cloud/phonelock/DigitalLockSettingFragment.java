/*
 * Runs a two-pass six-digit PIN setup screen: digits from a ten-key pad fill six dots, the first
 * full entry is held after a 600 ms pause, and a second entry must match it. The Stage value
 * drives the header text and what each keypress does, while saveKeyString holds the entry in
 * progress and reSaveKeyString holds the first entry. Delayed stage changes run on background
 * threads that sleep and then post to autoHandler or myHandler, and each delayed step re-checks
 * the stage, so a backspace in the meantime cancels it. On a match the PIN is stored locally,
 * turned into encrypted request parameters through SecureWebService and posted to the server. The
 * result comes back through handler, which either leaves the screen according to the GO_ACTIVITY
 * argument or offers a retry.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.cloud.AfterWelcomeActivity;
import org.rennenix.priv.cloud.phonelock.utils.DigitalLockUtil;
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
 * Registers itself with the host through setActivityFunction in initView; that call and the casts
 * in onClick and saveDigital require the host to be a SettingLockActivity.
 */
public class DigitalLockSettingFragment extends SherlockFragment implements View.OnClickListener,
		SettingLockActivity.ActivityFunction {
	private static final String TAG = DigitalLockSettingFragment.class.getSimpleName();
	private static final int ID_EMPTY_MESSAGE = -1;

	private static final String FLAG = "_flag";// 功能标识，用于区分handler中的不同处理

	// 输入错误时的抖动动画
	private Animation mShakeAnim;

	/**
	 * Message code posted to myHandler two seconds after a confirmation that did not match.
	 */
	private static final int COMFIRME_WONG = 0x01;
	// 当前正在输入的数字密码
	private String saveKeyString = "";
	// 第一次输入的数字密码，用于确认时比对
	private String reSaveKeyString = "";
	private View rootView;
	private ImageView keyBack;
	private TextView clear;
	private Context mContext;
	private TextView mHeaderText;
	/**
	 * Flag values carried under FLAG in the bundle built by sendMessagetoHandler; handler switches
	 * on them and ignores any other value.
	 */
	private static final String SAVE_DIGITAL_LOCK_SUCCESS = "SAVE_DIGITAL_LOCK_SUCCESS";
	private static final String SAVE_DIGITAL_LOCK_FAILED = "save_lock_failed";
	/**
	 * Bundle keys read back in onCreateView; the stage is stored by its ordinal.
	 */
	private static final String KEY_UI_STAGE = "key_ui_stage";
	private static final String OUT_STAE_SAVE_KEY_STRING = "out_state_save_key";
	private TextView tv_ignore;

	// autoHandler的消息类型
	private static final int GO_REINPUTDISABLED = 0;
	/**
	 * Message codes for autoHandler, posted 600 ms after the stage becomes StartInput or
	 * canConfirme respectively.
	 */
	private static final int GO_CANCONFIRME = 1;

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_UI_STAGE, mUiStage.ordinal());
		if (!TextUtils.isEmpty(saveKeyString)) {
			outState.putString(OUT_STAE_SAVE_KEY_STRING, saveKeyString);
		}
	}

	/** 提示框 **/
	private Toast mToast = null;

	// 用于密码状态的存储(进入设置页面\正在第一次输入密码\正在第二次输入密码计时完还不能输入\正在第二次输入密码计时完可以输入\正在第二次输入密码)
	private Stage mUiStage = Stage.StartInput;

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
	 * 页面状态
	 * */
	protected enum Stage {
		/**
		 * Each pair shares a header text: StartInputDisabled while the first entry is typed,
		 * StartInput for the 600 ms after it fills all six dots, ReInputDisabled while the
		 * confirmation is typed, and canConfirme for the 600 ms after a match. Stages are restored
		 * by ordinal, so reordering these constants changes what saved state maps to.
		 */
		StartInputDisabled(R.string.digital_input_psd_start),

		StartInput(R.string.digital_input_psd_start),

		ReInputDisabled(R.string.digital_input_psd_need_to_confirme),

		ReInput(R.string.digital_input_psd_need_to_confirme),

		ConfirmWrong(R.string.digital_input_psd_need_to_unlock_wrong),

		canConfirme(R.string.digital_input_psd_can_confirme);

		final int headerMessage;

		Stage(int message) {
			headerMessage = message;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_digital_lock_setting_view, container, false);
		initKeyMap();
		initView();
		// initKeyMap and initView must run first because updateStage writes mHeaderText and the
		// dot views. Restoring into StartInput or canConfirme restarts that stage's 600 ms step,
		// because updateStage schedules it again; a fresh view starts in StartInputDisabled.
		if (savedInstanceState != null) {
			saveKeyString = savedInstanceState.getString(OUT_STAE_SAVE_KEY_STRING, "");
			this.updateStage(Stage.values()[savedInstanceState.getInt(KEY_UI_STAGE)]);
		} else
			updateStage(Stage.StartInputDisabled);
		return rootView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the host activity only when GO_ACTIVITY is "go_activity__psd_setting";
		// returning false in every case leaves the event unconsumed.
		String goActivity = getGoActivity();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && "go_activity__psd_setting".equals(goActivity)) {
			getActivity().finish();
		}
		return false;
	}

	/**
	 * 更新页面标题的文字与动画，以及页面状态
	 * 
	 * @param stage
	 */
	private void updateStage(Stage stage) {
		// Sets the stage, shows its header text, runs that stage's side effect, then redraws the
		// dots from the current entry length. Entering StartInputDisabled drops the held first
		// entry, so any restart requires both passes again.
		mUiStage = stage;
		Log.v(TAG, "Stage=" + mUiStage.toString());
		mHeaderText.setText(mUiStage.headerMessage);
		switch (mUiStage) {
		case StartInputDisabled:
			reSaveKeyString = "";
			break;
		case StartInput:
			headerNextSetp(GO_REINPUTDISABLED);
			break;
		case ReInputDisabled:
			break;
		case ReInput:
			break;
		case ConfirmWrong:
			headerAnimiation();
			break;
		case canConfirme:
			headerNextSetp(GO_CANCONFIRME);
			break;
		}
		updatePsdFrame(getData() != null ? getData().length() : 0);
	}

	/**
	 * Waits 600 ms off the UI thread, then posts flag to autoHandler so the stage change runs on
	 * the handler's thread. An interrupt only shortens the wait; the message is still sent.
	 */
	private void headerNextSetp(final int flag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				autoHandler.sendEmptyMessage(flag);
			}
		}).start();
	}

	/**
	 * Shakes the dot row and disables the ten digit keys, then posts COMFIRME_WONG to myHandler
	 * after two seconds. Clear and back are not in keyBtns, so they stay active during the pause.
	 */
	private void headerAnimiation() {
		// 密码可输入数字进入禁用
		setKeyBoardEnabled(false);
		psdFrame.startAnimation(mShakeAnim);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				myHandler.sendEmptyMessage(COMFIRME_WONG);
			}
		}).start();
	}

	private void setKeyBoardEnabled(boolean flag) {
		for (TextView tv : keyBtns) {
			tv.setEnabled(flag);
			tv.setClickable(flag);
		}
	}

	/**
	 * Empties the entry and re-enables the digits, then finishes in StartInputDisabled, so after a
	 * mismatch both entries are discarded and setup restarts from the first pass.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == COMFIRME_WONG) {
				updateStage(Stage.ReInputDisabled);
				setKeyBoardEnabled(true);
				setData("");
				updatePsdFrame(getData() != null ? getData().length() : 0);
			}
			updateStage(Stage.StartInputDisabled);
		};
	};

	/**
	 * Completes the two delayed steps. After the first pass the full entry moves into
	 * reSaveKeyString and the input is emptied for confirmation. After a match any pattern lock is
	 * cleared and the PIN is saved locally before the upload, because
	 * saveDigitalLockSettingToServer reads the key back through getDigitalKeyToFile.
	 */
	Handler autoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GO_REINPUTDISABLED) {
				// The stage must still be StartInput when the delayed message arrives; if a
				// backspace changed it during the 600 ms, the message is ignored.
				if (mUiStage != Stage.StartInput) {
					Log.v(TAG, "expected ui stage " + Stage.StartInput);
				} else {
					reSaveKeyString = getData();
					setData("");
					updateStage(Stage.ReInputDisabled);
				}
			} else if (msg.what == GO_CANCONFIRME) {
				if (mUiStage != Stage.canConfirme) {
					Log.v(TAG, "expected ui stage " + Stage.canConfirme);
				} else {
					MainApplication.getInstance().getLockPatternUtils().clearLock();
					MainApplication.getInstance().getDigitalLockUtil();
					DigitalLockUtil.saveDigitalKey(reSaveKeyString);
					saveDigitalLockSettingToServer();
				}

			}
			super.handleMessage(msg);
		};
	};

	private void initView() {
		((SettingLockActivity) mContext).setActivityFunction(this);
		// These loops index keyArrayIds with keyBtns and psdFrameIds with psdFrames in step, so
		// each pair of arrays must keep the same length and order.
		for (int x = 0; x < keyArrayIds.length; x++) {
			keyBtns[x] = (TextView) rootView.findViewById(keyArrayIds[x]);
			keyBtns[x].setOnClickListener(this);
		}
		clear = (TextView) rootView.findViewById(R.id.key_clear);
		keyBack = (ImageView) rootView.findViewById(R.id.key_back);
		clear.setOnClickListener(this);
		keyBack.setOnClickListener(this);
		for (int len = 0; len < psdFrameIds.length; len++) {
			psdFrames[len] = (TextView) rootView.findViewById(psdFrameIds[len]);
		}

		mHeaderText = (TextView) rootView.findViewById(R.id.tv_header_text);
		mShakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_x);

		psdFrame = rootView.findViewById(R.id.ll_psd_frame);
		String goActivity = getGoActivity();
		// 跳过
		tv_ignore = (TextView) rootView.findViewById(R.id.tv_ignore);
		// The skip link is shown only when the screen was opened with GO_ACTIVITY
		// "go_activity_after_wecome"; it jumps straight to AfterWelcomeActivity without saving a
		// PIN.
		if (!TextUtils.isEmpty(goActivity) && goActivity.equals("go_activity_after_wecome")) {
			tv_ignore.setVisibility(View.VISIBLE);
			tv_ignore.setOnClickListener(this);
		} else
			tv_ignore.setVisibility(View.GONE);
	}

	/**
	 * 键盘（数字键0-9,回退键，清空键）与自定义的View的一一对应
	 * */
	Map<Integer, Integer> keyMap = new HashMap<>();
	/**
	 * Ten digit keys; keyBtns is sized from this array and holds only these views, which is the
	 * set that setKeyBoardEnabled toggles.
	 */
	int[] keyArrayIds = new int[] { R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6,
			R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_0 };
	TextView[] keyBtns = new TextView[keyArrayIds.length];
	// 密码显示框
	int[] psdFrameIds = new int[] { R.id.tv_psd_frame_1, R.id.tv_psd_frame_2, R.id.tv_psd_frame_3,
			R.id.tv_psd_frame_4, R.id.tv_psd_frame_5, R.id.tv_psd_frame_6 };
	/**
	 * The number of dot views is the PIN length, used both as the input cap in onClick and as the
	 * fill limit in updatePsdFrame.
	 */
	TextView[] psdFrames = new TextView[psdFrameIds.length];
	private View psdFrame;

	/**
	 * Maps every view id that uses this listener, except tv_ignore, to a code: 0 to 9 for digits,
	 * -1 for backspace and -2 for clear. onClick unboxes the lookup directly, so any new clickable
	 * key must be added here.
	 */
	private void initKeyMap() {
		keyMap.put(R.id.key_1, 1);
		keyMap.put(R.id.key_2, 2);
		keyMap.put(R.id.key_3, 3);
		keyMap.put(R.id.key_4, 4);
		keyMap.put(R.id.key_5, 5);
		keyMap.put(R.id.key_6, 6);
		keyMap.put(R.id.key_7, 7);
		keyMap.put(R.id.key_8, 8);
		keyMap.put(R.id.key_9, 9);
		keyMap.put(R.id.key_0, 0);

		keyMap.put(R.id.key_back, -1);
		keyMap.put(R.id.key_clear, -2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ignore:
			startActivity(new Intent(getActivity(), AfterWelcomeActivity.class));
			((SettingLockActivity) mContext).overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			((SettingLockActivity) mContext).finish();
			break;

		default:
			// The code selects the branch: a non-negative value appends a digit, -2 clears, and
			// any other value (-1) deletes one character.
			int in = keyMap.get(v.getId());
			String input = getData();
			// 数字按钮
			if (in >= 0) {
				// A full six-digit entry ignores further digits until it is cleared or shortened.
				if (input.length() == psdFrames.length) {
					return;
				}
				if (TextUtils.isEmpty(input)) {
					input = String.valueOf(in);
					setData(input);
				} else {
					input += String.valueOf(in);
					setData(input);
				}
				// Reaching six digits triggers the stage change: in StartInputDisabled it starts
				// the first-pass delay; in ReInputDisabled it compares with the held first entry,
				// so 123456 then 123456 goes to canConfirme, while 123456 then 123457 goes to
				// ConfirmWrong.
				if (input.length() == psdFrames.length) {
					if (mUiStage == Stage.StartInputDisabled) {
						updateStage(Stage.StartInput);
					} else if (mUiStage == Stage.ReInputDisabled) {
						if (saveKeyString.equals(reSaveKeyString)) {
							updateStage(Stage.canConfirme);
						} else {
							updateStage(Stage.ConfirmWrong);
						}
					}
				} else {
					updatePsdFrame(getData() != null ? getData().length() : 0);
				}
				// 清空键
			} else if (in == -2) {
				setData("");
				if (mUiStage == Stage.StartInput) {
					updateStage(Stage.StartInputDisabled);
				} else {
					updatePsdFrame(getData() != null ? getData().length() : 0);
				}
				// 回退键
			} else {
				// Backspace on an empty entry does nothing. Dropping below six digits in
				// StartInput or canConfirme cancels the pending delayed step by moving to the
				// matching disabled stage; for example, six digits in canConfirme become five and
				// the stage falls back to ReInputDisabled, keeping the first entry.
				if (!TextUtils.isEmpty(input)) {
					input = getData().substring(0, getData().length() - 1);
					setData(input);
					if (input.length() < 6 && mUiStage == Stage.StartInput) {
						updateStage(Stage.StartInputDisabled);
					} else if (input.length() < 6 && mUiStage == Stage.ReInput) {
						updateStage(Stage.ReInputDisabled);
					} else if (input.length() < 6 && mUiStage == Stage.canConfirme) {
						updateStage(Stage.ReInputDisabled);
					} else {
						updatePsdFrame(!TextUtils.isEmpty(input) ? input.length() : 0);
					}
				}
			}
			break;
		}
	}

	/**
	 * Called only after the server confirmed the save. It shows the host's success view, then
	 * routes by GO_ACTIVITY: on to AfterWelcomeActivity with a fade, back by finishing, or it
	 * stays for an empty or unrecognised value.
	 */
	private void saveDigital() {
		String goActivity = getGoActivity();
		((SettingLockActivity) getActivity()).showSettingSuccess();
		if (TextUtils.isEmpty(goActivity)) {
		} else if (goActivity.equals("go_activity_after_wecome")) {
			startActivity(new Intent(getActivity(), AfterWelcomeActivity.class));
			((SettingLockActivity) mContext).overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
			((SettingLockActivity) mContext).finish();
		} else if (goActivity.equals("go_activity__psd_setting")) {
			((SettingLockActivity) mContext).finish();
		}
	}

	private String getGoActivity() {
		// getArguments must be non-null, so the fragment has to be created with an arguments
		// bundle; a missing key gives null, which every caller here treats as no destination.
		String s = getArguments().getString("GO_ACTIVITY");
		return s;
	}

	/**
	 * Marks the first number dots as filled and the rest as empty; for number 2, dots 0 and 1 are
	 * selected and dots 2 to 5 use the default look. Values above six fill all dots.
	 */
	private void updatePsdFrame(int number) {
		Log.v(TAG, "NUMBER = " + number);
		for (int i = 0; i < psdFrameIds.length; i++) {
			if (i < number) {
				psdFrames[i].setBackgroundResource(R.drawable.lock_white_c_selected);
			} else {
				psdFrames[i].setBackgroundResource(R.drawable.lock_white_c_default);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the SettingLockActivity casts in initView and onClick, which run after attach.
		mContext = activity;
	}

	WaitDialog _waitDialog;

	PromptDialog promptDialog;

	private void setData(String key) {
		saveKeyString = key;
	}

	private String getData() {
		return saveKeyString;
	}

	/**
	 * Shows a non-cancellable wait dialog, then builds the request from the phone number, a fixed
	 * type string and the stored key bytes. A CryptorException while building the parameters is
	 * reported as a failure with no network call.
	 */
	private void saveDigitalLockSettingToServer() {
		showWaitDialog("提交密码中...");
		ContentValues httpParams = null;
		try {
			// 获取到用户的电话号码
			String phone = PrivSPUtils.getInstance(getActivity()).getPhone();
			String type = "setting_intent_digital_lock";
			MainApplication.getInstance().getDigitalLockUtil();
			byte [] by = DigitalLockUtil.getDigitalKeyToFile();
			String pwd="";
			// Joins the signed byte values with commas and trims the trailing one; bytes {12, -3,
			// 7} become "12,-3,7".
			for (int i =0;i<by.length;i++){
				pwd+=String.valueOf(by[i])+",";
			}
			pwd=pwd.substring(0, pwd.length()-1);
			httpParams = SecureWebService.getInstance().submitServerManagePsd(phone, type, pwd);
		} catch (CryptorException e) {
			Log.v(TAG, "saveLockPatternToServer获取httpParams失败");
			sendMessagetoHandler(SAVE_DIGITAL_LOCK_FAILED);
			e.printStackTrace();
			return;
		}
		// The four values from submitServerManagePsd are split into three request headers and the
		// POST body.
		String pubKey = (String) httpParams.get("boxPublic");
		String nonce = (String) httpParams.get("nonce");
		String serverKey = (String) httpParams.get("serverKey");
		String param = (String) httpParams.get("param");

		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);

		String ip = PrivSPUtils.getInstance(getActivity()).getSipServerIp();
		// The endpoint host comes from the stored SIP server address.
		String url = String.format("http://%1$s/save/passwd", ip);
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json = SecureWebService.getInstance().getJsonResult(content);
					// A null result is reported as a failure.
					if (json == null) {
						sendMessagetoHandler(SAVE_DIGITAL_LOCK_FAILED);
						return;
					}
					// Success requires the results field to equal "ok"; any other value, a missing
					// field or a parse exception all end in the failure path.
					if (json.getString("results").equals("ok")) {
						sendMessagetoHandler(SAVE_DIGITAL_LOCK_SUCCESS);
					} else {
						sendMessagetoHandler(SAVE_DIGITAL_LOCK_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(SAVE_DIGITAL_LOCK_FAILED);
				}
				super.onSuccess(content);
			}

			@Deprecated
			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
				sendMessagetoHandler(SAVE_DIGITAL_LOCK_FAILED);
			}
		});
	}

	/**
	 * 子线程返回信息的处理
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Result callbacks arrive here as a flag string; on failure the retry button runs the
			// whole upload again from the locally saved key.
			super.handleMessage(msg);
			String flag = msg.getData().getString(FLAG, "");
			switch (flag) {
			case SAVE_DIGITAL_LOCK_SUCCESS:// 设置数字密码成功之后的处理
				hideWaitDialog();
				saveDigital();
				break;
			case SAVE_DIGITAL_LOCK_FAILED:// 设置数字密码失败之后的提示
				hideWaitDialog();
				showPromptDialog("提交密码失败,请重试", "重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveDigitalLockSettingToServer();
						dialog.dismiss();
					}
				});
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 主线程与子线程交互传递的消息,用于开启Handler
	 * 
	 * @param FLAG_STR
	 *            功能标识
	 */
	private void sendMessagetoHandler(String FLAG_STR) {
		// Wraps the flag in a bundle so the network callbacks and the CryptorException path reach
		// handler the same way; handler runs on the looper of the thread that created the
		// fragment.
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(FLAG, FLAG_STR);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * 显示等待弹出框（自定义）
	 * 
	 * @param msg弹出框显示的内容
	 */
	private void showWaitDialog(String msg) {
		// The dialog is built once and reused; later calls only replace its message.
		if (_waitDialog == null) {
			_waitDialog = DialogHelper.getWaitDialog(getActivity(), msg);
			_waitDialog.setCancelable(false);
			_waitDialog.setMessage(msg);
		} else {
			_waitDialog.setMessage(msg);
		}
		_waitDialog.show();
	}

	/**
	 * 隐藏等待弹出框（自定义）
	 */
	private void hideWaitDialog() {
		if (_waitDialog != null) {
			_waitDialog.cancel();
		}
	}

	/**
	 * 显示提示弹出框（自定义）
	 * 
	 * @param msg信息显示内容
	 * @param btnString确定按键显示的内容
	 * @param ClickListener确定按键的单击事件
	 */
	private void showPromptDialog(String msg, String btnString, DialogInterface.OnClickListener ClickListener) {
		// Created once, so the message, button text and listener from the first call are kept on
		// later calls.
		if (promptDialog == null) {
			promptDialog = (PromptDialog) DialogHelper.getPromptCustomDialog(getActivity(), msg, btnString,
					ClickListener);
			promptDialog.setCancelable(false);

		}
		promptDialog.show();
	}

	/**
	 * 隐藏提示弹出框（自定义）
	 * 
	 */
	private void hidePromptDialog() {
		if (promptDialog != null) {
			promptDialog.cancel();
		}
	}
}
