/*
 * Base for SIP-calling list fragments: it binds the SIP service while attached, runs the runtime
 * permission chain on API 23 and up, and then either dials through the service or a call-handler
 * plugin, or opens the in-call screen for a voice message. Subclasses start with baseMakePlaceCall
 * or baseMakeVoiceMsgCall, and the target is cached while each grant in onRequestPermissionsResult
 * requests the next permission. Before a normal call is placed, judgeNet checks signal quality; if
 * the signal is poor, dialing moves to the confirm button of its warning dialog.
 */
package org.rennenix.priv.ui.base;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.api.ISipService;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.bean.SimpleSipCall;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.CallHandlerPlugin;
import org.rennenix.priv.utils.Log;

public abstract class Base6SherlockListFragment extends SherlockListFragment {

	private String TAG = Base6SherlockListFragment.class.getSimpleName();

	/**
	 * Null until the asynchronous bind from onAttach connects, and null again after a disconnect;
	 * every use in this class checks it first.
	 */
	protected ISipService service;
	/**
	 * These caches keep the call target across permission dialogs, since the result callback gets
	 * only the request code. They are filled only on API 23 and up.
	 */
	private String cache_to_call = "";
	private String cache_phone = "";
	private String cache_name = "";
	/**
	 * CALL and VOICE_MSG only mark which flow is running. A second base call before the chain
	 * finishes overwrites mode and the caches, so only the latest request completes.
	 */
	private int CALL = 5;
	private int VOICE_MSG = 10;
	private int mode = CALL;

	/**
	 * onServiceConnected is the only place that sets service to a usable proxy.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			service = ISipService.Stub.asInterface(arg1);
		};

		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// 绑定服务
		try {
			// The package restriction keeps resolution inside this app; BIND_AUTO_CREATE starts
			// the service if needed. Because binding is asynchronous, service may still be null
			// when a call is first attempted.
			Intent service = new Intent("org.rennenix.priv.service.SipService");
			service.setPackage(activity.getPackageName());
			getActivity().bindService(service, connection,
					Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDetach() {
		try {
			// Exceptions are swallowed, such as the IllegalArgumentException raised when the bind
			// had failed and the connection is unknown.
			getActivity().unbindService(connection);
		} catch (Exception e) {
		}
		super.onDetach();
	}

	// -------------------
	// 系统版本 ≥ 23 检查权限
	// -------------------

	protected void checkPermission(@NonNull String permission, int requestCode) {
		// 系统版本大于等于23
		if (Build.VERSION.SDK_INT >= 23) {
			// 验证是否有这个权限
			int hasCallPhonePermission = ContextCompat.checkSelfPermission(
					MainApplication.getInstance().getApplicationContext(),
					permission);
			// When the permission is already held, onRequestPermissionsResult is invoked directly
			// with a granted result, so the next step of the chain runs synchronously instead of
			// waiting for the system dialog.
			if (hasCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
				// 没有权限就去请求权限
				requestPermissions(new String[] { permission }, requestCode);
			} else {
				// 有权限直接按已授权处理
				onRequestPermissionsResult(requestCode,
						new String[] { permission },
						new int[] { PackageManager.PERMISSION_GRANTED });
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull
	String[] permissions, @NonNull
	int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The order is USE_SIP, RECORD_AUDIO, then makeCall for CALL, or WRITE_EXTERNAL_STORAGE
		// then makeVoiceMsgCall for VOICE_MSG. Only index 0 is read because each request asks for
		// one permission. An empty result array is treated as a denial and shows a toast.
		if (requestCode == AppConfig.PERMISSION_REQUEST_CODE.USE_SIP) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 获取到了权限
				checkPermission(Manifest.permission.RECORD_AUDIO, AppConfig.PERMISSION_REQUEST_CODE.RECORD_AUDIO);
			} else {
				Toast.makeText(getActivity(), "没有拨打电话权限", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == AppConfig.PERMISSION_REQUEST_CODE.RECORD_AUDIO) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 获取到了权限
				if (mode == CALL) {
					makeCall(cache_to_call);
				} else if (mode == VOICE_MSG) {
					checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
							AppConfig.PERMISSION_REQUEST_CODE.WRITE_EXTERNAL_STORAGE);
				}
			} else {
				Toast.makeText(getActivity(), "没有麦克风权限", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (requestCode == AppConfig.PERMISSION_REQUEST_CODE.WRITE_EXTERNAL_STORAGE) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 获取到了权限
				makeVoiceMsgCall(cache_name, cache_phone);
			} else {
				Toast.makeText(getActivity(), "没有访问SD卡权限", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	// ----------------
	// 系统版本 ≥ 23 检查权限
	// ----------------

	// ----------------
	// 呼叫电话方法
	// ----------------
	protected void baseMakePlaceCall(String number) {
		mode = CALL;
		// On API 23 and up the number must be cached first, because it is only dialed once the
		// RECORD_AUDIO grant arrives.
		if (Build.VERSION.SDK_INT >= 23) {
			cache_to_call = number;
			checkPermission(Manifest.permission.USE_SIP, AppConfig.PERMISSION_REQUEST_CODE.USE_SIP);
		} else {
			makeCall(number);
		}
	}

	protected void baseMakeVoiceMsgCall(String name, String phone) {
		mode = VOICE_MSG;
		if (Build.VERSION.SDK_INT >= 23) {
			cache_phone = phone;
			cache_name = name;
			checkPermission(Manifest.permission.USE_SIP, AppConfig.PERMISSION_REQUEST_CODE.USE_SIP);
		} else {
			makeVoiceMsgCall(name, phone);
		}
	}

	/**
	 * Does not use the bound service: it wraps phone (passed twice), name and the current account
	 * id in a SimpleSipCall and starts the in-call activity. It stops silently if no account is
	 * current.
	 */
	private void makeVoiceMsgCall(String name, String phone) {
		SipProfile acc = AccountListUtils.getCurrAccount(getActivity());
		if (acc == null) {
			return;
		}
		Long accId = acc.id;
		SimpleSipCall call = new SimpleSipCall(phone, name, phone,
				accId.intValue(), false);
		// Init the in-call intent
		Intent intent = new Intent("org.rennenix.priv.phone.action.INCALL");
		// SINGLE_TOP makes an in-call activity already on top receive this intent instead of a new
		// instance being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("simpleSipCall", call);
		intent.putExtra("mode", 5);
		startActivity(intent);
	}

