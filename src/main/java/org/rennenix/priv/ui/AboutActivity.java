/*
 * Shows the installed app version on the about screen and can build a scrollable dialog showing
 * release notes stored under the key info in the shared preferences file named AboutActivity.
 * onCreate inflates the layout and calls findView, which fills the version label from the package
 * manager. The notes string is read at creation and read again when the dialog is first built.
 * That dialog is then cached and re-shown, and onPause cancels mDownloadDialog if it is showing.
 */
package org.rennenix.priv.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.utils.CustomDistribution;

public class AboutActivity extends BaseCustomBarActivity {
	private String TAG = "AboutActivity";
	private AlertDialog mUpdateDialog;
	private AlertDialog mDownloadDialog;
	private AlertDialog mNoticeUpdateDialog;
	private TextView mNoTv;
	private Context mContext;
	private String versionInfo;
	private boolean hasUpdate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		setBackEnabled(true);
		setTitle("关于密讯电话");
		findView();
		mContext = this;
		versionInfo = getSharedPreferences("AboutActivity", 0).getString(
				"info", "");
	}

	private void findView() {
		mNoTv = (TextView) findViewById(R.id.about_version_no);
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			mNoTv.setText("");
		}
		// Inner-test builds show the full versionName; other builds keep only its first five
		// characters, so 2.1.3.0412 is shown as 2.1.3.
		if (CustomDistribution.isSupportInnerTest(this)) {
			mNoTv.setText(pInfo.versionName);
		} else {
			mNoTv.setText(pInfo.versionName.substring(0, 5));
		}
	}

	private void showTheseVersionUpdateDialog() {
		// The dialog is built only on the first call, and later calls re-show the cached instance.
		// Notes saved after that first build do not appear in it.
		if (mUpdateDialog == null) {
			versionInfo = getSharedPreferences("AboutActivity", 0).getString(
					"info", "");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

			builder.setTitle("版本更新提示!");
			View v = LayoutInflater.from(this).inflate(
					R.layout.update_notice, null);
			TextView about_version_info = (TextView) v
					.findViewById(R.id.about_version_info);
			about_version_info.setMovementMethod(ScrollingMovementMethod
					.getInstance());
			builder.setIcon(R.drawable.new_ic_logo_temp);
			builder.setView(v);
			about_version_info.setText(versionInfo);
			mUpdateDialog = builder.create();
			mUpdateDialog.show();
		} else {
			mUpdateDialog.show();
		}
	}

	@Override
	protected void onPause() {
		// Cancels a visible download dialog before the activity leaves the foreground.
		if (mDownloadDialog != null && mDownloadDialog.isShowing())
			mDownloadDialog.cancel();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
