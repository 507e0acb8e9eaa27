/*
 * Gives the device brand from Build.BRAND in lower case, for comparison with the brand constants.
 */
package org.rennenix.priv.utils;

import android.os.Build;

public class DeviceUtils {

	public final static String ONEPLUS = "oneplus";
	public final static String QIKU = "qiku";

	public static String getDeviceBrandToLowerCase() {
		String phoneName = Build.BRAND;
		return phoneName.toLowerCase();
	}
}
