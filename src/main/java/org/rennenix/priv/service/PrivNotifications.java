/*
 * A lazily created singleton that posts the ongoing-call notification under one fixed id, so each
 * new call state replaces the earlier notification instead of adding another. A single builder is
 * created on first use and reused. Each call updates only its title and tap intent. Posting also
 * sets the secure-call flag, which makes PhoneReceiver end ordinary incoming calls while that flag
 * stays set.
 */
package org.rennenix.priv.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.api.SipCallSession;
import org.rennenix.priv.bean.SimpleSipCall;
import org.rennenix.priv.utils.OldPrivLog;

/**
 * 通知管理者，目前只暴露了通话中的通知
 */
public class PrivNotifications {
	private String TAG = PrivNotifications.class.getSimpleName();;
	// Notification ids are used as unique identifiers when registering and
	// cancelling notifications
	private static final int PRIV_ID_CALL = 200;

	private Context mContext;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder mCallBuilder;

	/**
	 * Volatile is required for the double-checked locking in getInstance, so other threads never
	 * see a partly built instance.
	 */
	private static volatile PrivNotifications privNotifications;

	/**
	 * If MainApplication.getInstance() is null, the caught exception leaves notificationManager
	 * unset and is only logged.
	 */
	private PrivNotifications() {
		try {
			mContext = MainApplication.getInstance();
			notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		} catch (NullPointerException e) {
			OldPrivLog.e(TAG, "MainApplication is null");
			e.printStackTrace();
		}
	}

	/**
	 * The outer check skips locking once the instance exists; the inner check stops two racing
	 * threads from each constructing one.
	 */
	public static PrivNotifications getInstance() {
		if (privNotifications == null) {
			synchronized (PrivNotifications.class) {
				if (privNotifications == null) {
					privNotifications = new PrivNotifications();
				}
			}
		}
		return privNotifications;
	}

	public void showNotifyForCall(SimpleSipCall callInfo, int state) {
		// 暂未实现
	}

	public void showNotifyForCall(SipCallSession callInfo, int state) {
		// Icons, the ongoing flag and the timestamp are set only here. They keep the values from
		// the first call for every later notification.
		if (mCallBuilder == null) {
			mCallBuilder = new NotificationCompat.Builder(mContext);
			mCallBuilder.setSmallIcon(R.drawable.in_calling_top, 0)
					.setLargeIcon(BitmapFactory.decodeResource(
							mContext.getResources(),
							R.drawable.in_calling_pull))
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setDefaults(Notification.DEFAULT_ALL)
					.setWhen(System.currentTimeMillis()).setOngoing(true);
		}
		Intent notificationIntent = SipService.buildCallUiIntent(mContext,
				callInfo);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so tapping
		// opens the UI for the current callInfo.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		// 0 is incoming, 1 confirmed and 2 calling. Any other value keeps whatever title the
		// reused builder had, or none on first use.
		switch (state) {
			case 0:
				mCallBuilder
						.setContentTitle(mContext
								.getText(R.string.call_state_incoming));
				break;
			case 1:
				mCallBuilder
						.setContentTitle(mContext
								.getText(R.string.call_state_confirmed));
				break;
			case 2:
				mCallBuilder.setContentTitle(mContext
						.getText(R.string.call_state_calling));

				break;
		}
		mCallBuilder.setContentIntent(contentIntent);

		Notification notification = mCallBuilder.build();
		// FLAG_NO_CLEAR keeps "clear all" from removing it, on top of setOngoing.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(PRIV_ID_CALL, notification);
		PhoneStatusManager ptm = new PhoneStatusManager(mContext);
		ptm.setSecphoneUse(true);
	}

}
