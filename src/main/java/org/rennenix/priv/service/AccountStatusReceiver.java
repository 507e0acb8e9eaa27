/*
 * Reacts to account login status broadcasts on behalf of a SipService. Each broadcast first
 * refreshes the registration notification from the optional "acc_info" SipProfileState, except the
 * hide action, which only cancels that notification. A login success then fetches encrypted
 * call-info values from SecureWebService. Three of them go into headers on the shared Client, and
 * the fourth is posted to the call-info URL on the configured SIP server host. The reply is handed
 * to AccountUtil.showNotification. A timeout raised by account switching, first account setup or a
 * preference change re-adds all accounts on the service, and other actions are only logged.
 */
package org.rennenix.priv.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipProfileState;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;

public class AccountStatusReceiver extends BroadcastReceiver 
{
	private static final String TAG = AccountStatusReceiver.class.getName();
	
	public static final String AC_ACCOUNT_LOGIN_SUCESS = "org.rennenix.priv.ACCOUNT_LOGIN_SUCESS";
	public static final String AC_ACCOUNT_LOGIN_FAILD = "org.rennenix.priv.ACCOUNT_LOGIN_FAILD";
	public static final String AC_ACCOUNT_LOGIN_TIMEOUT = "org.rennenix.priv.ACCOUNT_LOGIN_TIMEOUT";
	public static final String AC_ACCOUNT_LOGIN_SERVICE_UNAVAILABLE = "org.rennenix.priv.ACCOUNT_LOGIN_SERVICE_UNAVAILABLE";
	public static final String AC_ACCOUNT_LOGIN_LOGOUT = "org.rennenix.priv.ACCOUNT_LOGOUT";
	public static final String AC_ACCOUNT_HIDE_LOGIN_NOTIFICATION = "org.rennenix.priv.hide_login_notification";
	
	/**
	 * Set on each onReceive; the asynchronous response handler reads it later when showing the
	 * notification.
	 */
	private Context mContext;
	private ConnectivityManager mConnectivityManager;
	private SipService mService;
	private long ticks;
	
	private int reg_count = 0;
	
	public AccountStatusReceiver(SipService service) {
		super();
		mService = service;
		ticks = 0;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (context == null) 
		{
			return;
		}
		
		intent.getBooleanExtra("from_setting_toggle", false);
		mContext = context;
		String action = intent.getAction();
		Log.v(TAG, "在线检测--receive " + action);
		SipNotifications notificationManager = new SipNotifications(context);
		notificationManager.onServiceCreate();
		SipProfileState acc_info = null;
		acc_info = (SipProfileState) intent.getSerializableExtra("acc_info");
				
		// 1
		if(action.equals(AC_ACCOUNT_HIDE_LOGIN_NOTIFICATION)) {
			notificationManager.cancelRegister();
			return;
		}
		
		// 2 
		if (acc_info != null) {
			boolean online_notifaction = PrivSPUtils.getInstance(mContext).getUseOnlineNotification();
			if (!online_notifaction && acc_info.isValidForCall()) {
				if(!online_notifaction) notificationManager.cancelRegister();
			} else {
				ArrayList<SipProfileState> activeProfilesState = new ArrayList<SipProfileState>();
				activeProfilesState.add(acc_info);		
				notificationManager.notifyRegisteredAccounts(activeProfilesState, false);
			}
		}
		else {
			notificationManager.notifyRegisteredAccounts(null, false);
		}
		
		// 3
		if(action.equals(AC_ACCOUNT_LOGIN_SUCESS)) {
			final SipProfile acc = AccountListUtils.getCurrAccount(context);
			if (acc != null) {
				String user_name = acc.username;
				ContentValues values = null;
				try {
					values = SecureWebService.getInstance().getCallInfo();
				} catch (CryptorException e1) {
					e1.printStackTrace();
				}
				// A CryptorException also leaves values null, so either failure ends handling with
				// no request sent.
				if (values == null) {
					return;
				}
				final String secure_boxPublic = (String) values.get("boxPublic");
				final String secure_nonce = (String) values.get("nonce");
				String secure_serverKey = (String) values.get("serverKey");
				final String secure_param = (String) values.get("param");
				// Three values are set as headers on the shared Client before posting, and the
				// fourth, param, is passed to the post call itself.
				Client.getInstance().addHeaderToASyncClient("box.public", secure_boxPublic);
				Client.getInstance().addHeaderToASyncClient("server.nonce", secure_nonce);
				Client.getInstance().addHeaderToASyncClient("server.key", secure_serverKey);
				String host = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();

				String url = String.format(Client.URL_GET_CALLINFO_V3, host);
				Client.getInstance().postUrlASync(url, secure_param, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						try {
							// Exceptions from showing the notification are caught so that
							// super.onSuccess still runs.
							AccountUtil.showNotification(mContext,content);
						} catch (Exception e) {
							e.printStackTrace();
						}
						super.onSuccess(content);
					}

					@Override
					@Deprecated
					public void onFailure(Throwable error) {
						super.onFailure(error);
						Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
					}
				});
			}
		}
		else 
		{
			Log.v(TAG, "pjsip zfzf_receiver");
			if (action.equals(AC_ACCOUNT_LOGIN_FAILD)) 
			{
				Log.v(TAG, "pjsip zfzf_receiver1");
			} 
			else if(action.equals(AC_ACCOUNT_LOGIN_TIMEOUT)) 
			{
				String fromString = intent.getStringExtra("from");
				Log.v(TAG, "pjsip zfzf_receiver2 fromString:"+fromString);
				// Only timeouts whose "from" extra is one of these three values re-add all
				// accounts; other timeouts, and the failure, unavailable and logout actions, are
				// only logged.
				if(!TextUtils.isEmpty(fromString) && (fromString.equals("switchaccount") 
						|| fromString.equals("accountFirst") || fromString.equals("prefChanged") )) 
				{
					try {
						Log.v(TAG, "pjsip zfzf_receiver2 relogin:"+fromString);
						mService.reAddAllAccounts();
					} catch (SipService.SameThreadException e) {
						e.printStackTrace();
					}
				}
			} 
			else if(action.equals(AC_ACCOUNT_LOGIN_SERVICE_UNAVAILABLE)) 
			{
				Log.v(TAG, "pjsip zfzf_receiver3");
			} 
			else if (action.equals(AC_ACCOUNT_LOGIN_LOGOUT)) 
			{
				Log.v(TAG, "pjsip zfzf_receiver4");
			}
		}
	}
}
