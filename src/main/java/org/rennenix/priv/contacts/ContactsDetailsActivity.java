/*
 * Shows contact details in ContactsDetailsFragment and refreshes the fragment whenever SipContacts
 * data changes. onCreate builds or recovers the fragment, then creates an observer that registers
 * itself on SipContacts.CONTENT_URI and calls the fragment's onResume on each change; onDestroy
 * unregisters it. The screen closes when the fragment calls onQuit or the home item is picked. The
 * static mContext must be set before any observer is built, because the observer's constructor
 * uses it to register.
 */
package org.rennenix.priv.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.view.MenuItem;

import org.rennenix.priv.R;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.utils.Compatibility;
import org.rennenix.priv.utils.Log;

public class ContactsDetailsActivity extends BaseCustomBarActivity implements ContactsDetailsFragment.OnQuitListener {

	private static String THIS_FILE = "ContactsDetailsActivity";
	private ContactsDetailsFragment detailFragment;
	private String mixunNumber = "";
	private static Context mContext;
	/**
	 * Holds the observer of the most recently created instance, which may not be this one.
	 */
	public static ContactsDetailsObserver mObserver;
	/**
	 * This instance's own observer, the only one its onDestroy unregisters.
	 */
	private ContactsDetailsObserver mOwnObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calllog_details);
		// Must come before the observer constructions below, which read this static context.
		mContext = getApplicationContext();
		setBackEnabled(true);
		setTitle("联系人详情");

		// Runs only on a fresh start. After recreation the restored fragment is reused and given a
		// new observer and quit listener.
		if(savedInstanceState == null){
			detailFragment = new ContactsDetailsFragment();
			detailFragment.setArguments(getIntent().getExtras());
			mixunNumber = getIntent().getExtras().getString("EXTRA_MIXUN_NUMBER");
			// Constructing the observer is what registers it; both fields then refer to it.
			mOwnObserver = mObserver = new ContactsDetailsObserver(new Handler(), detailFragment);
			detailFragment.setOnQuitListener(this);
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_detail_message, detailFragment)
			.commit();
		}else{
			// If no fragment was restored, no observer is made and onDestroy has nothing to
			// unregister.
			detailFragment = (ContactsDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.frame_detail_message);
			if(detailFragment != null){
				mOwnObserver = mObserver = new ContactsDetailsObserver(new Handler(), detailFragment);
				detailFragment.setOnQuitListener(this);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the observer this activity registered.
		if(null != mOwnObserver){
			//注销联系人详情观察者
			getApplicationContext().getContentResolver().unregisterContentObserver(mOwnObserver);
			// For example, if an old instance is destroyed after a new one was created, the static
			// keeps the new instance's observer.
			if(mObserver == mOwnObserver){
				mObserver = null;
			}
			mOwnObserver = null;
		}
		Log.v(THIS_FILE, "contactsDetailsAcitivity destroy");
	}


	/**
	 * A static nested class, so it holds no reference to the activity, only to the fragment it
	 * refreshes.
	 */
	private static class ContactsDetailsObserver extends ContentObserver{

		private ContactsDetailsFragment mDetailsFragment;

		public ContactsDetailsObserver(Handler handler, ContactsDetailsFragment detailsFragment) {
			super(handler);
			this.mDetailsFragment = detailsFragment;
			// Changes to descendant URIs also notify, and onChange runs through the given Handler,
			// here on the main thread.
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
			super.onChange(selfChange, uri);
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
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
	public void onQuit() {
		Log.v(THIS_FILE, "onQuit");
		finish();
	}

	@Override
	public void onShowCallLog(long[] callsId) {
	}
}
