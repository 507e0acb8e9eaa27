/*
 * Syncs contacts on a private worker thread and reports that thread's liveness through a binder.
 * Each start command marks a sync as pending and posts MSG_SYNC. The worker fetches the server's
 * user numbers, removes those already in the SipContacts table, and inserts the rest, named from
 * the phone's contacts or by the number itself. The worker also increments tickCount every
 * TICK_PERIOD; a binder client can read that count and, through askThreadedRestart, replace the
 * worker, with syncPending carrying an unfinished sync over to the new one.
 */
package org.rennenix.priv.contacts;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashSet;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.api.IPrivPho;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.T9Utils;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONArray;
import org.json.JSONObject;

/*服务
 * 请求服务器用户列表，把本地联系人表中还没有的号码插入联系人表；
 * 名字取手机通讯录中该号码的联系人，没有时用号码。*/
public class ContactsStatusService extends Service {

	private static final String TAG = ContactsStatusService.class.getSimpleName();

	private static final int MSG_SYNC = 0;
	private static final int MSG_TICK = 1;
	/**
	 * BGWatchdogService compares the tick count every second minute, so a healthy worker ticks
	 * several times in between.
	 */
	private static final long TICK_PERIOD = 30 * 1000;

	private HandlerThread workerThread;
	private ServiceHandler serviceHandler;
	/**
	 * Volatile because binder calls read it off the worker thread. Only the worker writes it.
	 */
	private volatile int tickCount = 0;
	/**
	 * Set when a sync is asked for and cleared once it has run, so a restarted worker repeats
	 * the sync its stuck predecessor did not finish.
	 */
	private volatile boolean syncPending = false;

	/**
	 * These methods run on binder threads, so they touch only volatile state or the synchronized
	 * startWorker.
	 */
	private final IPrivPho.Stub binder = new IPrivPho.Stub() {

		@Override
		public int getTickCount() {
			return tickCount;
		}

		@Override
		public void askThreadedRestart() {
			Log.v(TAG, "askThreadedRestart");
			startWorker();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startWorker();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStart: #" + startId + " flags: " + flags + " Intent: " + intent);
		// Holding the lock keeps startWorker from swapping serviceHandler between setting the flag
		// and posting to it.
		synchronized (this) {
			syncPending = true;
			serviceHandler.sendEmptyMessage(MSG_SYNC);
		}
		// The pending flag lives only in memory, and a killed process is not restarted for this
		// command.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		synchronized (this) {
			// Quitting the looper also discards queued messages, including the next tick.
			workerThread.quit();
		}
		super.onDestroy();
	}

	/**
	 * Replaces the worker thread; a stuck one ends after its current message.
	 */
	private synchronized void startWorker() {
		if (workerThread != null) {
			// The old looper stops after its current message, so a blocked sync keeps its thread
			// until it returns while the new worker starts at once.
			workerThread.quit();
		}
		workerThread = new HandlerThread(TAG);
		workerThread.start();
		serviceHandler = new ServiceHandler(workerThread.getLooper());
		// The first tick runs immediately, and each tick reposts itself TICK_PERIOD later.
		serviceHandler.sendEmptyMessage(MSG_TICK);
		if (syncPending) {
			serviceHandler.sendEmptyMessage(MSG_SYNC);
		}
	}

