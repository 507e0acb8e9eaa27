/*
 * Shows the details of one or more call log entries and offers an add button when the first call's
 * number matches neither a contact nor an account. onCreate reads the call log ids from the intent
 * extras, queries each row into a PhoneCallDetails, then creates or restores a
 * CallLogDetailsFragment in the detail frame. A CallLogDetailsObserver registers itself for
 * contact changes and reloads the fragment; onDestroy unregisters the activity's own observer.
 * Clicks on the add button go to a static ActionMenuFunction callback set through
 * setActionMenuFunction.
 */
package org.rennenix.priv.ui.calllog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.view.MenuItem;

import org.rennenix.priv.R;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.contacts.SipContactsLoader;
import org.rennenix.priv.models.CallerInfo;
import org.rennenix.priv.ui.base.BaseCustomBarActivity;
import org.rennenix.priv.utils.Compatibility;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.account.AccountUtil;

public class CallLogDetailsActivity extends BaseCustomBarActivity implements CallLogDetailsFragment.OnQuitListener {

    private static String THIS_FILE = "CallLogDetailsActivity";
    /**
     * Column order must match the *_COLUMN_INDEX constants below; reordering one without the other
     * reads the wrong columns.
     */
    private static final String[] CALL_LOG_PROJECTION = new String[] {
            "date", "duration", "number", "type", "account_id",
            "status_code", "status_text"
    };

    private static final int DATE_COLUMN_INDEX = 0;
    private static final int DURATION_COLUMN_INDEX = 1;
    private static final int NUMBER_COLUMN_INDEX = 2;
    private static final int CALL_TYPE_COLUMN_INDEX = 3;
    private static final int PROFILE_ID_COLUMN_INDEX = 4;
    private static final int STATUS_CODE_COLUMN_INDEX = 5;
    private static final int STATUS_TEXT_COLUMN_INDEX = 6;
    /**
     * Points at the most recently created observer across activity instances; onDestroy clears it
     * only while it still refers to this activity's observer.
     */
    public static CallLogDetailsObserver mObserver;
    private CallLogDetailsObserver mOwnObserver;
    /**
     * Set in onCreate before any observer is built, because the observer constructor reaches the
     * content resolver through it.
     */
    private static Context mContext;
    private CallLogDetailsFragment detailFragment;


