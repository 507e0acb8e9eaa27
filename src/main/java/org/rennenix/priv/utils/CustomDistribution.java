package org.rennenix.priv.utils;

import android.content.Context;

/**
 * What this build offers. SRTP (with TLS signalling) is always on; the inner-test update channel
 * and the debug UI are switched at run time and kept in PrivSPUtils.
 */
public class CustomDistribution {

	public static boolean supportSRTP() {
		return true;
	}

	public static boolean isSupportInnerTest(Context context) {
		return PrivSPUtils.getInstance(context).getSupportInnerTest();
	}

	public static boolean isSupportDebugUI(Context context) {
		return PrivSPUtils.getInstance(context).getSupportDebugUI();
	}

	public static void setSupportDebugUI(Context context, boolean support) {
		PrivSPUtils.getInstance(context).setSupportDebugUi(support);
	}
}
