/*
 * Checks and triggers upgrades of a remote server over HTTP, reporting each outcome as a Bundle
 * tagged with FLAG. Each request builds key material from SecureWebService, sets it as headers on
 * the Client singleton, and posts to the stored SIP server address. Each response goes through
 * sendMessagetoHandler into getVersionHandler. That handler chains the current-version fetch into
 * the new-version fetch, stores both versions and the need-update flag in PrivSPUtils, and
 * forwards every bundle to the Handler given by setHandler. A Timer started by checkServerUpdate
 * polls the server version during an upgrade until stopCheckServerUpdate cancels it.
 */
package org.rennenix.priv.cloud.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.cloud.ServerConfigActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONObject;

public class ServerUpdateManager {
	private static final String TAG = ServerUpdateManager.class.getSimpleName();
	private Activity mContext;
	private WaitDialog _waitDialog;
	private String error_message;
	/**
	 * When true, the version check shows a wait dialog and failure toasts; startUpdateServer shows
	 * its dialog regardless.
	 */
	private boolean isShow = false;

	public final static String FLAG = "_flag";

	public final static String SERVER_UPDATING = "server_updating";

	private static final int checkPeriod = 8 * 1000;
	public static final String SERVER_VERSION = "server_version";
	public static final String GET_SERVER_NOW_VERSION_SUCCESS = "get_server_now_version_success";
	public static final String GET_SERVER_NOW_VERSION_FAILED = "get_server_now_version_failed";

	public static final String GET_SERVER_NEW_VERSION_SUCCESS = "get_server_new_version_success";
	public static final String GET_SERVER_NEW_VERSION_FAILED = "get_server_new_version_failed";

	public static final String START_UPDATE_SERVER_SUCCESS = "start_update_server_success";
	public static final String START_UPDATE_SERVER_FAILED = "start_update_server_failed";
	public static final String CHECK_UPDATE_SERVER_SUCCESS = "check_update_server_success";
	public static final String CHECK_UPDATE_SERVER_FAILED = "check_update_server_failed";

	public static final String ERROR_MSG = "error_msg";

	public static final int checkTimeOut = 30;

	/**
	 * Guards checkServerNeedUpdate against overlapping checks. It stays true through the two-step
	 * chain and is cleared only on a now-version failure or on either new-version outcome.
	 */
	private boolean isGetVersion = false;

	public static final int UPDATE_MSG_HASH_NEW = 1;
	public static final int UPDATE_MSG_NOT_NEW = 2;
	private Handler handler;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * that thread must have one. Every response and every timer tick is handled on that thread.
	 */
	private Handler getVersionHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// A fresh Message is needed because msg is still being dispatched and cannot be
			// enqueued again.
			android.os.Message message = new android.os.Message();
			Bundle bundle = msg.getData();
			String flag = bundle.getString(FLAG, "");
			switch (flag) {

			case GET_SERVER_NOW_VERSION_SUCCESS:
				String version = bundle.getString("version");
				PrivSPUtils.getInstance(mContext).setServerNowVersion(version);
				// The now-version success does not end the check. It starts the second request,
				// and isGetVersion stays set until that request reports back.
				getNewServerVersion();

				break;

			case GET_SERVER_NOW_VERSION_FAILED:
				isGetVersion = false;
				hideDialog();
				Log.v(TAG, "获取服务器当前版本号失败");
				if (isShow) {
					showFaileDialog();
				}
				break;

			case GET_SERVER_NEW_VERSION_SUCCESS:
				hideDialog();
				isGetVersion = false;
				String newVersion = bundle.getString("newversion");
				PrivSPUtils.getInstance(mContext)
						.setServerNewVersion(newVersion);
				String nowVersion = PrivSPUtils.getInstance(mContext)
						.getServerNowVersion();
				// Versions are compared part by part, as numbers where both parts are digits: "1.10"
				// against "1.9" gives a positive result and marks an update as needed.
				int compare = ServerConfigActivity.compareVersion(newVersion, nowVersion);
				// Only a strictly newer server version marks an update as needed. An equal
				// version, or a reported version lower than the current one, clears the flag.
				if (compare == 0) {
					Log.v(TAG, "服务器新版本与旧版本相同");
					PrivSPUtils.getInstance(mContext).setServerNeedUpdate(
							false);
				} else if (compare > 0) {
					Log.v(TAG, "服务器新版本>旧版本");
					PrivSPUtils.getInstance(mContext).setServerNeedUpdate(true);

				} else if (compare < 0) {
					Log.v(TAG, "服务器新版本<旧版本");
					PrivSPUtils.getInstance(mContext)
							.setServerNeedUpdate(false);

				}
				// Listeners therefore receive SERVER_VERSION, not GET_SERVER_NEW_VERSION_SUCCESS,
				// together with the "newversion" entry once the comparison has been stored.
				bundle.putString(FLAG, SERVER_VERSION);

				break;

			case GET_SERVER_NEW_VERSION_FAILED:
				isGetVersion = false;
				hideDialog();
				Log.v(TAG, "获取服务器新版本号失败");
				if (isShow) {
					showFaileDialog();
				}

				break;

			default:
				break;
			}
			// Every flag, including the update and polling flags that fall into the default case,
			// is forwarded unchanged in the same bundle. Without a handler, the outcome only shows
			// in the stored preferences.
			if (null != handler) {
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	};

