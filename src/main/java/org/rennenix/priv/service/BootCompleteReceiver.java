/*
 * Starts the contacts status service, the SIP service and three further services each time it
 * receives a broadcast.
 */
package org.rennenix.priv.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.rennenix.priv.contacts.ContactsStatusService;
import org.rennenix.priv.ui.PrivHome;

public class BootCompleteReceiver extends BroadcastReceiver {

	public BootCompleteReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// On boot, starts the contacts status, SIP, sync timer, keep and watchdog services in that order.
		Intent i = new Intent(context, ContactsStatusService.class);
		context.startService(i);
		
		// The SIP service is addressed by action and limited to this package, with an
		// "outgoing_activity" extra naming PrivHome as a ComponentName.
		Intent serv = new Intent("org.rennenix.priv.service.SipService");
		serv.setPackage(context.getPackageName());
		serv.putExtra(
				"outgoing_activity",
				new ComponentName(context, PrivHome.class));
		
		context.startService(serv);
		
		context.startService(new Intent(context, SyncTimerService.class));
		context.startService(new Intent(context, WSKeepService.class));
		context.startService(new Intent(context, BGWatchdogService.class));
	}
}
