/*
 * Loads call-log rows for the call list, or, when a query string is given, a search result that
 * merges matching call-log rows with matching SIP contacts. Both paths limit rows to the logged-in
 * phone number when one is stored in preferences. The AsyncTaskLoader lifecycle keeps one current
 * cursor: deliverResult swaps in the new one and closes the old, while reset and cancel close
 * theirs. A DataObserver created on start watches the SIP contacts URI and asks for a reload on
 * change.
 */
package org.rennenix.priv.ui.calllog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.api.SipManager;
import org.rennenix.priv.contacts.SipContacts;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.T9Utils;

/**
 * 通话记录Loader
 *
 */
public class CallLogLoader extends AsyncTaskLoader<Cursor> {
    /** The current query expression being used by the loader. */
    private String query;

    /** The observer which recognizes changes in the data set. */
    private DataObserver mObserver;

    /** The current cursor result */
    private Cursor currentResult;

    /**
     * Creates a new loader for the specified query expression.
     *
     * @param context   The context.
     * @param query     The query expression.
     */
    public CallLogLoader(Context context, String query) {
        super(context);
        // null selects the plain call list; any other value selects the search path.
        this.query = query;
    }

    /*
        t9搜索查询
    */
    @SuppressLint("LongLogTag")
    @Override
    public Cursor loadInBackground() {

        //添加一个字段区分登陆号码
        String phone_number = PrivSPUtils.getInstance(MainApplication.getInstance()).getPhone();
        Cursor cursor = null;
        String selection = null;
        String[] selectionArgs = null;
        Cursor[] cursoms = null;
        if (query != null) {
            Log.v("callLogLoader test time", "t9 begin");
            //判断是否为T9搜索
            boolean searchT9 = true;
            String t9 = query;
            // A query starting with 1 is matched only as digits against the number column; other
            // queries are also expanded into pinyin patterns.
            if (t9.startsWith("1")) {
                searchT9 = false;
            }
            // Only the first three keys are expanded, which caps the number of pinyin patterns;
            // the number match still uses the whole query.
            if (t9.length() > 3) {
                t9 = t9.substring(0, 3);
            }

            selection = "phone_number = ? and (number LIKE ?";
            if (searchT9) {
                List<String> queryList = T9Utils.parseAll(t9);
                // Slot 0 holds the account number, slot 1 the number pattern, and one slot per
                // pinyin pattern follows.
                selectionArgs = new String[queryList.size() + 2];
            } else {
                selectionArgs = new String[2];
            }
            if (!TextUtils.isEmpty(phone_number)) {
                selectionArgs[0] = phone_number;
            }

            if (searchT9) {
                List<String> queryList = T9Utils.parseAll(t9);
                selectionArgs[1] = "%" + query + "%";
                for (int i = 0; i < queryList.size(); i++) {
                    selection = selection + " or pinyin LIKE ?";
                    selectionArgs[i + 2] = "%" + queryList.get(i) + "%";
                    Log.v("callLogLoader t9:", queryList.get(i));
                }
            } else {
                selectionArgs[1] = "%" + query + "%";
            }
            selection = selection + ")";
            // With no stored account number, the leading filter is cut from the selection and slot
            // 0 is dropped from the arguments, keeping placeholders and arguments aligned; a
            // two-slot array becomes its second slot alone.
            if (TextUtils.isEmpty(phone_number)) {
                selection = selection.substring("phone_number = ? and ".length());
                selectionArgs = Arrays.copyOfRange(selectionArgs, 1, selectionArgs.length);
            }

            cursoms = new Cursor[2];
            // Constant columns such as -1 as contact_id give both cursors the same column names in
            // the same order, so MergeCursor can stack them.
            cursoms[0] = getContext().getContentResolver().query(SipManager.CALLLOG_URI, new String[]{
                            "_id", "name", "number", "pinyin", "-1 as contact_id", "type",
                            "numberlabel", "numbertype", "duration", "date", "new", "account_id", "phone_number"},
                    selection, selectionArgs, null);
            String[] projection = new String[]{"_id", "name", "number", "pinyin", "contact_id", "1 as type",
                    "-1 as numberlabel", "-1 as numbertype", "-1 as duration", "-1 as date", "-1 as new", "-1 as account_id", "phone_number"};

            // Stripped numbers of the matching call rows, used to leave those people out of the
            // contact part so they are not listed twice.
            List<String> numberList = new ArrayList<String>();

            Cursor c1 = cursoms[0];
            c1.moveToFirst();
            // Walks every matched call row to collect its number; the column loop also logs each
            // value.
            do {
                if (c1.getCount() > 0) {
                    for (int i = 0; i < c1.getColumnCount(); i++) {
                        String cName = c1.getColumnName(i);
                        String cValue = c1.getString(i);
                        if (cName.equals("number")) {
                            numberList.add(CallLogDetailsFragment.stripSipNumber(cValue));
                        }
                        Log.v("callLogLoader c1:", cName + ":" + cValue);
                    }
                }
            } while (cursoms[0].moveToNext());
            // Rewinds so the merged cursor starts at the first call row.
            cursoms[0].moveToFirst();
            if (numberList.size() != 0) {
                String[] args = new String[numberList.size()];
                // Appends one placeholder per collected number and adds the numbers after the
                // existing arguments, so argument order still follows placeholder order; two
                // numbers add " and number not in(?, ?)".
                selection = selection + " and number not in(";
                for (int i = 0; i < numberList.size(); i++) {
                    if (i == numberList.size() - 1) {
                        selection = selection + "?";
                    } else {
                        selection = selection + "?, ";
                    }
                    args[i] = numberList.get(i);
                }
                selection = selection + ")";
                //merge selectionArgs
                String[] selectionArg = new String[selectionArgs.length + args.length];
                System.arraycopy(selectionArgs, 0, selectionArg, 0, selectionArgs.length);
                System.arraycopy(args, 0, selectionArg, selectionArgs.length, args.length);
                selectionArgs = selectionArg;
            }
            // The contact query reuses the call-log filter, so contact rows must match on
            // phone_number and on number or pinyin too.
            cursoms[1] = getContext().getContentResolver().query(SipContacts.CONTENT_URI, projection, selection, selectionArgs, null);
            Log.v("callLogLoader c2: selection", selection);
            Log.v("callLogLoader c2: selectionArgs", Arrays.toString(selectionArgs));
            Cursor c2 = cursoms[1];
            c2.moveToFirst();
            do {
                if (c2.getCount() > 0) {
                    for (int i = 0; i < c2.getColumnCount(); i++) {
                        String cName = c2.getColumnName(i);
                        String cValue = c2.getString(i);
                        Log.v("callLogLoader c2:", cName + ":" + cValue);
                    }
                }
            } while (cursoms[1].moveToNext());
            cursoms[1].moveToFirst();
            // Call rows come first, then contact rows; this search path sets no sort order.
            cursor = new MergeCursor(cursoms);
            Log.v("callLogLoader test time", "t9 end");
        } else {
            // Without a stored account number the whole call log is returned, newest first.
            if (!TextUtils.isEmpty(phone_number)) {
                selection = new String();
                selection = "phone_number = ?";
                selectionArgs = new String[]{phone_number};
                Log.v("CallLogLoader", "phone number is " + phone_number);
            }
            try {
                cursor = getContext().getContentResolver().query(SipManager.CALLLOG_URI, new String[]{
                                "_id", "name", "numberlabel", "numbertype",
                                "duration", "date", "new", "number",
                                "type", "account_id", "pinyin", "phone_number"},
                        selection, selectionArgs, "date DESC");
            } catch (Exception e) {
                // A failed query is only logged, and a null cursor is delivered.
                e.printStackTrace();
            }

        }

        return cursor;
    }

