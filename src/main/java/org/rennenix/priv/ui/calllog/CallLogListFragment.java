/*
 * Shows recent calls as a list, with a dialpad fragment that can be shown over it. Each dialpad
 * change restarts loader 0 with the digits under "keyNum", which filters the list. When the
 * dialpad is hidden, a search bar keeps showing those digits. Calls go through the SIP service
 * bound in onAttach and unbound in onDetach, using the current account. isDialpadFragmentHide and
 * isCalllogSearchViewHide record which of dialpad and search bar is on screen; back key, list
 * touch, pause and page visibility changes all read and update them. Long-pressing a row starts a
 * multi-select action mode.
 */
package org.rennenix.priv.ui.calllog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.rennenix.priv.R;
import org.rennenix.priv.api.ISipService;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.api.SipUri;
import org.rennenix.priv.models.Filter;
import org.rennenix.priv.service.SipNotifications;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.PrivHome;
import org.rennenix.priv.ui.SettingActivity;
import org.rennenix.priv.utils.AccountListUtils;
import org.rennenix.priv.utils.CallHandlerPlugin;
import org.rennenix.priv.utils.CustomDistribution;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.web.UIHelper;
import org.rennenix.priv.widgets.AccountChooserButton;
import org.rennenix.priv.widgets.CSSListFragment;

/**
 * List fragment for the call log that also serves as its adapter's CallFetcher and action
 * listener, the dialpad's query listener, and the host's key, touch and page-visibility handler.
 */
