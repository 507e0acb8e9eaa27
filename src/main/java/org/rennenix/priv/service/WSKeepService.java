package org.rennenix.priv.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.ws.WSClient;

/**
 * 保持与 SIP 服务器的 WebSocket 连接。
 * Sends a keep frame every KEEP_PERIOD ms; the server's plain "ok" (the local event recv_keep)
 * becomes the local event keep_alive, a failed send or no answer within KEEP_TIMEOUT ms becomes
 * keep_timeout. A failed send also asks the client to reconnect.
 */
public class WSKeepService extends Service {

	private static final String TAG = WSKeepService.class.getSimpleName();
	private static final String EVENT_GROUP = "ws_keep_service";

	private static final long KEEP_PERIOD = 30 * 1000;
	private static final long KEEP_TIMEOUT = 10 * 1000;

	private Timer keepTimer;
	private TimerTask timeoutTask;
	/**
	 * The client the last keep frame went out on, so a missed answer closes that one.
	 */
	private WSClient keptClient;

	private BroadcastReceiver wsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (MainApplication.RECV_KEEP.equals(action)) {
				onKeepAnswered();
			} else if (MainApplication.WS_ONOPEN.equals(action)) {
				// A new link is checked at once instead of one period later.
				scheduleKeep(0);
			}
		}
	};

	public WSKeepService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainApplication.RECV_KEEP);
		filter.addAction(MainApplication.WS_ONOPEN);
		MainApplication.getInstance().onEvent(EVENT_GROUP, wsReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand");
		synchronized (this) {
			if (keepTimer != null) {
				return START_STICKY;
			}
			// Without a signed-in server there is nothing to connect to.
			String ip = PrivSPUtils.getInstance(this).getSipServerIp();
			if (TextUtils.isEmpty(ip)) {
				Log.v(TAG, "no sip server, stop");
				stopSelf();
				return START_NOT_STICKY;
			}
			keepTimer = new Timer();
			WSClient.getClient().connect();
			keepTimer.schedule(new KeepTask(), KEEP_PERIOD, KEEP_PERIOD);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		MainApplication.getInstance().clearEvent(EVENT_GROUP);
		boolean connected;
		synchronized (this) {
			connected = keepTimer != null;
			if (connected) {
				keepTimer.cancel();
				keepTimer = null;
			}
			timeoutTask = null;
			keptClient = null;
		}
		if (connected) {
			// true: a reconnect already scheduled by the client is dropped.
			WSClient.killInstance(true);
			MainApplication.getInstance().sendEvent(new Intent(MainApplication.KEEP_TIMEOUT));
		}
	}

	private synchronized void scheduleKeep(long delay) {
		if (keepTimer != null) {
			keepTimer.schedule(new KeepTask(), delay);
		}
	}

	private synchronized void onKeepAnswered() {
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		Log.v(TAG, "keep alive");
		MainApplication.getInstance().sendEvent(new Intent(MainApplication.KEEP_ALIVE));
	}

	private class KeepTask extends TimerTask {

		@Override
		public void run() {
			WSClient client = WSClient.getClient();
			boolean sent = client.keep();
			synchronized (WSKeepService.this) {
				if (keepTimer == null) {
					return;
				}
				if (sent) {
					// One pending answer at a time; a newer keep frame restarts the wait.
					if (timeoutTask != null) {
						timeoutTask.cancel();
					}
					keptClient = client;
					timeoutTask = new TimeoutTask();
					keepTimer.schedule(timeoutTask, KEEP_TIMEOUT);
					return;
				}
			}
			Log.v(TAG, "keep failed, reconnect");
			MainApplication.getInstance().sendEvent(new Intent(MainApplication.KEEP_TIMEOUT));
			client.reConnect();
		}
	}

	private class TimeoutTask extends TimerTask {

		@Override
		public void run() {
			WSClient client;
			synchronized (WSKeepService.this) {
				if (timeoutTask != this) {
					return;
				}
				timeoutTask = null;
				client = keptClient;
			}
			Log.v(TAG, "keep timeout");
			MainApplication.getInstance().sendEvent(new Intent(MainApplication.KEEP_TIMEOUT));
			// The next keep frame then fails on the closed link and reconnects.
			client.close();
		}
	}
}
