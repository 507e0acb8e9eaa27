/*
 * Hosts the screen of voice messages being sent: onCreate sets the layout, back button and title,
 * then initFragment places a new UploadVoiceMsgFragment into frame_upload_voice_msg.
 */
package org.rennenix.priv.ui;

import android.os.Bundle;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.upload_voice_msg.UploadVoiceMsgFragment;

public class UploadVoiceMsgActivity extends BaseCustomBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_voice_msg);
		setBackEnabled(true);
		setTitle("正在发送的语音");
		
		initFragment();
	}
	
	private void initFragment()
	{
		UploadVoiceMsgFragment message_fragment=new UploadVoiceMsgFragment();
		// replace leaves only this fragment in the frame, and every onCreate commits a new
		// instance.
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_upload_voice_msg, message_fragment).commit();
		
	}
}
