/*
 * Offers two registration choices, by phone number or by MiXun number, and opens
 * PhoneRegisterActivity or MiXunRegisterActivity for the one clicked. It then finishes itself so
 * that back does not return here.
 */
package org.rennenix.priv.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.rennenix.priv.R;
import org.rennenix.priv.utils.Log;

public class SelLoginModeActivity extends SherlockFragmentActivity implements View.OnClickListener{

	private static final String TAG = SelLoginModeActivity.class.getSimpleName();

	//使用手机号码注册
	private TextView phoneNumberLogin;
	//使用米寻号码注册
	private TextView mixunNumberLogin;

	/**
	 * REGISTER_TYPE names the key, and PHONE_REGISTER is the same string RegisterActivity stores
	 * through setRegisterType.
	 */
	public final static String REGISTER_TYPE = "register_type";
	public final static String PHONE_REGISTER = "phone_register";
	public final static String MIXUN_REGISTER = "mixun_register";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_login_mode_page);

		Log.v(TAG, "onCreate" + TAG);

		initView();
	}


	private void initView() {
		phoneNumberLogin = (TextView) this.findViewById(R.id.phone_number_login);
		mixunNumberLogin = (TextView) this.findViewById(R.id.mixun_number_login);
		
		phoneNumberLogin.setOnClickListener(this);
		mixunNumberLogin.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy" + TAG);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.phone_number_login:
			goPhoneNumberRegister();
			break;
		case R.id.mixun_number_login:
			goMixunNumberRegister();
			break;
		}
	}
	
	private void goMixunNumberRegister(){
		Intent intent = new Intent();
		intent.setClass(this, MiXunRegisterActivity.class);
		startActivity(intent);

		// overridePendingTransition is called right after startActivity so that the left-push
		// animation applies to this transition.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		this.finish();
	}
	
	private void goPhoneNumberRegister(){
		
		Intent i = new Intent();
		i.setClass(this, PhoneRegisterActivity.class);
		this.startActivity(i);

		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

}
