/*
 * Toggles a phone-binding flag stored through PrivSPUtils, with the button label and logo kept in
 * step with it. findView reads the flag once to set the initial state. Each button click then
 * flips the persisted value. Helper methods compare the SIM's current subscriber ID with the IMSI
 * saved for the account. On a confirmed reset they clear all login data, mark the app as
 * first-start and unbound, and return to the Welcome screen.
 */
package org.rennenix.priv.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import org.rennenix.priv.R;
import org.rennenix.priv.utils.Compatibility;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.account.AccountUtil;

/**
 * 已废弃
 */
@Deprecated
public class BundingActivity extends SherlockFragmentActivity {

	private String TAG = "BundingActivity";
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bunding);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.bunding_title);
		mContext = this;
		findView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void showNotificationForSure() {

		// The dialog cannot be cancelled, so the user must pick a button; only the positive one
		// acts, by calling backWelcome.
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("提示!")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("您的密讯电话未绑定手机且sim卡已更改,将注销此账号,是否确认修改?")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								backWelcome();
							}
						}).show();
	}

	private void backWelcome() {
		// Resets the first-start and bound flags and clears login data before launching Welcome,
		// then finishes so this screen is not left behind it.
		PrivSPUtils.getInstance(this).setIsFirstStart(true);
		PrivSPUtils.getInstance(this).setIsAlreadyBund(false);
		AccountUtil.clearAllLoginData(this);
		startActivity(new Intent(this, Welcome.class));
		this.finish();
	}

	private boolean checkAccountCanUse() {
		boolean isAlreadyBunding = PrivSPUtils.getInstance(this)
				.getIsAlreadyBund();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 取出当前IMSI
		String imsi = mTelephonyMgr.getSubscriberId();
		String account_imsi = PrivSPUtils.getInstance(this).getAccountImsi();
		// The account counts as usable when the stored IMSI equals the current SIM's, or whenever
		// the bound flag is set; for example, a swapped SIM with the flag set still returns true.
		return account_imsi.equals(imsi) || isAlreadyBunding;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Compatibility.getHomeMenuId()) {
			finish();
		}
		// Returns false even after handling the home item, so the event is not reported as
		// consumed.
		return false;
	}

	private void findView() {
		final Button bund = (Button) findViewById(R.id.bt_bunding_button);
		final ImageView bunding_logo = (ImageView) findViewById(R.id.iv_bunding_logo);
		boolean isAlreadyBunding = PrivSPUtils.getInstance(this)
				.getIsAlreadyBund();
		if (isAlreadyBunding) {
			bund.setText("解除绑定");
			bunding_logo.setImageResource(R.drawable.already_bunded_logo);
		} else {
			bund.setText("绑定手机");
			bunding_logo.setImageResource(R.drawable.wel_register_logo);
		}
		bund.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-reads the stored flag on every click, so the toggle follows the persisted
				// value rather than the label text.
				boolean isAlreadyBunding = PrivSPUtils
						.getInstance(BundingActivity.this).getIsAlreadyBund();
				if (!isAlreadyBunding) {
					PrivSPUtils.getInstance(BundingActivity.this)
							.setIsAlreadyBund(true);
					bund.setText("解除绑定");
					bunding_logo.setImageResource(R.drawable.already_bunded_logo);
				} else {
					PrivSPUtils.getInstance(BundingActivity.this)
							.setIsAlreadyBund(false);
					bund.setText("绑定手机");
					bunding_logo.setImageResource(R.drawable.wel_register_logo);
				}
			}
		});
	}
}
