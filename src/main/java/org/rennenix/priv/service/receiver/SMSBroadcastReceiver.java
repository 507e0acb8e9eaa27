package org.rennenix.priv.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.rennenix.priv.utils.Log;

/**
 * 短信广播接收者：registered by the sign-in screens for SMS_RECEIVED. It joins the parts of the
 * received message and hands the body to its MessageListener, and the verification code in it
 * (the first run of exactly six digits) to its OnReceivedCodeListener.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = SMSBroadcastReceiver.class.getSimpleName();
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/** The servers' verification codes are six digits. */
	private static final Pattern CODE_PATTERN = Pattern.compile("(?<![0-9])([0-9]{6})(?![0-9])");

	private OnReceivedCodeListener mOnReceivedCodeListener;
	private MessageListener mMessageListener;

	public interface OnReceivedCodeListener {
		void onReceivedCode(String code);
	}

	public interface MessageListener {
		void onReceived(String message);
	}

	public SMSBroadcastReceiver() {
	}

	public void setOnReceivedCodeListener(OnReceivedCodeListener listener) {
		this.mOnReceivedCodeListener = listener;
	}

	public void setOnReceivedMessageListener(MessageListener listener) {
		this.mMessageListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION.equals(intent.getAction())) {
			return;
		}
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null) {
			return;
		}
		// A long text arrives in several parts, in order.
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			if (message != null && message.getMessageBody() != null) {
				body.append(message.getMessageBody());
			}
		}
		String content = body.toString();
		Log.v(TAG, "SMS received, " + content.length() + " characters");
		if (mMessageListener != null) {
			mMessageListener.onReceived(content);
		}
		if (mOnReceivedCodeListener != null) {
			Matcher m = CODE_PATTERN.matcher(content);
			if (m.find()) {
				mOnReceivedCodeListener.onReceivedCode(m.group(1));
			}
		}
	}
}
