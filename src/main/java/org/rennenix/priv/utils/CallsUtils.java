/*
 * Turns a call session's invite state into the localized label shown to the user, looked up in the
 * app's string resources.
 */
package org.rennenix.priv.utils;

import android.content.Context;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipCallSession;

public class CallsUtils {

	/** Readable name of a call's invite state; an unknown state gives its number. */
	public static String getStringCallState(SipCallSession session, Context context) {
		// The state is read once into a local so the default branch can print that same value.
		int state = session.getCallState();
		switch (state) {
			case SipCallSession.STATE_NULL:
				return context.getString(R.string.call_state_null);
			case SipCallSession.STATE_CALLING:
				return context.getString(R.string.call_state_calling);
			case SipCallSession.STATE_INCOMING:
				return context.getString(R.string.call_state_incoming);
			case SipCallSession.STATE_EARLY:
				return context.getString(R.string.call_state_early);
			case SipCallSession.STATE_CONNECTING:
				return context.getString(R.string.call_state_connecting);
			case SipCallSession.STATE_CONFIRMED:
				return context.getString(R.string.call_state_confirmed);
			case SipCallSession.STATE_DISCONNECTED:
				return context.getString(R.string.call_state_disconnected);
			// A state that none of the seven cases covers returns its raw number as text, so the
			// method never returns null and never throws for it.
			default:
				return String.valueOf(state);
		}
	}
}
