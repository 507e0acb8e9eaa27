/*
 * Shows live server statistics after a lock check: onCreate sends the user to a pattern or digit
 * lock check, or to lock setup, unless the intent says the check was done. While the screen is
 * resumed, a Timer posts an encrypted request to the SIP server every five seconds. It parses four
 * counts into the shared Data object and reports the outcome as a flag string through the
 * main-thread Handler. The first successful result starts four 30 ms timers that count each figure
 * up toward its value; later results are written straight to the views. onPause stops the spin
 * animation and the request timer.
 */
package org.rennenix.priv.cloud;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.cloud.phonelock.CheckLockActivity;
import org.rennenix.priv.cloud.phonelock.SettingLockActivity;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.PromptDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.rennenix.priv.utils.web.UIHelper;
import org.json.JSONObject;

/**
 * 显示服務器連接等數據信息
 */
public class ServerManageActivity extends
BaseCustomBarActivity implements View.OnClickListener {

	/**
	 * Period in ms between statistics requests; the first request fires 1000 ms after onResume.
	 */
	private static final int REFRESH_DATA_TIMER = 5000;
	private static final String BREAK_REFRESH = "break_refresh";
	private static final String GET_DATA_SUCCESS = "get_data_success";
	private static final String GET_DATA_FAILED = "get_data_failed";
	private static final String REFRESH_NUMBER = "refresh_number";
	/**
	 * Bundle key under which sendMessagetoHandler stores one of the flag strings above, read back
	 * by the Handler switch.
	 */
	private static final String FLAG = "_flag";
	ImageView smRowMsg1;
	ImageView smRowMsg2;
	ImageView smRowMsg3;

	TextView smIpView;
	TextView autoUserNumberView;
	TextView maxConnLinkView;
	TextView relOnlineNumberView;
	TextView onlineTerminalView;
	/**
	 * Built before any view is found, so every slot is null until initView assigns the four
	 * TextViews; index order 0..3 matches showStrs, refNumbers and the JSON fields read in
	 * RefreshTimerTask.
	 */
	TextView[] textViews = new TextView[] { autoUserNumberView,
			maxConnLinkView, relOnlineNumberView, onlineTerminalView };
	String[] showStrs = new String[textViews.length];
	View onlineListItem;
	View serverConfigItem;
	Data data = new Data();
	PromptDialog promptDialog;
	/**
	 * One count-up Timer per statistic, created in startRefreshNumber and cancelled and nulled by
	 * stopRefreshNumber.
	 */
	Timer[] timers = new Timer[textViews.length];
	TimerTask[] refreshNumberTask = new TimerTask[textViews.length];
	/**
	 * refNumbers holds each statistic's target value; initRefNumbers holds the value currently
	 * shown during the count-up.
	 */
	int[] refNumbers = new int[textViews.length];
	int[] initRefNumbers = new int[textViews.length];

	/**
	 * Set on the first successful response; once true, refNumbers is no longer updated and later
	 * responses go to refreshData instead of restarting the count-up.
	 */
	boolean isRefreshNumber = false;
	// 已经检查过密码了，
	public static final String ALREADY_CHECK_PSD = "already_check_psd";
	private boolean alreadyCheckPsd = false;

	private String TAG = ServerManageActivity.class.getSimpleName();
	/**
	 * 定时的控件
	 */
	Timer timer;
	/**
	 * Created on the main thread, so messages sent from the Timer threads and the HTTP callback
	 * are handled there, where the views may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String flag = msg.getData().getString(FLAG);
			switch (flag) {
			// Redraws all four views with their current count-up values on every tick from any one
			// counter.
			case REFRESH_NUMBER:
				for (int i = 0; i < textViews.length; i++) {
					textViews[i].setText(String.format(showStrs[i], initRefNumbers[i]));
				}
				break;
			// Sent by whichever counter reaches its target first; it stops all four timers.
			case BREAK_REFRESH:
				stopRefreshNumber();
				break;
			case GET_DATA_SUCCESS:
				if (isRefreshNumber) {
					refreshData(data);
				} else {
					isRefreshNumber = true;
					startRefreshNumber();
				}
				break;
			// A failed request shows zero for each statistic, while the count-up state and
			// isRefreshNumber stay as they were.
			case GET_DATA_FAILED:
				for (int i = 0; i < textViews.length; i++) {
					textViews[i].setText(String.format(showStrs[i], 0));
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_manage);
		// The lock screens relaunch this activity; an intent with this extra set to true skips the
		// check.
		alreadyCheckPsd = getIntent().getBooleanExtra(ALREADY_CHECK_PSD, false);
		if (!alreadyCheckPsd) {// 还没检查过
			alreadyCheckPsd = false;
			MainApplication.getInstance().clearAllLcokUtils();
			boolean haveLockPattern = MainApplication.getInstance()
					.getLockPatternUtils().savedPatternExists();
			boolean haveDigitalLock = MainApplication.getInstance()
					.getDigitalLockUtil().savedDigitalLockExists();
			// 转入图案密码检测，
			if (haveLockPattern) {
				Intent intent = new Intent(this, CheckLockActivity.class);
				intent.putExtra("check_intent",
						"check_intent_lock_pattern");
				intent.putExtra("go_activity",
						"go_activity_server_manager");
				startActivity(intent);
				finish();
				return;

			} else if (haveDigitalLock) {

				Intent intent = new Intent(this, CheckLockActivity.class);
				intent.putExtra("check_intent",
						"check_intent_digital_lock");
				intent.putExtra("go_activity",
						"go_activity_server_manager");
				startActivity(intent);
				finish();
				return;
			}
			// 密码都没设置的情况
			else if (!haveLockPattern && !haveDigitalLock) {

				// With no lock set, the screen still builds below with the dialog on top; its only
				// button opens lock-pattern setup and finishes this activity, and
				// setCancelable(false) in showPromptDialog blocks dismissing it any other way.
				showPromptDialog("检测到您没设置密码,请设置密码.", "我知道了",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(
										ServerManageActivity.this,
										SettingLockActivity.class);
								intent.putExtra(
										"setting_intent",
										"setting_intent_lock_pattern");
								intent.putExtra(
										"GO_ACTIVITY",
										"go_activity__psd_setting");
								startActivity(intent);
								finish();

							}
						});

			}
		}
		setBackEnabled(true);
		setTitle(getString(R.string.server_manage));
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the rotating images and the request timer run only while the
		// screen is visible.
		animitionStart(true);
		startRefreshData(true);
	}

	private void initView() {
		smRowMsg1 = (ImageView) findViewById(R.id.sm_row_img_1);
		smRowMsg2 = (ImageView) findViewById(R.id.sm_row_img_2);
		smRowMsg3 = (ImageView) findViewById(R.id.sm_row_img_3);
		smIpView = (TextView) findViewById(R.id.server_manage_ip);
		smIpView.setText(PrivSPUtils.getInstance(this).getSipServerIp());
		autoUserNumberView = (TextView) findViewById(R.id.authorize__user_number);
		maxConnLinkView = (TextView) findViewById(R.id.max_communication_link);
		relOnlineNumberView = (TextView) findViewById(R.id.resl_online_number);
		onlineTerminalView = (TextView) findViewById(R.id.online_terminal_number);
		// Fills the array slots that were null at construction; the Handler and the count-up code
		// index textViews and need every slot set.
		textViews[0] = autoUserNumberView;
		textViews[1] = maxConnLinkView;
		textViews[2] = relOnlineNumberView;
		textViews[3] = onlineTerminalView;
		onlineListItem = findViewById(R.id.online_list_item);
		serverConfigItem = findViewById(R.id.server_config_item);
		onlineListItem.findViewById(R.id.iv_item)
				.setBackgroundResource(R.drawable.server_manage_online_list_icon);
		serverConfigItem.findViewById(R.id.iv_item)
				.setBackgroundResource(R.drawable.server_manage_server_config_icon);
		((TextView) onlineListItem.findViewById(R.id.tv_item))
				.setText(getString(R.string.m_friends));
		((TextView) serverConfigItem.findViewById(R.id.tv_item))
				.setText(getString(R.string.server_config));
		onlineListItem.setOnClickListener(this);
		serverConfigItem.setOnClickListener(this);
		showStrs[0] = getString(R.string.authorize__user_number);
		showStrs[1] = getString(R.string.max_communication_link);
		showStrs[2] = getString(R.string.resl_online_number);
		showStrs[3] = getString(R.string.online_terminal_number);
		// Each label is a format string taking one integer; every statistic reads zero until data
		// arrives.
		for (int i = 0; i < textViews.length; i++) {
			textViews[i].setText(String.format(showStrs[i], 0));
		}
	}

	private void animitionStart(boolean start) {
		if (start) {
			Animation rotate_l = AnimationUtils.loadAnimation(this,
					R.anim.rotate_l);
			Animation rotate_r = AnimationUtils.loadAnimation(this,
					R.anim.rotate_r);
			// A repeat count of 5 plays each rotation six times, 6 × 1200 ms = 7.2 s in all;
			// fill-after keeps the final angle.
			rotate_l.setRepeatCount(5);// 设置循环5次
			rotate_l.setDuration(1200);// 设置动画时间1200ms
			rotate_l.setInterpolator(new LinearInterpolator());
			rotate_r.setRepeatCount(5);// 设置循环5次
			rotate_r.setDuration(1200);// 设置动画时间1200ms
			rotate_r.setInterpolator(new LinearInterpolator());
			rotate_l.setFillAfter(true);
			rotate_r.setFillAfter(true);
			smRowMsg1.startAnimation(rotate_l);// 开始动画
			smRowMsg2.startAnimation(rotate_r);// 开始动画
		} else {
			smRowMsg1.clearAnimation();
			smRowMsg2.clearAnimation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		animitionStart(false);
		startRefreshData(false);
	}

	private String getFormatString(String format, int value) {
		return String.format(format, value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.online_list_item:
			Bundle b = new Bundle();
			b.putInt("is_black", 1);
			UIHelper.startActivity(this, PeopleListActivity.class, b);
			break;
		case R.id.server_config_item:
			UIHelper.startActivity(this, ServerConfigActivity.class, null);
			break;
		default:
			break;
		}
	}

	/**
	 * A cancelled Timer cannot be scheduled again, so stopping nulls the field and the next start
	 * creates a fresh one; stopping relies on a preceding start.
	 */
	private void startRefreshData(boolean start) {
		if (start) {
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(new RefreshTimerTask(), 1000, REFRESH_DATA_TIMER);
		} else {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 定时刷新請求的任务
	 * 
	 */
	class RefreshTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.v(TAG, "每5000秒刷新一次显示数据");
			// tasking keeps at most one request in flight: a tick that finds a request still
			// pending does nothing, and each result branch below resets the flag.
			if (!tasking) {
				tasking = true;

				ContentValues httpParams = null;
				try {
					// getKey returns the request parameters as ContentValues; a CryptorException
					// leaves httpParams null, which is handled just below.
					httpParams = SecureWebService.getInstance().getKey();
				} catch (CryptorException e) {
					Log.v(TAG, "getKey获取httpParams失败");
					e.printStackTrace();
				}
				// 获取key失败时本次不请求，等待下一次定时
				if (httpParams == null) {
					sendMessagetoHandler(GET_DATA_FAILED);
					tasking = false;
					return;
				}
				String pubKey = (String) httpParams.get("boxPublic");
				String nonce = (String) httpParams.get("nonce");
				String serverKey = (String) httpParams.get("serverKey");
				String param = (String) httpParams.get("param");

				// The key material goes into headers on the shared client, and the encrypted param
				// is sent as the body.
				Client.getInstance().addHeaderToASyncClient("box.public",
						pubKey);
				Client.getInstance()
						.addHeaderToASyncClient("server.nonce", nonce);
				Client.getInstance().addHeaderToASyncClient("server.key",
						serverKey);

				String ip = PrivSPUtils.getInstance(ServerManageActivity.this)
						.getSipServerIp();
				// The server IP is read from preferences on each tick, so a changed IP takes
				// effect on the next request.
				String url = String.format(Client.URL_CHECK_REGISTER_V3, ip);

				Client.getInstance().postUrlASync(url, param,
						new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String content) {
								super.onSuccess(content);

								JSONObject json = null;
								try {
									try {
										// A decryption failure leaves json null, so the null
										// branch below also runs and resets tasking.
										json = SecureWebService.getInstance()
												.getJsonResult(content);
									} catch (CryptorException e) {
										e.printStackTrace();
										Log.v(TAG, "获取各种key成功，但是解密失败");
										sendMessagetoHandler(GET_DATA_FAILED);
									}
									if (json == null) {

										Log.v(TAG, "获取各种key成功，但结果为空");
										sendMessagetoHandler(GET_DATA_FAILED);
										tasking = false;

									} else {
										// getInt throws if a field is missing or not numeric; the
										// outer catch then reports failure and resets tasking.
										data.autoUserNumber = json
												.getInt("autoUserNumber");
										data.maxConnLink = json
												.getInt("maxConnLink");
										data.relOnlineNumber = json
												.getInt("relOnlineNumber");
										data.onlineTerminal = json
												.getInt("onlineTerminal");
										// Targets are captured only before the first count-up,
										// while data keeps being updated for refreshData.
										if (!isRefreshNumber) {
											for (int i = 0; i < textViews.length; i++) {
												switch (i) {
												case 0:
													refNumbers[i] = data.autoUserNumber;
													break;
												case 1:
													refNumbers[i] = data.maxConnLink;
													break;
												case 2:
													refNumbers[i] = data.relOnlineNumber;
													break;
												case 3:
													refNumbers[i] = data.onlineTerminal;
													break;

												default:
													break;
												}
											}
										}
										sendMessagetoHandler(GET_DATA_SUCCESS);
										tasking = false;
									}
								} catch (Exception e) {
									sendMessagetoHandler(GET_DATA_FAILED);
									tasking = false;
								}
							}

							@Override
							public void onFailure(Throwable error) {
								super.onFailure(error);
								Log.v(TAG,
										"请求失败 " + error.getLocalizedMessage());
								sendMessagetoHandler(GET_DATA_FAILED);
								tasking = false;
							}
						});

			}
		}
	}

	private boolean tasking = false;

	/**
	 * Each counter starts 100 below its target when the target exceeds 110, else at 0, and gains
	 * one every 30 ms after a 10 ms delay. For example, a target of 250 starts at 150 and needs
	 * 100 ticks (about 3 s), while a target of 40 needs 40 ticks (about 1.2 s). Each counter runs
	 * on its own timer thread; the first to reach its target sends BREAK_REFRESH, which stops all
	 * four.
	 */
	public void startRefreshNumber() {
		for (int i = 0; i < textViews.length; i++) {
			final int index = i;
			if (refNumbers[i] > 110) {
				initRefNumbers[i] = refNumbers[i] - 100;
			} else {
				initRefNumbers[i] = 0;
			}
			refreshNumberTask[i] = new TimerTask() {

				@Override
				public void run() {
					initRefNumbers[index]++;
					if (initRefNumbers[index] >= refNumbers[index]) {
						sendMessagetoHandler(BREAK_REFRESH);
					} else {
						sendMessagetoHandler(REFRESH_NUMBER);
					}

				}
			};
			timers[i] = new Timer();
			timers[i].schedule(refreshNumberTask[i], 10, 30);
		}
	}

	/**
	 * 停止Timer
	 */
	public void stopRefreshNumber() {
		for (int i = 0; i < textViews.length; i++) {
			if (timers[i] != null) {
				timers[i].cancel();
				timers[i] = null;
			}
		}
	}

	/**
	 * Callable from any thread, since the message is delivered on the Handler's thread.
	 */
	private void sendMessagetoHandler(String FLAG_STR) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(FLAG, FLAG_STR);
		message.setData(bundle);
		handler.sendMessage(message);
	}

	/**
	 * Used for each success after the first; serverIp comes from the preference value read when
	 * Data was built, not from the response.
	 */
	private void refreshData(Data data) {
		smIpView.setText(data.serverIp);
		autoUserNumberView.setText(getFormatString(getResources().getString(
				R.string.authorize__user_number), data.autoUserNumber));
		maxConnLinkView
				.setText(getFormatString(
						getResources().getString(R.string.max_communication_link),
						data.maxConnLink));
		relOnlineNumberView.setText(getFormatString(getResources().getString(
				R.string.resl_online_number), data.relOnlineNumber));
		onlineTerminalView.setText(getFormatString(getResources().getString(
				R.string.online_terminal_number), data.onlineTerminal));
	}

	/**
	 * Shared between the HTTP callback, which writes the four counts, and refreshData on the main
	 * thread.
	 */
	class Data {
		public String serverIp = PrivSPUtils.getInstance(
				ServerManageActivity.this).getSipServerIp();
		public int autoUserNumber = 0;
		public int maxConnLink = 0;
		public int relOnlineNumber = 0;
		public int onlineTerminal = 0;
	}

	/**
	 * The dialog is built once; later calls reuse it and keep the first message and listener.
	 */
	private void showPromptDialog(String msg, String btnString,
			DialogInterface.OnClickListener clickListener) {
		if (promptDialog == null) {
			promptDialog = (PromptDialog) DialogHelper.getPromptCustomDialog(
					this, msg, btnString, clickListener);
			promptDialog.setCancelable(false);
		}
		promptDialog.show();
	}

	private void hidePromptDialog() {
		if (promptDialog != null) {
			promptDialog.cancel();
		}
	}

}
