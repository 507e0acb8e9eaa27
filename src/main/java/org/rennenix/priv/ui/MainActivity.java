/*
 * Hosts the main screen's four pages in a view pager and keeps the top bar and tab labels in step
 * with the page shown. At creation it applies the certificate paths from the sign-in intent and
 * starts the app's services. It then listens for local events from MainApplication and for global
 * broadcasts that finish the screen, exit the app, show or hide the connection wait dialog, or
 * force a new sign-in. A page change flows through onTabSelected, which tells the old page it is
 * hidden and the new page it is shown, recolours the tabs and rebuilds the top bar. The adapter
 * fills mTabFragments, and mCurrentTab selects from it which page receives top bar clicks and the
 * back key.
 */
package org.rennenix.priv.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.R;
import org.rennenix.priv.api.SipVoiceMessage;
import org.rennenix.priv.api.SystemMessage;
import org.rennenix.priv.cloud.entity.SipPeople;
import org.rennenix.priv.contacts.ContactsListFragment;
import org.rennenix.priv.contacts.ContactsStatusService;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.service.SyncTimerService;
import org.rennenix.priv.service.WSKeepService;
import org.rennenix.priv.ui.calllog.CallRecordFragment;
import org.rennenix.priv.ui.calllog.PrivHomeViewPager;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.ui.n_dialpad.N_DialpadFragment;
import org.rennenix.priv.ui.setting.SettingFragment;
import org.rennenix.priv.utils.CustomDistribution;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.N_UpdateManager;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.crypt.CenterSecureWebService;
import org.rennenix.priv.utils.crypt.SecureWebService;

/**
 * 主界面: 通话记录, 联系人, 拨号, 设置 四个tab
 */
