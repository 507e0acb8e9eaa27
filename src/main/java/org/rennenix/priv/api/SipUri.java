package org.rennenix.priv.api;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Parses and builds SIP contact strings such as "Name" &lt;sip:1234@host&gt;, &lt;sip:1234@host&gt;,
 * sip:1234@host or a bare 1234.
 */
public final class SipUri {

	private SipUri() {}

	/**
	 * Characters a SIP user part may hold unescaped: the unreserved marks and the user-unreserved
	 * set of RFC 3261.
	 */
	private static final String USER_ALLOWED_CHARS = "-_.!~*'()&=+$,;?/";

	/**
	 * The parts of one SIP contact. userName is kept decoded; the string forms encode it again.
	 */
	public static class ParsedSipContactInfos {
		public String displayName = "";
		public String userName = "";
		public String domain = "";
		public String scheme = "sip";

		/**
		 * scheme:user@domain, without display name or angle brackets.
		 */
		public String getReadableSipUri() {
			return scheme + ":" + getContactAddress();
		}

		/**
		 * user@domain; only the user when there is no domain, only the domain when there is no
		 * user.
		 */
		public String getContactAddress() {
			if (TextUtils.isEmpty(userName)) {
				return domain;
			}
			if (TextUtils.isEmpty(domain)) {
				return encodeUser(userName);
			}
			return encodeUser(userName) + "@" + domain;
		}

		/**
		 * "displayName" &lt;scheme:user@domain&gt;, or &lt;scheme:user@domain&gt; without a display name.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (!TextUtils.isEmpty(displayName)) {
				sb.append("\"").append(displayName).append("\" ");
			}
			sb.append("<").append(getReadableSipUri()).append(">");
			return sb.toString();
		}
	}

	/**
	 * Splits a contact string into display name, scheme, user and domain. URI parameters after
	 * ';' in the host part are dropped. A string without scheme and '@' is taken as a bare user.
	 * Never returns null; null or empty input gives empty parts.
	 */
	public static ParsedSipContactInfos parseSipContact(String sipContact) {
		ParsedSipContactInfos infos = new ParsedSipContactInfos();
		if (TextUtils.isEmpty(sipContact)) {
			return infos;
		}
		String contact = sipContact.trim();
		String inner = contact;
		int lt = contact.indexOf('<');
		int gt = contact.lastIndexOf('>');
		if (lt >= 0 && gt > lt) {
			String name = contact.substring(0, lt).trim();
			if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			infos.displayName = name;
			inner = contact.substring(lt + 1, gt).trim();
		}

		boolean hasScheme = false;
		int colon = inner.indexOf(':');
		if (colon > 0) {
			String scheme = inner.substring(0, colon);
			if (scheme.equalsIgnoreCase("sip") || scheme.equalsIgnoreCase("sips")) {
				infos.scheme = scheme.toLowerCase();
				inner = inner.substring(colon + 1);
				hasScheme = true;
			}
		}

		int at = inner.lastIndexOf('@');
		if (at >= 0) {
			infos.userName = Uri.decode(inner.substring(0, at));
			infos.domain = stripParams(inner.substring(at + 1));
		} else if (hasScheme && !looksLikeUser(inner)) {
			infos.domain = stripParams(inner);
		} else {
			infos.userName = Uri.decode(stripParams(inner));
		}
		return infos;
	}

	/**
	 * Escapes the characters a SIP user part may not hold as they are.
	 */
	public static String encodeUser(String user) {
		return Uri.encode(user, USER_ALLOWED_CHARS);
	}

	/**
	 * A Uri such as sip:1234, for intents that take a number under a scheme.
	 */
	public static Uri forgeSipUri(String scheme, String contact) {
		return Uri.fromParts(scheme, contact, null);
	}

	private static String stripParams(String part) {
		int semi = part.indexOf(';');
		if (semi >= 0) {
			part = part.substring(0, semi);
		}
		int q = part.indexOf('?');
		if (q >= 0) {
			part = part.substring(0, q);
		}
		return part.trim();
	}

	/**
	 * sip:1234 names a user on no host; sip:host or sip:10.0.0.1:5061 names a host.
	 */
	private static boolean looksLikeUser(String part) {
		String p = stripParams(part);
		return p.length() > 0 && p.matches("\\+?[0-9*#]+");
	}
}
