/*
 * Watches the service reached through the IPrivPho binder, binding to it and polling its tick
 * count once a minute. onCreate registers for ACTION_TIME_TICK, the first onStartCommand binds
 * through an action Intent limited to this package, and the connection rebinds whenever the link
 * drops. Every second poll compares the tick count with the value kept from the earlier poll and
 * asks for a threaded restart when it is unchanged.
 */
package org.rennenix.priv.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.FileWriter;
import java.util.Date;

import org.rennenix.priv.api.IPrivPho;
import org.rennenix.priv.utils.Log;

public class BGWatchdogService extends Service {

	private static final String TAG = "pjsip";
	private long count = 0;
	private FileWriter fr = null;
	
	private Date d = new Date();
	
	private int tick_pre = -1;
	private long tick_tick = 0;
	private long tt;

	private void zf_log(String log) {
	}

	private IPrivPho service = null;
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			Log.i(TAG+":watchdog", "onServiceConnected");
			service = IPrivPho.Stub.asInterface(arg1);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.i(TAG+":watchdog", "onServiceDisconnected");
			// Unbinding first drops the lost binding; BIND_AUTO_CREATE then asks the system to
			// create the service again.
			unbindService(connection);
			service = null;
			Intent i = new Intent("org.rennenix.priv.contacts.ContactsStatusService");
			i.setPackage(getPackageName());
			bindService(i, connection, BIND_AUTO_CREATE);
		}
	};

	private BroadcastReceiver WatchdogRe = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (arg1.getAction().equals(Intent.ACTION_TIME_TICK)) {
				{
					Log.i(TAG+":watchdog", "ACTION_TIME_TICK");
					if(service != null) {
						try {
							int tick = service.getTickCount();
							Log.i(TAG+":watchdog", "count="+count+", tick:"+tick+",tick_pre:"+tick_pre);
							count++;
							// on every second minute, restart the service if its tick count has not moved
							boolean odd = (count % 2) == 1;
							if(!odd) {
								// Example from a fresh start: onStartCommand sets count to 1, the
								// next tick makes it 2 and stores the tick, the tick after makes
								// it 3 and is skipped, and at 4 an unchanged tick requests the
								// restart and resets count to 0.
								if(tick_pre != tick)
									{
										tick_pre = tick;
									}
								else
									{
										tick_pre = -1;
										count=0;
										service.askThreadedRestart();
									}
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
				} 
			}
		}
	};

	
	@Override
	public void onCreate() {
		Log.i(TAG+":watchdog", "onStartCommand");
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(WatchdogRe, iFilter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG+":watchdog", "onStartCommand");
		// count doubles as a first-start flag, so later start commands do not bind again until a
		// restart request resets it to 0.
		if(count == 0) {
			count++;
			intent = new Intent("org.rennenix.priv.contacts.ContactsStatusService");
			intent.setPackage(getPackageName());
			bindService(intent, connection, BIND_AUTO_CREATE);
		}
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG+":watchdog", "onDestroy");
		unbindService(connection);
		unregisterReceiver(WatchdogRe);
	}
}
