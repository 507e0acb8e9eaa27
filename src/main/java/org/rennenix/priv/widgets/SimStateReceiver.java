/*
 * Listens for SIM state change broadcasts and records whether the SIM is usable. It reads the
 * current state from TelephonyManager rather than from the intent and logs it. READY marks the SIM
 * valid, while ABSENT marks it invalid and notifies the registered callback. The other states are
 * only logged and leave the recorded value unchanged. The callback is static, so a single listener
 * set through setOnSimStateChange serves every receiver instance.
 */
package org.rennenix.priv.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.rennenix.priv.utils.OldPrivLog;

/**
 * @Description: 监听SIM卡状态变更
 */
@Deprecated
public class SimStateReceiver extends BroadcastReceiver {

	private static final String ACTION_SIM_STATE_CHANGED="android.intent.action.SIM_STATE_CHANGED";
	public static final int SIM_VALID = 0;
	public static final int SIM_INVALID = 1;
	/**
	 * Starts invalid and only becomes valid after a READY broadcast; locked, PIN, PUK and unknown
	 * states keep whatever was last recorded.
	 */
	private int simState = SIM_INVALID;
	private String TAG = SimStateReceiver.class.getSimpleName();


	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("sim state changed");
		if(intent.getAction().equals(ACTION_SIM_STATE_CHANGED)){
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			int state = tm.getSimState();

			switch (state) {
			case TelephonyManager.SIM_STATE_ABSENT:
				OldPrivLog.v(TAG, "SIM_STATE_ABSENT");
				simState = SIM_INVALID;
				// The listener is optional, so an ABSENT event with nothing registered only
				// updates the field.
				if (mSimStateChange != null) {
					mSimStateChange.onSimStateChange();
				}
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				OldPrivLog.v(TAG, "SIM_STATE_NETWORK_LOCKED");
				break;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				OldPrivLog.v(TAG, "SIM_STATE_PIN_REQUIRED");
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				OldPrivLog.v(TAG, "SIM_STATE_PUK_REQUIRED");
				break;
			case TelephonyManager.SIM_STATE_READY:
				simState = SIM_VALID;
				OldPrivLog.v(TAG, "SIM_STATE_READY");
				break;

			case TelephonyManager.SIM_STATE_UNKNOWN:
				OldPrivLog.v(TAG, "SIM_STATE_UNKNOWN");
				break;

			default:
				break;
			}

		}
	}

	public interface OnSimStateChange {
		void onSimStateChange();
	}

	/**
	 * Static, so setting it replaces any earlier listener for all instances.
	 */
	private static OnSimStateChange mSimStateChange;

	public int getSimState() {
		return simState;
	}

	public static void setOnSimStateChange(OnSimStateChange change) {
		mSimStateChange = change;
	}
}
