package org.rennenix.priv.wizards.impl;

import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import org.rennenix.priv.api.SipProfile;

/**
 * Base of the account wizards. A wizard works on the preference screen of its parent activity
 * (set with setParent), fills the fields from an account, keeps the field summaries up to date,
 * checks the fields and builds the account from them.
 */
public abstract class BaseImplementation {

	protected PreferenceActivity parent;

	public void setParent(PreferenceActivity parent) {
		this.parent = parent;
	}

	/** Puts the account's values into the fields. */
	public abstract void fillLayout(SipProfile account);

	/** Refreshes the field summaries. */
	public abstract void updateDescriptions();

	/** The summary a field shows while it is empty. */
	public abstract String getDefaultFieldSummary(String fieldName);

	/** True when every field holds a usable value. */
	public abstract boolean canSave();

	/** Writes the fields into account and returns it. */
	public abstract SipProfile buildAccount(SipProfile account);

	/** The XML preference screen of this wizard. */
	public abstract int getBasePreferenceResource();

	/** True when the SIP stack must restart after the account is saved. */
	public abstract boolean needRestart();

	@SuppressWarnings("deprecation")
	protected Preference findPreference(String key) {
		return parent.findPreference(key);
	}

	/** Shows the field's text as its summary, or the default summary when it is empty. */
	protected void setStringFieldSummary(String fieldName) {
		EditTextPreference pref = (EditTextPreference) findPreference(fieldName);
		if (pref == null) {
			return;
		}
		String text = getText(pref);
		if (TextUtils.isEmpty(text)) {
			pref.setSummary(getDefaultFieldSummary(fieldName));
		} else {
			pref.setSummary(text);
		}
	}

	/** Shows one '*' per character of the password, or the default summary when it is empty. */
	protected void setPasswordFieldSummary(String fieldName) {
		EditTextPreference pref = (EditTextPreference) findPreference(fieldName);
		if (pref == null) {
			return;
		}
		String text = getText(pref);
		if (TextUtils.isEmpty(text)) {
			pref.setSummary(getDefaultFieldSummary(fieldName));
		} else {
			pref.setSummary(text.replaceAll(".", "*"));
		}
	}

	/**
	 * Returns false, and shows the field's default summary in red, when isEmpty is true; otherwise
	 * returns true.
	 */
	protected boolean checkField(Preference field, boolean isEmpty) {
		if (isEmpty) {
			SpannableString summary = new SpannableString(getDefaultFieldSummary(field.getKey()));
			summary.setSpan(new ForegroundColorSpan(Color.RED), 0, summary.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			field.setSummary(summary);
			return false;
		}
		return true;
	}

	/** True when the field's text is empty or only spaces. */
	protected boolean isEmpty(EditTextPreference edt) {
		return getText(edt).trim().length() == 0;
	}

	/** The field's text, "" when it has none. */
	protected String getText(EditTextPreference edt) {
		String text = edt.getText();
		return text == null ? "" : text;
	}
}
