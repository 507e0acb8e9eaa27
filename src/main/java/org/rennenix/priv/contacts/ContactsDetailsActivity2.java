/*
 * An older variant of the contact details screen that places ContactsDetailsFragment straight into
 * the window content, with no layout of its own. It uses the same observer scheme: an observer
 * registered on SipContacts.CONTENT_URI calls the fragment's onResume on each change, a static
 * field tracks the latest observer, and each instance unregisters only its own. The static
 * mContext has to be set before an observer is built. Its log tag text matches the other details
 * activity, so their log lines look alike.
 */
package org.rennenix.priv.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import org.rennenix.priv.ui.calllog.CallLogDetailsFragment;
import org.rennenix.priv.utils.Compatibility;
import org.rennenix.priv.utils.Log;

@Deprecated
public class ContactsDetailsActivity2 extends SherlockFragmentActivity implements CallLogDetailsFragment.OnQuitListener {

	private static String THIS_FILE = "ContactsDetailsActivity";
	private ContactsDetailsFragment detailFragment;
	private static Context mContext;
	public static ContactsDetailsObserver mObserver;
	private ContactsDetailsObserver mOwnObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before either observer construction below, because the constructor registers
		// through this context.
		mContext = getApplicationContext();

		// Runs only on a fresh start. After recreation the restored fragment is reused and given a
		// new observer.
		if(savedInstanceState == null){
			detailFragment = new ContactsDetailsFragment();
			// Registration happens in the constructor, so it precedes the fragment receiving its
			// arguments.
			mOwnObserver = mObserver = new ContactsDetailsObserver(new Handler(), detailFragment);
			detailFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, detailFragment)
			.commit();
		}else{
			// The fragment was added to android.R.id.content, so after recreation it is looked up
			// there.
			detailFragment = (ContactsDetailsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
			if(detailFragment != null){
				mOwnObserver = mObserver = new ContactsDetailsObserver(new Handler(), detailFragment);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the observer this activity registered, however the screen was left.
		if(null != mOwnObserver){
			getApplicationContext().getContentResolver().unregisterContentObserver(mOwnObserver);
			// Leaves the static alone if a newer instance has already replaced it.
			if(mObserver == mOwnObserver){
				mObserver = null;
			}
			mOwnObserver = null;
		}
	}

	private static class ContactsDetailsObserver extends ContentObserver{

		private ContactsDetailsFragment mDetailsFragment;

		public ContactsDetailsObserver(Handler handler, ContactsDetailsFragment detailsFragment) {
			super(handler);
			this.mDetailsFragment = detailsFragment;
			// Registers for the URI and its descendants, and changes arrive through the handler
			// passed in.
			mContext.getApplicationContext().getContentResolver().registerContentObserver(SipContacts.CONTENT_URI, true, this);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.v(THIS_FILE, "onChange");
			mDetailsFragment.onResume();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// The base version forwards to onChange(boolean), which refreshes the fragment.
			super.onChange(selfChange, uri);
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start and shows the up affordance, which onOptionsItemSelected handles by
		// finishing.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == Compatibility.getHomeMenuId()){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onShowCallLog(long[] callsId) {
	}

	@Override
	public void onQuit() {
		Log.v(THIS_FILE, "onQuit");
		// The observer is unregistered here, when the fragment asks to quit, and in onDestroy.
		if(null != mOwnObserver){
			//注销联系人详情观察者
			getApplicationContext().getContentResolver().unregisterContentObserver(mOwnObserver);
		}
		finish();
	}
}
