/*
 * Runs a settings screen that checks for a server upgrade, starts one, and follows it to
 * completion. Progress is kept in PrivSPUtils preferences: the need-update flag, the
 * "server_updating" mark, and the stored current and new version strings. ServerUpdateManager
 * replies by posting Messages whose data bundle carries a type string under "_flag" to
 * checkServerUpdateHandler, which drives the flow. A version reply refreshes the tip, an accepted
 * start begins polling, and polling stops once the reported version reaches the stored new one or
 * after too many failed replies. The firstCheckServerUpdate flag is shared by onResume, onPause
 * and the handler.
 */
package org.rennenix.priv.cloud;

import java.math.BigInteger;

import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.utils.ServerUpdateManager;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.PromptDialog;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.web.UIHelper;

public class ServerConfigActivity extends BaseCustomBarActivity implements View.OnClickListener {
	private String TAG = ServerConfigActivity.class.getSimpleName();

	View serverUpdate;
	View serverPsdConfig;
	View serverAboutMF;


	ServiceConnection conn;

	TextView updateTip;
	WaitDialog _waitDialog;
	private PromptDialog promptDialog;
	private ProgressBar progressBar;

	/**
	 * Counts failed poll replies and is compared against ServerUpdateManager.checkTimeOut; it is
	 * reset to zero by each success reply and again when the limit is hit.
	 */
	private int checkNumber = 0;

	private boolean firstCheckServerUpdate = true;// 第一次获取服务器信息时,更新ui的方法没有走完

