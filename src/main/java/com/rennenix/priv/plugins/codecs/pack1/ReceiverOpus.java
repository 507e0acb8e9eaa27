/*
 * Declares a broadcast receiver whose onReceive is empty, so any broadcast delivered to it is
 * silently ignored.
 */
package com.rennenix.priv.plugins.codecs.pack1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverOpus extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }

}