@Deprecated
public class CallLogListFragment extends CSSListFragment implements
		PrivHome.ViewPagerVisibilityListener, CallLogAdapter.CallFetcher, DialpadFragment.OnDialpadQueryChangedListener,PrivHome.OnKeyDownListener, PrivHome.OnCallLogListFragmentTouch ,CallLogAdapter.OnCallLogAction{

	private String TAG = CallLogListFragment.class.getName();

	private CallLogAdapter mAdapter;
	private boolean mShowOptionsMenu;
	private boolean mDualPane;
	private LinearLayout mSearch_ll;
	private TextView mSearch_tv;
	private ImageButton mBackbtn;
	private boolean searchStatus = false;
	private DialpadFragment mDialpadFragment;
	private static final String TAG_DIALPAD_FRAGMENT = "dialpad";
	/**
	 * Static, so every instance shares it and it outlives a recreated fragment; true means the
	 * dialpad is hidden and the dial menu item shows the keyboard icon.
	 */
	public static boolean isDialpadFragmentHide = true;
	private MenuItem dialPadMenu,settingMenu;
	private AccountChooserButton accountChooserButton;
	private View mCallbtn;
	private View mCallbtnBar;
	private Context mContext;
	private MenuItem accountChooserFilterItem;

	/**
	 * Null until onServiceConnected and again after a disconnect; every call-placing path checks
	 * it and returns without dialing while it is null.
	 */
	private ISipService service;
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// asInterface wraps the raw binder in the AIDL proxy that all call requests below go
			// through.
			service = ISipService.Stub.asInterface(arg1);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;

		// The binding made here is released in onDetach, so the service connection lasts as long
		// as the fragment is attached.
		final Intent serviceIntent = new Intent("org.rennenix.priv.service.SipService");
		// Optional, but here we bundle so just ensure we are using classes from
		// here.
		serviceIntent.setPackage(activity.getPackageName());
		getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetach() {
		// unbindService throws when the connection is not registered; the exception is logged and
		// detach still completes.
		try {
			// Finish service connexion
			getActivity().unbindService(connection);
		} catch (Exception e) {
			// Ignore in this case...
			Log.w(TAG, "Unable to un bind", e);
		}
		super.onDetach();
	}

	// We use the same adapter over time.
	private void attachAdapter() {
		// Runs only while no adapter is set; mAdapter is created once and then reused on later
		// calls.
		if (getListAdapter() == null) {
			try {
				if (mAdapter == null) {
					Log.d(TAG, "Attach call log adapter now");
					mAdapter = new CallLogAdapter(getActivity(), this);
					mAdapter.setOnCallLogActionListener(this);
					getListView().invalidateViews();
				}
				// getListView and getActivity-based calls can throw IllegalStateException while
				// the fragment has no view or activity; the attach is then just skipped until a
				// later call.
				setListAdapter(mAdapter);
			} catch (IllegalStateException e) {
				// That's the case for instance when it's called while fragment
				// is not
				// anymore attached to activity
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call_log_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mDualPane = getResources().getBoolean(R.bool.use_dual_panes);

		// The dialpad is added hidden into dialtacts_container; later it is only shown or hidden,
		// never removed, so its typed digits survive toggling.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mDialpadFragment = new DialpadFragment();
		ft.add(R.id.dialtacts_container, mDialpadFragment, TAG_DIALPAD_FRAGMENT);
		ft.hide(mDialpadFragment);
		ft.commit();
		// From here on, every change to the dialpad digits reaches onDialpadQueryChanged.
		mDialpadFragment.setDialpadQueryListener(this);
		View view2 = getView();
		mSearch_ll = (LinearLayout) view2.findViewById(R.id.dialpad_input_ll);
		mBackbtn = (ImageButton) view2.findViewById(R.id.ib_back2);
		mBackbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCalllogSearchView();
			}
		});
		mSearch_tv = (TextView) view2.findViewById(R.id.dialpad_input_et);

		mCallbtnBar = view2.findViewById(R.id.bar_call_btn);

		accountChooserButton = (AccountChooserButton) view2.findViewById(R.id.accountChooserButton);
		accountChooserFilterItem = accountChooserButton.addExtraMenuItem(R.string.apply_rewrite);

		ListView lv = getListView();
		lv.setVerticalFadingEdgeEnabled(true);
		// In dual pane one row stays checked as the one whose details fill the side pane; in
		// single pane no row is checked, and row children may take focus.
		if (mDualPane) {
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setItemsCanFocus(false);
		} else {
			lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
			lv.setItemsCanFocus(true);
		}

		lv.setLongClickable(true);
		// The action mode starts first, which switches the list to multiple choice, and only then
		// is the pressed row checked; returning true consumes the press.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				turnOnActionMode();
				getListView().setItemChecked(position, true);
				mMode.invalidate();
				return true;
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		// calllog_fresh is a one-shot flag on MainActivity; it is cleared here and a fresh adapter
		// replaces the old one so the list is rebuilt.
		if(MainActivity.calllog_fresh){
			MainActivity.calllog_fresh = false;
			Log.v(TAG,"收到联系人信息变更通知,刷新listView");
			mAdapter = new CallLogAdapter(getActivity(), this);
			mAdapter.setOnCallLogActionListener(this);
			getListView().invalidateViews();
			setListAdapter(mAdapter);
		}
		// The flag is set false first so that hideDialpadFragment runs fully; the screen therefore
		// always resumes with the dialpad hidden and its digits cleared.
		if (isDialpadShowing()) {
			isDialpadFragmentHide = false;
			hideDialpadFragment(true, true);
		}

		// Clear previous notifications
		SipNotifications notificationManager = new SipNotifications(getActivity());
		notificationManager.cancelMissedCalls();
		PrivSPUtils.getInstance(getActivity()).setCount(0);
		fetchCalls();
	}

	// 获取出最近通话记录
	@Override
	public void fetchCalls() {
		attachAdapter();
		// Before the fragment is resumed the loader is not restarted; the first load comes from
		// initLoader in onVisibilityChanged.
		if (this.isResumed()) {
			String digitsText = mSearch_tv.getText().toString();
			// Search text such as "123" reopens the search bar and reloads with "keyNum"="123",
			// which onCreateLoader turns into a filtered CallLogLoader; empty text reloads the
			// full log.
			if (!TextUtils.isEmpty(digitsText)) {
				showCalllogSearchView();
				Bundle bundle = new Bundle();
				// 把要查找的字符串放到bundle里面
				bundle.putCharSequence("keyNum", digitsText);
				getLoaderManager().restartLoader(0, bundle, CallLogListFragment.this);
			} else {
				getLoaderManager().restartLoader(0, null, CallLogListFragment.this);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onVisibilityChanged(boolean visible) {
		// The options menu is rebuilt only when visibility actually changes, not on repeated calls
		// with the same value.
		if (mShowOptionsMenu != visible) {
			mShowOptionsMenu = visible;
			SherlockFragmentActivity activity = getSherlockActivity();
			if (activity != null) {
				activity.invalidateOptionsMenu();
			}
		}

		if (visible) {
			attachAdapter();

			// Check we have not already loaded the loader manager for
			// example
			// when rotating
			if (!alreadyLoaded) {
				getLoaderManager().initLoader(0, null, CallLogListFragment.this);
				alreadyLoaded = true;
			}
		}

		// getCheckedItemPosition returns -1 unless the list is in single-choice mode, so only dual
		// pane re-shows details here. The ids are read on a worker thread and the result is posted
		// back to the UI thread.
		if (visible && isResumed()) {
			ListView lv = getListView();
			if (lv != null && mAdapter != null) {
				final int checkedPos = lv.getCheckedItemPosition();
				if (checkedPos >= 0) {
					// Fetch the ids of the checked item off the UI thread, then show its details
					Thread t = new Thread() {
						public void run() {
							final long[] selectedIds = mAdapter.getCallIdsAtPosition(checkedPos);

							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									viewDetails(checkedPos, selectedIds);
								}
							});
						}
					};
					t.start();
				}
			}
		}

		// If we are not visible and mode menu is set
		if (!visible && mMode != null) {
			mMode.finish();
		}

		if (!visible) {
			if (!isDialpadFragmentHide) {
				hideDialpadFragment(true, true);
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// 占位用的
		menu.add("").setEnabled(false).setCheckable(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// This single item both opens the dialpad and dials its digits; its icon is set here and
		// switched in showDialpadFragment and hideDialpadFragment to match isDialpadFragmentHide.
		dialPadMenu = menu.add(R.string.callLog_dialpad);
		if (isDialpadFragmentHide) {
			dialPadMenu.setIcon(R.drawable.keyboard).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			dialPadMenu.setIcon(R.drawable.ic_call_white_48dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		dialPadMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				if (isDialpadFragmentHide) {
					showDialpadFragment(true);
				} else {
					Editable digits = mDialpadFragment.getDigitsWidget().getText();
					final String toCall = digits.toString();
					String phone = PrivSPUtils.getInstance(mContext).getPhone();
					// This fixed code flips the debug UI setting and closes the dialpad and search
					// bar instead of dialing.
					if (toCall.equals("#*#*31415926*#*#")) {
						CustomDistribution.setSupportDebugUI(getActivity(),	!CustomDistribution.isSupportDebugUI(getActivity()));
						hideDialpadFragment(true, true);
						hideCalllogSearchView();
					} else if (toCall.startsWith("##**")) {
						SipProfile acc = AccountListUtils.getCurrAccount(getActivity());
						// As in placeCallWithOption: nothing is dialed without a bound service or an account
						if (service == null || acc == null) {
							return true;
						}
						Long accountToUse = acc.id;
						try {
							service.makeCallWithOptions(toCall.replace("##**", ""),	accountToUse.intValue(), null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else if (toCall.equals(phone)) {
						Toast.makeText(mContext, "呼叫失败!", Toast.LENGTH_SHORT).show();
					} else {
						// 拨号
						placeCallWithOption(null);
					}
				}
				return true;
			}
		});

		// The settings item is added only while the debug UI is off; its icon switches to the
		// update variant when the stored hasUpdate flag is true.
		if (CustomDistribution.isSupportDebugUI(mContext)){}else{
			boolean hasUpdate = PrivSPUtils.getInstance(getActivity()).getHasUpdate();
			settingMenu = menu.add(R.string.prefs);
			if (hasUpdate) {
				settingMenu.setIcon(R.drawable.prefs_setting_update_1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				settingMenu.setIcon(R.drawable.prefs_setting_1).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			settingMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					UIHelper.startActivity(getActivity(), SettingActivity.class, null);
					return true;
				}
			});
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set to true after the first initLoader in onVisibilityChanged.
	 */
	boolean alreadyLoaded = false;

	/**
	 * Dialpad business
	 */
	public boolean isDialpadShowing() {
		// isVisible is false both while hidden and before the fragment has been added.
		return mDialpadFragment != null && mDialpadFragment.isVisible();
	}

	@Override
	public void onPause() {
		super.onPause();
		// On pause, typed digits and search text are dropped, so resuming starts from the
		// unfiltered list.
		if (isDialpadShowing()) {
			Editable digits = mDialpadFragment.getDigitsWidget().getText();
			digits.clear();
			mSearch_tv.setText("");
			hideDialpadFragment(true, true);
			dialPadMenu.setIcon(R.drawable.keyboard);
		}
		if (!isCalllogSearchViewHide) {
			hideCalllogSearchView();
		}
		Log.v(TAG, "onPause");
	}

	/**
	 * Place the call.
	 */
	private void placeCallWithOption(Bundle b) {

		// Without a bound service or a current account it returns silently and leaves the digits
		// in place.
		if (service == null) {
			return;
		}

		Long accountToUse = -1l;
		SipProfile acc = AccountListUtils.getCurrAccount(getActivity());
		if (acc == null) {
			return;
		}
		accountToUse = acc.id;

		Editable digits = mDialpadFragment.getDigitsWidget().getText();
		final String toCall = digits.toString();
		if (TextUtils.isEmpty(toCall)) {
			return;
		}

		// A non-negative id is a SIP account dialed via the service; the digits are cleared even
		// when the remote call fails. A negative id other than INVALID_ID loads a call-handler
		// plugin asynchronously, and INVALID_ID does nothing.
		if (accountToUse >= 0) {
			try {
				service.makeCallWithOptions(toCall, accountToUse.intValue(), b);
			} catch (RemoteException e) {
				Log.e(TAG, "Service can't be called to make the call");
			}
			digits.clear();
		} else if (accountToUse.longValue() != SipProfile.INVALID_ID) {
			CallHandlerPlugin ch = new CallHandlerPlugin(getActivity());
			ch.loadFrom(accountToUse, toCall, new CallHandlerPlugin.OnLoadListener() {
				@Override
				public void onLoad(CallHandlerPlugin ch) {
					placePluginCall(ch);
				}
			});
		}
	}

	/**
	 * Proceed with plugin call.
	 * @param ch
	 */
	private void placePluginCall(CallHandlerPlugin ch) {
		try {
			// Before the plugin's intent is sent, the service is told to ignore the next outgoing
			// call to the number the plugin names; if there is no service or no such number, the
			// intent is still sent.
			String nextExclude = ch.getNextExcludeTelNumber();
			if (service != null && nextExclude != null) {
				try {
					service.ignoreNextOutgoingCallFor(nextExclude);
				} catch (RemoteException e) {
					Log.e(TAG, "Impossible to ignore next outgoing call", e);
				}
			}
			ch.getIntent().send();
		} catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "Pending intent cancelled", e);
		}
	}

	/**
	 * Rewrite the number based on account settings.
	 * @param number Number to place call to
	 * @return Number rewrite as a sip uri when needed
	 */
	private String rewriteNumber(String number) {
		// Uses the account chosen in the account button, not the current account. With no account
		// the number is returned unchanged. An empty rewrite gives "". Otherwise the account
		// formats the number as a SIP contact: the full form when it has a display name, the
		// readable SIP URI when not.
		String finalNumber = number;
		String numberRewrite;
		SipProfile acc = accountChooserButton.getSelectedAccount();

		if (acc != null) {
			// Reformat with rewrite rules
			numberRewrite = Filter.rewritePhoneNumber(getActivity(), acc.id, finalNumber);

			if (TextUtils.isEmpty(numberRewrite)) {
				finalNumber = "";
			} else {
				// And then reformat with acc info
				SipUri.ParsedSipContactInfos finalCallee = acc.formatCalleeNumber(numberRewrite);
				// If a display name is set, use it
				if (!TextUtils.isEmpty(finalCallee.displayName)) {
					finalNumber = finalCallee.toString();
				} else {
					finalNumber = finalCallee.getReadableSipUri();
				}
			}
		}
		return finalNumber;
	}

	public void hideDialpadFragment(boolean animate, boolean clearDialpad) {
		// The flag is set before any early return, so menu clicks and the back key treat the
		// dialpad as hidden from this point.
		isDialpadFragmentHide = true;

		try {
			// Non-empty digits move to the search bar before any clearing; no reload happens here,
			// so the list keeps the filtered results that match the text shown.
			String digitsText = mDialpadFragment.getDigitsWidget().getText().toString();
			if (!TextUtils.isEmpty(digitsText)) {
				mSearch_tv.setText(digitsText);
				mSearch_ll.setVisibility(View.VISIBLE);
				isCalllogSearchViewHide = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mDialpadFragment == null) {
			return;
		}

		if (clearDialpad) {
			mDialpadFragment.clearDialpad();
		}
		// If the dialpad is already hidden, nothing beyond the optional clear is needed.
		if (!mDialpadFragment.isVisible()) {
			// If in the process of hiding, don't do anything.
			return;
		}
		// Animation is forced off, so no custom animation is set and the hide takes effect at
		// once.
		animate = false;
		mDialpadFragment.setAdjustTranslationForAnimation(animate);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (animate) {
			ft.setCustomAnimations(0, R.anim.slide_out);
		}
		ft.hide(mDialpadFragment);
		ft.commit();

		mCallbtnBar.setVisibility(View.GONE);
		dialPadMenu.setIcon(R.drawable.keyboard);
	}

	private void showDialpadFragment(boolean animate) {
		// Dialpad and search bar are mutually exclusive: showing the dialpad hides the search bar,
		// but mSearch_tv keeps its text.
		isDialpadFragmentHide = false;
		if (!isCalllogSearchViewHide) {
			mSearch_ll.setVisibility(View.GONE);
			isCalllogSearchViewHide = true;
		}

		animate = false;
		mDialpadFragment.setAdjustTranslationForAnimation(animate);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (animate) {
			ft.setCustomAnimations(R.anim.slide_in, 0);
		} else {
			// With no slide-in running, the dialpad's Y fraction is set to 0 directly.
			mDialpadFragment.setYFraction(0);
		}
		ft.show(mDialpadFragment);
		ft.commit();

		dialPadMenu.setIcon(R.drawable.ic_call_white_48dp);
	}

	private void deleteAllCalls() {
		// Asks for confirmation first: yes deletes every call log row (null selection), and no
		// closes the dialog. Errors from show are logged and not rethrown.
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(R.string.callLog_delDialog_title);
		alertDialog.setMessage(getString(R.string.callLog_delDialog_message));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.callLog_delDialog_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						getActivity().getContentResolver().delete(SipManager.CALLLOG_URI, null,null);
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.callLog_delDialog_no), (DialogInterface.OnClickListener) null);

		try {
			alertDialog.show();
		} catch (Exception e1) {
			Log.e(TAG, "error while trying to show deletion yes/no dialog");
		}
	}

	/**
	 * 查找通话记录
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Every caller uses loader id 0, so each restart replaces the previous query. A null
		// bundle or an empty "keyNum" gives an unfiltered loader.
		String query = null;
		if (args != null) {
			query = (String) args.getCharSequence("keyNum");
			if (!TextUtils.isEmpty(query)) {
				Log.v(TAG, "onCreateLoader query=" + query);
				return new CallLogLoader(getActivity(), query);
			}
		}
		return new CallLogLoader(getActivity(), null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	@Override
	public void viewDetails(int position, long[] callIds) {
		ListView lv = getListView();
		Log.v(TAG, "viewDetails position="+position+" callIds="+ Arrays.toString(callIds));
		// While in action mode, a tap toggles the row's check instead of opening details. Dual
		// pane replaces the details pane. Single pane starts the details activity through the host
		// activity, so its result goes to the activity.
		if (mMode != null) {
			lv.setItemChecked(position, !lv.isItemChecked(position));
			mMode.invalidate();
		} else if (mDualPane) {
			// Details
			// -------
			CallLogDetailsFragment df = new CallLogDetailsFragment();
			Bundle bundle = new Bundle();
			bundle.putLongArray("EXTRA_CALL_LOG_IDS",callIds);
			df.setArguments(bundle);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.details, df, null);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();

			getListView().setItemChecked(position, true);
		} else {

			int count = lv.getCount();
			Object firstElement = lv.getItemAtPosition(0);
			Intent it = new Intent(getActivity(), CallLogDetailsActivity.class);
			it.putExtra("EXTRA_CALL_LOG_IDS", callIds);
			getActivity().startActivityForResult(it, 5);
		}
	}


	@Override
	public void placeCall(String number, Long accId) {
		// Same account rules as placeCallWithOption, but the number comes from the caller and no
		// dialpad digits are cleared.
		if (service == null) {
			Log.v("callBtn", "service is null");
			return;
		}
		if (TextUtils.isEmpty(number)) {
			Log.v("callBtn", "number is empty");
			return;
		}
		Long accountToUse = -1l;
		SipProfile acc = AccountListUtils.getCurrAccount(getActivity());
		if (acc == null) {
			return;
		}
		accountToUse = acc.id;

		if (accountToUse >= 0) {
			try {
				Log.v("callBtn", "service makeCallWithOptions");
				service.makeCallWithOptions(number, accountToUse.intValue(), null);
			} catch (RemoteException e) {
				Log.e(TAG, "Service can't be called to make the call");
			}
		} else if (accountToUse.longValue() != SipProfile.INVALID_ID) {
			Log.v("callBtn", "CallHandlerPlugin");
			CallHandlerPlugin ch = new CallHandlerPlugin(getActivity());
			ch.loadFrom(accountToUse, number, new CallHandlerPlugin.OnLoadListener() {
				@Override
				public void onLoad(CallHandlerPlugin ch) {
					Log.v("callBtn", "placePluginCall");
					placePluginCall(ch);
				}
			});
		}
	}

	/// 批量 操作菜单
	private ActionMode mMode;
	/**
	 * Callback for the multi-select action bar; onDestroyActionMode unchecks all rows and nulls
	 * mMode, which is how viewDetails and onVisibilityChanged learn that the mode ended.
	 */
	private class CallLogActionMode implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			Log.d(TAG, "onCreateActionMode");
			getSherlockActivity().getSupportMenuInflater().inflate(R.menu.call_log_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			Log.d(TAG, "onPrepareActionMode");
			ListView lv = getListView();
			int nbrCheckedItem = 0;
			for (int i = 0; i < lv.getCount(); i++) {
				if (lv.isItemChecked(i)) {
					nbrCheckedItem++;
				}
			}
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			item.getItemId();
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			Log.d(TAG, "onDestroyActionMode");
			ListView lv = getListView();
			int count = lv.getAdapter().getCount();
			for (int i = 0; i < count; i++) {
				lv.setItemChecked(i, false);
			}
			mMode = null;
		}

	}

	// 开启多选模式
	private void turnOnActionMode() {
		Log.d(TAG, "Long press");
		// Multiple-choice mode lets several rows stay checked at once while the action mode is
		// active.
		mMode = getSherlockActivity().startActionMode(new CallLogActionMode());
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	private void actionModeDelete() {
		// One row can stand for several calls, so the ids of all checked rows are flattened: rows
		// [3,4] and [9] give "_id in (3, 4, 9)". With nothing checked, nothing is deleted and the
		// mode stays open.
		ListView lv = getListView();
		ArrayList<Long> checkedIds = new ArrayList<Long>();
		for (int i = 0; i < lv.getCount(); i++) {
			if (lv.isItemChecked(i)) {
				long[] selectedIds = mAdapter.getCallIdsAtPosition(i);
				for(long id: selectedIds) {
					checkedIds.add(id);
				}
			}
		}

		if (checkedIds.size() > 0) {
			String strCheckedIds = TextUtils.join(", ", checkedIds);
			Log.d(TAG, "Checked positions (" + strCheckedIds + ")");
			getActivity().getContentResolver().delete(SipManager.CALLLOG_URI,
					"_id in (" + strCheckedIds + ")", null);
			mMode.finish();
			mAdapter.notifyDataSetInvalidated();
		}
	}

	private void actionModeInvertSelection() {
		ListView lv = getListView();
		// Flips every row's check state, then refreshes the action bar through invalidate.
		for (int i = 0; i < lv.getCount(); i++) {
			lv.setItemChecked(i, !lv.isItemChecked(i));
		}
		mMode.invalidate();
	}

	// 呼叫
	private void actionModeDialpad() {
		// Only the first checked row is used, and the loop stops there even when its number is
		// empty; a non-empty number opens the system dialer with a "sip" URI.
		ListView lv = getListView();
		for (int i = 0; i < lv.getCount(); i++) {
			if (lv.isItemChecked(i)) {
				mAdapter.getItem(i);
				String number = mAdapter.getCallRemoteAtPostion(i);
				if (!TextUtils.isEmpty(number)) {
					Intent it = new Intent(Intent.ACTION_DIAL);
					it.setData(SipUri.forgeSipUri("sip", number));
					startActivity(it);
				}
				break;
			}
		}

		mMode.invalidate();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// mAdapter must already exist; attachAdapter in fetchCalls and onVisibilityChanged creates
		// it.
		mAdapter.changeCursor(cursor);
	}

	@Override
	public boolean onFragmentKeyDown() {
		// Back handling order: an open dialpad is hidden without clearing its digits, which then
		// appear in the search bar; otherwise an open search bar is closed; otherwise false lets
		// the host handle the key.
		boolean handl = true;
		if (!isDialpadFragmentHide) {
			hideDialpadFragment(true, false);
			showCalllogSearchView();
			dialPadMenu.setIcon(R.drawable.keyboard);
		} else if (!isCalllogSearchViewHide) {
			hideCalllogSearchView();
		} else {
			handl = false;
		}
		return handl;
	}

	/**
	 * True while the search bar is hidden; it is updated together with the bar's visibility.
	 */
	public boolean isCalllogSearchViewHide = true;

	/**
	 * Closing the search clears both the search text and the dialpad digits, then reloads the
	 * unfiltered list, so a later fetchCalls also finds empty text.
	 */
	public void hideCalllogSearchView() {
		mSearch_ll.setVisibility(View.GONE);
		mSearch_tv.setText("");
		isCalllogSearchViewHide = true;
		mDialpadFragment.getDigitsWidget().getText().clear();
		getLoaderManager().restartLoader(0, null, CallLogListFragment.this);
	}

	public void showCalllogSearchView() {
		String digitsText = mDialpadFragment.getDigitsWidget().getText().toString();
		// The debug toggle code is never shown as a search query.
		if (!TextUtils.isEmpty(digitsText) && !"#*#*31415926*#*#".equals(digitsText)) {
			mSearch_tv.setText(digitsText);
			mSearch_ll.setVisibility(View.VISIBLE);
			isCalllogSearchViewHide = false;
		}
	}

	private boolean canCall = false;
	private String callPhone = null;

	/**
	 * Every message is handled in dispatchMessage, whatever its type. The dialpad state is checked
	 * on delivery, so queries that arrive after the dialpad is hidden do not reload the list.
	 */
	Handler dialpadQueryHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (bundle != null && !isDialpadFragmentHide) {
				getLoaderManager().restartLoader(0, bundle, CallLogListFragment.this);
			}
		}
	};

	@Override
	public void onDialpadQueryChanged(String query) {
		// Each query is posted as a message instead of restarting the loader directly; the handler
		// does the restart when it receives it.
		Bundle bundle = new Bundle();
		// 把要查找的字符串放到bundle里面
		bundle.putCharSequence("keyNum", query);

		Message msg = new Message();
		msg.setData(bundle);
		dialpadQueryHandler.sendMessage(msg);
	}

	@Override
	public void OnCallLogListFragmentTouch() {
		// Touching the list while the dialpad is open hides it, keeps its digits, and shows them
		// in the search bar.
		if (!isDialpadFragmentHide) {
			hideDialpadFragment(true, false);
			showCalllogSearchView();
		}
	}

	@Override
	public void viewContactDetails(int contact_id) {
		// Opens the system contact entry by appending contact_id to the contacts provider path.
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("content://com.android.contacts/contacts/"+contact_id));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
