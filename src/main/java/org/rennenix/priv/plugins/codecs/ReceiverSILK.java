/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast delivered to it is ignored.
 */
package org.rennenix.priv.plugins.codecs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverSILK extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}

}
