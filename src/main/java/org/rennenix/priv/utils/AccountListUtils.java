package org.rennenix.priv.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipProfileState;
import org.rennenix.priv.db.DBProvider;

/**
 * Looks up the stored SIP accounts and their registration state.
 */
public class AccountListUtils {

	/**
	 * The account in use: the one whose id PrivSPUtils keeps for the current server, otherwise
	 * the first active account, otherwise the first account. null when no account is stored.
	 */
	public static SipProfile getCurrAccount(Context ctx) {
		long storedId = PrivSPUtils.getInstance(ctx).getAccountId(SipProfile.INVALID_ID);
		SipProfile account = isAccountExit(ctx, storedId);
		if (account != null) {
			return account;
		}
		Cursor c = ctx.getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION,
				null, null, SipProfile.FIELD_ACTIVE + " DESC, " + SipProfile.FIELD_ID + " ASC");
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					account = new SipProfile(c);
				}
			} finally {
				c.close();
			}
		}
		return account;
	}

	/**
	 * The account stored under accountId, or null when there is none.
	 */
	public static SipProfile isAccountExit(Context ctx, long accountId) {
		if (accountId == SipProfile.INVALID_ID) {
			return null;
		}
		SipProfile account = null;
		Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accountId),
				DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					account = new SipProfile(c);
				}
			} finally {
				c.close();
			}
		}
		return account;
	}

	/**
	 * The registration state the SIP service last reported for accountId, or null when it has
	 * reported none since the process started.
	 */
	public static SipProfileState getSipProfileState(Context ctx, long accountId) {
		SipProfileState state = null;
		Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(SipProfile.ACCOUNT_STATUS_ID_URI_BASE, accountId),
				null, null, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					state = new SipProfileState(c);
				}
			} finally {
				c.close();
			}
		}
		return state;
	}
}