public class MainActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * AC_EXIT_APP appears in both the local and the global filter, and both receivers handle it
	 * the same way through exitApp.
	 */
	private static final String AC_FINISH_MAINACTIVITY = "org.rennenix.priv.action.AC_FINISH_MAINACTIVITY";
	private static final String AC_EXIT_APP = "org.rennenix.priv.action.AC_EXIT_APP";
	private static final String PUB_KEY_FAILED = "org.rennenix.priv.action.PUB_KEY_FAILED";
	private static final String AC_SHOW_CONNECT_WAIT_DIALOG = "org.rennenix.priv.action.AC_SHOW_CONNECT_WAIT_DIALOG";
	private static final String AC_CANCEL_CONNECT_WAIT_DIALOG = "org.rennenix.priv.action.AC_CANCEL_CONNECT_WAIT_DIALOG";

	/** Local event group of this screen, cleared in onDestroy. */
	private static final String EVENT_GROUP = "main_activity";

	/**
	 * These are pager positions and also indexes into mTabs and mTabFragments, so their order must
	 * match the tab array in initTabs and the switch in TabsAdapter.getItem.
	 */
	private static final int TAB_CALL_RECORD = 0;
	private static final int TAB_CONTACTS = 1;
	private static final int TAB_DIALPAD = 2;
	private static final int TAB_SETTING = 3;
	private static final int TAB_COUNT = 4;

	/**
	 * Measured network levels (NetQualityChecker, 1 worst to 9 best) below this one are too weak
	 * for a secure call.
	 */
	private static final int MIN_FIT_NET_QUALITY = 3;

	/**
	 * Set when the contacts change, so the call log pages rebuild their adapter (and its names)
	 * on their next resume.
	 */
	public static boolean calllog_fresh = false;

	/**
	 * Static and single: the last page to register wins, and while it is null the call log and
	 * voice switch in the top bar does nothing.
	 */
	private static OnCallRecordChangedListener onCallRecordChangedListener;

	public interface TabVisibilityListener {
		void onTabVisibilityChanged(boolean visible);

		/** viewId is the top bar view that was clicked, e.g. R.id.priv_main_top_search. */
		void onMenuClicked(int viewId);
	}

	public interface OnKeyDownListener {
		/** true when the page handled the back key itself. */
		boolean onFragmentKeyDown();
	}

	public interface OnCallRecordChangedListener {
		/** type is CallRecordFragment.CALLLOG_TYPE or VOICE_TYPE. */
		void onCallRecordChanged(int type);
	}

	/**
	 * Replaces any listener set earlier; passing null clears it.
	 */
	public static void setOnCallRecordChangedListener(OnCallRecordChangedListener listener) {
		onCallRecordChangedListener = listener;
	}

	private PrivHomeViewPager mViewPager;
	/**
	 * An entry stays null until the pager creates that page; notifyTabVisibility and onClick
	 * tolerate this because a null reference fails every instanceof test.
	 */
	private final Fragment[] mTabFragments = new Fragment[TAB_COUNT];
	/**
	 * Starts at -1 so the first onTabSelected has no old page to hide.
	 */
	private int mCurrentTab = -1;

	private View mTopBar;
	private TextView mTopTitle;
	private View mRecordSwitch;
	private TextView mTopCalllog;
	private TextView mTopVoice;
	private View mTopEdit;
	private View mTopSearch;
	private TextView[] mTabs;

	private N_UpdateManager mUpdateManager;
	private WaitDialog mConnectWaitDialog;
	private Dialog mPubKeyFailedDialog;

	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(TAG, "local event " + action);
			if (AC_FINISH_MAINACTIVITY.equals(action)) {
				finish();
			} else if (AC_EXIT_APP.equals(action)) {
				exitApp();
			} else if (PUB_KEY_FAILED.equals(action)) {
				showPubKeyFailedDialog();
			}
		}
	};

	private final BroadcastReceiver mGlobalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(TAG, "event " + action);
			if (AC_EXIT_APP.equals(action)) {
				exitApp();
			} else if (AC_SHOW_CONNECT_WAIT_DIALOG.equals(action)) {
				showConnectWaitDialog(intent.getStringExtra("msg"));
			} else if (AC_CANCEL_CONNECT_WAIT_DIALOG.equals(action)) {
				hideConnectWaitDialog();
			}
		}
	};

	/**
	 * The Handler is created on the thread that builds the activity, so onChange runs on that
	 * thread's looper.
	 */
	private final ContentObserver mContactsObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			calllog_fresh = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.priv_main_activity);

		// On a start without these extras, getStringExtra returns null for each path, and the
		// nulls are passed on to SipSettings.init.
		initSipSettings(getIntent());
		startServices();

		initTopBar();
		initTabs();
		initViewPager();

		registerEvents();
		// With notifyForDescendants true, changes to any URI below the contacts URI also set the
		// flag.
		getContentResolver().registerContentObserver(SipContacts.CONTENT_URI, true, mContactsObserver);

		// A silent check at start keeps the new-version marks of the settings up to date.
		startCheckUpdate(false, false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// singleTask: a new sign-in reaches the running screen here with its own paths.
		if (intent.hasExtra("crtPath")) {
			// setIntent makes later getIntent calls return the new sign-in intent; an intent
			// without crtPath changes nothing here.
			setIntent(intent);
			initSipSettings(intent);
			startServices();
		}
	}

	@Override
	protected void onDestroy() {
		// Receivers are removed before the dialogs are dismissed, so no event can reopen a dialog
		// while the screen is torn down.
		MainApplication.getInstance().clearEvent(EVENT_GROUP);
		unregisterReceiver(mGlobalReceiver);
		getContentResolver().unregisterContentObserver(mContactsObserver);
		hideConnectWaitDialog();
		// A dialog still showing when the activity is destroyed would leak its window.
		if (mPubKeyFailedDialog != null && mPubKeyFailedDialog.isShowing()) {
			mPubKeyFailedDialog.dismiss();
		}
		super.onDestroy();
	}

	private void initSipSettings(Intent intent) {
		String caPath = intent.getStringExtra("caPath");
		String crtPath = intent.getStringExtra("crtPath");
		String keyPath = intent.getStringExtra("keyPath");
		Log.v(TAG, "SipSettings caPath=" + caPath + " crtPath=" + crtPath + " keyPath=" + keyPath);
		SipSettings.init(this, caPath, crtPath, keyPath);
	}

	/**
	 * Starts the services the app runs on, the same way BootCompleteReceiver does at boot.
	 */
	private void startServices() {
		Intent serv = new Intent("org.rennenix.priv.service.SipService");
		// setPackage limits the implicit action to this app; Android requires this for service
		// intents from API 21 on.
		serv.setPackage(getPackageName());
		serv.putExtra("outgoing_activity", new ComponentName(this, PrivHome.class));
		startService(serv);

		// Repeated starts from onNewIntent are harmless here: WSKeepService returns at once when
		// its timer already exists, and it stops itself when no SIP server address is stored.
		startService(new Intent(this, WSKeepService.class));
		startService(new Intent(this, ContactsStatusService.class));
		startService(new Intent(this, SyncTimerService.class));
		// Sign-in stores the account inactive; switching it on lets the SIP service register it.
		AccountUtil.login(this);
	}

	/**
	 * Stopping WSKeepService runs its onDestroy, which cancels the keep timer, kills the WebSocket
	 * client and sends KEEP_TIMEOUT if the timer was running.
	 */
	private void stopServices() {
		Intent serv = new Intent("org.rennenix.priv.service.SipService");
		serv.setPackage(getPackageName());
		stopService(serv);

		stopService(new Intent(this, WSKeepService.class));
		stopService(new Intent(this, ContactsStatusService.class));
		stopService(new Intent(this, SyncTimerService.class));
	}

	private void registerEvents() {
		IntentFilter localFilter = new IntentFilter();
		localFilter.addAction(AC_FINISH_MAINACTIVITY);
		localFilter.addAction(AC_EXIT_APP);
		localFilter.addAction(PUB_KEY_FAILED);
		MainApplication.getInstance().onEvent(EVENT_GROUP, mLocalReceiver, localFilter);

		// SettingActivity, Welcome and AccountUtil send these as global broadcasts.
		IntentFilter globalFilter = new IntentFilter();
		globalFilter.addAction(AC_EXIT_APP);
		globalFilter.addAction(AC_SHOW_CONNECT_WAIT_DIALOG);
		globalFilter.addAction(AC_CANCEL_CONNECT_WAIT_DIALOG);
		registerReceiver(mGlobalReceiver, globalFilter);
	}

	// -------------------
	// top bar and tabs
	// -------------------

	private void initTopBar() {
		mTopBar = findViewById(R.id.priv_main_top);
		mTopTitle = (TextView) findViewById(R.id.priv_main_top_title);
		mRecordSwitch = findViewById(R.id.priv_main_top_record_switch);
		mTopCalllog = (TextView) findViewById(R.id.priv_main_top_calllog);
		mTopVoice = (TextView) findViewById(R.id.priv_main_top_voice);
		mTopEdit = findViewById(R.id.priv_main_top_edit);
		mTopSearch = findViewById(R.id.priv_main_top_search);

		mTopCalllog.setOnClickListener(this);
		mTopVoice.setOnClickListener(this);
		mTopEdit.setOnClickListener(this);
		mTopSearch.setOnClickListener(this);
	}

	private void initTabs() {
		mTabs = new TextView[] {
				(TextView) findViewById(R.id.priv_main_tab_record),
				(TextView) findViewById(R.id.priv_main_tab_contacts),
				(TextView) findViewById(R.id.priv_main_tab_dialpad),
				(TextView) findViewById(R.id.priv_main_tab_setting) };
		for (TextView tab : mTabs) {
			tab.setOnClickListener(this);
		}
	}

	private void initViewPager() {
		mViewPager = (PrivHomeViewPager) findViewById(R.id.priv_main_pager);
		// Every tab stays alive, so a page keeps its list and search state while another is shown.
		mViewPager.setOffscreenPageLimit(TAB_COUNT - 1);
		mViewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				onTabSelected(position);
			}
		});
		// onPageSelected does not fire for the first page, so the initial state is applied by
		// hand. The page array may still be empty at this point, in which case only the tab
		// colours and the top bar change.
		onTabSelected(mViewPager.getCurrentItem());
	}

	/**
	 * FragmentPagerAdapter calls getItem only for positions the fragment manager does not already
	 * hold; any position above 2 yields the settings page.
	 */
	private class TabsAdapter extends FragmentPagerAdapter {

		TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case TAB_CALL_RECORD:
				return new CallRecordFragment();
			case TAB_CONTACTS:
				return new ContactsListFragment();
			case TAB_DIALPAD:
				return new N_DialpadFragment();
			default:
				return new SettingFragment();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Also returns the fragments the manager restored, so the array always holds the live
			// pages.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			mTabFragments[position] = f;
			return f;
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}
	}

	/**
	 * Example: moving from contacts (1) to the dial pad (2) tells contacts it is hidden, tells the
	 * dial pad it is shown, colours only tab 2 green and shows the title with the dial pad tab's
	 * text. Selecting the position already current only repeats the visible notice.
	 */
	private void onTabSelected(int position) {
		int oldTab = mCurrentTab;
		mCurrentTab = position;
		if (oldTab >= 0 && oldTab != position) {
			notifyTabVisibility(mTabFragments[oldTab], false);
		}
		notifyTabVisibility(mTabFragments[position], true);

		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setTextColor(getResources().getColor(
					i == position ? R.color.main_green : R.color.main_text_black));
		}
		updateTopBar(position);
	}

	/**
	 * A page may implement either interface or both; each one it implements is told.
	 */
	private void notifyTabVisibility(Fragment f, boolean visible) {
		if (f instanceof TabVisibilityListener) {
			((TabVisibilityListener) f).onTabVisibilityChanged(visible);
		}
		if (f instanceof PrivHome.ViewPagerVisibilityListener) {
			((PrivHome.ViewPagerVisibilityListener) f).onVisibilityChanged(visible);
		}
	}

	/**
	 * The call log tab shows the call log and voice switch in place of the title, contacts adds
	 * edit and search, and the other tabs show only a title copied from their tab label.
	 */
	private void updateTopBar(int position) {
		mRecordSwitch.setVisibility(position == TAB_CALL_RECORD ? View.VISIBLE : View.GONE);
		mTopTitle.setVisibility(position == TAB_CALL_RECORD ? View.GONE : View.VISIBLE);
		mTopEdit.setVisibility(position == TAB_CONTACTS ? View.VISIBLE : View.GONE);
		mTopSearch.setVisibility(position == TAB_CONTACTS ? View.VISIBLE : View.GONE);
		if (position != TAB_CALL_RECORD) {
			mTopTitle.setText(mTabs[position].getText());
		}
	}

	/**
	 * GONE, not INVISIBLE, so the pages below take up the bar's space.
	 */
	public void setTopBarVisible(boolean visible) {
		mTopBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Marks the chosen page of the call record tab in the top bar.
	 *
	 * @param type CallRecordFragment.CALLLOG_TYPE or VOICE_TYPE
	 */
	public void setCallRecordBg(int type) {
		// Any type other than VOICE_TYPE is drawn as the call log page being selected.
		int selectedBg = getResources().getColor(R.color.priv_main_top_selected_bg);
		int normalBg = getResources().getColor(R.color.priv_main_top_bg);
		int selectedText = getResources().getColor(R.color.main_green);
		int normalText = getResources().getColor(R.color.white);
		boolean voice = type == CallRecordFragment.VOICE_TYPE;
		mTopCalllog.setBackgroundColor(voice ? normalBg : selectedBg);
		mTopCalllog.setTextColor(voice ? normalText : selectedText);
		mTopVoice.setBackgroundColor(voice ? selectedBg : normalBg);
		mTopVoice.setTextColor(voice ? selectedText : normalText);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The call log and voice buttons go to the static listener rather than to the current
		// page; this method does not change their highlight itself.
		if (id == R.id.priv_main_top_calllog) {
			if (onCallRecordChangedListener != null) {
				onCallRecordChangedListener.onCallRecordChanged(CallRecordFragment.CALLLOG_TYPE);
			}
		} else if (id == R.id.priv_main_top_voice) {
			if (onCallRecordChangedListener != null) {
				onCallRecordChangedListener.onCallRecordChanged(CallRecordFragment.VOICE_TYPE);
			}
		} else if (id == R.id.priv_main_top_edit || id == R.id.priv_main_top_search) {
			Fragment f = currentFragment();
			if (f instanceof TabVisibilityListener) {
				((TabVisibilityListener) f).onMenuClicked(id);
			}
		} else {
			// Any other clicked view is matched by identity against the tab labels; setCurrentItem
			// without animation then reaches onTabSelected through onPageSelected.
			for (int i = 0; i < mTabs.length; i++) {
				if (mTabs[i] == v) {
					mViewPager.setCurrentItem(i, false);
					break;
				}
			}
		}
	}

	/**
	 * Null before the first selection or while the pager has not yet created the current page.
	 */
	private Fragment currentFragment() {
		return mCurrentTab >= 0 ? mTabFragments[mCurrentTab] : null;
	}

	/**
	 * Back is first offered to the page shown; otherwise the app goes to the background and keeps
	 * running, so calls still come in.
	 */
	@Override
	public void onBackPressed() {
		Fragment f = currentFragment();
		// A page may implement either back key interface; the first one that returns true consumes
		// the key. moveTaskToBack(true) moves the whole task even though this activity may not be
		// its root.
		if (f instanceof OnKeyDownListener && ((OnKeyDownListener) f).onFragmentKeyDown()) {
			return;
		}
		if (f instanceof PrivHome.OnKeyDownListener && ((PrivHome.OnKeyDownListener) f).onFragmentKeyDown()) {
			return;
		}
		moveTaskToBack(true);
	}

	// -------------------
	// called by the pages
	// -------------------

	/**
	 * false when the last measured network quality is too weak for a secure call. No measurement
	 * yet (0) or a failed one (-1) does not block the call.
	 */
	public boolean ifFitForPrivCall() {
		// The stored value defaults to 0. Example: 2 gives false, 3 or 9 gives true, and 0 or -1
		// gives true.
		int quality = PrivSPUtils.getInstance(this).getNetQualityValue(0);
		Log.v(TAG, "net quality=" + quality);
		return quality <= 0 || quality >= MIN_FIT_NET_QUALITY;
	}

	/**
	 * @param isShow  true shows the waiting and result dialogs, false checks silently
	 * @param ifInner true checks the inner-test version feed
	 */
	public void startCheckUpdate(boolean isShow, boolean ifInner) {
		// The manager is built once with the first isShow value; later calls pass their own isShow
		// only to checkUpdate.
		if (mUpdateManager == null) {
			mUpdateManager = new N_UpdateManager(this, isShow);
			mUpdateManager.setCallback(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Every other message code counts as no new version and clears both marks, and
					// both marks are always written with the same value.
					boolean hasNew = msg.what == N_UpdateManager.UPDATE_MSG_HASH_NEW;
					PrivSPUtils.getInstance(MainActivity.this).setHasNewVersion(hasNew);
					PrivSPUtils.getInstance(MainActivity.this).setHasUpdate(hasNew);
				}
			});
		}
		mUpdateManager.checkUpdate(isShow, ifInner);
	}

	/** Switches the debug UI (hidden dial code). */
	public void supportUIToggle() {
		// Reads the current state and stores its opposite, so each call toggles the setting.
		boolean support = !CustomDistribution.isSupportDebugUI(this);
		CustomDistribution.setSupportDebugUI(this, support);
		Toast.makeText(this, support ? "调试模式已开启" : "调试模式已关闭", Toast.LENGTH_SHORT).show();
	}

	/** Switches the inner-test mode (hidden dial code). */
	public void toggleInnerModel() {
		boolean inner = !CustomDistribution.isSupportInnerTest(this);
		// The new state is computed from CustomDistribution but stored through PrivSPUtils.
		PrivSPUtils.getInstance(this).setSupportInnerTest(inner);
		Toast.makeText(this, inner ? "内部测试模式已开启" : "内部测试模式已关闭", Toast.LENGTH_SHORT).show();
	}

	// -------------------
	// events
	// -------------------

	private void exitApp() {
		// Stops the same four services that startServices starts, then closes this screen.
		stopServices();
		finish();
	}

	private void showConnectWaitDialog(String msg) {
		// The dialog is built once and then reused; later calls only replace its text when a
		// message is given, and a null result from DialogHelper means nothing is shown.
		if (mConnectWaitDialog == null) {
			mConnectWaitDialog = DialogHelper.getWaitDialog(this, TextUtils.isEmpty(msg) ? "" : msg);
			if (mConnectWaitDialog == null) {
				return;
			}
		} else if (!TextUtils.isEmpty(msg)) {
			mConnectWaitDialog.setMessage(msg);
		}
		// Showing a dialog on a finishing activity can fail, and showing it twice is avoided.
		if (!isFinishing() && !mConnectWaitDialog.isShowing()) {
			mConnectWaitDialog.show();
		}
	}

	private void hideConnectWaitDialog() {
		if (mConnectWaitDialog != null && mConnectWaitDialog.isShowing()) {
			mConnectWaitDialog.dismiss();
		}
	}

	/**
	 * The server no longer accepts this phone's public key: the user has to sign in again, which
	 * registers a new key.
	 */
	private void showPubKeyFailedDialog() {
		// At most one prompt exists at a time; repeated PUB_KEY_FAILED events while it is up are
		// ignored.
		if (isFinishing() || (mPubKeyFailedDialog != null && mPubKeyFailedDialog.isShowing())) {
			return;
		}
		mPubKeyFailedDialog = DialogHelper.getPromptCustomDialog(this, "密钥验证失败,请重新登录", "重新登录",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						logOutAccount();
					}
				});
		// Not cancelable, so the only way out is the button that signs out.
		mPubKeyFailedDialog.setCancelable(false);
		mPubKeyFailedDialog.show();
	}

	/**
	 * The same sign-out as the settings' logout: login data, keys and local tables are cleared
	 * and the sign-in choice is opened.
	 */
	private void logOutAccount() {
		// All clearing steps share one try block, so an exception skips the steps after it, but
		// the sign-in choice still opens and this screen still finishes.
		try {
			AccountUtil.clearAllLoginData(this);

			PrivSPUtils.getInstance(this).setPriKeyPair(null);
			PrivSPUtils.getInstance(this).setSipServerIp(null);
			PrivSPUtils.getInstance(this).setPhone(null);
			PrivSPUtils.getInstance(this).setLoginNewpassword(null);
			PrivSPUtils.getInstance(this).setIsServerManager(false);
			PrivSPUtils.getInstance(this).setServerName(null);
			PrivSPUtils.getInstance(this).setSecretServerPublicKey(null);
			PrivSPUtils.getInstance(this).setRegisterType(null);

			SecureWebService.killInstance();
			CenterSecureWebService.killInstance();

			getContentResolver().delete(SipVoiceMessage.VOICE_MESSAGE_URI, null, null);
			getContentResolver().delete(SystemMessage.SYSTEM_MESSAGE_URI, null, null);
			getContentResolver().delete(SipPeople.CONTENT_URI, null, null);

			// Stopping the keep service runs its onDestroy, which drops the WebSocket client and
			// sends KEEP_TIMEOUT if it was connected.
			stopService(new Intent(this, WSKeepService.class));

			MainApplication.getInstance().getDigitalLockUtil().clearLock();
			MainApplication.getInstance().getLockPatternUtils().clearLock();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent goRegisterIntent = new Intent(this, SelLoginOrRegisterActivity.class);
		// FLAG_ACTIVITY_NEW_TASK starts the sign-in choice in its own task.
		goRegisterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(goRegisterIntent);
		// This screen finishes only after the sign-in choice has been started.
		finish();
	}
}
