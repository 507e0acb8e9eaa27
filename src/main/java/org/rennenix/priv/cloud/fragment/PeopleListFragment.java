/*
 * Shows a list of people loaded by SipPeopleLoader, with a search bar, pull-to-refresh,
 * letter-index jumping and a multi-select operation mode that uses a sliding bottom button bar.
 * Every load goes through the LoaderManager with loader id 0: restart() and restartWithData()
 * restart it, a content observer on SipPeople.CONTENT_URI calls restart() on any change, and the
 * search text watcher passes the query under the "input" key. onCreateLoader always adds the
 * is_black value read by getIsBlack, so every load carries that flag. Operation mode is entered by
 * a long press or the finished button and left through turnOffBottomOperation, which clears all
 * checks and reports to the host's OnListener. The static fields isPeopleSearchViewHide and
 * inOperationMode are shared by all instances and decide whether onFragmentKeyDown consumes back.
 */
package org.rennenix.priv.cloud.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

import org.rennenix.priv.R;
import org.rennenix.priv.api.ISipService;
import org.rennenix.priv.cloud.PeopleDetailsActivity;
import org.rennenix.priv.cloud.PeopleListActivity;
import org.rennenix.priv.cloud.PeopleStatusService;
import org.rennenix.priv.cloud.adapter.PeopleListAdapter;
import org.rennenix.priv.cloud.entity.SipPeople;
import org.rennenix.priv.cloud.loader.SipPeopleLoader;
import org.rennenix.priv.contacts.LetterChangedListener;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.Log;