    public ImageButton add;
    private static ActionMenuFunction actionMenuFunction;
    /**
     * Overwritten on every row read in getPhoneCallDetailsForUri, so it holds the stripped number
     * of the last queried call.
     */
    String formattedNumber;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calllog_details);
        mContext=getApplicationContext();
        setBackEnabled(true);
        // Runs the call log queries synchronously before the fragment is attached, and expects the
        // extras to carry EXTRA_CALL_LOG_IDS.
        initAddButon(getIntent().getExtras());
        setTitle("通话详情");
        // A null bundle means first creation; otherwise the fragment manager has already restored
        // the fragment and only the observer and listener are rebuilt.
        if (savedInstanceState == null) {
            detailFragment = new CallLogDetailsFragment();
            // Constructing the observer registers it for SipContacts.CONTENT_URI and its
            // descendants, and onDestroy unregisters it. After recreation a new one is created for
            // the restored fragment, which also gets the quit listener again.
            mOwnObserver = mObserver = new CallLogDetailsObserver(new Handler(), detailFragment);
            detailFragment.setArguments(getIntent().getExtras());
            detailFragment.setOnQuitListener(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_detail_message, detailFragment)
                    .commit();
        } else {
            detailFragment = (CallLogDetailsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.frame_detail_message);
            // With no restored fragment no observer is created, so mOwnObserver stays null and
            // onDestroy unregisters nothing.
            if (detailFragment != null) {
                mOwnObserver = mObserver = new CallLogDetailsObserver(new Handler(), detailFragment);
                detailFragment.setOnQuitListener(this);
            }
        }
    }

    private void initAddButon(Bundle savedInstanceState){
        // Receives the intent extras, not a saved state bundle.
        long[] ids = savedInstanceState.getLongArray("EXTRA_CALL_LOG_IDS");
        final Uri[] uris = new Uri[ids.length];
        for (int index = 0; index < ids.length; ++index) {
            uris[index] =
                    ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, ids[index]);
        }

        final int numCalls = ids.length;
        // With no ids only a warning is logged; the button stays hidden and the fragment is still
        // shown.
        if (numCalls == 0) {
            Log.w(THIS_FILE, "No calls logs as parameters");
        }
        else {
            final PhoneCallDetails[] details = new PhoneCallDetails[numCalls];
            for (int index = 0; index < numCalls; ++index) {
                // A missing row makes getPhoneCallDetailsForUri throw, which aborts onCreate.
                details[index] = getPhoneCallDetailsForUri(uris[index]);
            }
            // Only the first call decides whether the add button appears, even when several ids
            // are passed.
            final PhoneCallDetails firstDetails = details[0];
            // Takes the text between the first ':' and the first '@', or the '>' or the end when
            // there is no '@'; "sip:1001@host" gives "1001". With no ':' the start is 0.
            String checkmxPhoneNumber= CallLogDetailsFragment.stripSipNumber(firstDetails.number.toString());
            SipContactsLoader.Result result =new SipContactsLoader.Result();
            // Replaces the Result built on the line above.
            result =  AccountUtil.getInfoByPhoneNumber(checkmxPhoneNumber);
            // Offer to add the number when it is neither a known contact nor a known account
            if (TextUtils.isEmpty(firstDetails.name) && TextUtils.isEmpty(result.mixunNumber)) {
                showAddBtn();
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Passes the add button's own view id to the callback.
                        actionMenuFunction.onMenuItemClick(view.getId());
                    }
                });
            }
        }
    }
    /**
     * Reads one call log row and merges in caller info looked up from the raw SIP number.
     */
    private PhoneCallDetails getPhoneCallDetailsForUri(Uri callUri) {
        ContentResolver resolver = getContentResolver();
        Cursor callCursor = resolver.query(callUri, CALL_LOG_PROJECTION, null, null, null);

        try {
            // Both a null cursor and an empty result are treated as a missing entry; the finally
            // block still closes any non-null cursor.
            if (callCursor == null || !callCursor.moveToFirst()) {
                throw new IllegalArgumentException("Cannot find content: " + callUri);
            }

            // Read call log specifics.
            final String number = callCursor.getString(NUMBER_COLUMN_INDEX);
            formattedNumber =CallLogDetailsFragment.stripSipNumber(number);
            final long date = callCursor.getLong(DATE_COLUMN_INDEX);
            final long duration = callCursor.getLong(DURATION_COLUMN_INDEX);
            final int callType = callCursor.getInt(CALL_TYPE_COLUMN_INDEX);
            final Long accountId = callCursor.getLong(PROFILE_ID_COLUMN_INDEX);
            final int statusCode = callCursor.getInt(STATUS_CODE_COLUMN_INDEX);
            final String statusText = callCursor.getString(STATUS_TEXT_COLUMN_INDEX);

            CallerInfo ci = CallerInfo.getCallerInfoFromSipUri(this, number);
            CharSequence name = "";
            int ntype = 0;
            CharSequence label = "";
            Uri lookupUri = null;
            // Without caller info the raw number is displayed and name and label stay empty, which
            // is what initAddButon tests for.
            CharSequence displayNumber = number;
            Uri photoUri = null ;
            if (ci == null) {
                // Do nothing
            } else {
                displayNumber = ci.phoneNumber;
                name = ci.name;
                ntype =  ci.numberType;
                label = ci.phoneLabel;
                photoUri = ci.photoUri;
                lookupUri = ci.contactContentUri ;
            }
            // The single call type is wrapped in a one-element array.
            return new PhoneCallDetails(number, displayNumber, new int[] {callType}, date,
                    duration, accountId, statusCode, statusText, name, ntype, label, lookupUri, photoUri);
        } finally {
            if (callCursor != null) {
                callCursor.close();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mOwnObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(mOwnObserver);
            // Keeps a newer activity's observer: if activity A is followed by B, mObserver is B's,
            // and destroying A leaves it in place.
            if (mObserver == mOwnObserver) {
                mObserver = null;
            }
            mOwnObserver = null;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The home or up item closes the activity; every other item goes to the base class.
        if (item.getItemId() == Compatibility.getHomeMenuId()) {
            finish();
        }else{
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onQuit() {
        Log.v(THIS_FILE, "onQuit");
        finish();
    }


    /**
     * Static, so the callback outlives activity instances and applies to whichever activity shows
     * the button.
     */
    public static void setActionMenuFunction(ActionMenuFunction openDoor){
        actionMenuFunction=openDoor;
    }

    public interface ActionMenuFunction{
        void onMenuItemClick(int item);
    }

    protected void showAddBtn(){
        // The button is looked up only when shown; otherwise add stays null.
        add= (ImageButton) findViewById(R.id.detail_add_btn);
        add.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShowCallLog(long[] callsId) {

    }

    /**
     * Observer that refreshes the details fragment when the contacts change.
     */
    public static class CallLogDetailsObserver extends ContentObserver  {

        private CallLogDetailsFragment mDetailsFragment;

        public CallLogDetailsObserver(Handler handler, CallLogDetailsFragment detailsFragment) {
            super(handler);
            mDetailsFragment = detailsFragment;
            // The true flag also delivers changes to URIs below SipContacts.CONTENT_URI.
            mContext.getApplicationContext().getContentResolver().registerContentObserver(SipContacts.CONTENT_URI,true, this);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.v("CallLogDetailsObserver", "onChange"  );
            // Calls the fragment's onResume directly to reload its data; notifications arrive on
            // the Handler created in onCreate, so on the main thread.
            mDetailsFragment.onResume();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The ContentObserver default forwards this to onChange(boolean), which performs the
            // refresh.
            super.onChange(selfChange, uri);
        }
    }
}
