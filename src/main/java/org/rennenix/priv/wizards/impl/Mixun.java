/*
 * Account wizard for a SIP account with only username and password fields. fillLayout must run
 * first, because bindFields looks up the preferences the other methods use. A change listener
 * tracks whether the password text was edited, and canSave uses that flag to check the fields.
 * buildAccount writes the fixed server, TLS and SRTP settings. It replaces the stored secret only
 * when the password was changed.
 */
package org.rennenix.priv.wizards.impl;

import android.preference.EditTextPreference;
import android.preference.Preference;

import java.util.HashMap;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipUri;
import org.rennenix.priv.utils.IpUtil;
import org.rennenix.priv.utils.MixunCodec;
import org.rennenix.priv.utils.OldPrivLog;

public class Mixun extends BaseImplementation {
	
	protected final static String THIS_FILE = Mixun.class.getName();

	/**
	 * Maps field keys to summary resources for getDefaultFieldSummary; any other key yields an
	 * empty summary.
	 */
	private static HashMap<String, Integer> SUMMARIES = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -5743705263738203615L;
	{	
		put("username", R.string.w_basic_username_desc);
		put("password", R.string.w_basic_password_desc);
	}};
	
	private EditTextPreference accountUserName;
	private EditTextPreference accountPassword;
	
	/**
	 * Stays false if the password is never edited, so buildAccount keeps the existing data value.
	 */
	private boolean isChangePwd = false;
	
	/**
	 * Username stored in the profile when the form was filled; canSave compares it with the edited
	 * username.
	 */
	private String originalUserName = null;
	
	private void bindFields() {

		accountUserName = (EditTextPreference) findPreference("username");
		accountPassword= (EditTextPreference) findPreference("password");
		accountPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,Object newValue) {
				
				String oldText = ((EditTextPreference) preference).getText();
				String nweText = newValue.toString();
				
				oldText = oldText == null?"":oldText;
				nweText = nweText == null?"":nweText;
				// Compares with the shown text, which may be the fixed text set in fillLayout, so
				// re-entering that same text counts as unchanged.
				if(!oldText.equals(nweText)){
					isChangePwd = true;
				}else{
					isChangePwd = false;
				}
				
				// Always accepts, letting the preference store the new value.
				return true;
			}
		});
	}
	
	@Override
	public void fillLayout(final SipProfile account) {
		bindFields();
		// The shown username comes from parsing acc_id, but originalUserName comes from
		// account.username.
		SipUri.ParsedSipContactInfos parsedInfo =  SipUri.parseSipContact(account.acc_id);
		accountUserName.setText(parsedInfo.userName);	
		originalUserName = account.username;
		// Blank data leaves the field empty so canSave rejects it; otherwise a fixed non-empty
		// text is shown, since data holds only a hash.
		if(account.data == null || account.data.trim().equals("")){
			accountPassword.setText(null);
		}else{
			accountPassword.setText("123456");
		}
	}

	@Override
	public void updateDescriptions() {
		setStringFieldSummary("username");
		setPasswordFieldSummary("password");
	}

	@Override
	public String getDefaultFieldSummary(String fieldName) {
		Integer res = SUMMARIES.get(fieldName);
		if (res != null) {
			return parent.getString(res);
		} else {
			return "";
		}
	}

	@Override
	public boolean canSave() {
		boolean isValide = true;
		// Fails when the password is empty, or when the username was edited but the password was
		// not (for example u1 renamed to u2), because the hash depends on the username.
		isValide &= checkField(accountPassword, isEmpty(accountPassword) || (!isChangePwd && originalUserName != null && !originalUserName.equals(getText(accountUserName).trim())));
		isValide &= checkField(accountUserName, isEmpty(accountUserName));
		return isValide;
	}

	@Override
	public SipProfile buildAccount(SipProfile account) {
		OldPrivLog.v(THIS_FILE,"begin of save ....");
		account.display_name = accountUserName.getText().trim();
		account.acc_id = "<sip:"+SipUri.encodeUser(accountUserName.getText().trim()) + "@" + SipManager.SIP_SERVER_IP+">";

		String regUri = "sip:" + SipManager.SIP_SERVER_IP;
		account.reg_uri = regUri;
		account.proxies = new String[] { regUri };
		account.realm = "*";
		account.username = getText(accountUserName).trim();
		OldPrivLog.v(THIS_FILE,"ip = "+ IpUtil.getLocalIpAddressV4());

		if (isChangePwd) {
			OldPrivLog.v(THIS_FILE,"isChangePwd = "+isChangePwd);
			// Hashes the password, appends the username and hashes again, so the secret is tied to
			// the username.
			account.data = MixunCodec.toSHAString64(MixunCodec.toSHAString64(getText(accountPassword),null)+ account.username, null);
		}
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport=SipProfile.TRANSPORT_TLS;
		account.default_uri_scheme = "sips";
		// Overrides the proxy list set above with the VPN address on port 5061, the usual SIP over
		// TLS port.
		account.proxies = new String[] { "sip:" + SipManager.VPN_IP + ":5061" };
		account.use_srtp=2;
		account.realm = "*";
		return account;
	}

	@Override
	public int getBasePreferenceResource() {
		return R.xml.w_mixun_preferences;
	}
	
	@Override
	public boolean needRestart() {
		// Reports that saving this account requires a restart.
		return true;
	}

}
