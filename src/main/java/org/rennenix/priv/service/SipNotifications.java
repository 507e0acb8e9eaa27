/*
 * Builds and posts the app's status bar notifications through one NotificationManager, with one
 * fixed id per kind. Posting a kind again therefore replaces its last notification, and each
 * cancel method removes it. Every notification is made by builder, which on Android 8 and later
 * first makes sure its channel exists; the status, call and message channels carry different
 * importances. A tap opens the app's launch screen, the call screen, the platform call log or the
 * system message screen, through a PendingIntent made by activityIntent.
 */
package org.rennenix.priv.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;

import java.util.ArrayList;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipProfileState;
import org.rennenix.priv.api.SipUri;
import org.rennenix.priv.bean.SimpleSipCall;
import org.rennenix.priv.ui.SystemMsgActivity;
import org.rennenix.priv.ui.incall.InCallActivity;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.widgets.RegistrationNotification;

/**
 * The app's status bar notifications: registration state, calls, missed calls, voice and system
 * messages.
 */
public class SipNotifications {

	private static final String THIS_FILE = "SipNotifications";

	// The call notification shares its id with PrivNotifications, so cancelCalls clears both
	public static final int REGISTER_NOTIF_ID = 1;
	public static final int CALL_NOTIF_ID = 200;
	/**
	 * Both missed-call methods post under this id, so a single-call notification and a count
	 * replace each other.
	 */
	public static final int CALLLOG_NOTIF_ID = 3;
	/**
	 * Kept apart from CALLLOG_NOTIF_ID, so phone network and SIP missed calls show side by side.
	 */
	public static final int PHONE_CALLLOG_NOTIF_ID = 4;
	public static final int VOICE_MSG_NOTIF_ID = 5;
	public static final int SYS_MSG_NOTIF_ID = 6;

	private static final String CHANNEL_STATUS = "priv_status";
	private static final String CHANNEL_CALLS = "priv_calls";
	private static final String CHANNEL_MESSAGES = "priv_messages";

	private final Context context;
	private final NotificationManager notificationManager;

