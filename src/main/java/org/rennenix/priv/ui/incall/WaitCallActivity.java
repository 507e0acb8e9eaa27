/*
 * Shows a waiting screen with a hint text until a "wait_call_dialog_close" broadcast arrives. The
 * receiver is registered through MainApplication under TAG in onCreate and cleared under the same
 * TAG in onDestroy. When the broadcast arrives, the receiver finishes the activity, shows the
 * optional "reason" extra as a toast, and clears the registration.
 */
package org.rennenix.priv.ui.incall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.utils.Log;

public class WaitCallActivity extends Activity {

    public static String TAG=WaitCallActivity.class.getName();
    TextView tvhint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.wait_call);
      tvhint=(TextView)findViewById(R.id.register_hint);
      // Listen for close the dialog broadcast
      MainApplication.getInstance().onEvent(TAG, new CloseActivityBroadcastReceiver(), new IntentFilter("wait_call_dialog_close"));
    }

    @Override
    protected void onResume() {
      super.onResume();
    }

  @Override
  protected void onDestroy() {
    MainApplication.getInstance().clearEvent(TAG);
    super.onDestroy();
  }
  /**
   * This is an inner class so that onReceive can call the enclosing activity's finish().
   */
  public class CloseActivityBroadcastReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          //Stop current activity
          finish();
          String reason = intent.getStringExtra("reason");
          Log.d(TAG, "receive close : " + reason);
          // The reason extra is optional; without it the activity closes silently.
          if (reason != null) {
              Toast.makeText(context, reason, Toast.LENGTH_SHORT).show();
          }
          // Clearing here as well as in onDestroy means the receiver is dropped as soon as it
          // fires, without waiting for the activity to be destroyed.
          MainApplication.getInstance().clearEvent(TAG);
      }
  }
}