    /**
     * Called when the data needs to be delivered to the client. If the loader has been reset then the results are
     * ignored. In addition, internal clean up is performed so that the data can be reclaimed.
     *
     * @param c The result data.
     */
    @Override
    public void deliverResult(final Cursor c) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            onReleaseResources(c);
            return;
        }
        Cursor oldResult = currentResult;
        currentResult = c;

        if (isStarted()) {
            super.deliverResult(c);
        }
        // The old cursor is closed only after the new one is delivered, and never when it is the
        // same object, so the client never holds a closed cursor.
        if (oldResult != null && oldResult != c && !oldResult.isClosed()) {
            oldResult.close();
        }
    }

    /**
     * Called when the loader is started. If the result exists and the content has changed since the last load the current data is discarded and a new
     * load is forced.
     */
    @Override
    protected void onStartLoading() {
        // The observer is created here and dropped on release or reset, so each start after those
        // registers a new one.
        if (mObserver == null) {
            mObserver = new DataObserver(new Handler(), this);
        }

        // takeContentChanged also clears the change flag, so the cached cursor is redelivered only
        // when nothing changed since the last load.
        if (currentResult != null && !takeContentChanged()) {
            deliverResult(currentResult);
        } else {
            forceLoad();
        }
    }

    /**
     * Called when the loader is stopped.
     */
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }


    /**
     * Called when the loader is cancelled. Any pending results are released.
     */
    @Override
    public void onCanceled(Cursor c) {
        super.onCanceled(c);
        // A cancelled result is closed at once, and the observer is unregistered along with it.
        onReleaseResources(c);
    }

    /**
     * Called when the loader is reset. The active loader is ensured to be stopped, the current data is released
     * and the observer is unregistered.
     */
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (currentResult != null) {
            onReleaseResources(currentResult);
            currentResult = null;
        }

        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Closes the given cursor and also unregisters the observer, so after any release the loader
     * stops watching until onStartLoading creates a new one.
     */
    protected void onReleaseResources(final Cursor c) {
        if (c != null) {
            c.close();
        }

        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    //=================================================================================================================
    // Inner classes
    //=================================================================================================================
    /**
     * 监听联系人数据的变化，通知Loader重新加载
     */
    private static class DataObserver extends ContentObserver {
        private CallLogLoader mLoader;

        public DataObserver(final Handler handler, final CallLogLoader loader) {
            super(handler);

            mLoader = loader;
            // Registering in the constructor, with descendants included, makes any change under
            // the SIP contacts URI reach this observer.
            mLoader.getContext().getContentResolver().registerContentObserver(SipContacts.CONTENT_URI, true, this);
        }

        @Override
        public void onChange(final boolean self) {
            // onContentChanged reloads at once when the loader is started; otherwise it records
            // the change for takeContentChanged on the next start.
            mLoader.onContentChanged();
            super.onChange(self);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The base implementation forwards to onChange(boolean), so notifications that carry a
            // URI also trigger the reload.
            super.onChange(selfChange, uri);

        }
    }
}
