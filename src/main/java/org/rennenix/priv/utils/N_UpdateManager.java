/*
 * Checks a remote JSON manifest for a newer app build, then either offers to install a package
 * that is already downloaded, starts a download, or reports that the app is current. The flow runs
 * checkUpdate, then the HTTP handler, then onFinshCheck, which picks a dialog or download path and
 * posts UPDATE_MSG_HASH_NEW or UPDATE_MSG_NOT_NEW to the Handler from setCallback; that Handler
 * must be set before a successful response arrives. The downloaded file is located by a name
 * derived from the update URL and verified by MD5 both before reuse and after download.
 */
package org.rennenix.priv.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.bean.Update;
import org.rennenix.priv.ui.dialog.CustomDialog;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.web.UIHelper;
import org.apache.http.Header;

public class N_UpdateManager {
	private Activity mContext;
	/**
	 * When true, the check shows a wait dialog and toasts, shows a prompt instead of downloading
	 * silently, and installs straight after download; when false, a Wi-Fi download runs without
	 * asking and ends with the Wi-Fi install dialog.
	 */
	private boolean isShow = false;
	private WaitDialog _waitDialog;
	private boolean isChecking = false;
	/**
	 * Records whether the last download was started on Wi-Fi; it is saved after a verified
	 * download and read on a later check to pick the Wi-Fi install dialog.
	 */
	private boolean is_download_wifi = false;
	private Update mUpdate;
	private Handler callback;
	public final static int UPDATE_MSG_HASH_NEW = 1;
	public final static int UPDATE_MSG_NOT_NEW = 2;

	public N_UpdateManager(Activity context, boolean isShow) {
		mContext = context;
		this.isShow = isShow;
	}

	/**
	 * Compares the installed versionCode with the manifest's versionCode string; a null manifest
	 * or an unparsable string gives false, so installed 120 against "121" is true, and against
	 * "1.2.1" is false.
	 */
	public boolean haveNew() {
		if (mUpdate == null)
			return false;
		// Fallback used only if the package lookup fails.
		int versionCode = 111000;
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			return (versionCode < Integer.parseInt(mUpdate.getVersionCode()));
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * isShow is overwritten on each call, and the wait dialog is shown even when a request is
	 * already in flight; isChecking stops a second request from being sent, and ifInner chooses
	 * which manifest URL is fetched.
	 */
	public void checkUpdate(boolean isShow, final boolean ifInner) {
		this.isShow = isShow;
		if (this.isShow)
			showCheckDialog();
		if (!isChecking) {
			AsyncHttpClient client = new AsyncHttpClient();
			if (ifInner) {
				client.get(
						"https://market.update.example/privphone_in_update.json2",
						mCheckUpdateHandle);
			} else {
				client.get("https://market.update.example/mihua_update.json",
						mCheckUpdateHandle);
			}
			isChecking = true;
		}
	}

	/**
	 * Both callbacks clear isChecking so a later checkUpdate can send a new request; on failure no
	 * callback message is sent.
	 */
	private AsyncHttpResponseHandler mCheckUpdateHandle = new AsyncHttpResponseHandler() {
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			super.onFailure(statusCode, headers, responseBody, error);
			isChecking = false;
			hideCheckDialog();
			if (isShow)
				showFaileDialog();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			isChecking = false;
			hideCheckDialog();
			String content = new String(responseBody);
			Gson gson = new Gson();
			// The whole body is decoded with the platform default charset and mapped onto Update
			// by Gson.
			mUpdate = gson.fromJson(content, Update.class);
			onFinshCheck();
		}
	};

	private void onFinshCheck() {
		if (haveNew()) {
			if (mUpdate != null) {
				// A matching MD5 for the local file means this version was already fully
				// downloaded, so the install path is offered instead of another download.
				if (FileUtil.checkMD5(mUpdate.getMd5(), new File(
						AppConfig.DEFAULT_UPDATE_FILE_PATH
								+ getFormatApkName(mUpdate)))) {
					// The stored flag comes from the last verified download; if it was made on
					// Wi-Fi, the short install dialog is used, otherwise the full changelog dialog
					// with an install button.
					boolean ifWifi = PrivSPUtils.getInstance(
							MainApplication.getInstance()
									.getApplicationContext())
							.getDownloadApkNetwork();
					if (ifWifi) {
						showWifiDialog();
					} else {
						showUpdateInfo(true);
					}
				} else {
					// Only a silent check on Wi-Fi downloads without asking; a user-started check,
					// or a silent check off Wi-Fi, shows the changelog dialog first.
					if (!isShow) {
						if (NetUtils.isWifi(mContext)) {
							is_download_wifi = true;
							UIHelper.openDownLoadService(
									mContext,
									false,
									mUpdate.getUpdateurl(),
									getFormatApkName(mUpdate),
									mUpdate.getName(),
									mUpdate.changelog,
									mUpdate.md5,
									R.drawable.ic_launcher_nightly,
									mDownloadHandler);
						} else {

							showUpdateInfo(false);
						}
					} else {
						showUpdateInfo(false);
					}
				}
				callback.sendEmptyMessage(UPDATE_MSG_HASH_NEW);
			}
		} else {
			if (isShow)
				showLatestDialog();
			callback.sendEmptyMessage(UPDATE_MSG_NOT_NEW);
		}
	}

