package org.rennenix.priv.api;

import android.net.Uri;

/**
 * Call log URIs of the org.rennenix.priv.db provider and the default SIP server.
 */
public final class SipManager {

	private SipManager() {}

	public static final String AUTHORITY = "org.rennenix.priv.db";

	public static final String CALLLOGS_TABLE_NAME = "calllogs";

	/**
	 * Rows have the columns _id, name, number (as &lt;sip:user@host&gt;), pinyin, type, numberlabel,
	 * numbertype, duration, date, new, account_id, phone_number, status_code, status_text.
	 */
	public static final Uri CALLLOG_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ CALLLOGS_TABLE_NAME);

	/**
	 * The trailing slash lets callers append a row id.
	 */
	public static final Uri CALLLOG_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/"
			+ CALLLOGS_TABLE_NAME + "/");

	/**
	 * The SIP server used when no server address is stored. A run points it elsewhere with the
	 * system property org.rennenix.priv.sip_server_ip.
	 */
	public static final String SIP_SERVER_IP = System.getProperty("org.rennenix.priv.sip_server_ip",
			"sip.vendor.example");

	/**
	 * The company's VPN address: the wizard account's proxy, and the host of the numbers in the
	 * call log (<sip:N@host>). A run points it elsewhere with the system property
	 * org.rennenix.priv.vpn_ip.
	 */
	public static final String VPN_IP = System.getProperty("org.rennenix.priv.vpn_ip", "10.8.0.1");
}