	public SipNotifications(Context aContext) {
		context = aContext;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Creates the notification channels (Android 8 and later) before anything is posted.
	 */
	public void onServiceCreate() {
		// Below Android 8 there are no channels, and builder posts without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The system keeps a channel's importance as it was first created, so changing an
			// importance here does not reach devices where the channel already exists.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_STATUS, "在线状态",
					NotificationManager.IMPORTANCE_LOW));
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_CALLS, "通话",
					NotificationManager.IMPORTANCE_HIGH));
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGES, "消息",
					NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	@SuppressWarnings("deprecation")
	private Notification.Builder builder(String channel) {
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists changes only its name and description.
			// Repeating it before each post therefore covers callers that never called
			// onServiceCreate.
			onServiceCreate();
			b = new Notification.Builder(context, channel);
		} else {
			b = new Notification.Builder(context);
		}
		// Every post carries the current time unless the caller sets its own, as the single missed
		// call does.
		return b.setWhen(System.currentTimeMillis());
	}

	private PendingIntent activityIntent(Intent intent) {
		// Request code 0 with FLAG_UPDATE_CURRENT means intents that compare equal share one
		// PendingIntent, and the newest extras replace the older ones, e.g. the call and mode of
		// showNotificationForCall. Android 12 and later require a mutability flag.
		return PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The app's start screen, which goes on to the main screen when logged in.
	 */
	private Intent homeIntent() {
		// This is null when the package has no launcher activity; the ACTION_MAIN fallback stays
		// inside this package.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setPackage(context.getPackageName());
		}
		// Starting an activity from a notification, outside any task of the app, needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	// ---- registration

	/**
	 * Shows the registration state of the accounts; null shows the app as offline. With
	 * showNumbers the accounts' numbers go into the ticker text.
	 */
	public void notifyRegisteredAccounts(ArrayList<SipProfileState> activeAccountsInfos, boolean showNumbers) {
		// The custom view is filled afresh for each post, so accounts from an earlier post do not
		// linger.
		RegistrationNotification contentView = new RegistrationNotification(context);
		contentView.clearRegistrations();
		contentView.addAccountInfos(context, activeAccountsInfos);

		boolean online = false;
		StringBuilder ticker = new StringBuilder();
		if (activeAccountsInfos != null) {
			for (SipProfileState state : activeAccountsInfos) {
				// One account that can take calls is enough to show the app as online.
				online |= state.isValidForCall();
				if (showNumbers) {
					ticker.append(ticker.length() > 0 ? ", " : "").append(state.getDisplayName());
				}
			}
		}
		// Example: accounts shown as A and B, one of them valid, with showNumbers give the online
		// prefix followed by "A, B". Without showNumbers, the trailing space of the prefix is
		// trimmed away below.
		ticker.insert(0, online ? "密讯电话(在线) " : "密讯电话(下线) ");

		Notification.Builder b = builder(CHANNEL_STATUS)
				.setSmallIcon(online ? R.drawable.ic_logo_enable : R.drawable.ic_logo_disable)
				.setTicker(ticker.toString().trim())
				.setContentTitle(online ? "密讯电话(在线)" : "密讯电话(下线)")
				.setContent(contentView)
				.setOngoing(true)
				.setContentIntent(activityIntent(homeIntent()));
		Notification notification = b.build();
		// Together with setOngoing, this keeps the user from clearing it; only cancelRegister or
		// cancelLogin removes it.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(REGISTER_NOTIF_ID, notification);
	}

	public void cancelRegister() {
		notificationManager.cancel(REGISTER_NOTIF_ID);
	}

	/**
	 * Clears the login state left from an earlier run.
	 */
	public void cancelLogin() {
		cancelRegister();
	}

	// ---- calls

	/**
	 * The ongoing notification of a voice message being presented (mode 4) or recorded (mode 5);
	 * tapping it goes back to the call screen.
	 */
	public void showNotificationForCall(SimpleSipCall call, int mode) {
		Intent intent = new Intent(SipService.ACTION_INCALL);
		// Keeps the in-call action inside this app.
		intent.setPackage(context.getPackageName());
		// SINGLE_TOP hands the intent to a call screen already on top instead of opening a second
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("simpleSipCall", call);
		intent.putExtra("mode", mode);
		// Falls back to the number when the call has no name.
		String who = TextUtils.isEmpty(call.callName) ? call.callNumber : call.callName;
		Notification notification = builder(CHANNEL_CALLS)
				.setSmallIcon(R.drawable.in_calling_top)
				.setContentTitle(mode == InCallActivity.MODE_RECORDING_VOICE_FILE ? "留言给 " + who : "来自 " + who + " 的留言")
				.setContentText(call.callNumber)
				.setOngoing(true)
				.setContentIntent(activityIntent(intent))
				.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(CALL_NOTIF_ID, notification);
	}

	public void cancelCalls() {
		notificationManager.cancel(CALL_NOTIF_ID);
	}

	/**
	 * After a crash no call survives: the call notifications and the registration state go.
	 */
	public void cancelCallsWhenCrash() {
		cancelCalls();
		cancelRegister();
	}

	// ---- missed calls

	public void showNotificationForMissedCall(int count) {
		// setNumber shows the count on the badge, and auto cancel clears the notification once it
		// is tapped.
		Notification notification = builder(CHANNEL_CALLS)
				.setSmallIcon(android.R.drawable.stat_notify_missed_call)
				.setContentTitle("未接来电")
				.setContentText(count + " 个未接来电")
				.setNumber(count)
				.setAutoCancel(true)
				.setContentIntent(activityIntent(homeIntent()))
				.build();
		notificationManager.notify(CALLLOG_NOTIF_ID, notification);
	}

	/**
	 * One missed call, from a call-log row (number as &lt;sip:user@host&gt;, date).
	 */
	public void showNotificationForMissedCall(ContentValues callLog) {
		// The number column holds a SIP contact, so only its user part is shown.
		String number = SipUri.parseSipContact(callLog.getAsString(CallLog.Calls.NUMBER)).userName;
		String name = callLog.getAsString(CallLog.Calls.CACHED_NAME);
		// A row without a date is stamped with the current time below.
		Long date = callLog.getAsLong(CallLog.Calls.DATE);
		Notification notification = builder(CHANNEL_CALLS)
				.setSmallIcon(android.R.drawable.stat_notify_missed_call)
				.setContentTitle("未接来电")
				.setContentText(TextUtils.isEmpty(name) ? number : name + " " + number)
				.setWhen(date != null ? date : System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(activityIntent(homeIntent()))
				.build();
		notificationManager.notify(CALLLOG_NOTIF_ID, notification);
	}

	public void cancelMissedCalls() {
		notificationManager.cancel(CALLLOG_NOTIF_ID);
	}

	/**
	 * Phone network calls refused during a secure call; number only when there was one call.
	 */
	public void showNotificationForMissedPhoneCall(int count, String number) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// ACTION_VIEW on the platform call log's type opens the phone's own call log, not this
		// app's.
		intent.setType(CallLog.Calls.CONTENT_TYPE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The number is shown whenever it is given, since it is only passed for a single call.
		String text = number != null ? "通话中未接来电 " + number : "通话中有 " + count + " 个未接来电";
		Notification notification = builder(CHANNEL_CALLS)
				.setSmallIcon(android.R.drawable.stat_notify_missed_call)
				.setContentTitle("未接来电")
				.setContentText(text)
				.setNumber(count)
				.setAutoCancel(true)
				.setContentIntent(activityIntent(intent))
				.build();
		notificationManager.notify(PHONE_CALLLOG_NOTIF_ID, notification);
		Log.d(THIS_FILE, "Missed phone calls: " + count);
	}

	// ---- messages

	public void showNotificationForVoiceMsg(int count) {
		// Shares the message channel with system messages, but not their id.
		Notification notification = builder(CHANNEL_MESSAGES)
				.setSmallIcon(R.drawable.ic_logo_enable)
				.setContentTitle("语音留言")
				.setContentText(count + " 条新留言")
				.setNumber(count)
				.setAutoCancel(true)
				.setContentIntent(activityIntent(homeIntent()))
				.build();
		notificationManager.notify(VOICE_MSG_NOTIF_ID, notification);
	}

	public void cancelVoiceMsg() {
		notificationManager.cancel(VOICE_MSG_NOTIF_ID);
	}

	public void showNotificationForSysMsg(int count) {
		// Opens the system message list directly instead of the launch screen.
		Intent intent = new Intent(context, SystemMsgActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = builder(CHANNEL_MESSAGES)
				.setSmallIcon(R.drawable.ic_logo_enable)
				.setContentTitle("系统消息")
				.setContentText(count + " 条新消息")
				.setNumber(count)
				.setAutoCancel(true)
				.setContentIntent(activityIntent(intent))
				.build();
		notificationManager.notify(SYS_MSG_NOTIF_ID, notification);
	}
}