	private void showWifiDialog() {
		if (wifiDialog == null)
			wifiDialog = DialogHelper.getHaveTitleCustomDialog(mContext, "版本更新",
					"亲,已在Wifi环境下载最新版本,只需几秒安装", "立即安装", "取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							UIHelper.installAPK(
									mContext,
									new File(AppConfig.DEFAULT_UPDATE_FILE_PATH
											+ getFormatApkName(mUpdate)));
							dialog.dismiss();

						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
		wifiDialog.show();

	}

	private void showCheckDialog() {
		if (_waitDialog == null)
			_waitDialog = DialogHelper.getWaitDialog(mContext, "正在获取新版本信息...");
		_waitDialog.show();
	}

	private void hideCheckDialog() {
		if (_waitDialog != null)
			_waitDialog.dismiss();
	}

	/**
	 * Keeps the URL from "cloud_phone" to the end, so ".../files/cloud_phone_2.apk" gives
	 * "cloud_phone_2.apk"; the URL must contain that text, because indexOf returning -1 makes
	 * substring throw.
	 */
	private String getFormatApkName(Update update) {
		String name = "";
		if (update != null) {
			String updateurl = update.getUpdateurl();
			name = updateurl.substring(updateurl.indexOf("cloud_phone"));
		}
		return name;
	}

	private Handler mDownloadHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UIHelper.DOWNLOAD_COMPLETE:
				// The MD5 is checked again so that a partial or corrupt file is never installed,
				// and the network flag is saved only when the check passes.
				if (FileUtil.checkMD5(
						mUpdate.getMd5(),
						new File(AppConfig.DEFAULT_UPDATE_FILE_PATH
								+ getFormatApkName(mUpdate)))) {
					if (isShow) {
						UIHelper.installAPK(
								mContext,
								new File(AppConfig.DEFAULT_UPDATE_FILE_PATH
										+ getFormatApkName(mUpdate)));
					} else {
						showWifiDialog();
					}
					PrivSPUtils.getInstance(
							MainApplication.getInstance()
									.getApplicationContext())
							.setDownloadApkNetwork(is_download_wifi);
					// 不管什么情况下，下载完成之后都保存是否为wifi的状态
				}
				break;
			default:
				break;
			}
		}
	};
	private CustomDialog updateDialog;
	private Dialog wifiDialog;

	/**
	 * ifAlreadyExit selects between installing the verified local file and starting a new download
	 * from the changelog dialog.
	 */
	private void showUpdateInfo(final boolean ifAlreadyExit) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View n_update_dialog = mInflater.inflate(R.layout.n_update_dialog,
                null);

		final TextView update_time_version = (TextView) n_update_dialog
				.findViewById(R.id.tv_n_update_content_time);
		final TextView update_content = (TextView) n_update_dialog
				.findViewById(R.id.tv_n_update_content);
		final ImageView cancel = (ImageView) n_update_dialog
				.findViewById(R.id.iv_n_update_cancel);
		final TextView btn_update_now = (TextView) n_update_dialog
				.findViewById(R.id.tv_n_update_rightaway);
		update_content.setText(mUpdate.getChangelog());
		if (CustomDistribution.isSupportInnerTest(mContext)) {
			update_time_version.setText("发布时间 : " + mUpdate.getUpdatetime()
					+ "\n" + "最新版本 : " + mUpdate.getVersion());
		} else {
			update_time_version.setText("发布时间 : " + mUpdate.getUpdatetime()
					+ "\n" + "最新版本 : "
					+ mUpdate.getVersion().subSequence(0, 5));
		}
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateDialog.dismiss();

			}
		});
		if (ifAlreadyExit) {
			btn_update_now.setText("立即安装");
			btn_update_now.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					UIHelper.installAPK(
							mContext,
							new File(AppConfig.DEFAULT_UPDATE_FILE_PATH
									+ getFormatApkName(mUpdate)));
                    updateDialog.dismiss();
				}
			});
		} else {
			btn_update_now.setText("立即更新");
			if (NetUtils.isWifi(mContext)) {
				// The network type is recorded when the dialog opens, not when the download
				// finishes.
				is_download_wifi = true;
			} else {
				is_download_wifi = false;
			}
			btn_update_now.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					UIHelper.openDownLoadService(mContext, true,
							mUpdate.getUpdateurl(),
							getFormatApkName(mUpdate), mUpdate.getName(),
							mUpdate.changelog, mUpdate.md5,
							R.drawable.ic_launcher_nightly, mDownloadHandler);
					updateDialog.dismiss();
				}
			});
		}
        builder.setContentView(n_update_dialog);
        try {
            // BadTokenException is caught when the activity's window is no longer valid, as can
            // happen when the response arrives after the activity has closed.
            updateDialog = builder.create();
            updateDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    private void showLatestDialog() {
        try {
            if (isShow)
                Toast.makeText(mContext, "已经是最新版本了", Toast.LENGTH_LONG).show();
        }catch (WindowManager.BadTokenException e){}
	}

	private void showFaileDialog() {
        try {
            Toast.makeText(mContext, "网络异常,无法获取新版本信息", Toast.LENGTH_LONG).show();
        }catch (WindowManager.BadTokenException e){}
    }

	/**
	 * Must be set before the first successful check, because onFinshCheck always posts to it.
	 */
	public void setCallback(Handler callback) {
		this.callback = callback;
	}
}
