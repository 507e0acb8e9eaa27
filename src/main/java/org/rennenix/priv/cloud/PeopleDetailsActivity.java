/*
 * Hosts a PeopleDetailsFragment and refreshes it whenever SipContacts data changes. The
 * ContactsDetailsObserver registers itself on SipContacts.CONTENT_URI in its own constructor, and
 * it reads the static mContext to do so, so mContext must be set before any observer is built.
 * When the data changes, onChange calls the fragment's onResume to reload it. The latest observer
 * is also published through the static mObserver field, which onDestroy clears only if it still
 * points at this activity's observer. The fragment's quit callback and the home menu item both
 * finish the activity.
 */
package org.rennenix.priv.cloud;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.view.MenuItem;

import org.rennenix.priv.R;
import org.rennenix.priv.cloud.fragment.PeopleDetailsFragment;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.utils.Compatibility;
import org.rennenix.priv.utils.Log;

public class PeopleDetailsActivity extends BaseCustomBarActivity implements PeopleDetailsFragment.OnQuitListener {
	/**
	 * Holds the application context, so keeping it in a static field does not keep this activity
	 * alive.
	 */
	private static Context mContext;
	private static String THIS_FILE = "ContactsDetailsActivity";
	/**
	 * Shared across instances: a newer activity overwrites it with its own observer.
	 */
	public static ContactsDetailsObserver mObserver;
	private ContactsDetailsObserver mDetailsObserver;
	private PeopleDetailsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_details_activity);
		// Must run before either observer construction below, since the constructor registers
		// through mContext.
		mContext = getApplicationContext();
		setBackEnabled(true);
		setTitle(getString(R.string.people_detail));
		// On first creation the fragment is built here. After a restore, the fragment manager
		// re-attaches the existing fragment, which is looked up and given a new observer and listener.
		if (savedInstanceState == null) {
			fragment = new PeopleDetailsFragment();
			fragment.setArguments(getIntent().getExtras());
			mDetailsObserver = new ContactsDetailsObserver(new Handler(), fragment);
			mObserver = mDetailsObserver;
			fragment.setOnQuitListener(this);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.frame_detail_message, fragment).commit();
		} else {
			fragment = (PeopleDetailsFragment) getSupportFragmentManager()
					.findFragmentById(R.id.frame_detail_message);
			if (fragment != null) {
				mDetailsObserver = new ContactsDetailsObserver(new Handler(), fragment);
				mObserver = mDetailsObserver;
				fragment.setOnQuitListener(this);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This activity's observer may still be null, so it is unregistered only if one was
		// created.
		if (mDetailsObserver != null) {
			getApplicationContext().getContentResolver()
					.unregisterContentObserver(mDetailsObserver);
			// Cleared only when no newer instance has replaced it, so another live activity's
			// observer stays published.
			if (mObserver == mDetailsObserver) {
				mObserver = null;
			}
		}
		org.rennenix.priv.utils.Log.v(THIS_FILE, THIS_FILE+" destroy");
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home id comes from Compatibility, letting the same check serve the action-bar up
		// button on each platform level.
		if (item.getItemId() == Compatibility.getHomeMenuId()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static, so it keeps no reference to the activity, only to the fragment it refreshes.
	 */
	private static class ContactsDetailsObserver extends ContentObserver {

		private PeopleDetailsFragment mDetailsFragment;

		public ContactsDetailsObserver(Handler handler,
				PeopleDetailsFragment detailsFragment) {
			super(handler);
			this.mDetailsFragment = detailsFragment;
			// notifyForDescendants is true, so changes to any URI under the contacts URI also
			// trigger a refresh.
			mContext.getApplicationContext().getContentResolver().registerContentObserver(SipContacts.CONTENT_URI, true, this);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Log.v(THIS_FILE, "onChange");
			// Calls the fragment's lifecycle method directly to make it reload its data.
			mDetailsFragment.onResume();
		}

		/**
		 * The base ContentObserver forwards this overload to onChange(boolean), so URI-specific
		 * notifications still refresh the fragment.
		 */
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
		}

	}

	@Override
	public void onQuit() {
		Log.v(THIS_FILE, "onQuit");
		finish();
	}
}
