/*
 * Settings screen that routes eight tappable views to one click handler and mirrors stored values
 * from PrivSPUtils. onCreate builds the views, the update manager and the version label. onResume
 * asks the update manager for a check and re-reads the vibration and new-message flags. The update
 * manager's Handler callback recolors the version label. A ringtone is chosen through the system
 * ringtone picker, and onActivityResult stores the picked URI string. The quit row asks for
 * confirmation, then broadcasts an exit action and finishes.
 */
package org.rennenix.priv.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.utils.N_UpdateManager;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.web.UIHelper;
import org.rennenix.priv.widgets.togglebutton.ToggleButton;

/**
 * 
 * 设置的界面
 * 
 */
@Deprecated
public class SettingActivity extends BaseCustomBarActivity implements
		View.OnClickListener {

	/**
	 * Tappable views found in initView; each one, including the toggle, is registered with this
	 * activity as its click listener.
	 */
	private View quit;
	private View ringtone_set;
	private View update;
	private View about;
	private View feedback;
	private View vibrate_set;
	private ToggleButton vibrate_button;
	private View system_msg;

	/**
	 * has_new_version shows either packageInfo.versionName or the new-version text; has_new_msg is
	 * shown only while the stored new-system-message flag is true.
	 */
	private TextView has_new_version;
	private TextView has_new_msg;

	/**
	 * Created once in onCreate, so onResume and the update row depend on onCreate having run
	 * first.
	 */
	private N_UpdateManager updateManager;
	private PackageInfo packageInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initView, because every findViewById there looks up views in this
		// layout.
		setContentView(R.layout.activity_setting);
		setBackEnabled(true);
		setTitle("设置");

		initView();// 初始化View

		/**
		 * 检测版本更新
		 * */
		updateManager = new N_UpdateManager(this, true);
		// The installed version name fills the label until the update callback reports a new
		// version.
		packageInfo = UIHelper.getPackageInfo(this);
		has_new_version.setText(packageInfo.versionName);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on create, so returning to this screen refreshes the
		// version label; the update row uses checkUpdate(true, false) instead.
		updateManager.checkUpdate(false, false);// 查询新版本
		updateManager.setCallback(new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				// what 1 shows the new-version text in main_green; what 2 restores the version
				// name, only if packageInfo is set, in main_text_black; any other code leaves the
				// label unchanged.
				switch (msg.what) {
				case 1:
					has_new_version.setText("有新版本");
					has_new_version.setTextColor(getResources().getColor(
							R.color.main_green));
					break;
				case 2:
					if (packageInfo != null) {
						has_new_version.setText(packageInfo.versionName);
					}
					has_new_version.setTextColor(getResources().getColor(
							R.color.main_text_black));
					break;

				default:

					break;
				}
			}
		});

		// Read on each resume so that changes made on other screens show up when the user returns.
		boolean boo = PrivSPUtils.getInstance(this).getHasNewSysMsg();
		if (boo) {
			has_new_msg.setVisibility(View.VISIBLE);
		} else {
			has_new_msg.setVisibility(View.GONE);
		}

		// The toggle is set from the stored value on each resume, so button and preference agree
		// before any tap.
		boolean checked = PrivSPUtils.getInstance(this).getVibrate();
		if (checked) {
			vibrate_button.setToggleOn();
		} else {
			vibrate_button.setToggleOff();
		}

	}

	/**
	 * 初始化View
	 * 
	 * */
	private void initView() {

		// The ringtone, feedback and about rows share one item layout, so their captions are
		// filled in afterwards through the shared item_priv_setting_content id.
		ringtone_set = findViewById(R.id.priv_setting_ringtone);
		vibrate_button = (ToggleButton) findViewById(R.id.priv_item_vibrate_toggle);
		vibrate_set = findViewById(R.id.priv_setting_vibrate);
		system_msg = findViewById(R.id.priv_setting_system_msg);
		update = findViewById(R.id.priv_setting_version_update);
		feedback = findViewById(R.id.priv_setting_feedback);
		about = findViewById(R.id.priv_setting_about);
		quit = findViewById(R.id.priv_setting_quit);

		((TextView) ringtone_set.findViewById(R.id.item_priv_setting_content))
				.setText(getResources().getText(R.string.item_priv_ringtone));
		((TextView) feedback.findViewById(R.id.item_priv_setting_content))
				.setText(getResources().getText(R.string.item_priv_feedback));
		((TextView) about.findViewById(R.id.item_priv_setting_content))
				.setText(getResources().getText(R.string.item_priv_about));

		has_new_version = (TextView) findViewById(R.id.tv_has_new_version);
		has_new_msg = (TextView) findViewById(R.id.tv_has_new_system_msg);

		// Every registered view lands in onClick, which dispatches on the view id.
		ringtone_set.setOnClickListener(this);
		vibrate_button.setOnClickListener(this);
		vibrate_set.setOnClickListener(this);
		system_msg.setOnClickListener(this);
		update.setOnClickListener(this);
		feedback.setOnClickListener(this);
		about.setOnClickListener(this);
		quit.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Launched with request code 0; the picked tone is stored in onActivityResult.
		case R.id.priv_setting_ringtone:// 选择来电铃声
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			onPrepareRingtonePickerIntent(intent);
			startActivityForResult(intent, 0);
			break;
		// The row and its toggle both call setVibrate, so tapping either one flips the same
		// preference.
		case R.id.priv_setting_vibrate:// 震动
			setVibrate();
			break;
		case R.id.priv_item_vibrate_toggle:
			setVibrate();
			break;
		case R.id.priv_setting_system_msg:// 系统消息
			UIHelper.startActivity(SettingActivity.this,
					SystemMsgActivity.class, null);
			break;
		case R.id.priv_setting_version_update:// 版本更新
			updateManager.checkUpdate(true, false);
			break;
		case R.id.priv_setting_feedback:// 意见反馈
			UIHelper.startActivity(SettingActivity.this,
					FeedbackActivity.class, null);
			break;
		case R.id.priv_setting_about:// 关于我们
			UIHelper.startActivity(SettingActivity.this, AboutActivity.class,
					null);
			break;
		// Quitting needs the user's confirmation first.
		case R.id.priv_setting_quit:// 完全退出
			showComfireDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * 设置震动
	 * */
	private void setVibrate() {
		// Flips from the stored value, not from the button: stored true toggles the button and
		// writes false; stored false writes true.
		boolean checked = PrivSPUtils.getInstance(this).getVibrate();
		vibrate_button.toggle();
		PrivSPUtils.getInstance(this).setVibrate(!checked);
	}

	/**
	 * Preselects the stored ringtone (null when none is saved), limits the picker to ringtones,
	 * and sets the dialog title.
	 */
	private void onPrepareRingtonePickerIntent(Intent ringtonePickerIntent) {
		ringtonePickerIntent.putExtra(
				RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, onRestoreRingtone());
		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
				RingtoneManager.TYPE_RINGTONE);
		ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
				"设置来电铃声");
	}

	/**
	 * Returns null for a null or empty stored string, otherwise the parsed Uri; an empty
	 * preference therefore passes no existing URI to the picker.
	 */
	private Uri onRestoreRingtone() {
		Uri result = null;
		String uriString = PrivSPUtils.getInstance(this).getRingTone();
		if (!TextUtils.isEmpty(uriString)) {
			result = Uri.parse(uriString);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result intent carrying a non-null picked URI changes the stored ringtone; in
		// every other case the previous value stays.
		if (data != null) {
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// "静音" 时选择器返回空的 Uri
			if (uri != null) {
				PrivSPUtils.getInstance(this).setRingTone(uri.toString());
			}
		}
	}

	/**
	 * The negative button only dismisses the dialog; the positive one triggers the exit.
	 */
	private void showComfireDialog() {
		(new AlertDialog.Builder(this))
				.setTitle("提示!")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(
						"完全退出后,将不能继续接收到加密来电.\n需要手动打开密讯电话,才可以继续使用")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Broadcasts the app's exit action before finishing this screen.
						Intent it = new Intent("org.rennenix.priv.action.AC_EXIT_APP");
						sendBroadcast(it);
						finish();
					}
				}).show();
	}
}
