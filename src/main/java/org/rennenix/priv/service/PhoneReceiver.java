/*
 * Tracks the phone's call state and rejects ordinary incoming calls while a secure call is marked
 * as active. It reads that secure-call flag through PhoneStatusManager. When the phone rings and
 * the flag is set, it ends the call through the telephony binder fetched by reflection, then
 * records the caller number and bumps a static counter. Any broadcast other than an outgoing call
 * or a state change shows one missed-call notification and resets the counter, but only once the
 * flag is clear.
 */
package org.rennenix.priv.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

import org.rennenix.priv.utils.Log;

/**
 * 描述：监听手机通话状态和未接来电，安全通话进行中时挂断普通来电并提示未接来电。
 */
public class PhoneReceiver extends BroadcastReceiver {

    private static final String TAG = PhoneReceiver.class.getName();
    private PhoneStatusManager psm;
    /**
     * Static, so the count is shared across receiver instances and survives between broadcasts.
     */
    private static int miss_phone_count = 0;
    /**
     * Holds only the most recent ended caller, so it is shown only when exactly one call was
     * missed.
     */
    private static String phoneNr;
    private SipNotifications notifications;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;
        Log.v("secphoneuse", "onReceive : " + intent.getAction());
        // A fresh manager is made per broadcast; the secure-call flag it reads is persisted in
        // PrivSPUtils, so nothing is lost between instances.
        psm = new PhoneStatusManager(context);
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            Log.i(TAG, "call OUT");
            psm.setPhoneUse(true);
        } else if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The state is read live from TelephonyManager rather than from the intent's extras.
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.v("sipphoneuse", "CALL_STATE_RINGING");
                    if (psm.isSecphoneUse()) {
                        // 安全通话进行中，通过隐藏接口挂断来电
                        try {
                            // ServiceManager.getService is reached by reflection. Any failure on
                            // this path lands in the catch below: the call keeps ringing and is
                            // not counted.
                            Method method = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
                            IBinder binder = (IBinder) method.invoke(null, new Object[]{Context.TELEPHONY_SERVICE});
                            ITelephony telephony = ITelephony.Stub.asInterface(binder);
                            telephony.endCall();
                            // The number and count are updated only after endCall returns, so they
                            // reflect calls that were actually ended.
                            phoneNr = intent.getExtras().getString("incoming_number");
                            miss_phone_count++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        psm.setPhoneUse(true);
                    }
                    Log.i(TAG, "Phone RINGING");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    psm.setPhoneUse(true);
                    Log.i(TAG, "Phone ACCEPT");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    psm.setPhoneUse(false);
                    Log.i(TAG, "Phone IDLE");
                    break;
            }
        } else {
            Log.v(TAG, "miss " + miss_phone_count + " phone");
            // Example: two calls ended during a secure call leave the count at 2. The next
            // matching broadcast after the flag clears shows a notification for 2 with no number,
            // and the count returns to 0.
            if (miss_phone_count != 0 && !psm.isSecphoneUse()) {
                if (notifications == null)
                    notifications = new SipNotifications(context);
                if (miss_phone_count == 1) {
                    notifications.showNotificationForMissedPhoneCall(miss_phone_count, phoneNr);
                } else {
                    notifications.showNotificationForMissedPhoneCall(miss_phone_count, null);
                }
                miss_phone_count = 0;
            }


        }

    }

}
