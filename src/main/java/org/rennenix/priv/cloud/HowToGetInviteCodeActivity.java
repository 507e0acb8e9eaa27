/*
 * Shows a screen explaining how to get an invite code. Its title bar has a back control that
 * closes the screen, and a tappable text opens HowToGetActivity with a slide-left transition.
 * onCreate sets the layout first and then configures the title bar. setBackEnabled and setTitle
 * both look up the bar's views through initBack on first use, so they can be called in either
 * order once the layout is in place.
 */
package org.rennenix.priv.cloud;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.utils.web.UIHelper;
import org.rennenix.priv.widgets.MyGroup;

public class HowToGetInviteCodeActivity extends BaseCustomBarActivity implements MyGroup.pointChanged, View.OnClickListener{

	private static final String TAG  = HowToGetInviteCodeActivity.class.getSimpleName();
	private TextView tv_i_want_manager;
	private RelativeLayout back;// 左上角返回键
	private TextView title;// 左上角title;
	
	
	private int point_default_params;
	private int point_now_params;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.how_to_get_invite_code);
		setBackEnabled(true);
		setMainTitle(getString(R.string.how_to_get_invite_code));
		setTitle("返回");
		findView();
	}

	/*
	 * TitleBar-------start-----我要管理员收邀请码页面title
	 */
	@Override
	protected void setBackEnabled(boolean exist) {
		// The title-bar views are bound on first use; findViewById only finds them after
		// setContentView, so calling this earlier would fail on the null view.
		if (back == null) {
			initBack();
		}
		if (exist) {
			back.setVisibility(View.VISIBLE);
		} else {
			back.setVisibility(View.GONE);
		}

	}

	@Override
	protected void setTitle(String titleString) {
		if (back == null) {
			initBack();
		}
		title.setText(titleString);
	}

	/**
	 * Binds both the back container and the title text together, so a non-null back also means
	 * title is set.
	 */
	private void initBack() {
		back = (RelativeLayout) findViewById(R.id.priv_custom_bar_back);
		title = (TextView) findViewById(R.id.priv_custom_bar_content);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HowToGetInviteCodeActivity.this.finish();
			}
		});
	}

	/*
	 * TitleBar-------end
	 */
	
	 private void findView(){
		 tv_i_want_manager = (TextView) findViewById(R.id.tv_i_want_manager);
		 tv_i_want_manager.setOnClickListener(this);
	 }
	
	/**
	 * Point changes from MyGroup are ignored on this screen.
	 */
	@Override
	public void onPointChanged(int arg) {
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_i_want_manager:
			
			// 跳转到邀请码说明页面
			UIHelper.startActivity(this, HowToGetActivity.class, null);
			// Must follow startActivity so the slide animation applies to that transition.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}
}
