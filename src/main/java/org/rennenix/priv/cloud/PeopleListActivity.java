/*
 * Shows a friend list inside a PeopleListFragment. The title reads as the blacklist when the
 * intent's "is_black" extra is 0, and as normal friends otherwise. Clicks on the title-bar
 * operation text are passed to the fragment, which calls back setOperationMode to switch that text
 * between select and cancel and reset the back-key counter. Back presses go through onKeyDown: if
 * the fragment does not consume one, the activity finishes; otherwise the second consumed press
 * finishes it.
 */
package org.rennenix.priv.cloud;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.fragment.PeopleListFragment;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;

public class PeopleListActivity extends BaseCustomBarActivity implements
		PeopleListFragment.OnListener, View.OnTouchListener, View.OnClickListener {

	private String TAG = PeopleListActivity.class.getSimpleName();
	
	PeopleListFragment fragment;

	private TextView operation;
	private View top_bar;
	
	public interface OnClickListener {
		public void onOperationClick(View view);
	}
	
	/**
	 * Both are created when the activity object is constructed, before onCreate runs.
	 */
	FragmentManager fm = getFragmentManager();
	FragmentTransaction transaction = fm.beginTransaction();

	/**
	 * 0 selects the blacklist title; any other value selects the friends title.
	 */
	private int isBlack = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_list_activity);

		setBackEnabled(true);
		
		getIsBlack();
		if (isBlack == 0) {
			setTitle(getString(R.string.black_friends));
		} else {
			setTitle(getString(R.string.m_friends));
		}

		initView();

		fragment = new PeopleListFragment();
		fragment.setOnListener(this);

		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.people_list_fragment, fragment).commit();
	}

	public void getIsBlack() {
		// Needs non-null extras. A missing key gives 0 and so the blacklist title; only an
		// explicit -1 is mapped to 1.
		isBlack = getIntent().getExtras().getInt("is_black");
		if (isBlack == -1) {
			isBlack = 1;// 默认是1
		}
	}

	public void setTopBarVisible(boolean setvisible) {
		if (setvisible) {
			top_bar.setVisibility(View.VISIBLE);
		} else {
			top_bar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		top_bar = findViewById(R.id.top);
		operation = (TextView) findViewById(R.id.finished);
		operation.setVisibility(View.VISIBLE);
		operation.setOnClickListener(this);
		operation.setTextColor(getResources().getColor(R.color.white));
		operation.setText(getString(R.string.people_list_operation_sel));
	}

	@Override
	public void setOperationMode(boolean inOperationMode) {
		if (inOperationMode) {
			operation
					.setText(getString(R.string.people_list_operation_cancel));
		} else {
			operation.setText(getString(R.string.people_list_operation_sel));
		}
		// Restarts the back-press count after every mode switch, so a press made before the switch
		// does not count toward the two that finish the activity.
		clickKeyDown = 0; 
	}

	

	@Override
	public void onQuit() {
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Counts back presses that the fragment consumed since the last mode change.
	 */
	private int clickKeyDown = 0; 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// A false result means the fragment did not handle the key. Example: two presses in a
			// row that the fragment consumes raise the count 1 then 2, and the second finishes the
			// activity.
			if (!fragment.onFragmentKeyDown()) {
				finish();
				handle = true;
			} else {
				clickKeyDown ++;
				if (clickKeyDown == 2) {
					finish();
				}
			}
		}
		return handle;
	}
	
	@Override
	public void onBackPressed() {
		// Sends the task to the background before the default handling finishes the activity.
		moveTaskToBack(true);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Every click, including the operation text, is handled by the fragment.
		fragment.onClick(v);
	}
}
