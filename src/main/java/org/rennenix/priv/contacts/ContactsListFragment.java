/*
 * Shows the device's contacts in a list filled by SipContactsLoader through loader 0, with a side
 * letter bar, a search box and pull-to-refresh. Each search edit restarts the loader, passing the
 * query in its arguments, and each finished load replaces the adapter data and highlights the
 * first row's letter. Scrolling and the letter bar drive each other, and the setLetter flag stops
 * a letter jump from echoing back. On resume, a time stored in preferences decides whether
 * ContactsStatusService is started. The host activity must be a MainActivity, because the search
 * view casts it to change the top bar.
 */
package org.rennenix.priv.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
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
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.MainActivity;
import org.rennenix.priv.ui.PrivHome;
import org.rennenix.priv.ui.base.Base6SherlockListFragment;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.OldPrivLog;
import org.rennenix.priv.utils.PrivSPUtils;

/**
 * Besides being a list fragment, this class is the listener for focus, touch, host key-down,
 * loader, tab-visibility, adapter row actions and letter-bar events, so most behaviour arrives
 * through the callbacks below.
 */
public class ContactsListFragment extends Base6SherlockListFragment implements
    View.OnFocusChangeListener, View.OnTouchListener,
    PrivHome.OnKeyDownListener,
    LoaderManager.LoaderCallbacks<ArrayList<SipContactsLoader.Result>>,
    MainActivity.TabVisibilityListener,
    ContactsListAdapter.OnContactAction, LetterChangedListener {

  /**
   * TAG is not final and onScroll compares it to the class name, so giving it another value turns
   * off letter-bar syncing.
   */
  private String TAG = ContactsListFragment.class.getName();

  /**
   * Created when the fragment is constructed, so it posts to that thread's looper, the main thread
   * for fragments.
   */
  private final Handler mHandler = new Handler();
  /**
   * Posted from ensureViews so the focus request runs after the current message finishes, and
   * removed in onDestroy so it cannot run afterwards.
   */
  private final Runnable mRequestFocus = new Runnable() {
    public void run() {
      mListView.focusableViewAvailable(mListView);
    }
  };

  /**
   * Measured in days and compared in checkUpdateContactsList, so 0.5 means a contacts refresh at
   * most every 12 hours.
   */
  private static final double REFRESH_TIME = 0.5;// （半天更新一次联系人）

  private LinearLayout mSearch_ll;
  private ListView mListView;
  private LinearLayout mSearch_btn;
  private EditText mSearch_et;
  private ContactsListAdapter mListAdapter;
  private Context mContext;
  private InputMethodManager inputMethodManager = null;
  private LetterListView mLetterListView;
  private QueryTextWatcher queryTextWatcher = null;
  /**
   * Starts true; showContactsSearchView clears it and hideContactsSearchView sets it, and onTouch,
   * onFragmentKeyDown and onMenuClicked read it.
   */
  private boolean isContactsSearchViewHide = true;
  /**
   * Non-null only between turnOnActionMode and onDestroyActionMode, and while it is set,
   * viewDetails toggles row checks instead of opening details.
   */
  private ActionMode mMode;
  // 下拉刷新科组件
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private TextView mEmptyView;
  private View rootView;
  private TextView mBack;

  /**
   * 是否字母搜索
   * */
  private boolean mLetterSelected;
  /**
   * Set by onLetterSelected so that the onScroll caused by its setSelection does not overwrite the
   * letter the user touched; onScroll clears it after skipping that one call.
   */
  boolean setLetter = false;

  /**
   * Keeps the letter bar in step with the list by highlighting the section letter of the first
   * visible row.
   */
  private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {

      if (setLetter) {
        setLetter = false;
      } else {
        String text = "";
        if ((ContactsListFragment.this.TAG.equals(ContactsListFragment.class.getName()))
            && (!setLetter)) {
          if ((view != null) && (view.getCount() > 0)) {
            // Example: with row 12 first on screen and a sectionIndex of "m", the bar is asked to
            // select "M".
            int thisPossion = firstVisibleItem;
            if (thisPossion < 0) {
              thisPossion = 0;
            }
            // Any failure while reading the row, such as a missing sectionIndex, is logged and
            // leaves text empty, so the bar keeps its current letter.
            try {
              if (mListAdapter.getCount() > 0) {
                SipContactsLoader.Result result = mListAdapter.getItem(thisPossion);
                text = result.sectionIndex.toUpperCase();
              }
            } catch (Exception e) {
              Log.v(TAG, "======= mOnScrollListener ->onScroll error");
              e.printStackTrace();
            }
          }
          if (!TextUtils.isEmpty(text)) {
            mLetterListView.onScrollSelect(text);
          }
        }
      }
    }
  };

  /**
   * Every text change restarts loader 0, and onCreateLoader hands the bundle to SipContactsLoader
   * as its args.
   */
  private class QueryTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
      final String query = s.toString();
      // Empty text restarts with null args, which brings back the full list after the query is
      // deleted.
      if (TextUtils.isEmpty(query)) {
        restart();
      } else {
        Bundle bundle = new Bundle();
        bundle.putCharSequence("input", query);
        ContactsListFragment.this.restartWithData(bundle);
      }
    }

  }

  /**
   * Callback for the multi-select mode started by turnOnActionMode, whose menu comes from
   * call_log_menu.
   */
  private class ContactsActionMode implements ActionMode.Callback {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      OldPrivLog.d(TAG, "onCreateActionMode");

      getSherlockActivity().getSupportMenuInflater().inflate(R.menu.call_log_menu, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      OldPrivLog.d(TAG, "onPrepareActionMode");

      // Check how many items are checked
      int nbrCheckedItem = 0;
      for (int i = 0; i < mListView.getCount(); i++) {
        if (mListView.isItemChecked(i)) {
          nbrCheckedItem++;
        }
      }
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      int id = item.getItemId();

      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      OldPrivLog.d(TAG, "onDestroyActionMode");

      // Reset all selected item
      int count = mListView.getAdapter().getCount();
      for (int position = 0; position < count; position++) {
        mListView.setItemChecked(position, false);
      }
      mMode = null;
    }

  }

  public static final int SHOW_LETTER_LIST_VIEW_FOR_NUMBER = 6;

  /**
   * Kept for hideSoftKeyboard and onMenuClicked, which use the activity as their context.
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mContext = activity;
  }

  /**
   * Runs after onViewCreated, so ensureViews has already set mListView by the time attachAdapter
   * reads it.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true);
    attachAdapter();

    // Resetting these makes setListShown find the containers of the current view again and apply
    // visibility on the first load.
    mListShown = false;
    mListContainer = null;

    // 初始化loader
    getLoaderManager().initLoader(0, null, this);


  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
  }

  /**
   * Looks up and wires every view, and throws if it is called before the view exists;
   * onViewCreated is its only caller here.
   */
  private void ensureViews() {

    View root = getView();
    if (root == null) {
      throw new IllegalStateException("Content view not yet created");
    }

    // 初始化空界面
    mEmptyView = (TextView) root.findViewById(R.id.empty);
    mEmptyView.setVisibility(View.GONE);

    mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.pullToRefresh_list);

    // A pull notifies content observers registered on the contacts authority, then GetDataTask
    // only waits about a second before stopping the spinner.
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh() {
        OldPrivLog.v(TAG, "onRefresh");
        // 联系人信息更新的监听
        getActivity().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);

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

        hideContactsSearchView();
      }
    });
    mSearch_btn.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showContactsSearchView();
      }
    });

    mHandler.post(mRequestFocus);
    ListView lv = getListView();

    lv.setVerticalFadingEdgeEnabled(true);
    lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
    lv.setItemsCanFocus(true);
    lv.setFastScrollAlwaysVisible(false);

    lv.setClickable(true);
    // Taps are only logged here; opening a contact's details goes through the adapter's
    // viewDetails callback.
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt,
          long paramLong) {
        OldPrivLog.d(TAG, "click contact item " + paramInt);
      }
    });

    mListView = getListView();
    mListView.setVerticalFadingEdgeEnabled(true);
    mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    mListView.setItemsCanFocus(true);

    mListView.setOnScrollListener(mOnScrollListener);

    // This fragment receives the bar's onActionDown, onActionUp and onLetterSelected calls.
    mLetterListView = (LetterListView) root.findViewById(R.id.letterlistview);
    mLetterListView.setOnTouchingLetterChangedListener(this);
  }

  private void attachAdapter() {
    // The adapter is built once and kept. onResume calls this again, so it is reattached only
    // while the list view has no adapter.
    if (mListView.getAdapter() == null) {
      if (mListAdapter == null) {
        // The adapter reports row actions back through OnContactAction, which is placeCall and
        // viewDetails here.
        mListAdapter = new ContactsListAdapter(getActivity());
        mListAdapter.setContactAction(this);
      }
      mListView.setAdapter(mListAdapter);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ensureViews();
  }

  /**
   * The inflated layout is kept in rootView and returned again when the fragment's view is
   * recreated.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    if (rootView == null) {
      rootView = inflater.inflate(R.layout.contacts_list_activity, container, false);
    }
    // A view can have only one parent, so the kept layout is detached from its old container
    // first, or adding it again would throw.
    ViewGroup parent = (ViewGroup) rootView.getParent();
    if (parent != null) {
      parent.removeView(rootView);
    }

    return rootView;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * restartLoader replaces loader 0 with a new one built by onCreateLoader with null args, which
   * is the unfiltered list.
   */
  public void restart() {
    getLoaderManager().restartLoader(0, null, this);
  }

  /**
   * Same restart, with the bundle passed on as the loader's args.
   */
  public void restartWithData(Bundle bundle) {
    getLoaderManager().restartLoader(0, bundle, this);
  }

  @Override
  public void onDestroy() {
    mHandler.removeCallbacks(mRequestFocus);
    mEmptyView = null;
    super.onDestroy();
  }

  /**
   * Does nothing while no context is attached, and uses the list view's window token to close the
   * keyboard.
   */
  private void hideSoftKeyboard() {
    if (mContext != null) {
      InputMethodManager inputMethodManager =
          (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
      // 隐藏输入法
      inputMethodManager.hideSoftInputFromWindow(mListView.getWindowToken(), 0);
    }
  }

  /**
   * toggleSoftInput shows the keyboard when it is hidden and hides it when it is already showing.
   */
  private void showSoftKeyBoard() {
    if (inputMethodManager == null) {
      inputMethodManager =
          (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if ((v == mListView) && (hasFocus)) {
      hideSoftKeyboard();
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    OldPrivLog.v(TAG, "onTouch");
    if (v == mListView) {
      hideSoftKeyboard();
    }
    boolean flag = false;
    if (!this.isContactsSearchViewHide) {
      hideSoftKeyboard();
      flag = true;
    }
    return flag;
  }

  /**
   * Bundle args are null for the full list or hold "input" for a search.
   */
  @Override
  public Loader<ArrayList<SipContactsLoader.Result>> onCreateLoader(int id, Bundle args) {
    return new SipContactsLoader(getActivity(), args);
  }

  /**
   * Called on the main thread each time loader 0 delivers a result.
   */
  @Override
  public void onLoadFinished(Loader<ArrayList<SipContactsLoader.Result>> loader, ArrayList<SipContactsLoader.Result> data) {
    if (mListAdapter != null) {
      mListAdapter.notifyDataSetInvalidated();
    }
    mListAdapter.setData(data);
    
    // Example: if the first result's sectionIndex is "A", the bar highlights "A"; an empty or null
    // result list highlights nothing.
    defaultHook(data != null && data.size() > 0 ? data.get(0) : null);


    // The list fades in only when the fragment is resumed; otherwise it appears at once.
    if (isResumed()) {
      setListShown(true);
    } else {
      setListShownNoAnimation(true);
    }
  }

  // 加载器发生重置时会调用这个方法
  @Override
  public void onLoaderReset(Loader<ArrayList<SipContactsLoader.Result>> loader) {
    // Clear the data in the adapter.
    mListAdapter.setData(null);
  }

  @Override
  public void setListShown(boolean shown) {
    setListShown(shown, true);
  }

  @Override
  public void setListShownNoAnimation(boolean shown) {
    setListShown(shown, false);
  }

  /**
   * Swaps the list and progress containers, but only when the shown state actually changes.
   * Example: the first load after onActivityCreated finds mListShown false, so the list becomes
   * visible and the progress view is hidden.
   */
  private void setListShown(boolean shown, boolean animate) {
    ensureCustomList();
    if (mListShown != shown) {
      mListShown = shown;
      if ((mListContainer != null) && (mProgressContainer != null)) {

        if (shown) {
          if (animate) {
            mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_in));
          }
          mListContainer.setVisibility(View.VISIBLE);

          mProgressContainer.setVisibility(View.GONE);

        } else {
          if (animate) {
            mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                android.R.anim.fade_out));
          }
          mListContainer.setVisibility(View.GONE);

          mProgressContainer.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Finds both containers the first time they are needed after onActivityCreated, so getView must
   * not be null by then.
   */
  private void ensureCustomList() {
    if (mListContainer == null) {
      mListContainer = getView().findViewById(R.id.listContainer);
      mProgressContainer = getView().findViewById(R.id.progressContainer);
    }
  }

  /**
   * Both are reset in onActivityCreated so they always refer to the current view.
   */
  private View mListContainer = null;
  private View mProgressContainer = null;
  private boolean mListShown = false;

  /**
   * Highlights the given row's section letter; a null row or an empty index leaves the bar
   * unchanged.
   */
  private void defaultHook(SipContactsLoader.Result result) {
      if (result != null) {
        String default_hook =result.sectionIndex;
        if (!TextUtils.isEmpty(default_hook)) {
          mLetterListView.onScrollSelect(default_hook);
        }
      }
  }

  @Override
  public void placeCall(String number, Long accId) {
    baseMakePlaceCall(number);
  }

  @Override
  public void viewDetails(int position, int account_id, String mixunNumber) {
    if (mMode != null) {
      mListView.setItemChecked(position, !mListView.isItemChecked(position));
      mMode.invalidate();
    } else if (account_id >= 0) {
      OldPrivLog.v(TAG, "=============account_id=" + account_id);
      Intent it = new Intent(getActivity(), ContactsDetailsActivity.class);
      it.putExtra("EXTRA_ACCOUNT_ID", account_id);
      it.putExtra("EXTRA_MIXUN_NUMBER", mixunNumber);
      // Started from the activity with request code 5, so the result goes to the activity's
      // onActivityResult and not to this fragment's.
      getActivity().startActivityForResult(it, 5);
    }
  }

  /**
   * Multiple choice mode is what makes the isItemChecked and setItemChecked calls in the action
   * mode meaningful.
   */
  private void turnOnActionMode() {
    OldPrivLog.d(TAG, "Long press");
    mMode = getSherlockActivity().startActionMode(new ContactsActionMode());
    mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
  }

  /**
   * Logs the selected items
   */
  private void actionModeDelete() {
    SipContactsLoader.Result mSelectedItem = null;
    for (int position = 0; position < mListView.getCount(); position++) {
      if (mListView.isItemChecked(position)) {
        mSelectedItem = mListAdapter.getItem(position);
        OldPrivLog.v(TAG, "selected item :" + position + " contacts_id:" + mSelectedItem.contactId);
      }
    }
  }

  /**
   * Inverting selection
   */
  private void actionModeInvertSelection() {
    // Flips every row, then invalidate reruns onPrepareActionMode; mMode must be non-null here.
    for (int position = 0; position < mListView.getCount(); ++position) {
      mListView.setItemChecked(position, !mListView.isItemChecked(position));
    }
    mMode.invalidate();
  }

  /**
   * Each resume may start a contacts refresh and then reattaches the adapter if the list lost it.
   */
  @Override
  public void onResume() {
    super.onResume();
    checkUpdateContactsList();
    attachAdapter();
  }

  /**
   * 检测是否到了更新联系人列表的时间
   * */
  private void checkUpdateContactsList() {

    // -1 means no time has been stored yet, so the first visit only records the current time and
    // starts nothing.
    long lastUpdateTime = PrivSPUtils.getInstance(getActivity()).getUpdateContactsTime(-1L);
    long nowDate = System.currentTimeMillis();
    if (lastUpdateTime == -1L) {
      PrivSPUtils.getInstance(getActivity()).setUpdateContactsTime(nowDate);
    } else {
      long differTime = nowDate - lastUpdateTime;
      // 24*60*60*1000 is 86,400,000 ms, one day. Example: 13 hours since the last update gives
      // about 0.54, which is at least 0.5, so the time is stored and the service started; 6 hours
      // gives 0.25, which starts nothing.
      double day = (Double.valueOf(differTime) / Double.valueOf(24 * 60 * 60 * 1000));
      OldPrivLog.v(TAG, "上次自动更新联系人列表距离现在已经有" + day + "天");
      if (day >= REFRESH_TIME) {
        PrivSPUtils.getInstance(getActivity()).setUpdateContactsTime(nowDate);
        Intent i = new Intent(getActivity(), ContactsStatusService.class);
        getActivity().startService(i);

        OldPrivLog.v(TAG, "超过半天了，进入联系人列表自动更新联系人");
      }
    }
  }

  /**
   * Leaving the fragment closes search and clears any query, so returning shows the full list.
   */
  @Override
  public void onPause() {
    super.onPause();
    hideContactsSearchView();
  }

  /**
   * The watcher is removed before the text is cleared, so setText("") does not fire it; restart
   * then runs once, and only if there was a query.
   */
  public void hideContactsSearchView() {
    ((MainActivity) getActivity()).setTopBarVisible(true);
    hideSoftKeyboard();
    mLetterListView.setVisibility(View.VISIBLE);
    isContactsSearchViewHide = true;
    mSearch_ll.setVisibility(View.GONE);
    mSearch_btn.setVisibility(View.VISIBLE);
    mSearch_et.removeTextChangedListener(queryTextWatcher);
    if (!TextUtils.isEmpty(mSearch_et.getText().toString())) {
      mSearch_et.setText("");
      restart();
    }
  }

  /**
   * Hides the top bar and the letter bar, opens the keyboard and focuses the box.
   */
  public void showContactsSearchView() {
    ((MainActivity) getActivity()).setTopBarVisible(false);
    showSoftKeyBoard();
    isContactsSearchViewHide = false;
    mSearch_ll.setVisibility(View.VISIBLE);
    mSearch_btn.setVisibility(View.GONE);
    mLetterListView.setVisibility(View.GONE);
    mSearch_et.setFocusable(true);
    mSearch_et.setFocusableInTouchMode(true);
    mSearch_et.requestFocus();
    // A single watcher instance is reused so that hideContactsSearchView removes the same object
    // that was added.
    if (queryTextWatcher == null) {
      queryTextWatcher = new QueryTextWatcher();
    }
    mSearch_et.addTextChangedListener(queryTextWatcher);
    mSearch_et.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The Enter key-down is consumed, so the box does nothing on Enter; each call sets a new
        // key listener that replaces the previous one.
        if (KeyEvent.KEYCODE_ENTER == keyCode) {
          if (KeyEvent.ACTION_DOWN == event.getAction()) {
            return true;
          }
        }
        return false;
      }
    });
  }

  /**
   * Returns true when it closed an open search, telling the host the key was handled.
   */
  @Override
  public boolean onFragmentKeyDown() {
    boolean flag = false;
    if (!this.isContactsSearchViewHide) {
      this.hideContactsSearchView();
      flag = true;
    }
    return flag;
  }

  @Override
  public void onTabVisibilityChanged(boolean visible) {
  }

  @Override
  public void onMenuClicked(int viewId) {

    switch (viewId) {
      // Opens the system's new-contact screen through an insert intent on the contacts content
      // URI; NEW_TASK lets it start from any context.
      case R.id.priv_main_top_edit:
        Intent it =
            new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(
                Uri.parse("content://com.android.contacts"), "contacts"));
        it.setType("vnd.android.cursor.dir/person");
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(it);
        break;
      // The search button toggles the search view open or closed.
      case R.id.priv_main_top_search:
        if (isContactsSearchViewHide) {
          showContactsSearchView();
        } else {
          hideContactsSearchView();
        }
        break;

      default:
        break;
    }
  }

  /**
   * Waits about one second on a background thread and then stops the refresh spinner on the main
   * thread.
   */
  private class GetDataTask extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... params) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // Do nothing.
      }
      return "Added after refresh...I add";
    }

    @Override
    protected void onPostExecute(String result) {
      // Stop the pull-to-refresh indicator.
      mSwipeRefreshLayout.setRefreshing(false);
      super.onPostExecute(result);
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
   * Finds the touched letter among the adapter's sections, which must be a String[], and jumps the
   * list to that section's first row.
   */
  @Override
  public void onLetterSelected(String s) {
    setLetter = true;
    ListView lv = getListView();

    // Example: if "C" is at index 2, the list jumps to getPositionForSection(2). With no match,
    // nothing scrolls and setLetter stays true until the next onScroll.
    String[] sections = (String[]) mListAdapter.getSections();
    for (int i = 0; i < sections.length; i++) {
      if (s.equals(sections[i])) {
        int position = mListAdapter.getPositionForSection(i);
        OldPrivLog.d(TAG, "letter is " + s + "  position is " + position);
        lv.setSelection(position);
        break;
      }
    }
  }

}