	/**
	 * The numbers of the server's users, or null when the request failed.
	 */
	private static HashSet<String> loadUsersFromServer(String ip) {
		final HashSet<String> users = new HashSet<String>();
		// An array so the anonymous handler can set it. It is read right after postUrlSync, so it
		// counts only what the callbacks set before that call returned.
		final boolean[] ok = new boolean[] { false };
		ContentValues httpParams;
		try {
			httpParams = SecureWebService.getInstance().getPeopleList();
		} catch (CryptorException e) {
			e.printStackTrace();
			return null;
		}
		// Values from getPeopleList are sent as headers, and its param entry is sent as the POST
		// body.
		Client.getInstance().addHeaderToSyncClient("box.public", (String) httpParams.get("boxPublic"));
		Client.getInstance().addHeaderToSyncClient("server.nonce", (String) httpParams.get("nonce"));
		Client.getInstance().addHeaderToSyncClient("server.key", (String) httpParams.get("serverKey"));
		String url = String.format(Client.MF_URL_GET_PEOPLE_LIST, ip);
		Client.getInstance().postUrlSync(url, (String) httpParams.get("param"), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json = SecureWebService.getInstance().getJsonResult(content);
					// When no result can be extracted, the raw reply is parsed. An Accept reply
					// with value false broadcasts PUB_KEY_FAILED, and in every case ok stays
					// false.
					if (json == null) {
						Log.v(TAG, "请求用户列表失败 json==null");
						JSONObject js = new JSONObject(content);
						if (js.getString("type").equals("Accept") && js.getBoolean("value") == false) {
							Intent intent = new Intent("org.rennenix.priv.action.PUB_KEY_FAILED");
							MainApplication.getInstance().sendEvent(intent);
						}
						return;
					}
					// Only "ok" counts as success. An empty users array still yields an empty,
					// non-null set, which means there is nothing to insert.
					if (json.getString("results").equals("ok")) {
						JSONArray jsonArray = json.getJSONArray("users");
						for (int i = 0; i < jsonArray.length(); i++) {
							users.add(jsonArray.getJSONObject(i).getString("user"));
						}
						ok[0] = true;
					}
				} catch (Exception e) {
					// A parse error after some users were added leaves ok false, so the partial
					// set is thrown away.
					e.printStackTrace();
				}
				super.onSuccess(content);
			}

			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "请求用户列表失败 " + error.getLocalizedMessage());
			}
		});
		return ok[0] ? users : null;
	}

	private void syncContacts() {
		String ip = PrivSPUtils.getInstance(this).getSipServerIp();
		// With no server address configured there is nothing to ask.
		if (TextUtils.isEmpty(ip)) {
			return;
		}
		HashSet<String> users = loadUsersFromServer(ip);
		// A failed request leaves the table untouched rather than being treated as a server with
		// zero users.
		if (users == null) {
			return;
		}
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(SipContacts.CONTENT_URI, new String[] { SipContacts.NUMBER }, null, null, null);
		if (cursor != null) {
			try {
				// After removing every stored number, only new ones remain. The HashSet has
				// already collapsed duplicates in the server list.
				while (cursor.moveToNext()) {
					users.remove(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
		}
		// One ContentValues is reused for every row and cleared at the start of each pass.
		ContentValues value = new ContentValues();
		for (String number : users) {
			value.clear();
			String name = number;
			// -1 marks a number with no matching phone contact.
			long contactId = -1;
			Cursor c = null;
			try {
				Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				c = resolver.query(lookupUri, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
				// Uses the first matching phone contact, and only if its display name is not
				// empty. Otherwise the number stays the name and contactId stays -1.
				if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(1))) {
					contactId = c.getLong(0);
					name = c.getString(1);
				}
			} catch (Exception e) {
				// Without the phone's contacts the number stands for the name.
				Log.e(TAG, "Cannot look up " + number, e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
			value.put(SipContacts.NAME, name);
			// Pinyin of the chosen name, which may be the number itself.
			value.put(SipContacts.NAME_PINYIN, T9Utils.getPinYin(name));
			value.put(SipContacts.NUMBER, number);
			value.put(SipContacts.CONTACT_ID, contactId);
			value.put(SipContacts.MIXUN_NUMBER, number);
			resolver.insert(SipContacts.CONTENT_URI, value);
		}
		// By now users holds exactly the numbers sent for insertion.
		Log.v(TAG, "插入联系人 " + users.size());
	}

	private class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_TICK:
				// Only this thread writes tickCount, so the increment does not race with the
				// binder's read.
				tickCount++;
				// While syncContacts blocks, no tick runs and the count stops growing.
				sendEmptyMessageDelayed(MSG_TICK, TICK_PERIOD);
				break;
			case MSG_SYNC:
				syncContacts();
				// Cleared only after syncContacts returns, early returns included. A worker
				// replaced in the middle of a sync leaves the flag set for startWorker to repost.
				syncPending = false;
				break;
			}
		}
	}
}