public class PeopleListFragment extends SherlockListFragment implements
		View.OnFocusChangeListener, View.OnTouchListener, MainActivity.OnKeyDownListener,
		LoaderManager.LoaderCallbacks<ArrayList<SipPeopleLoader.Result>>,
		PeopleListAdapter.OnPeopleAction, LetterChangedListener, View.OnClickListener {
	private String TAG = PeopleListFragment.class.getName();
	private boolean mDualPane; // 大小平板标示
	private Context mContext;
	private TextView mEmptyView; // 显示空继续

	public static final int SHOW_LETTER_LIST_VIEW_FOR_NUMBER = 6;

	/**
	 * Static, so every instance shares it; true while the search bar is hidden, and read by
	 * onTouch and onFragmentKeyDown.
	 */
	public static boolean isPeopleSearchViewHide = true;
	private LinearLayout mSearch_ll; // 搜索试图
	private LinearLayout mSearch_btn; // 搜索按钮
	private EditText mSearch_et; // 搜索框
	private TextView mBack; // 返回

	/**
	 * Created on the thread that builds the fragment, so the posted focus request and the content
	 * observer callbacks run on that thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Posted from ensureViews once mListView is set; onDestroy removes it so it cannot run after
	 * teardown.
	 */
	private final Runnable mRequestFocus = new Runnable() {
		public void run() {
			mListView.focusableViewAvailable(mListView);
		}
	};

	private ListView mListView;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	private PeopleListAdapter mListAdapter;

	private ISipService service;

	private InputMethodManager inputMethodManager = null;

	private QueryTextWatcher queryTextWatcher = null;

	/**
	 * Each change under the observed URI reloads the list, including changes made by this
	 * fragment's own delete and update calls.
	 */
	private ContentObserver mContentObserver = new ContentObserver(mHandler) {

		@Override
		public void onChange(boolean selfChange) {
			Log.v(TAG, "人员列表改变");
			restart();
		}

	};

	/**
	 * Set by getIsBlack from the arguments; the value 1 selects the add-to-blacklist label and
	 * dialog, any other value the remove ones.
	 */
	private int isBlack;

	/**
	 * Must be set through setOnListener before operation mode is toggled, because both toggles and
	 * onDestroy call it without a null check.
	 */
	private OnListener activitylistener;

	private View bottomBtns;
	private View bottomBtn1;
	private View bottomBtn2;

	/**
	 * Toggles the item in operation mode, checks it on tablets, otherwise
	 * opens the details activity of the selected person.
	 */
	@Override
	public void viewDetails(int position, int account_id, String mixunNumber) {

		if (inOperationMode) {
			final boolean toCheck = !mListView.isItemChecked(position);
			mListView.setItemChecked(position, toCheck);
			return;
		} else {

			if (mDualPane) {
				mListView.setItemChecked(position, true);
				return;
			}

			// A negative account id opens nothing; otherwise the id and number travel to
			// PeopleDetailsActivity under the EXTRA_ACCOUNT_ID and EXTRA_MIXUN_NUMBER keys.
			if (account_id >= 0) {
				Log.v(TAG,
						"=============account_id="
								+ account_id);
				Intent it = new Intent(getActivity(),
						PeopleDetailsActivity.class);
				it.putExtra("EXTRA_ACCOUNT_ID", account_id);
				it.putExtra("EXTRA_MIXUN_NUMBER", mixunNumber);
				startActivity(it);
			}

		}

	}

	/**
	 * Handles the finished button and both bottom operation buttons; the bottom buttons are wired
	 * in ensureViews, and both only show a confirmation dialog or a toast.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.finished:
			// The finished button's current label picks the action: if it reads the cancel string,
			// operation mode is turned off, otherwise an attempt is made to turn it on.
			String text = ((TextView) v).getText().toString();
			if (text.equals(getString(R.string.people_list_operation_cancel))) {
				turnOffBottomOperation();
			} else {
				// getChildCount counts visible row views, so at least three must be on screen; the
				// first check goes to position 1. Example: with three visible rows, mode turns on
				// and row 1 is checked.
				if (mListView.getChildCount() > 2) {
					turnOnBottomOperation();
					mListView.setItemChecked(1, true);
				} else {
					Toast.makeText(getActivity(), "没有选择项,无法选择", Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;

		case R.id.btn_bottom_operation1:
			// With nothing checked a short toast replaces the dialog; the dialog text carries the
			// checked count, and both its buttons dismiss it.
			if (mListView.getCheckedItemCount() > 0) {
				DialogHelper.getAlertCustomDialog(
						getActivity(),
						"您确定删除这" + mListView.getCheckedItemCount()
								+ "个用户吗?", "确定", "取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Toast.makeText(getActivity(), "功能暂未开放",
										Toast.LENGTH_SHORT).show();

							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
			} else {
				Toast.makeText(getActivity(), "您没选择任何记录...", Toast.LENGTH_SHORT)
						.show();
			}

			break;

		case R.id.btn_bottom_operation2:

			if (mListView.getCheckedItemCount() > 0) {

				// Chooses the same add or remove wording that ensureViews put on the second bottom
				// button.
				if (isBlack == 1) {

					DialogHelper.getAlertCustomDialog(
							getActivity(),
							"您确定将这" + mListView.getCheckedItemCount()
									+ "个用户加入黑名单吗?", "确定", "取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Toast.makeText(getActivity(), "功能暂未开放",
											Toast.LENGTH_SHORT).show();

								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

				} else {

					DialogHelper.getAlertCustomDialog(
							getActivity(),
							"您确定将这" + mListView.getCheckedItemCount()
									+ "个用户解除黑名单吗?", "确定", "取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Toast.makeText(getActivity(), "功能暂未开放",
											Toast.LENGTH_SHORT).show();

								}
							}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

				}

			} else {
				Toast.makeText(getActivity(), "您没选择任何记录...", Toast.LENGTH_SHORT)
						.show();
			}

			break;

		}

	}

	/**
	 * getInt returns 0 when the key is absent, and getArguments must not be null; -1 is mapped to
	 * 1, so -1 and 1 behave the same wherever isBlack is tested.
	 */
	public void getIsBlack() {

		isBlack = getArguments().getInt("is_black");
		if (isBlack == -1) {
			isBlack = 1;
		}
	}

	public void setOnListener(OnListener listener) {
		activitylistener = listener;
	}

	/**
	 * Keeps the activity as mContext, which hideSoftKeyboard checks before use.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		try {
			Intent serviceIntent = new Intent(
					"org.rennenix.priv.service.SipService");
			serviceIntent.setPackage(getActivity().getPackageName());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private PeopleStatusService peopleStatusService;

	/**
	 * Called from onViewCreated and again on every pull-to-refresh; stopPeopleStatusService in
	 * onDestroy stops it.
	 */
	private void startPeopleStatusService() {
		Intent it = new Intent(getActivity(), PeopleStatusService.class);
		getActivity().startService(it);
	}

	private void stopPeopleStatusService() {
		Intent it = new Intent(getActivity(), PeopleStatusService.class);
		getActivity().stopService(it);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Needs the view returned by onCreateView, so it runs from onViewCreated and throws
	 * IllegalStateException before that. It finds every widget the fragment uses and wires their
	 * listeners, so those fields stay null until it has run.
	 */
	private void ensureViews() {

		View root = getView();
		if (root == null) {
			throw new IllegalStateException("Content view not yet created");
		}

		this.mSwipeRefreshLayout = (SwipeRefreshLayout) root
				.findViewById(R.id.pullToRefresh_list);

		mListView = getListView();
		mEmptyView = (TextView) root.findViewById(R.id.empty);
		mEmptyView.setVisibility(View.GONE);
		// A refresh starts the status service and a GetDataTask, which reloads the list and stops
		// the spinner after about one second.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.v(TAG, "onRefresh");
				startPeopleStatusService();
				new GetDataTask().execute();
			}
		});

		mSearch_ll = (LinearLayout) root.findViewById(R.id.contacts_search_ll);
		mSearch_btn = (LinearLayout) root.findViewById(R.id.contacts_search_btn);
		mSearch_et = (EditText) root.findViewById(R.id.contacts_search_et);
		mBack = (TextView) root.findViewById(R.id.ib_back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 取消搜索操作
				hidePeoplesSearchView();
			}

		});
		mSearch_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPeoplesSearchView();
			}

		});

		// Posted rather than run directly, so the focus request runs on a later turn of the
		// handler's queue.
		mHandler.post(mRequestFocus);
		// Local copy of the field just assigned; both point to the same list.
		ListView mListView = this.mListView;
		mListView.setVerticalFadingEdgeEnabled(true);

		mListView.setItemsCanFocus(true);
		mListView.setFastScrollAlwaysVisible(false);

		bottomBtns = root.findViewById(R.id.ll_bottom_btn);

		bottomBtn1 = root.findViewById(R.id.btn_bottom_operation1);
		bottomBtn2 = root.findViewById(R.id.btn_bottom_operation2);

		((TextView) bottomBtn1.findViewById(R.id.tv_item))
				.setText(getString(R.string.people_list_del_sel));

		// The second button's label follows isBlack, matching the dialog chosen in onClick.
		if (isBlack == 1) {
			((TextView) bottomBtn2.findViewById(R.id.tv_item))
					.setText(getString(R.string.black_friends));
		} else {
			((TextView) bottomBtn2.findViewById(R.id.tv_item))
					.setText(getString(R.string.relieve_black_list));
		}
		bottomBtn1.setOnClickListener(this);
		bottomBtn2.setOnClickListener(this);

		mListView.setLongClickable(true);
		// A long press enters operation mode and checks the pressed row; returning true consumes
		// the long click.
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int pos, long id) {
						turnOnBottomOperation();
						PeopleListFragment.this.mListView.setItemChecked(pos, true);
						return true;
					}
				});

		mListView.setVerticalFadingEdgeEnabled(true);
	}

	/**
	 * Static and shared across instances; viewDetails and onFragmentKeyDown read it to decide
	 * whether taps select rows and whether back is consumed.
	 */
	public static boolean inOperationMode = false;

	/**
	 * Slides the bar in over 500 ms from one bar height below (fromY is 1.0 relative to self).
	 * Multiple choice mode lets setItemChecked record checks; the flag and listener call then tell
	 * viewDetails, onFragmentKeyDown and the host that taps now select.
	 */
	private void turnOnBottomOperation() {
		TranslateAnimation mShowAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, -1,
				0f, Animation.RELATIVE_TO_SELF, 1.0f, -1,
				0f);
		mShowAction.setDuration(500);
		bottomBtns.setAnimation(mShowAction);
		bottomBtns.setVisibility(View.VISIBLE);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		inOperationMode = true;
		activitylistener.setOperationMode(true);
	}

	/**
	 * Also runs from onDestroy and onFragmentKeyDown, so bottomBtns, mListView and the listener
	 * must exist then. The loop walks every adapter position, not only visible rows, so no stale
	 * check survives.
	 */
	private void turnOffBottomOperation() {

		TranslateAnimation mHiddenAction = new TranslateAnimation(
				-1, 0f, Animation.RELATIVE_TO_SELF,
				0f, -1, 0f, Animation.RELATIVE_TO_SELF,
				1.0f);
		mHiddenAction.setDuration(500);
		bottomBtns.setAnimation(mHiddenAction);
		bottomBtns.setVisibility(View.GONE);

		for (int x = 0, count = mListView.getAdapter().getCount(); x < count; x++) {
			mListView.setItemChecked(x, false);
		}

		inOperationMode = false;
		activitylistener.setOperationMode(false);
	}

	/**
	 * The adapter is created once and kept in mListAdapter; it is set only when the list has none,
	 * so calls from onViewCreated and onResume after the first change nothing.
	 */
	private void attachAdapter() {
		if (super.getListAdapter() == null) {
			if (mListAdapter == null) {
				mListAdapter = new PeopleListAdapter(getActivity());
				mListAdapter.setPeopleAction(this);
				mListView.invalidateViews();
			}
			super.setListAdapter(mListAdapter);
		}
	}

	/**
	 * Order matters: ensureViews sets mListView before attachAdapter uses it, and the loader
	 * starts only after the adapter exists to receive its data.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureViews();

		setHasOptionsMenu(true);

		attachAdapter();

		// Reset so setListShown treats the first load as a change and ensureCustomList looks the
		// containers up again in the current view.
		mListShown = false;
		mListContainer = null;

		startPeopleStatusService();

		// initLoader reuses loader 0 if it already exists, otherwise it calls onCreateLoader with
		// null arguments.
		getLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Cached across onCreateView calls so the same inflated tree is returned each time.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read here so isBlack is set before ensureViews picks the button labels and before the
		// first load.
		getIsBlack();
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.people_list_fragment,
					container, false);
		}

		// A view can have only one parent, so the cached root is detached from any earlier
		// container before it is returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// notifyForDescendants is true, so a change to any row under SipPeople.CONTENT_URI reloads
		// the list through restart(). Any earlier registration is dropped first; the matching
		// unregister is in onDestroy.
		getActivity().getContentResolver().unregisterContentObserver(
				mContentObserver);
		getActivity().getContentResolver().registerContentObserver(
				SipPeople.CONTENT_URI, true, mContentObserver);
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Passes null arguments, so onCreateLoader builds a bundle holding only is_black and any
	 * search query is dropped.
	 */
	public void restart() {

		getLoaderManager().restartLoader(0, null, this);

	}

	/**
	 * onCreateLoader adds is_black to the given bundle itself, so the caller's bundle is changed.
	 */
	public void restartWithData(Bundle bundle) {

		getLoaderManager().restartLoader(0, bundle, this);

	}

	/**
	 * Removes the pending focus request and the observer first, so neither can reach the fragment
	 * after this; the status service is stopped and operation mode is left.
	 */
	@Override
	public void onDestroy() {

		mHandler.removeCallbacks(mRequestFocus);

		getActivity().getContentResolver().unregisterContentObserver(
				mContentObserver);

		this.mEmptyView = null;

		stopPeopleStatusService();

		turnOffBottomOperation();

		super.onDestroy();
	}

	/**
	 * Uses the list's window token, so mListView must already be set; it does nothing before
	 * onAttach has stored a context.
	 */
	private void hideSoftKeyboard() {
		if (mContext != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mListView
					.getWindowToken(), 0);
		}
	}

	/**
	 * toggleSoftInput flips the keyboard state, so it shows the keyboard only when it is hidden;
	 * the manager is looked up once and cached.
	 */
	private void showSoftKeyBoard() {

		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		}

		inputMethodManager.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view == mListView && hasFocus) {
			hideSoftKeyboard();
		}
	}

	/**
	 * While the search bar is open every touch hides the keyboard and is consumed by returning
	 * true.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		Log.v(TAG, "onTouch");

		if (view == mListView) {
			hideSoftKeyboard();
		}

		if (!isPeopleSearchViewHide) {
			hideSoftKeyboard();
			return true;
		}

		return false;
	}

	/**
	 * Null arguments are replaced with an empty bundle, then is_black is always added; a search
	 * query arrives under the "input" key from QueryTextWatcher.
	 */
	@Override
	public Loader<ArrayList<SipPeopleLoader.Result>> onCreateLoader(int id,
			Bundle args) {

		if (args == null)
			args = new Bundle();

		args.putInt("is_black", isBlack);

		return new SipPeopleLoader(getActivity(), args);

	}

	@Override
	public void onLoadFinished(
			Loader<ArrayList<SipPeopleLoader.Result>> loader,
			ArrayList<SipPeopleLoader.Result> data) {

		if (mListAdapter != null) {
			mListAdapter.notifyDataSetInvalidated();
		}

		// An empty or null result shows the empty view; a non-empty one hides it.
		if (data != null && data.size() > 0) {
			mEmptyView.setVisibility(View.GONE);
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
		}

		// mListAdapter is set in attachAdapter before initLoader runs, so it exists here.
		mListAdapter.setData(data);

		defaultHook(data != null && data.size() > 0 ? data.get(0) : null);

		// The list should now be shown.
		if (isAdded()) {
			// When the fragment is added the list is shown without animation, otherwise with the
			// fade-in.
			setListShownNoAnimation(true);
		} else {
			setListShown(true);
		}
	}

	/**
	 * Clears the adapter's data so it no longer uses the data from the reset loader.
	 */
	@Override
	public void onLoaderReset(Loader<ArrayList<SipPeopleLoader.Result>> loader) {
		mListAdapter.setData(null);
	}

	/**
	 * The Fragment's ListView/GridView container.
	 */
	private View mListContainer = null;

	/**
	 * Whether the list is being shown to the user.
	 */
	private boolean mListShown = false;

	/**
	 * The Fragment's progress indicator.
	 */
	private View mProgressContainer = null;

	/**
	 * Both overrides route to the private two-argument version, which looks up this layout's own
	 * containers.
	 */
	@Override
	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	/**
	 * A no-op when the state is unchanged; if either container is missing from the layout, only
	 * the flag changes.
	 */
	private void setListShown(boolean shown, boolean animate) {
		ensureCustomList();

		if (mListShown == shown) {
			return;
		}

		mListShown = shown;
		if (mListContainer != null && mProgressContainer != null) {
			if (shown) {
				if (animate) {
					mListContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_in));
				}
				mListContainer.setVisibility(View.VISIBLE);
				mProgressContainer.setVisibility(View.GONE);
			} else {
				if (animate) {
					mListContainer.startAnimation(AnimationUtils.loadAnimation(
							getActivity(), android.R.anim.fade_out));
				}
				mListContainer.setVisibility(View.GONE);
				mProgressContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Make sure the list view is fully created.
	 */
	private void ensureCustomList() {
		// Lookup happens once per view because onViewCreated nulls mListContainer; getView must
		// not be null here.
		if (mListContainer == null) {
			mListContainer = getView().findViewById(R.id.listContainer);
			mProgressContainer = getView()
					.findViewById(R.id.progressContainer);
		}
	}

	/**
	 * Set to true by onActionDown.
	 */
	private boolean mLetterSelected = false;

	private void defaultHook(SipPeopleLoader.Result result) {
		if (result != null) {
			String sectionIndex = result.sectionIndex;
		}
	}

	/**
	 * Walks every list position and collects the Result id of each checked row. Example: rows 1
	 * and 3 checked with ids 7 and 9 give [7, 9].
	 */
	private List<Integer> getCheckedIds() {

		List<Integer> checkedIds = new ArrayList<Integer>();

		for (int position = 0; position < mListView.getCount(); position++) {
			if (mListView.isItemChecked(position)) {
				SipPeopleLoader.Result result = mListAdapter.getItem(position);

				checkedIds.add(result.id);
			}
		}
		return checkedIds;
	}

	/**
	 * The ids are joined into a list like "7, 9" for the _id in (...) clause; the content change
	 * then fires the observer, which reloads the list, and operation mode is left.
	 */
	private void delLocalPeoples() {
		List<Integer> checkedIds = getCheckedIds();
		if (checkedIds != null && checkedIds.size() > 0) {
			String strCheckedIds = TextUtils.join(", ", checkedIds);

			Log.d(TAG, "Checked positions (" + strCheckedIds + ")");
			
			getActivity().getContentResolver().delete(
					SipPeople.CONTENT_URI, "_id in ("+strCheckedIds+")", null);
			mListAdapter.notifyDataSetInvalidated();
			Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_LONG).show();
			turnOffBottomOperation();
		}

	}
	
	/**
	 * Writes is_black = 0 on the checked rows with the same _id in (...) selection, then leaves
	 * operation mode.
	 */
	private void addLocalPeoplesToBlack() {
		List<Integer> checkedIds = getCheckedIds();
		if (checkedIds != null && checkedIds.size() > 0) {
			String strCheckedIds = TextUtils.join(", ", checkedIds);

			Log.d(TAG, "Checked positions (" + strCheckedIds + ")");
			
			ContentValues updateValues = new ContentValues();
			updateValues.put("is_black", 0);
			getActivity().getContentResolver().update(
					SipPeople.CONTENT_URI, updateValues, "_id in ("+strCheckedIds+")", null);
			
			mListAdapter.notifyDataSetInvalidated();
			Toast.makeText(getActivity(), "加入黑名单成功", Toast.LENGTH_LONG).show();
			turnOffBottomOperation();
		}

	}
	
	/**
	 * Writes is_black = 1 on the checked rows, then leaves operation mode.
	 */
	private void removeLocalPeoplesToBlack() {
		List<Integer> checkedIds = getCheckedIds();
		if (checkedIds != null && checkedIds.size() > 0) {
			String strCheckedIds = TextUtils.join(", ", checkedIds);

			Log.d(TAG, "Checked positions (" + strCheckedIds + ")");
			
			ContentValues updateValues = new ContentValues();
			updateValues.put("is_black", 1);
			getActivity().getContentResolver().update(
					SipPeople.CONTENT_URI, updateValues, "_id in ("+strCheckedIds+")", null);
			
			mListAdapter.notifyDataSetInvalidated();
			Toast.makeText(getActivity(), "解除黑名单成功", Toast.LENGTH_LONG).show();
			turnOffBottomOperation();
			
		}

	}

	/**
	 * Puts the adapter back if the list has none when the fragment resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();

		attachAdapter();
	}

	/**
	 * Every pause closes the search bar, which also clears any query and reloads the full list.
	 */
	@Override
	public void onPause() {
		super.onPause();

		hidePeoplesSearchView();

	}

	/**
	 * The host must be a PeopleListActivity for this cast, and ensureViews must have run. The
	 * watcher is removed before the text is cleared so setText("") does not fire a reload; restart
	 * then runs once, and only if there was text.
	 */
	public void hidePeoplesSearchView() {
		((PeopleListActivity) getActivity()).setTopBarVisible(true);
		hideSoftKeyboard();
		isPeopleSearchViewHide = true;
		mSearch_ll.setVisibility(View.GONE);
		mSearch_btn.setVisibility(View.VISIBLE);
		mSearch_et.removeTextChangedListener(queryTextWatcher);
		if (!TextUtils.isEmpty(mSearch_et.getText().toString())) {
			mSearch_et.setText("");
			restart();
		}
	}

	/**
	 * Requires a PeopleListActivity host. The watcher is created once and added on each show;
	 * hidePeoplesSearchView removes it, so it is never attached twice.
	 */
	public void showPeoplesSearchView() {
		((PeopleListActivity) getActivity()).setTopBarVisible(false);
		showSoftKeyBoard();
		isPeopleSearchViewHide = false;
		mSearch_ll.setVisibility(View.VISIBLE);
		mSearch_btn.setVisibility(View.GONE);
		// 显示软键盘
		mSearch_et.setFocusable(true);
		mSearch_et.setFocusableInTouchMode(true);
		mSearch_et.requestFocus();
		if (queryTextWatcher == null) {
			queryTextWatcher = new QueryTextWatcher();
		}
		mSearch_et.addTextChangedListener(queryTextWatcher);
		mSearch_et.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter on key down is consumed so it has no effect in the box; Enter key up and
				// all other keys pass through.
				boolean isEnter = KeyEvent.KEYCODE_ENTER == keyCode;
				boolean isDown = KeyEvent.ACTION_DOWN == event.getAction();
				if (isEnter && isDown) {
					// 什么都不做
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Back passes to the activity only when search is hidden and operation mode is off; otherwise
	 * both are closed and the key is consumed.
	 */
	@Override
	public boolean onFragmentKeyDown() {
		// 返回true表示不将事件传递给activity，自己处理

		if (isPeopleSearchViewHide && !inOperationMode) {
			return false;
		} else {
			hidePeoplesSearchView();
			turnOffBottomOperation();
			return true;
		}

	}

	/**
	 * Only afterTextChanged acts: empty text reloads without a query, otherwise the text goes
	 * under "input". Example: typing "li" restarts loader 0 with input "li" and is_black added.
	 */
	private class QueryTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String query = s.toString();
			if (TextUtils.isEmpty(query)) {
				restart();
				return;
			}

			Bundle bundle = new Bundle();
			bundle.putCharSequence("input", query);
			restartWithData(bundle);
		}

	}

	@Override
	public void onActionDown() {
		mLetterSelected = true;

	}

	@Override
	public void onActionUp() {

	}

	/**
	 * Compares the letter with each adapter section by exact string match and jumps to the first
	 * row of the first match; a letter with no section leaves the list unchanged. getSections must
	 * return a String[] for the cast.
	 */
	@Override
	public void onLetterSelected(String letter) {

		setLetter = true;

		String[] sections = (String[]) mListAdapter.getSections();

		for (int i = 0; i < sections.length; i++) {
			if (letter.equals(sections[i])) {
				int position = mListAdapter.getPositionForSection(i);
				Log.d(TAG, "letter is " + letter + "  position is " + position);
				if (position < sections.length) {
					mListView.setSelection(position);
				} else {
					mListView.setSelection(position);
				}
				break;
			}
		}
	}

	/**
	 * Flag values read by handler to choose its action.
	 */
	public static final String ADD_TO_BLICK_LIST_SUCCESS = "add_to_blick_list_success";
	public static final String ADD_TO_BLICK_LIST_FAILED = "add_to_blick_list_failed";
	private static final String DELETE_PEOPLE_SUCCESS = "delete_people_success";
	private static final String DELETE_PEOPLE_FAILED = "delete_people_failed";
	public static final String REMOVE_TO_BLICK_LIST_SUCCESS = "remove_to_blick_list_success";
	public static final String REMOVE_TO_BLICK_LIST_FAILED = "remove_to_blick_list_failed";
	private static final String FLAG = "_flag";
	private String show_message = "";
	boolean setLetter = false;

	/**
	 * The text goes into the show_message field, not the Message, so handleMessage shows whichever
	 * text was stored last when it runs.
	 */
	private void sendMessagetoHandler(String FLAG_STR, String msg) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(FLAG, FLAG_STR);
		message.setData(bundle);
		show_message = msg;
		handler.sendMessage(message);
	}
	
	/**
	 * These three delegate straight to the local database changes.
	 */
	private void deletePeoplesForServer() {
		delLocalPeoples();
	}

	private void addPeopleToBlackList() {
		addLocalPeoplesToBlack();
	}

	private void removePeopleToBlackList() {
		removeLocalPeoplesToBlack();
	}
	
	/**
	 * Created on first use and reused; later calls only change its message.
	 */
	WaitDialog _waitDialog;
	private void showWaitDialog(String msg) {
		if (_waitDialog == null) {
			_waitDialog = DialogHelper.getWaitDialog(getActivity(), msg);
			_waitDialog.setCancelable(false);
			_waitDialog.setMessage(msg);
		} else {
			_waitDialog.setMessage(msg);
		}
		_waitDialog.show();
	}

	private void hideWaitDialog() {
		if (_waitDialog != null) {
			_waitDialog.cancel();
		}
	}

	/**
	 * Maps each flag to a case from 0 to 5; successes apply the local database change and hide the
	 * wait dialog, failures only hide it, and an unknown flag does nothing. Example:
	 * DELETE_PEOPLE_SUCCESS gives 0, so the checked rows are deleted and the dialog hidden.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A missing flag defaults to the empty string, which matches no case and leaves
			// position at -1.
			String flag = msg.getData().getString(FLAG, "");
			// The toast shows whenever show_message holds text, before any action runs.
			if (!TextUtils.isEmpty(show_message)) {
				Toast.makeText(getActivity(), show_message, Toast.LENGTH_SHORT)
						.show();
			}
			int position = -1;
			if (flag.equals(DELETE_PEOPLE_FAILED)) {
				position = 1;
			} else if (flag.equals(ADD_TO_BLICK_LIST_FAILED)) {
				position = 3;
			} else if (flag.equals(DELETE_PEOPLE_SUCCESS)) {
				position = 0;
			} else if (flag.equals(REMOVE_TO_BLICK_LIST_SUCCESS)) {
				position = 4;
			} else if (flag.equals(REMOVE_TO_BLICK_LIST_FAILED)) {
				position = 5;
			} else if(flag.equals(ADD_TO_BLICK_LIST_SUCCESS)) {
				position = 2;
			}

			switch (position) {
			case 0:
				// 删除成功
				delLocalPeoples();
				// 隐藏等待框
				hideWaitDialog();
				break;
			case 1:
				// 删除失败
				// 隐藏等待框
				hideWaitDialog();
				break;
			case 2:
				// 加入黑名单成功
				// 隐藏等待框
				hideWaitDialog();
				// 操作本地数据库
				addLocalPeoplesToBlack();
				break;
			case 3:
				// 加入黑名单失败
				// 隐藏等待框
				hideWaitDialog();
				break;
			case 4:
				// 移除黑名单成功
				removeLocalPeoplesToBlack();
				// 隐藏等待框
				hideWaitDialog();
				break;
			case 5:
				// 移除黑名单失败
				// 隐藏等待框
				hideWaitDialog();
				break;

			default:

			}
		}
	};

	/**
	 * Sleeps about one second off the UI thread, then on the UI thread reloads loader 0 and stops
	 * the refresh spinner; an interruption is printed and the task still finishes.
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {

			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "Added after refresh...I add";
		}

		@Override
		protected void onPostExecute(String result) {
			restart();

			mSwipeRefreshLayout.setRefreshing(false);

			super.onPostExecute(result);
		}
	}

	/**
	 * The host's callbacks; setOperationMode receives true from turnOnBottomOperation and false
	 * from turnOffBottomOperation.
	 */
	public static interface OnListener {
		public void onQuit();

		public void setOperationMode(boolean isOpertionModem);
	}
}
