/*
 * Hosts the system notification screen: onCreate sets the layout, back button and title, then
 * initFragment places a new SysMsgFragment into frame_sys_message.
 */
package org.rennenix.priv.ui;

import android.os.Bundle;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.ui.sysmsg.SysMsgFragment;

/**
 * 
 * 系统通知界面
 * 
 */
public class SystemMsgActivity extends BaseCustomBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg);
		setBackEnabled(true);
		setTitle("系统通知");
		
		initFragment();
	}
	
	private void initFragment()
	{
		SysMsgFragment message_fragment=new SysMsgFragment();
		// replace leaves only this fragment in the frame, and every onCreate commits a new
		// instance.
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_sys_message, message_fragment).commit();
		
	}
}
