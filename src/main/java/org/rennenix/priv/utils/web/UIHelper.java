/*
 * Static helpers for the UI: starting screens, reading this app's package data, hiding the
 * keyboard, and fetching and installing an update APK. The update path runs in order:
 * openDownLoadService downloads on its own thread, refreshes a progress notification through
 * showProgress, and posts DOWNLOAD_COMPLETE to the caller's handler. installAPK then opens the
 * installer on a file such as that one. The download and its notification share one channel id and
 * one notification id.
 */
package org.rennenix.priv.utils.web;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.rennenix.priv.AppConfig;
import org.rennenix.priv.utils.FileUtil;
import org.rennenix.priv.utils.Log;

public class UIHelper {

	private static final String TAG = UIHelper.class.getSimpleName();

	/** Handler message sent by openDownLoadService once the file is complete. */
	public static final int DOWNLOAD_COMPLETE = 0;

	/**
	 * Created on the first progress update on API 26 and later, and named after that download's
	 * title.
	 */
	private static final String DOWNLOAD_CHANNEL_ID = "app_update_download";
	/**
	 * One fixed id, so each progress update replaces the same notification and the finally block
	 * can cancel it.
	 */
	private static final int DOWNLOAD_NOTIFICATION_ID = 300;

	/** Starts cls with the bundle's extras, if any. */
	public static void startActivity(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// A context that is not an activity has no task, so the platform needs
		// FLAG_ACTIVITY_NEW_TASK here.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** This app's own package information. */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "own package not found", e);
			return null;
		}
	}

	public static void hideInputSoft(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
	}

	/**
	 * Downloads url in the background to AppConfig.DEFAULT_UPDATE_FILE_PATH + fileName, replacing
	 * any earlier file, and sends DOWNLOAD_COMPLETE (what 0) to done when the whole file is there.
	 * The file is written under a temporary name first, so a failed download leaves no file of
	 * that name; failures are only logged. With showUi the progress is shown as a notification with
	 * iconRes, title and changelog. The MD5 is checked by the caller after completion.
	 */
	public static void openDownLoadService(final Context context, final boolean showUi, final String url,
			final String fileName, final String title, final String changelog, final String md5,
			final int iconRes, final Handler done) {
		// Only the application context is captured, so the thread does not hold an activity while
		// it runs.
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				NotificationManager nm = showUi
						? (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE) : null;
				File target = new File(AppConfig.DEFAULT_UPDATE_FILE_PATH + fileName);
				File partial = new File(AppConfig.DEFAULT_UPDATE_FILE_PATH + fileName + ".tmp");
				HttpURLConnection conn = null;
				InputStream in = null;
				OutputStream out = null;
				boolean complete = false;
				try {
					FileUtil.realizeDirectory(AppConfig.DEFAULT_UPDATE_FILE_PATH);
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15 * 1000);
					conn.setReadTimeout(30 * 1000);
					int status = conn.getResponseCode();
					// Any status other than 200 fails here, before the partial file is opened.
					if (status != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + status);
					}
					// This is -1 when the server gives no length. In that case no progress is
					// shown and the length check after the loop is skipped.
					long total = conn.getContentLength();
					in = conn.getInputStream();
					out = new FileOutputStream(partial);
					byte[] buffer = new byte[8192];
					long received = 0;
					int lastPercent = -1;
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
						received += read;
						if (nm != null && total > 0) {
							// Long arithmetic avoids overflow on large files. For example,
							// 2,500,000 of 10,000,000 bytes gives 25, and the notification is
							// rebuilt only when that whole percent changes.
							int percent = (int) (received * 100 / total);
							if (percent != lastPercent) {
								lastPercent = percent;
								showProgress(appContext, nm, iconRes, title, changelog, percent);
							}
						}
					}
					out.flush();
					// Closed and set to null before the rename, so the data is written and the
					// finally block does not close it again.
					out.close();
					out = null;
					// A short body with a known length fails here and leaves target untouched. For
					// example, 900 of 1000 bytes fails.
					if (total > 0 && received != total) {
						throw new IOException("incomplete: " + received + " of " + total + " bytes");
					}
					if (target.exists() && !target.delete()) {
						throw new IOException("cannot replace " + target);
					}
					if (!partial.renameTo(target)) {
						throw new IOException("cannot rename to " + target);
					}
					// Set only after the rename, so every earlier failure keeps complete false and
					// the finally block deletes the partial file.
					complete = true;
				} catch (Exception e) {
					Log.e(TAG, "download of " + url + " failed", e);
				} finally {
					closeQuietly(in);
					closeQuietly(out);
					if (conn != null) {
						conn.disconnect();
					}
					if (!complete) {
						partial.delete();
					}
					if (nm != null) {
						nm.cancel(DOWNLOAD_NOTIFICATION_ID);
					}
				}
				// Sent after cleanup and only on success. A failed download sends no message at
				// all.
				if (complete && done != null) {
					done.sendEmptyMessage(DOWNLOAD_COMPLETE);
				}
			}
		}, "UpdateDownload").start();
	}

	@SuppressWarnings("deprecation")
	private static void showProgress(Context context, NotificationManager nm, int iconRes, String title,
			String text, int percent) {
		Notification.Builder builder;
		// Notification channels exist from API 26. The channel is created once and reused by later
		// updates.
		if (Build.VERSION.SDK_INT >= 26) {
			if (nm.getNotificationChannel(DOWNLOAD_CHANNEL_ID) == null) {
				nm.createNotificationChannel(new NotificationChannel(DOWNLOAD_CHANNEL_ID, title,
						NotificationManager.IMPORTANCE_LOW));
			}
			builder = new Notification.Builder(context, DOWNLOAD_CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Ongoing keeps the notification from being swiped away, and alert-once keeps the repeated
		// updates silent. The maximum of 100 matches the percent.
		builder.setSmallIcon(iconRes)
				.setContentTitle(title)
				.setContentText(text)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setProgress(100, percent, false);
		nm.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Opens the package installer on the APK. From API 24 the file is handed over through the
	 * app's FileProvider (authority <package>.fileprovider).
	 */
	public static void installAPK(Context context, File apk) {
		if (apk == null || !apk.exists()) {
			Log.e(TAG, "no apk to install: " + apk);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		// From API 24, file Uris handed to other apps are refused, so a content Uri with a read
		// grant is used instead.
		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(apk);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// Needed when context is not an activity, such as the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
