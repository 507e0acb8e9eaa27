package org.rennenix.priv.ui.calllog;

import android.net.Uri;

/**
 * What the details screens show of one call, or of several calls with the same number.
 */
public class PhoneCallDetails {
	/** The number as stored in the call log, e.g. &lt;sip:1234@host&gt;. */
	public final CharSequence number;
	/** The number as shown. */
	public final CharSequence formattedNumber;
	/** The types (incoming, outgoing, missed) of the calls, newest first. */
	public final int[] callTypes;
	public final long date;
	/** In seconds. */
	public final long duration;
	/** The SIP account of the call. */
	public final Long accountId;
	public final int statusCode;
	public final String statusText;
	public final CharSequence name;
	public final int numberType;
	public final CharSequence numberLabel;
	/** The address-book entry of the number, or null. */
	public final Uri contactUri;
	public final Uri photoUri;

	public PhoneCallDetails(CharSequence number, CharSequence formattedNumber, int[] callTypes,
			long date, long duration, Long accountId, int statusCode, String statusText,
			CharSequence name, int numberType, CharSequence numberLabel, Uri contactUri,
			Uri photoUri) {
		this.number = number;
		this.formattedNumber = formattedNumber;
		this.callTypes = callTypes;
		this.date = date;
		this.duration = duration;
		this.accountId = accountId;
		this.statusCode = statusCode;
		this.statusText = statusText;
		this.name = name;
		this.numberType = numberType;
		this.numberLabel = numberLabel;
		this.contactUri = contactUri;
		this.photoUri = photoUri;
	}
}