	public ServerUpdateManager(Activity context, boolean isShow) {
		this.mContext = context;
		this.isShow = isShow;
	}

	/**
	 * The dialog is hidden on every result, including the first step of the two-step version
	 * check.
	 */
	private void sendMessagetoHandler(Bundle bundle) {
		hideDialog();
		android.os.Message message = new android.os.Message();
		message.setData(bundle);
		getVersionHandler.sendMessage(message);
	}

	/****
	 * 
	 * 检测服务器是否需要更新
	 */

	public void checkServerNeedUpdate() {
		// A repeated call while a check is in flight is silently ignored, so a listener sees one
		// result sequence per accepted call.
		if (!isGetVersion) {
			isGetVersion = true;
			if (isShow) {
				showDialog("正在检测版本信息...");
			}
			getNowServerVersion();
		}

	}

	/*****
	 * 
	 * 当去升级服务器的时候，启动Timer开始每次timeTask+测试是否正在更新
	 */
	public void checkServerUpdate() {
		PrivSPUtils.getInstance(mContext).setBoolean(SERVER_UPDATING, true);
		// The timer is created only while none is running; further calls just set the persisted
		// updating flag again. The first check runs after 2000 ms, then every checkPeriod (8000 ms).
		if (checkServerUpdateTimer == null) {
			// A new timer starts with the in-flight guard cleared, because stopCheckServerUpdate
			// leaves it set.
			isCheckUpdaeServer = false;
			checkServerUpdateTimer = new Timer();
			checkServerUpdateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					getVersionHandler.post(checkUpdateServerTask);
				}
			}, 2000, checkPeriod);
		}

	}

	/**
	 * 停止Timer
	 */

	public void stopCheckServerUpdate() {
		if (checkServerUpdateTimer != null) {
			// The cancelled timer cannot be reused, so the field is nulled and checkServerUpdate
			// makes a new one.
			checkServerUpdateTimer.cancel();
			checkServerUpdateTimer = null;
			// Setting the guard makes any tick already posted to the handler return without
			// sending a request.
			isCheckUpdaeServer = true;
		}
	}

	private void getNowServerVersion() { // 获取服务器当前版本
		Log.v(TAG, "开始获取当前服务器版本号");
		ContentValues httpParams = null;
		Bundle bundle = new Bundle();
		try {
			// On a CryptorException the failure is reported through the handler, so isGetVersion
			// is cleared there and the check can be retried.
			httpParams = SecureWebService.getInstance().getEmptyEntity();
		} catch (CryptorException e) {
			Log.v(TAG, "getNowServerVersion获取httpParams失败");
			e.printStackTrace();
			bundle.putString(FLAG, GET_SERVER_NOW_VERSION_FAILED);
			sendMessagetoHandler(bundle);
			return;
		}
		String pubKey = (String) httpParams.get("boxPublic");
		String nonce = (String) httpParams.get("nonce");
		String serverKey = (String) httpParams.get("serverKey");
		String param = (String) httpParams.get("param");
		// The three header values come from the same ContentValues as the "param" body and are set
		// on the client just before the post that needs them.
		Client.getInstance()
				.addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key",
				serverKey);
		String ip = PrivSPUtils.getInstance(mContext).getSipServerIp();
		// The plain-HTTP URL uses the stored SIP server address as host, and it may include a
		// port.
		String url = String.format("http://%1$s/get/server/version", ip);
		Client.getInstance().postUrlASync(url, param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						try {
							JSONObject json = SecureWebService.getInstance()
									.getJsonResult(content);
							// When getJsonResult yields nothing, the body is read as plain JSON. A
							// reply of type "Accept" with value false is treated as a rejected
							// public key and announced app-wide before the failure is reported. A
							// body lacking those keys throws and fails through the catch below.
							if (json == null) {
								JSONObject js = new JSONObject(content);
								String type = js.getString("type");
								boolean value = js.getBoolean("value");
								if(type.equals("Accept") && !value){
									Intent intent = new Intent("org.rennenix.priv.action.PUB_KEY_FAILED");
									MainApplication.getInstance().sendEvent(intent);
								}
								bundle.putString(FLAG,
										GET_SERVER_NOW_VERSION_FAILED);
								sendMessagetoHandler(bundle);
								Log.v(TAG, "获取当前服务器版本号为空");
									
								return;
							}
							String results = json.getString("results");
							// Only results "ok" carries "version". If that key is missing,
							// getString throws and the catch reports failure.
							if (results.equals("ok")) {
								bundle.putString("version",
										json.getString("version"));
								Log.v(TAG, "获取当前服务器版本号成功");
								bundle.putString(FLAG,
										GET_SERVER_NOW_VERSION_SUCCESS);
								sendMessagetoHandler(bundle);
							} else {
								bundle.putString(FLAG,
										GET_SERVER_NOW_VERSION_FAILED);
								sendMessagetoHandler(bundle);
							}
						} catch (Exception e) {
							e.printStackTrace();
							bundle.putString(FLAG, GET_SERVER_NOW_VERSION_FAILED);
							sendMessagetoHandler(bundle);
							Log.v(TAG, "获取当前服务器版本号失败");
						}
						super.onSuccess(content);
					}

					@Deprecated
					@Override
					public void onFailure(Throwable error) {
						super.onFailure(error);
						Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
						bundle.putString(FLAG, GET_SERVER_NOW_VERSION_FAILED);
						sendMessagetoHandler(bundle);
					}

				});
	}

	private void getNewServerVersion() {
		Log.v(TAG, "开始获取需要更新服务器版本号");
		Bundle bundle = new Bundle();
		ContentValues httpParams = null;
		try {
			// Unlike the other requests, this payload is built from the stored phone number.
			httpParams = SecureWebService.getInstance().getNewServerVersion(
					PrivSPUtils.getInstance(mContext).getPhone());
		} catch (CryptorException e) {
			Log.v(TAG, "getNewServerVersion获取httpParams失败");
			e.printStackTrace();
			bundle.putString(FLAG, GET_SERVER_NEW_VERSION_FAILED);
			sendMessagetoHandler(bundle);
			return;
		}
		String pubKey = (String) httpParams.get("boxPublic");
		String nonce = (String) httpParams.get("nonce");
		String serverKey = (String) httpParams.get("serverKey");
		String param = (String) httpParams.get("param");
		Client.getInstance()
				.addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key",
				serverKey);
		Log.v(TAG, "box.public=" + pubKey);
		String ip = PrivSPUtils.getInstance(mContext).getSipServerIp();
		String url = String.format("http://%1$s/check/server/update", ip);
		Client.getInstance().postUrlASync(url, param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						try {
							// This plain-JSON pre-check catches an explicit rejection before any
							// decryption. Android's getString turns a boolean false into "false",
							// so both forms match.
							JSONObject js = new JSONObject(content);
							String type = js.getString("type");
							String value = js.getString("value");
							if (type.equals("Accept") && value.equals("false")) {
								bundle.putString(FLAG,GET_SERVER_NEW_VERSION_FAILED);
								sendMessagetoHandler(bundle);
								Log.v(TAG, "获取需要更新服务器版本号为空" + "type"+ type+ "value"+value);
								return;
							}
								
						} catch (Exception e1) {
						}
						try {
							JSONObject json = SecureWebService.getInstance()
									.getJsonResult(content);
							if (json == null) {
								bundle.putString(FLAG,
										GET_SERVER_NEW_VERSION_FAILED);
								sendMessagetoHandler(bundle);
								Log.v(TAG, "获取需要更新服务器版本号为空");
								return;
							}
							String results = json.getString("results");
							if (results.equals("ok")) {
								bundle.putString("newversion",
										json.getString("newversion"));
								Log.v(TAG, "获取需要更新服务器版本号成功");
								bundle.putString(FLAG,
										GET_SERVER_NEW_VERSION_SUCCESS);
								sendMessagetoHandler(bundle);

							} else {
								bundle.putString(FLAG,
										GET_SERVER_NEW_VERSION_FAILED);
								sendMessagetoHandler(bundle);
							}
						} catch (Exception e) {
							e.printStackTrace();
							bundle.putString(FLAG,
									GET_SERVER_NEW_VERSION_FAILED);
							sendMessagetoHandler(bundle);
							Log.v(TAG, "获取需要更新服务器版本号失败");
						}
						super.onSuccess(content);

					}

					@Deprecated
					@Override
					public void onFailure(Throwable error) {
						super.onFailure(error);
						Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
						bundle.putString(FLAG, GET_SERVER_NEW_VERSION_FAILED);
						sendMessagetoHandler(bundle);
					}

				});
	}

	/*****
	 * 
	 * 请求服务器去升级
	 */

	public void startUpdateServer() {
		// The wait dialog is shown here even when isShow is false; sendMessagetoHandler hides it
		// on any outcome.
		showDialog("请求升级中...");
		Log.v(TAG, "请求服务器升级");
		ContentValues httpParams = null;
		Bundle bundle = new Bundle();
		try {
			httpParams = SecureWebService.getInstance().getEmptyEntity();
		} catch (CryptorException e) {
			Log.v(TAG, "startUpdateServer获取httpParams失败");
			e.printStackTrace();
			bundle.putString(FLAG, START_UPDATE_SERVER_FAILED);
			sendMessagetoHandler(bundle);
			return;
		}
		String pubKey = (String) httpParams.get("boxPublic");
		String nonce = (String) httpParams.get("nonce");
		String serverKey = (String) httpParams.get("serverKey");
		String param = (String) httpParams.get("param");
		Client.getInstance()
				.addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key",
				serverKey);
		String ip = PrivSPUtils.getInstance(mContext).getSipServerIp();
		String url = String.format("http://%1$s/update/server/now", ip);
		Client.getInstance().postUrlASync(url, param,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						try {
							JSONObject json = SecureWebService.getInstance()
									.getJsonResult(content);
							if (json == null) {
								bundle.putString(FLAG,
										START_UPDATE_SERVER_FAILED);
								sendMessagetoHandler(bundle);

								Log.v(TAG, "请求返回结果为为空");
								return;
							}

							String results = json.getString("results");
							if (results.equals("ok")) {
								String update = json.getString("update");
								// The request counts as a success only when the server reports the
								// upgrade "finished". Any other update state is a failure with no
								// ERROR_MSG.
								if (update.equals("finished")) {
									Log.v(TAG, "请求服务器升级成功");
									bundle.putString(FLAG,
											START_UPDATE_SERVER_SUCCESS);

								} else {
									bundle.putString(FLAG,
											START_UPDATE_SERVER_FAILED);
								}

								sendMessagetoHandler(bundle);

							} else {
								// A non-ok reply must carry "reason". Without it getString throws
								// and the catch reports failure with no ERROR_MSG.
								String reason = json.getString("reason");
								bundle.putString(ERROR_MSG, reason);
								bundle.putString(FLAG,
										START_UPDATE_SERVER_FAILED);
								sendMessagetoHandler(bundle);

							}

						} catch (Exception e) {
							e.printStackTrace();
							bundle.putString(FLAG, START_UPDATE_SERVER_FAILED);
							sendMessagetoHandler(bundle);
							Log.v(TAG, "catch请求服务器升级失败");
						}
						super.onSuccess(content);
					}

					@Deprecated
					@Override
					public void onFailure(Throwable error) {
						super.onFailure(error);
						Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
						bundle.putString(FLAG, START_UPDATE_SERVER_FAILED);
						// The literal "onFailure" marks a transport failure for listeners that
						// read ERROR_MSG.
						bundle.putString(ERROR_MSG, "onFailure");
						sendMessagetoHandler(bundle);
					}

				});
	}

	/**
	 * Non-null only while polling is active; checkServerUpdate and stopCheckServerUpdate create
	 * and discard it.
	 */
	Timer checkServerUpdateTimer;
	/**
	 * True while a poll request is in flight or after polling was stopped, so ticks never overlap.
	 * Each response path clears it.
	 */
	boolean isCheckUpdaeServer = false;
	/**
	 * Posted by the Timer to getVersionHandler's thread, where the other requests are built;
	 * results also reach that thread through getVersionHandler.
	 */
	TimerTask checkUpdateServerTask = new TimerTask() {

		@Override
		public void run() {
			if (isCheckUpdaeServer) {
				Log.v(TAG, "已经请求了升级进度了");
				return;
			}

			isCheckUpdaeServer = true;
			Log.v(TAG, "开始获取当前服务器版本号--测试升级是否成功");

			ContentValues httpParams = null;
			final Bundle bundle = new Bundle();
			try {
				httpParams = SecureWebService.getInstance().getEmptyEntity();
			} catch (CryptorException e) {
				Log.v(TAG, "getNowServerVersion获取httpParams失败--测试升级是否成功");
				e.printStackTrace();
				// If no payload could be built, the guard is released without a message, so the
				// next tick simply retries.
				isCheckUpdaeServer = false;
				return;
			}
			String pubKey = (String) httpParams.get("boxPublic");
			String nonce = (String) httpParams.get("nonce");
			String serverKey = (String) httpParams.get("serverKey");
			String param = (String) httpParams.get("param");
			Client.getInstance().addHeaderToASyncClient(
					"box.public", pubKey);
			Client.getInstance().addHeaderToASyncClient("server.nonce",
					nonce);
			Client.getInstance().addHeaderToASyncClient("server.key",
					serverKey);
			String ip = PrivSPUtils.getInstance(mContext).getSipServerIp();
			String url = String.format("http://%1$s/get/server/version", ip);
			Client.getInstance().postUrlASync(url, param,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(String content) {
							try {
								JSONObject json = SecureWebService
										.getInstance().getJsonResult(content);
								if (json == null) {
									bundle.putString(FLAG,
											CHECK_UPDATE_SERVER_FAILED);
									sendMessagetoHandler(bundle);
									Log.v(TAG, "获取当前服务器版本号为空--测试升级是否成功");
									isCheckUpdaeServer = false;
									return;
								}
								String results = json.getString("results");
								if (results.equals("ok")) {
									bundle.putString("version",
											json.getString("version"));
									Log.v(TAG, "获取当前服务器版本号成功--测试升级是否成功");
									bundle.putString(FLAG,
											CHECK_UPDATE_SERVER_SUCCESS);
									sendMessagetoHandler(bundle);
									isCheckUpdaeServer = false;

								} else {
									bundle.putString(FLAG,
											CHECK_UPDATE_SERVER_FAILED);
									sendMessagetoHandler(bundle);
									Log.v(TAG, "else获取当前服务器版本号失败--测试升级是否成功");
								}
							} catch (Exception e) {
								e.printStackTrace();
								bundle.putString(FLAG,
										CHECK_UPDATE_SERVER_FAILED);
								sendMessagetoHandler(bundle);
								Log.v(TAG, "获取当前服务器版本号失败--测试升级是否成功");
							}
							isCheckUpdaeServer = false;
							super.onSuccess(content);

						}

						@Deprecated
						@Override
						public void onFailure(Throwable error) {
							super.onFailure(error);
							Log.v(TAG, "请求失败--测试升级是否成功 "
									+ error.getLocalizedMessage());
							bundle.putString(FLAG, CHECK_UPDATE_SERVER_FAILED);
							sendMessagetoHandler(bundle);
							isCheckUpdaeServer = false;
						}

					});
		}
	};

	private void showDialog(String msg) {
		// The message is used only when the dialog is first created. Later calls show the same
		// instance with its first text.
		if (_waitDialog == null) {
			_waitDialog = DialogHelper.getWaitDialog(mContext, msg);
		}
		_waitDialog.show();
	}

	private void hideDialog() {
		// The dialog exists only after showDialog has run, so a result can arrive with nothing to
		// hide.
		if (_waitDialog != null)
			_waitDialog.dismiss();
	}

	private void showFaileDialog() {
		try {
			// A BadTokenException can occur when the Activity's window is gone. It is swallowed so
			// a late result cannot crash the app.
			Toast.makeText(mContext, "获取版本号失败", Toast.LENGTH_LONG).show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Receives every bundle that passes through getVersionHandler. It must be set before the
	 * results arrive, because earlier results are not kept.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
