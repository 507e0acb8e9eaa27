/*
 * Reports two states. The device's own call state is read live from TelephonyManager. The
 * secure-call flag is stored through PrivSPUtils, so every instance and component sees the same
 * value. setPhoneUse keeps nothing.
 */
package org.rennenix.priv.service;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;

/**
 * 描述：返回安全通话状态和手机通话状态
 */
public class PhoneStatusManager {

    Context mContext;

    public PhoneStatusManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * RINGING and OFFHOOK count as in use; IDLE and any other value count as not.
     */
    public boolean isPhoneUse() {

        boolean isPhoneuse;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getCallState()) {
            case TelephonyManager.CALL_STATE_IDLE:
                isPhoneuse = false;
                Log.e("pjsip", "isPhoneUse()...false");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                isPhoneuse = true;
                Log.e("pjsip", "isPhoneUse()...true");
                break;
            default:
                isPhoneuse = false;
                break;
        }

        return isPhoneuse;
    }

    /**
     * The logged value and the returned value come from two separate reads of the stored flag.
     */
    public boolean isSecphoneUse() {
        boolean isPhoneuse = PrivSPUtils.getInstance(mContext).getIsSecphoneUse();
        Log.v("secphoneuse", "getSecphoneUse: " + isPhoneuse);
        return PrivSPUtils.getInstance(mContext).getIsSecphoneUse();
    }

    public void setPhoneUse(boolean isPhoneUse) {
        // 手机通话状态不做保存
    }

    /**
     * PrivNotifications sets this to true when it posts a call notification; PhoneReceiver reads
     * it to decide whether to end incoming calls.
     */
    public void setSecphoneUse(boolean isSecphoneUse) {
        Log.v("secphoneuse", "setSecphoneUse: " + isSecphoneUse);
        PrivSPUtils.getInstance(mContext).setIsSecphoneUse(isSecphoneUse);
    }

}
