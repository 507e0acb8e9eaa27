/*
 * Holds process-wide phone state in one lazily created instance: the application context, an
 * adapter mode, a caller-set phone string and a device-connected flag. getSIMID and getTelNumber
 * reach TelephonyManager through the stored context, so setApplicationContext must run before
 * either of them, or mContext is null.
 */
package org.rennenix.priv.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SConfig {

	public static final int CONTACT_MODE = 1;
	public static final int RECORD_MODE = 2;
	/**
	 * Public and mutable; it starts as RECORD_MODE, and CONTACT_MODE is the only other value
	 * defined here.
	 */
	public int adapter_mode = RECORD_MODE;

	private Context mContext;	
	
	private String mPhone; 
	private TelephonyManager telMgr;
	private boolean isDeviceConnected = false;

	/**
	 * The holder class is initialised on the first call, and class initialisation runs once, so
	 * every caller gets the same instance.
	 */
	public static SConfig getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public Context getApplicationContext() {
		return mContext;
	}

	public void setApplicationContext(Context ctx) {
		mContext = ctx;
	}

	/**
	 * 获取设备SIM卡ID
	 * 
	 * @return SIM卡就绪时返回其ID，否则返回null
	 */
	public String getSIMID() {
		String SimId = null;
		telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int SIMREADY = telMgr.SIM_STATE_READY;
		if (this.telMgr.getSimState() == SIMREADY) {
			Log.v("wjy", "sim卡存在" + this.telMgr.getSubscriberId());
			SimId = this.telMgr.getSubscriberId();// SIM卡的号码
		}
		Log.v("wjy", "SIM卡号==" + SimId);
		return SimId;
	}

	/**
	 * 获取手机号码
	 * 
	 * @return 手机号码，超过11位时去掉前3位；无法获取时返回null
	 */
	public String getTelNumber() {
		String telNumber = null;
		telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != telMgr.getLine1Number()) {
			Log.v("seabird", "获取号码" + telMgr.getLine1Number());
			telNumber = telMgr.getLine1Number();
			if (telNumber.length() > 11) {
				// Drops exactly the first 3 characters of any value longer than 11: a 14-character
				// number ends up with 11 characters, but a 12-character one ends up with 9.
				telNumber = telNumber.substring(3);
			}
		}
		Log.v("seabird", "telNumber==" + telNumber);
		return telNumber;
	}

	public void setPhone(String phone) {
		this.mPhone = phone;
	}

	public String getPhone() {
		return this.mPhone;
	}

	public boolean isDeviceConnected() {
		return isDeviceConnected;
	}

	public void setDeviceConnected(boolean isDeviceConnected) {
		this.isDeviceConnected = isDeviceConnected;
	}

	private static class SingletonHolder {
		public static final SConfig INSTANCE = new SConfig();
	}
}
