/*
 * Hosts two pages in the fl_content container, the call list and the voice-record list, and
 * switches between them by showing one and hiding the other through the activity's support
 * fragment manager. The page in view is held in the static currentFragmentType. That value is
 * saved to the state bundle and read back in onCreate, and onViewCreated loads it. MainActivity
 * asks for switches through onCallRecordChanged, which is registered in onCreateView, and every
 * load reports its type back through setCallRecordBg.
 */
package org.rennenix.priv.ui.calllog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.voice.VoiceListFragment;
import org.rennenix.priv.utils.Log;

/**
 * 通话记录 fragment
 */
public class CallRecordFragment extends Fragment implements MainActivity.TabVisibilityListener, MainActivity.OnCallRecordChangedListener{

	public static final int CALLLOG_TYPE=1;
	public static final int VOICE_TYPE=2;
	/**
	 * Static, so the last page shown outlives this instance and is shared by all instances; -1
	 * means none, and onViewCreated treats any value of 0 or less as the call list.
	 */
	public static int currentFragmentType=-1;
	
	private static String CURRENT_TYPE="current_type";
	private static String VOICE="voice";
	private static String CALLLOG="calllog";
	
	private String TAG=CallRecordFragment.class.getSimpleName();
	
	private View rootView;
	private FragmentManager fm;
	
	private VoiceListFragment voiceFragment;
	private CalllogsFragment calllogsFragment;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fm=getActivity().getSupportFragmentManager();
        // After a restore, the manager may still hold pages that an earlier instance added under
        // the VOICE and CALLLOG tags. They are removed and the references cleared, so loadFragment
        // adds fresh pages instead of stacking copies in fl_content.
        if (savedInstanceState != null) {
        	
        	currentFragmentType=savedInstanceState.getInt(CURRENT_TYPE);
        	voiceFragment=(VoiceListFragment)fm.findFragmentByTag(VOICE);
        	calllogsFragment=(CalllogsFragment)fm.findFragmentByTag(CALLLOG);
        	if(voiceFragment!=null||calllogsFragment!=null){
	            FragmentTransaction ft=fm.beginTransaction();
	            if(voiceFragment!=null)
	            	ft.remove(voiceFragment);
	            if(calllogsFragment!=null)
	            	ft.remove(calllogsFragment);
	            ft.commit();
        	}
            voiceFragment=null;
            calllogsFragment=null;
        }
    }

	@Override
	public void onResume() {
	   super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(rootView==null)
			rootView=inflater.inflate(R.layout.fragment_call_record, container, false);
		
		// A reused rootView can still be attached to an earlier container, and a view that has a
		// parent can't be added to another.
		ViewGroup parent=(ViewGroup)rootView.getParent();
        if(null!=parent){
            parent.removeView(rootView);
        }
        MainActivity.setOnCallRecordChangedListener(this);
		return rootView;
	}

    

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		if(currentFragmentType>0)
			loadFragment(currentFragmentType);
		else
			loadFragment(CALLLOG_TYPE);
		
	}

	private void switchFragment(int index){
		if(index==CALLLOG_TYPE)
			Log.d(TAG, "switch to call list page");
		else
			Log.d(TAG, "switch to voice list page");
		// Any index other than 1 or 2 is logged as a voice switch but loads nothing.
		switch(index){
			case CALLLOG_TYPE:
				loadFragment(CALLLOG_TYPE);
				break;
			case VOICE_TYPE:
				loadFragment(VOICE_TYPE);
				break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    outState.putInt(CURRENT_TYPE, currentFragmentType);
	    super.onSaveInstanceState(outState);
	}

	/**<p>
	 * 转换fragment显示  
	 * </p>
	 * @param type 1：通话记录 2：录音
	 */
	private void loadFragment(int type){
		FragmentTransaction ft=fm.beginTransaction();
		
		// A page is created and tagged only on first use and is only shown or hidden after that,
		// so each page keeps its state. Any other type commits an empty transaction and leaves
		// currentFragmentType as it was.
		if(type==VOICE_TYPE){
			if(voiceFragment==null){
				voiceFragment=new VoiceListFragment();
				ft.add(R.id.fl_content, voiceFragment,VOICE);
			}
			else
				ft.show(voiceFragment);
			if(calllogsFragment!=null)
				ft.hide(calllogsFragment);
			
			currentFragmentType=VOICE_TYPE;
		}
		else if(type==CALLLOG_TYPE){
			if(calllogsFragment==null){
				calllogsFragment=new CalllogsFragment();
				ft.add(R.id.fl_content, calllogsFragment,CALLLOG);
			}
			else
				ft.show(calllogsFragment);
			if(voiceFragment!=null){
				// Playback is stopped before the voice page is hidden, so audio doesn't keep
				// running behind the call list.
				voiceFragment.stopPlayRecord();
				ft.hide(voiceFragment);
			}
			
			currentFragmentType=CALLLOG_TYPE;
		}
		// Commits even after state has been saved, so a late switch doesn't throw, though such a
		// change may be lost on restore.
		ft.commitAllowingStateLoss();
		((MainActivity)getActivity()).setCallRecordBg(type);
	}
	
	
	@Override
	public void onTabVisibilityChanged(boolean isTabInVisible) {
		
		// Only the call list is told, and only while it is the page in view.
		if(currentFragmentType==CALLLOG_TYPE&&calllogsFragment!=null)
			calllogsFragment.onTabVisibilityChanged(isTabInVisible);
	}

	@Override
	public void onMenuClicked(int id) {
	}

	@Override
	public void onCallRecordChanged(int type) {
		switchFragment(type);
	}
	
}