	ServerUpdateManager serverUpdateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_config);
		setBackEnabled(true);
		setTitle(getString(R.string.server_config));
		initView();

		// The manager kept in this field does all update work: starting the update, polling and
		// stopping the poll. onResume builds a separate one only for version checks, and both post
		// to the same handler.
		serverUpdateManager = new ServerUpdateManager(this, true);
		serverUpdateManager.setHandler(checkServerUpdateHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ServerUpdateManager manager = new ServerUpdateManager(this, false);
		manager.setHandler(checkServerUpdateHandler);
		// Cleared first, so a resume that starts no version check leaves later version replies
		// showing a toast; it is set back to true only just before the check below starts.
		firstCheckServerUpdate = false;
		if (PrivSPUtils.getInstance(this).getServerNeedUpdate()) {// 判断是否需要升级
			boolean updating = PrivSPUtils.getInstance(this).getBoolean("server_updating", false);
			// "server_updating" outlives the activity, so coming back to the screen resumes
			// polling instead of offering a new update.
			if (updating) {// 升级未完成,继续检测升级进度
				if (serverUpdateManager != null) {
					serverUpdateManager.checkServerUpdate();
					showWaitDialog("服务器正在升级中...");
					Log.v(TAG, "本地检测服务器升级未完成,继续升级");
				}
			} else {// 没有升级操作,直接核对版本信息就行
				Log.v(TAG, "本地检测服务器没有升级操作,直接获取版本号");
				firstCheckServerUpdate = true;
				manager.checkServerNeedUpdate();
			
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume clears this again at once, so it only matters while the screen is paused: a
		// version reply arriving then just refreshes the tip and shows no toast.
		firstCheckServerUpdate = true;

	}

	private void initView() {
		serverUpdate = findViewById(R.id.rl_server_update);
		serverAboutMF = findViewById(R.id.rl_server_about_mf);
		serverPsdConfig = findViewById(R.id.rl_server_psd);
		serverUpdate.setOnClickListener(this);
		serverAboutMF.setOnClickListener(this);
		serverPsdConfig.setOnClickListener(this);

		updateTip = (TextView) findViewById(R.id.tv_update_tip);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		initUpdateTip();
	}

	/**
	 * The tip depends only on stored preferences: the new-version text in green when an update is
	 * flagged, otherwise the stored current version in black.
	 */
	private void initUpdateTip() {
		boolean serverNeedUpdate = PrivSPUtils.getInstance(this).getServerNeedUpdate();
		if (serverNeedUpdate) {
			updateTip.setTextColor(this.getResources().getColor(R.color.main_green));
			updateTip.setText(getString(R.string.server_config_have_new));
		} else {
			updateTip.setTextColor(this.getResources().getColor(R.color.main_black));
			updateTip.setText(PrivSPUtils.getInstance(this).getServerNowVersion());
		}
	}

	Handler checkServerUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A null message is treated as a request to close both dialogs.
			if (msg == null) {
				hideWaitDialog();
				hidePromptDialog();
			} else {
				Bundle bundle = msg.getData();
				String result = bundle.getString(FLAG);
				switch (result) {
				case "server_version":// 获取服务器最新版本

					// This flag is set when onResume checks the version, so that reply only
					// refreshes the tip. Later replies, such as those from the update button,
					// also show a toast.
					if (firstCheckServerUpdate) {// 第一次提示,不用提示
						firstCheckServerUpdate = false;
						initUpdateTip();
						break;
					}

					// When no update is needed, "server_updating" is also cleared, so onClick and
					// onResume stop treating an upgrade as running.
					if (PrivSPUtils.getInstance(ServerConfigActivity.this).getServerNeedUpdate()) {
						Toast.makeText(ServerConfigActivity.this, "有新版本要更新", Toast.LENGTH_SHORT).show();

					} else {
						Toast.makeText(ServerConfigActivity.this, "已经是最新版本了", Toast.LENGTH_SHORT).show();
						PrivSPUtils.getInstance(ServerConfigActivity.this).setBoolean("server_updating",
								false);

					}
					initUpdateTip();

					break;
				case "start_update_server_success":// 请求升级成功
					
					// The start request was accepted, so polling begins; each poll reply comes
					// back as check_update_server_success or check_update_server_failed.
					showWaitDialog("服务器正在升级中...");

					serverUpdateManager.checkServerUpdate();//开始请求版本号
					break;
				case "start_update_server_failed":// 请求升级失败
					hideWaitDialog();
					String reason = bundle.getString("error_msg");
					// Each known reason gets its own toast, and any other non-empty reason shows
					// nothing. "onFailure" starts polling anyway, as though the request may still
					// have reached the server.
					if (!TextUtils.isEmpty(reason)) {
						if (reason.equals("update_running")) {

							Toast.makeText(ServerConfigActivity.this, "服务器正在升级中", Toast.LENGTH_SHORT).show();
						}
						if (reason.equals("get_url_failed")) {

							Toast.makeText(ServerConfigActivity.this, "服务器更新错误", Toast.LENGTH_SHORT).show();
						}
						if (reason.equals("md5_failed")) {

							Toast.makeText(ServerConfigActivity.this, "服务器更新校验错误", Toast.LENGTH_SHORT).show();
						}
						if (reason.equals("not_admin")) {

							Toast.makeText(ServerConfigActivity.this, "您不是管理员,无法升级服务器", Toast.LENGTH_SHORT).show();
						}
						if(reason.equals("onFailure")){
							showWaitDialog("服务器正在升级中...");
							serverUpdateManager.checkServerUpdate();
						}

					} else {

						Toast.makeText(ServerConfigActivity.this, "请求服务器升级失败", Toast.LENGTH_SHORT).show();
					}
					break;

				case "check_update_server_success":// 检测服务器升级

					// 提示服务器升级成功,停止获取并关闭
					// 新版本号和旧版本号一致,服务器升级成功,停止获取并关闭
					String checkVersion = bundle.getString("version");
					String checkNewVersion = PrivSPUtils.getInstance(ServerConfigActivity.this).getServerNewVersion();
					// compareVersion compares dot-separated parts numerically where both are
					// digits: "1.10" against "1.9" comes out larger.
					int checkCompare = compareVersion(checkNewVersion, checkVersion);
					// Example: with a stored new version of "2.1", a reported "2.0" gives a
					// positive result and polling continues. A reported "2.1" gives zero and a
					// reported "2.2" a negative result, and both count as done.
					if (checkCompare == 0) {
						Log.v(TAG, "服务器新版本与旧版本相同--测试升级是否成功");
						PrivSPUtils.getInstance(ServerConfigActivity.this).setServerNeedUpdate(false);

					} else if (checkCompare > 0) {
						Log.v(TAG, "服务器新版本>旧版本--测试升级是否成功");
						PrivSPUtils.getInstance(ServerConfigActivity.this).setServerNeedUpdate(true);
					} else if (checkCompare < 0) {
						Log.v(TAG, "服务器新版本<旧版本--测试升级是否成功");
						PrivSPUtils.getInstance(ServerConfigActivity.this).setServerNeedUpdate(false);
					}
					boolean needUpdate = PrivSPUtils.getInstance(ServerConfigActivity.this).getServerNeedUpdate();

					// Saving the reported version before initUpdateTip makes the tip show it.
					// Polling is stopped and the running mark cleared before the wait dialog is
					// swapped for the success prompt.
					if (!needUpdate) {
						PrivSPUtils.getInstance(ServerConfigActivity.this).setServerNowVersion(checkVersion);
						serverUpdateManager.stopCheckServerUpdate();
						PrivSPUtils.getInstance(ServerConfigActivity.this).setBoolean("server_updating", false);
						initUpdateTip();
						hideWaitDialog();
					
						showPromptDialog("服务器升级成功!", "确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								hidePromptDialog();

							}

						});

					}

					// A success reply resets checkNumber, so the limit of 30 counts consecutive
					// failed poll replies.
					checkNumber = 0;

					break;
				case "check_update_server_failed":// 检测服务器升级失败,超过30次后停止检测
					checkNumber++;
					// Polling stops only when the count goes past checkTimeOut, that is, on the
					// failure after checkTimeOut consecutive ones. The running mark is cleared so
					// the update button works again.
					if (checkNumber > ServerUpdateManager.checkTimeOut) {
						checkNumber = 0;
						hideWaitDialog();
						
						serverUpdateManager.stopCheckServerUpdate();
						PrivSPUtils.getInstance(ServerConfigActivity.this).setBoolean("server_updating", false);
						showPromptDialog("服务器升级失败,请联系技术人员!", "确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Log.v(TAG, "检测服务器升级失败");
								dialog.dismiss();
								hidePromptDialog();
							}

						});

					}

					break;

				default:
					break;
				}
			}

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Polling is stopped here so the field's manager no longer posts replies for this finished
		// screen.
		if (serverUpdateManager != null) {
			serverUpdateManager.stopCheckServerUpdate();
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.rl_server_update:// 服务器升级

			// If an update is flagged and none is running, the user confirms, and
			// startUpdateServer then replies with start_update_server_success or
			// start_update_server_failed. Otherwise the server version is fetched, and since
			// firstCheckServerUpdate is false after onResume, that reply shows a toast.
			if (PrivSPUtils.getInstance(this).getServerNeedUpdate()) {// 判断是否需要升级
				boolean updating = PrivSPUtils.getInstance(this).getBoolean("server_updating", false);
				if (!updating) {
					showPromptDialog("您确定要升级服务器吗？", "确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							serverUpdateManager.startUpdateServer();
							dialog.dismiss();
							hidePromptDialog();
						}

					});
				} else {

					Toast.makeText(ServerConfigActivity.this, "服务器正在升级中", Toast.LENGTH_SHORT).show();
					// 弹出正在升级
				}
			} else {

				serverUpdateManager.checkServerNeedUpdate();
			}

			break;
		case R.id.rl_server_psd:
			Toast.makeText(ServerConfigActivity.this, "功能暂未开放", Toast.LENGTH_SHORT).show();
			break;
		case R.id.rl_server_about_mf:

			UIHelper.startActivity(ServerConfigActivity.this, ServerMessageActivity.class, null);
			break;

		}

	}

	/**
	 * FLAG is the bundle key under which messages for both handlers carry their type string. The
	 * four constants below are the types that the second handler switches on.
	 */
	private final static String FLAG = "_flag";
	private final static String GET_SERVER_MSG_SUCCESS = "get_server_msg_success";// 获取服务器角本成功
	private final static String GET_SERVER_MSG_FAILED = "get_server_msg_failed";// 获取服务器角本失败
	private final static String UPDATE_SERVER_SUCCESS = "update_server_success";// 升级服务器成功
	private final static String UPDATE_SERVER_FAILED = "update_server_failed";// 升级服务器失败

	/**
	 * Set by sendMessagetoHandler and read when the handler processes the message, so the handler
	 * shows the text from the most recent call.
	 */
	private String show_message = "";
	private boolean getUpdateHaveTip = false;// 判断升级前有没有获取过信

	/**
	 * A GET_SERVER_MSG_FAILED toast needs both non-empty text and getUpdateHaveTip true.
	 * GET_SERVER_MSG_SUCCESS changes the tip only while getUpdateHaveTip is false. Every case
	 * closes the wait dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String flag = msg.getData().getString(FLAG, "");

			switch (flag) {
			case GET_SERVER_MSG_FAILED:
				hideWaitDialog();
				if (!(TextUtils.isEmpty(show_message))) {
					if (getUpdateHaveTip) {
						Toast.makeText(ServerConfigActivity.this, show_message, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case GET_SERVER_MSG_SUCCESS:
				hideWaitDialog();
				if (!getUpdateHaveTip) {
					updateTip.setText("服务器有更新!");
				}
				break;
			case UPDATE_SERVER_SUCCESS:
				hideWaitDialog();
				break;
			case UPDATE_SERVER_FAILED:
				hideWaitDialog();
				if (!(TextUtils.isEmpty(show_message))) {
					Toast.makeText(ServerConfigActivity.this, show_message, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}

		};
	};

	boolean updateingServerSpedd = false;

	/**
	 * Only the type string travels in the message bundle; the text is passed through the
	 * show_message field.
	 */
	private void sendMessagetoHandler(String FLAG_STR, String msg) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(FLAG, FLAG_STR);
		message.setData(bundle);
		show_message = msg;
		handler.sendMessage(message);
	}

	/**
	 * A single wait dialog is reused and only its message changes. It cannot be cancelled, so the
	 * back key does not close it; onKeyDown handles back instead.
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

	private void showPromptDialog(String msg, String btnString, DialogInterface.OnClickListener clickListener) {
		// While a prompt is showing, later calls show it with its original text and listener. One
		// closed by back or an outside tap is replaced by a new one.
		if (promptDialog == null || !promptDialog.isShowing()) {
			promptDialog = (PromptDialog) DialogHelper.getPromptCustomDialog(this, msg, btnString, clickListener);
			promptDialog.setCancelable(true);
		}

		promptDialog.show();
	}

	/**
	 * Setting the field to null after cancel makes the next showPromptDialog build a fresh dialog
	 * with its own text and listener.
	 */
	private void hidePromptDialog() {
		if (promptDialog != null) {
			promptDialog.cancel();
			promptDialog = null;

		}
	}

	/**
	 * Parts missing from the shorter string count as "0", so "1.2" equals "1.2.0". Numeric parts
	 * compare as BigInteger, so "01" equals "1" and long parts cannot overflow. Other parts
	 * compare as plain strings, for example "0b" after "0a". The return value carries only a sign,
	 * not necessarily -1, 0 or 1.
	 */
	public static int compareVersion(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c;
			if (x.matches("\\d+") && y.matches("\\d+")) {
				c = new BigInteger(x).compareTo(new BigInteger(y));
			} else {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Once a wait dialog has been created, even if it is now hidden, back finishes the
		// activity. The event is still passed to super afterwards.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (_waitDialog != null) {
				finish();
			}

		}

		return super.onKeyDown(keyCode, event);
	}

}
