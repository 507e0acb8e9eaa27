package org.rennenix.priv.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A call that no SIP account places (negative account id) is handed to a call handler of this
 * app: a receiver of ACTION_HANDLE_CALL, asked by ordered broadcast with the account id and the
 * number. The handler answers in its result extras with the PendingIntent that places the call
 * and, optionally, the number the SIP service must not catch when that intent dials it.
 */
public class CallHandlerPlugin {

	private static final String TAG = CallHandlerPlugin.class.getSimpleName();

	private static final String ACTION_HANDLE_CALL = "org.rennenix.priv.phone.action.HANDLE_CALL";
	private static final String EXTRA_ACCOUNT_ID = "account_id";
	private static final String EXTRA_CALL_INTENT = Intent.EXTRA_REMOTE_INTENT_TOKEN;
	private static final String EXTRA_NEXT_EXCLUDE = "next_exclude_number";

	public interface OnLoadListener {
		void onLoad(CallHandlerPlugin ch);
	}

	private final Context mContext;
	private PendingIntent mPendingIntent;
	private String mNextExclude;

	public CallHandlerPlugin(Context context) {
		mContext = context;
	}

	/**
	 * Asks the handlers; the listener is called once a handler gave the intent that places the
	 * call, and not at all when none did.
	 */
	public void loadFrom(Long accountId, String number, final OnLoadListener l) {
		Intent it = new Intent(ACTION_HANDLE_CALL);
		it.setPackage(mContext.getPackageName());
		it.putExtra(EXTRA_ACCOUNT_ID, accountId.longValue());
		it.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		mContext.sendOrderedBroadcast(it, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle result = getResultExtras(true);
				mPendingIntent = result.getParcelable(EXTRA_CALL_INTENT);
				mNextExclude = result.getString(EXTRA_NEXT_EXCLUDE);
				if (mPendingIntent != null) {
					l.onLoad(CallHandlerPlugin.this);
				} else {
					Log.w(TAG, "no call handler for account " + intent.getLongExtra(EXTRA_ACCOUNT_ID, -1L));
				}
			}
		}, null, Activity.RESULT_OK, null, null);
	}

	/**
	 * The number the SIP service must let through for the handler's own call, or null.
	 */
	public String getNextExcludeTelNumber() {
		return mNextExclude;
	}

	public PendingIntent getIntent() {
		return mPendingIntent;
	}
}