	private void makeCall(String callee) {
		// Both the not-yet-connected service and an empty number end the call attempt without
		// feedback.
		if (service == null || TextUtils.isEmpty(callee)) {
			return;
		}
		// First of all try to place internal call
		SipProfile acc = AccountListUtils.getCurrAccount(getActivity());
		if (acc == null) {
			return;
		}

		Long accountId = acc.id;

		// 判断信号强度，强度过差不执行呼叫
		if (judgeNet(callee, accountId)) {
			return;
		}

		// A non-negative id dials through the service. A negative id other than INVALID_ID loads a
		// call-handler plugin asynchronously, and placePluginCall runs in its callback. INVALID_ID
		// places nothing.
		if (accountId >= 0) {
			try {
				service.makeCallWithOptions(callee, accountId.intValue(), null);
			} catch (RemoteException e) {
				Log.e(TAG, "Service can't be called to make the call");
			}
		} else if (accountId != SipProfile.INVALID_ID) {
			// Try using the callback mecanism
			CallHandlerPlugin ch = new CallHandlerPlugin(getActivity());
			ch.loadFrom(accountId, callee,
					new CallHandlerPlugin.OnLoadListener() {
						@Override
						public void onLoad(CallHandlerPlugin ch) {
							placePluginCall(ch);
						}
					});
		}
	}

	/**
	 * Registers the plugin's number with the service's ignoreNextOutgoingCallFor before sending
	 * the plugin's PendingIntent. Remote failures are logged and the intent is still sent.
	 */
	private void placePluginCall(CallHandlerPlugin ch) {
		try {
			String toCall = ch.getNextExcludeTelNumber();
			if (service != null && toCall != null) {
				try {
					service.ignoreNextOutgoingCallFor(toCall);
				} catch (RemoteException e) {
					Log.e(TAG, "Impossible to ignore next outgoing call", e);
				}
			}

			ch.getIntent().send();

		} catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "Pending intent cancelled", e);
		}
	}

	// ----------------
	// 呼叫电话方法
	// ----------------

	protected boolean judgeNet(final String number) {
		// A missing current account becomes -1, which skips the service branch in the dialog
		// because it is negative.
		SipProfile acc = AccountListUtils.getCurrAccount(getActivity());
		if (acc == null) {
			return judgeNet(number, Long.valueOf(-1L));
		} else {
			return judgeNet(number, Long.valueOf(acc.id));
		}
	}

	/**
	 * True means the host MainActivity judged the line unfit and a dialog is now showing. False
	 * means nothing was shown and the caller may dial. The host must be a MainActivity or the cast
	 * fails.
	 */
	private boolean judgeNet(final String number, final Long accId) {
		boolean isUnHealthy = false;
		isUnHealthy = !((MainActivity) getActivity()).ifFitForPrivCall();
		if (isUnHealthy) {
			Dialog dialog;
			dialog = DialogHelper.getAlertCustomDialog(
					getActivity(),
					"当前您的信号较差，为保证您的通话质量，建议稍后再拨。",
					"稍后再拨",
					"拨打",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					},
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 与makeCall相同的呼叫逻辑
							if (accId >= 0) {
								try {
									// Checked at click time because the service can disconnect
									// while the dialog is open.
									if (service != null) {
										service.makeCallWithOptions(number,
												accId.intValue(), null);
									}
								} catch (RemoteException e) {
									Log.e(TAG,
											"Service can't be called to make the call");
								}
							} else if (accId != SipProfile.INVALID_ID) {
								// Try using the callback mecanism
								CallHandlerPlugin ch = new CallHandlerPlugin(
										getActivity());
								ch.loadFrom(accId, number,
										new CallHandlerPlugin.OnLoadListener() {
											@Override
											public void onLoad(
													CallHandlerPlugin ch) {
												placePluginCall(ch);
											}
										});
							}
							dialog.dismiss();
						}
					});
			dialog.show();
		}
		return isUnHealthy;
	}
}
