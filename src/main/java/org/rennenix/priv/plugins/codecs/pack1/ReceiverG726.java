/*
 * Broadcast receiver whose onReceive does nothing, so any broadcast delivered to it is ignored.
 */
package org.rennenix.priv.plugins.codecs.pack1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverG726 extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}

}
