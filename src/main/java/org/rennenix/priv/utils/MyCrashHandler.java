/*
 * Acts as the process-wide uncaught-exception handler: on a crash it cancels call notifications
 * and builds a text report. The report holds the app version, the current SIP user name, the time,
 * every field of Build and the stack trace. It logs the report and, while needUploadError is true,
 * posts it in the background as the form field "crash". The upload callbacks kill the process on
 * both success and failure. init must be called with a Context before any crash, since every step
 * of the report uses it.
 */
package org.rennenix.priv.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.service.SipNotifications;
import org.rennenix.priv.ui.Task.TaskPool;
import org.rennenix.priv.utils.web.Client;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
	private Context context;
	/**
	 * Lazily created singleton, guarded by the synchronized getInstance.
	 */
	private static MyCrashHandler myCrashHandler;
	/**
	 * Timestamp pattern with year, month, day, hour, minute and second joined by dashes, so the
	 * value is safe in file-like names.
	 */
	private final SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	/**
	 * Checked only in uncaughtException; when false, the report is logged but never sent.
	 */
	boolean needUploadError = true;
	private MyCrashHandler(){
	}
	
	public static synchronized MyCrashHandler getInstance(){
		if(myCrashHandler != null){
			return myCrashHandler;
		}else{
			myCrashHandler = new MyCrashHandler();
			return myCrashHandler;
		}
	}
	
	/**
	 * Stores the context used later for notifications, the account lookup and package info;
	 * without it uncaughtException fails at its first line.
	 */
	public void init(Context ctx){
		this.context = ctx;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// 这里用于捕获软件崩溃时的事件
		new SipNotifications(context).cancelCallsWhenCrash();
		OldPrivLog.e("error", "对不起，加密电话出错挂掉了= =!");
		try {
			String versionInfo = getVersionInfo();// 收集APP版本相关信息
			String mobileInfo = getMobileInfo();// 收集设备参数信息
			String errorinfo = getErrorInfo(ex);// 获取错误堆栈信息
			// With no current account, the user ID in the report stays an empty string.
			SipProfile sipProfile = AccountListUtils.getCurrAccount(context);
			String userid = "";
			if(sipProfile != null){
				userid = sipProfile.getSipUserName();
			}
			String time = dataFormat.format(new Date());
			OldPrivLog.e("error", "==> ERROR-BEGIN <================================================================");
			String errorString = new StringBuilder()
				.append("版本信息:\n").append(versionInfo).append("\n")
				.append("用户ID:\n").append(userid).append("\n")
				.append("时间:\n").append(time).append("\n")
				.append("手机信息:\n").append(mobileInfo).append("\n")
				.append("错误信息:\n").append(errorinfo)
				.toString();
			OldPrivLog.e("error", errorString);
			OldPrivLog.e("error", "==> ERROR-END   <================================================================");
			
			OldPrivLog.e("PrivPhone", errorString);
			if(needUploadError == true){
				new postErrorInfoToServerTask().executeOnExecutor(TaskPool.AN_TASK_EXECUTOR, errorString);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * 获取错误堆栈信息
	 */
	private String getErrorInfo(Throwable ex) {

		// Renders the full stack trace, including causes, into a string through a PrintWriter.
		Writer writer = new StringWriter();

        PrintWriter pw = new PrintWriter(writer);

        ex.printStackTrace(pw);

        pw.close();

        return writer.toString();
	}

	/**
	 * 获取手机参数信息
	 */
	private String getMobileInfo() {
		StringBuffer sb = new StringBuffer();
		try {
			// Reads each static field of Build by reflection. A field whose value is null throws
			// on toString, which ends the loop, and the catch keeps the lines gathered so far.
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				String name = field.getName();
				String value = field.get(null).toString();
				sb.append(name + "=" + value);
				sb.append('\n');
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * 获取软件版本信息
	 */
	private String getVersionInfo() {
		// Fallback text kept when package info cannot be read.
		String versionName = "版本号未知";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// Formatted as "versionName - versionCode".
			versionName = pi.versionName + " - " +pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Runs on TaskPool.AN_TASK_EXECUTOR; Client.postUrl is handed a response handler, so the true
	 * returned here does not reflect whether the upload worked.
	 */
	private class postErrorInfoToServerTask extends AsyncTask<String, String, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			try{
				String url = "https://www.crashreport.example:443/crash/app/call.aspx";
				RequestParams paramsContent = new RequestParams();
				paramsContent.put("crash", params[0]);
				
				Client.getInstance().postUrl(url, paramsContent, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(Throwable error) {
						error.printStackTrace();
						OldPrivLog.v("MyCrashHandler", "提交失败 " + error.getMessage());
						// Killing the process ends the app once the upload attempt finishes,
						// whether it failed or succeeded.
						android.os.Process.killProcess(android.os.Process.myPid());
					}

					@Override
					public void onSuccess(String content) {
						OldPrivLog.v("MyCrashHandler", "提交成功 " + content);
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
			}catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
	}
}
