package org.rennenix.priv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.Log;

/**
 * Asks for the number a call goes to: the target of a transfer, or a new call during a call.
 * Started for a result; gives back the SIP address as Intent.EXTRA_PHONE_NUMBER, the account to
 * call with as "id" (-1 without one) and the "call_id" it was started with (-1 without one).
 */
public class PickupSipUri extends SherlockFragmentActivity implements View.OnClickListener {

	private static final String THIS_FILE = "PickupSipUri";
	private static final String CALL_ID = "call_id";

	private EditText numberView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pickup_sip_uri);
		setTitle(R.string.pickup_sip_uri_title);
		numberView = (EditText) findViewById(R.id.pickup_sip_uri_number);
		findViewById(R.id.pickup_sip_uri_ok).setOnClickListener(this);
		findViewById(R.id.pickup_sip_uri_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pickup_sip_uri_ok) {
			String number = numberView.getText().toString().trim();
			if (TextUtils.isEmpty(number)) {
				Toast.makeText(this, R.string.pickup_sip_uri_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			SipProfile account = AccountListUtils.getCurrAccount(this);
			String callee = number;
			long accountId = -1;
			if (account != null) {
				accountId = account.id;
				callee = account.formatCalleeNumber(number).getReadableSipUri();
			}
			Log.d(THIS_FILE, "Picked " + callee + " with account " + accountId);
			Intent result = new Intent();
			result.putExtra(Intent.EXTRA_PHONE_NUMBER, callee);
			result.putExtra("id", accountId);
			result.putExtra(CALL_ID, getIntent().getIntExtra(CALL_ID, -1));
			setResult(RESULT_OK, result);
			finish();
		} else if (v.getId() == R.id.pickup_sip_uri_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
