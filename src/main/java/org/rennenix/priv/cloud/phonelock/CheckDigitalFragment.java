/*
 * Shows a six-digit PIN pad inside CheckLockActivity and checks the entered code against the
 * stored digital lock. onClick maps each view id to a digit, back (-1) or clear (-2), keeps the
 * digits in saveKeyString through setData/getData and repaints the six frames. The sixth digit
 * triggers checkDigital. A correct code opens the screen named by the go_activity argument and
 * finishes the host. A wrong code shakes the frames and clears the pad after a delay, and reaching
 * DigitalLockUtil.RETRY_NUMBER failures locks the keypad for a 30-second countdown. If no lock is
 * saved yet, a prompt sends the user to the setup screen instead.
 */
package org.rennenix.priv.cloud.phonelock;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import java.util.HashMap;
import java.util.Map;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.cloud.ServerManageActivity;
import org.rennenix.priv.cloud.phonelock.utils.DigitalLockUtil;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.PromptDialog;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;

/**
 * 数字密码校验页面
 */
public class CheckDigitalFragment extends SherlockFragment implements
		CheckLockActivity.ActivityFunction, View.OnClickListener {
	/**
	 * Message code that myHandler reacts to by resetting the pad after the wrong-code shake.
	 */
	private final static int COMFIRME_WONG = 1;
	private View rootView;
	private static final String TAG = CheckDigitalFragment.class
			.getSimpleName();
	/**
	 * Digits entered so far, at most six before a check runs; an empty string means nothing was
	 * typed.
	 */
	private String saveKeyString = "";
	/**
	 * Maps each key view id to its digit, or to -1 for back and -2 for clear; onClick relies on
	 * every clickable key being here.
	 */
	Map<Integer, Integer> keyMap = new HashMap<Integer, Integer>();
	// 数字键盘数字 批量初始化
	int[] keyArrayIds = { R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
			R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9,
			R.id.key_0 };
	/**
	 * Only the digit keys, filled in initView in the same order as keyArrayIds.
	 */
	TextView[] keyBtns = new TextView[keyArrayIds.length];
	private ImageView keyBack;
	private TextView clear;

	// 显示数字的框框批量初始化
	int[] psdFrameIds = { R.id.tv_psd_frame_1, R.id.tv_psd_frame_2,
			R.id.tv_psd_frame_3, R.id.tv_psd_frame_4, R.id.tv_psd_frame_5,
			R.id.tv_psd_frame_6 };
	/**
	 * One frame per digit; updatePsdFrame fills them left to right to show how many digits were
	 * typed.
	 */
	TextView[] psdFrames = new TextView[psdFrameIds.length];
	private TextView mHeaderText;
	private Animation mShakeAnim;
	private View psdFrame;
	private Toast mToast = null;
	private TextView digital_setting_title;
	/*表示 用户当前数字密码错误的次数 一共五次 达到之后锁定30秒*/
	private int inputErrorNumber = 0;

	/**
	 * One Toast is built and reused, so a new message replaces the text on screen instead of
	 * queueing another toast.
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
	 * Only the ten digit keys are toggled; back and clear stay clickable while the pad is locked.
	 */
	private void setKeyBoardEnabled(boolean b){
		for(TextView tv:keyBtns){
			tv.setEnabled(b);
			tv.setClickable(b);
		}
	}
	/**
	 * Kept in a field so onDestroy can cancel a running lockout.
	 */
	private CountDownTimer mCountdownTimer;
	/**
	 * The states of the left button as stored in the choose lock pattern
	 * activity.
	 */
	enum ButtonMode {
		/**
		 * Each mode pairs a button label string with whether that button is enabled.
		 */
		Continue(R.string.lockpattern_continue_button_text, true), ContinueDisabled(
				R.string.lockpattern_continue_button_text, false), Confirm(
				R.string.lockpattern_confirm_button_text, true), ConfirmDisabled(
				R.string.lockpattern_confirm_button_text, false), Ok(
				android.R.string.ok, true);

		/**
		 * @param text
		 *            The displayed text for this mode.
		 * @param enabled
		 *            Whether the button should be enabled.
		 */
		ButtonMode(int text, boolean enabled) {
			this.text = text;
			this.enabled = enabled;
		}

		final int text;

		final boolean enabled;
	}

	/**
	 * The different stages we can be in as the user is choosing the new lock
	 * pattern.
	 */
	protected enum Stage {
		/**
		 * The initial screen when the activity starts.
		 */
		StartInputDisabled(R.string.digital_input_psd_start,
				ButtonMode.ContinueDisabled), StartInput(
				R.string.digital_input_psd_start, ButtonMode.Continue), ReInputDisabled(
				R.string.digital_input_psd_need_to_confirme,
				ButtonMode.ContinueDisabled), ReInput(
				R.string.digital_input_psd_need_to_confirme, ButtonMode.Continue),
		ConfirmWrong(
				R.string.digital_input_psd_need_to_unlock_wrong,
				ButtonMode.ConfirmDisabled),

		canConfirme(R.string.digital_input_psd_can_confirme,
				ButtonMode.Confirm);

		/**
		 * The message displayed at the top.
		 */
		final int headerMessage;

		/**
		 * The configuration of the buttons at the bottom left and right.
		 */
		final ButtonMode buttonMode;

		Stage(int headerMessage, ButtonMode buttonMode) {
			this.headerMessage = headerMessage;
			this.buttonMode = buttonMode;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_digital_lock_setting_view,
				container, false);

		initKeyMap();
		initView();
 		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//检测是否设置过数字锁
		if(!MainApplication.getInstance().getDigitalLockUtil().savedDigitalLockExists()){
			showPromptDialog("检测到您没设置密码,请设置密码.", "我知道了",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getActivity(),
									SettingLockActivity.class);
							intent.putExtra("setting_intent",
									"setting_intent_digital_lock");
							intent.putExtra("GO_ACTIVITY",
									"go_activity__psd_setting");
							startActivity(intent);
							((CheckLockActivity)getActivity()).finish();
							dialog.dismiss();
						}
					});
		}
		((CheckLockActivity)getActivity()).setActivityFunction(this);
	}
	
	private String getGoActivityType(){
		// Requires arguments to be set; a missing key yields null, which checkDigital treats as
		// having no screen to open.
		return getArguments().getString("go_activity");
	}

	/**
	 * Scales by target over source size on each axis; a 200-pixel-wide bitmap with newWidth 100
	 * uses 0.5, and filtering is on.
	 */
	public static Bitmap zoomImg(Bitmap bm, float newWidth ,float newHeight){
		  // 获得图片的宽高
		  int width = bm.getWidth();
		  int height = bm.getHeight();
		  // 计算缩放比例
		 float scaleWidth = newWidth / width;
		 float scaleHeight = newHeight / height;
		  // 取得想要缩放的matrix参数
		 Matrix matrix = new Matrix();
		 matrix.postScale(scaleWidth, scaleHeight);
		  // 得到新的图片
		 return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		 }
   @Override
   public void onDestroy() {
	   // Stops the countdown so its ticks no longer touch this fragment's views after destruction.
	   if(mCountdownTimer!=null){
		   mCountdownTimer.cancel();
		   mCountdownTimer = null;
	   }
	   super.onDestroy();
   }
   
   /**
	 * dialog
	 */
	WaitDialog _waitDialog;
	PromptDialog promptDialog;

	private void initView() {
		for (int i = 0; i < keyArrayIds.length; i++) {
			keyBtns[i] = (TextView) rootView.findViewById(keyArrayIds[i]);
			keyBtns[i].setOnClickListener(this);
		}
		clear = (TextView) rootView.findViewById(R.id.key_clear);
		keyBack = (ImageView) rootView.findViewById(R.id.key_back);
		clear.setOnClickListener(this);
		keyBack.setOnClickListener(this);

		for (int i = 0; i < psdFrameIds.length; i++) {
			psdFrames[i] = (TextView) rootView.findViewById(psdFrameIds[i]);
		}
		mHeaderText = (TextView) rootView.findViewById(R.id.tv_header_text);
		mHeaderText.setText(R.string.digital_input_psd);
		mShakeAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.shake_x);

		psdFrame = rootView.findViewById(R.id.ll_psd_frame);
		
		digital_setting_title = (TextView) rootView.findViewById(R.id.digital_setting_title);
		// The title view is hidden on the check screen.
		digital_setting_title.setVisibility(View.GONE);
	}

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
		// The Integer from keyMap is unboxed, so the clicked view's id must be registered in
		// initKeyMap.
		int keyCode = keyMap.get(v.getId());
		// 处理键盘点击事件
		// -1 为退格键 -2为清除键
		String input = getData();
		if (keyCode >= 0) {
			if(TextUtils.isEmpty(input)){
				input = String.valueOf(keyCode);
				setData(input);
			}else{
				input+=keyCode;
				setData(input);
			}

			// The check fires as soon as the sixth digit is appended.
			if (input.length() == 6) {//判断是否是六位
				checkDigital();
			}
		} else if (keyCode == -2) {
			setData("");
		} else {
			// delete
			if (!TextUtils.isEmpty(input)) {
				// Backspace drops the last digit; on empty input it does nothing.
				input = input.substring(0, input.length() - 1);
				setData(input);
			}
		}
		// Repaints the frames from the stored length after every key, including clear, which gives
		// 0.
		updatePsdFrame(TextUtils.isEmpty(getData()) ? 0 : getData().length());// 0直接输入清空键或者没有输入

	}

	private void headerAnimiation() {
		// Keys stay disabled through the shake so no digits are added before the pad is reset.
		setKeyBoardEnabled(false);
		mHeaderText.setText(R.string.digital_input_psd_wrong);
		psdFrame.startAnimation(mShakeAnim);
		
		// Waits 1200 ms on a worker thread, then signals myHandler, because the reset touches
		// views and must run on the handler's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				myHandler.sendEmptyMessage(COMFIRME_WONG);
			}
		}).start();
	}

	private void checkDigital(){
		if(MainApplication.getInstance().getDigitalLockUtil().checkDigitalKey(getData())){
			
			String goActivity = getGoActivityType();
			if(!TextUtils.isEmpty(goActivity)&&goActivity.equals("go_activity_server_manager")){
				Intent intent  = new Intent(getActivity(),ServerManageActivity.class);
				intent.putExtra("already_check_psd", true);
				startActivity(intent);
			}else if(!TextUtils.isEmpty(goActivity)&&goActivity.equals("go_activity_psd_reset")){
				//进入重置数字锁密码页面
				Intent intent = new Intent(getActivity(),SettingLockActivity.class);
				intent.putExtra("setting_intent", "setting_intent_digital_lock");
				intent.putExtra("GO_ACTIVITY", "go_activity__psd_setting");
				startActivity(intent);
			}
			((CheckLockActivity)getActivity()).finish();
		}else{
			inputErrorNumber++;//校验失败错误次数+1
			// When the count reaches RETRY_NUMBER, the lockout replaces the shake, and the typed
			// digits stay until the countdown's onFinish clears them.
			if(DigitalLockUtil.RETRY_NUMBER-inputErrorNumber == 0){
				showToast("您已5次输错密码，请30秒后再试");
				myHandler.postDelayed(attemptLockout, 100);
			}else{
				headerAnimiation();
			}
		}
	}
	
	//控制按键锁定定时器
	Runnable attemptLockout = new Runnable() {

		@Override
		public void run() {
			setKeyBoardEnabled(false);
			// Runs 30001 ms with 1000 ms ticks; each tick shows millisUntilFinished/1000 - 1, so
			// about 30000 ms left shows 29, and ticks where that drops to 0 or below restore the
			// white header.
			mCountdownTimer = new CountDownTimer(30001, 1000) {

				public void onTick(long millisUntilFinished) {
					int secondsRemaining = (int) (millisUntilFinished / 1000) - 1;
					if (secondsRemaining > 0) {
						mHeaderText.setTextColor(Color.RED);
						mHeaderText.setText(secondsRemaining + " 秒后重试");
					} else {
						mHeaderText.setText(getString(R.string.digital_input_psd));
						mHeaderText.setTextColor(Color.WHITE);
						
					}
				}

				public void onFinish() {
					setKeyBoardEnabled(true);//恢复键盘可点击
					
					// Only here is the failure count reset, so a new full set of attempts is
					// allowed after each lockout.
					inputErrorNumber = 0;//账号解锁 错误次数重置为0
					//重置空字符串
					mHeaderText.setText(R.string.digital_input_psd);
					setData("");
					setKeyBoardEnabled(true);//恢复键盘可用
					updatePsdFrame(TextUtils.isEmpty(getData()) ? 0 : getData().length());
				}
			}.start();

		}
	};

	/**
	 * Marks the first number frames as selected and the rest as default; 3 lights frames 0–2 and
	 * leaves 3–5 empty.
	 */
	private void updatePsdFrame(int number) {
		// 切换数字框的背景
		Log.v(TAG, "NUMBER = " + number);
		for (int i = 0; i < psdFrameIds.length; i++) {
			if (i < number) {
				psdFrames[i]
						.setBackgroundResource(R.drawable.lock_white_c_selected);
			} else {
				psdFrames[i]
						.setBackgroundResource(R.drawable.lock_white_c_default);
			}
		}
	}

	/**
	 * Handler() binds to the Looper of the thread that constructs the fragment, and handleMessage
	 * runs the view reset there.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == COMFIRME_WONG) {
				mHeaderText.setText(R.string.digital_input_psd);
				setData("");
				setKeyBoardEnabled(true);
				updatePsdFrame(TextUtils.isEmpty(getData())?0:getData().length());
			}
		}
	};

	private void setData(String s) {
		saveKeyString = s;
	}

	private String getData() {
		return saveKeyString;
	}

	private void showWaitDialog(String msg) {
		if (_waitDialog == null) {
			_waitDialog = DialogHelper.getWaitDialog(getActivity(),
					msg);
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
	 * The dialog is built once; later calls show that same dialog and ignore the new message,
	 * button text and listener.
	 */
	private void showPromptDialog(String msg, String btnString,
			DialogInterface.OnClickListener clickListener) {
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
		// Back closes the host activity; returning false lets the caller go on handling the event.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			getActivity().finish();
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState,
			PersistableBundle outPersistentState) {
		// Only outState is passed on to the one-argument super method; the persistable bundle is
		// not written to.
		super.onSaveInstanceState(outState);
	}

}
