/*
 * A started service that runs periodic sync jobs on java.util.Timer objects; the jobs shown fetch
 * system messages into a content provider and refresh the SIP server address. startTimer creates a
 * Timer for each slot of timers and schedules the task for that index, using the period at the
 * same index of timer_period. stopTimer cancels them all, and both restart and destroy go through
 * it. Each task guards itself with an Overtime flag. The flag is cleared when a run starts and set
 * again when the work ends or a one-period watchdog fires, so a slow request never overlaps the
 * next run.
 */
package org.rennenix.priv.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.api.SystemMessage;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用定时器周期性执行同步任务（系统消息、sip server ip）的服务
 */
public class SyncTimerService extends Service{
	
	private static final String TAG = SyncTimerService.class.getSimpleName();
	
	private Timer getSysMsgTimer;
	private Timer getSipServerIP;
	private Timer testWS;
	/**
	 * Filled with the field's value at construction, which is still null. startTimer then writes
	 * new Timers into the array slots, not into the named fields.
	 */
	private Timer timers[] = new Timer[]{
			getSysMsgTimer
	};
	/**
	 * The periods are 3,600,000 ms (1 hour), 300,000 ms (5 minutes) and 1,800,000 ms (30 minutes).
	 */
	private long get_sys_msg_period = 60 * 60 * 1000;
	private long get_sip_server_ip_period = 5 * 60 * 1000;
	private long test_WS_period = 30 * 60 *1000;
	/**
	 * timer_period[i] is the period for timers[i], so the order must match the indices in
	 * startTimer's switch.
	 */
	private long timer_period[] = new long[]{
			get_sys_msg_period,
			get_sip_server_ip_period,
			test_WS_period
	};
	/**
	 * True means no request is in flight, so the next tick may start one.
	 */
	private boolean getSysMsgOvertime = true;
	private boolean getSipServerIPOvertime = true;
	private boolean testWSOvertime = true;
	
	public SyncTimerService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand");
		startTimer();
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		stopTimer();
	}
	
	private void startTimer(){
		Log.v(TAG, "start timers");
		// Stopping first makes a repeated onStartCommand replace the timers instead of stacking
		// duplicate schedules.
		stopTimer();
		for (int i = 0; i < timers.length; i++) {
			if (timers[i] == null) {
				timers[i] = new Timer();
			}
			TimerTask timerTask = null;
			switch (i) {
			case 0:
				timerTask = new GetSysMsgTask();
				break;
			case 1:
				timerTask = new GetSipServerIPTask();
				break;

			default:
				break;
			}
			// A delay of 0 runs the first task at once. The switch must supply a task for every
			// index in timers, because schedule needs a non-null task.
			timers[i].schedule(timerTask, 0, timer_period[i]);
		}
	}
	
	private void stopTimer(){
		Log.v(TAG, "stop timers");
		for (int i = 0; i < timers.length; i++) {
			if (timers[i] != null) {
				timers[i].cancel();
				timers[i].purge();
				// A cancelled Timer cannot schedule again, so the slot is cleared and startTimer
				// builds a fresh one.
				timers[i] = null;
			}
		}
	}
	
	private class GetSysMsgTask extends TimerTask{

		@Override
		public void run() {
			// 上一次请求尚未结束或未超时时跳过本次
			if (!getSysMsgOvertime) {
				Log.v(TAG + "from GetSysMsgTask : ", "被抛掉");
				return;
			}
			getSysMsgOvertime = false;
			// Watchdog: if the post never calls back, this resets the flag after
			// get_sys_msg_period (one hour), so a later tick can try again.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					getSysMsgOvertime = true;
					timer.cancel();
				}
			}, get_sys_msg_period);
			Log.v(TAG, "start to get SysMsg");
			String phone = PrivSPUtils.getInstance(SyncTimerService.this).getPhone();
			RequestParams params = new RequestParams();
			params.put("id", phone);
			AsyncHttpClient client = new AsyncHttpClient();
			// The response arrives later on a callback and run returns immediately; the flag
			// covers the gap between the two.
			client.post("https://market.example/system_message.php", params, new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					getSysMsgOvertime = true;
					// The reply has arrived, so the watchdog is cancelled before it fires.
					timer.cancel();
					Log.v(TAG, "get SysMsg failure");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					getSysMsgOvertime = true;
					timer.cancel();
					Log.v(TAG, "get SysMsg success");
					int new_sysmsg_count = 0;
					String res = new String(responseBody);
					try {
						JSONObject respObj = new JSONObject(res);
						if (respObj.getString("result").equals("ok")) {
							JSONArray infos = respObj.getJSONArray("info");
							for (int i = 0; i < infos.length(); i++) {
								// The count equals the number of info entries. Example: three
								// entries insert three rows, store 3 and notify with 3.
								++new_sysmsg_count;
								JSONObject info = (JSONObject) infos.get(i);
								ContentValues value = new ContentValues();
								value.clear();
								value.put("title", info.getString("title"));
								value.put("time", info.getString("time"));
								value.put("content", info.getString("contents"));
								value.put("read_status", "1");
								getContentResolver().insert(SystemMessage.SYSTEM_MESSAGE_URI, value);
							}
							// Set whenever result is "ok", even for an empty info array, in which
							// case the stored count is 0.
							PrivSPUtils.getInstance(SyncTimerService.this).setHasNewSysMsg(true);
							PrivSPUtils.getInstance(SyncTimerService.this).setNewSysMsgCount(new_sysmsg_count);
							SipNotifications sipNotifications = new SipNotifications(SyncTimerService.this);
							sipNotifications.showNotificationForSysMsg(new_sysmsg_count);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	

	private class GetSipServerIPTask extends TimerTask{

		@Override
		public void run() {
			if (!getSipServerIPOvertime) {
				Log.v(TAG + " GetSipServerIPTask : ", "被抛掉");
				return;
			}
			getSipServerIPOvertime = false;
			final Timer timer = new Timer();
			// This watchdog is not cancelled; it sets the flag once more after
			// get_sip_server_ip_period.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					getSipServerIPOvertime = true;
				}
			}, get_sip_server_ip_period);
			// With no mode stored, "automatic" is the default, and only that mode triggers the
			// fetch.
			if (PrivSPUtils.getInstance(MainApplication.getInstance()).getGetSipMode("automatic").equals("automatic")) {
				Log.v(TAG, "sip_server_ip自动获取模式");
				AccountUtil.getAndSetSipServer();
			} else {
				Log.v(TAG, "sip_server_ip手动录入模式");
			}
			getSipServerIPOvertime = true;
		}
	}
	
}
