/*
 * Runs a background pass that fetches the server's user list and adds users not yet stored to the
 * SipPeople table. Each start command posts message 0 to a handler on the service's own
 * HandlerThread, so passes run one at a time off the main thread; onDestroy quits that looper.
 * loadPeoplesFromServer gets encrypted request fields from SecureWebService, sets them as headers
 * on the synchronous client, posts to the server's get/allusers endpoint, and fills a map under
 * the key "result" from the response callback. insertLocalPeoples then checks those numbers
 * against the stored rows and inserts only the new ones.
 */
package org.rennenix.priv.cloud;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.rennenix.priv.MainApplication;
import org.rennenix.priv.cloud.entity.SipPeople;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*服务
 * 请求服务器人员列表，把本地数据库中还没有的人员插入数据库；*/
public class PeopleStatusService extends Service {

	private static final String TAG = PeopleStatusService.class.getSimpleName();
	
	private Looper mServiceLooper;
	private ServiceHandler serviceHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		
		mServiceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStart: #" + startId + " flags: " + flags  + " Intent: " + intent);
		serviceHandler.sendEmptyMessage(0);//交给serviceHandler在子线程中处理
		
		// If the process is killed, the service is not restarted until another start command
		// arrives.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		// Ends the worker thread; messages still queued are not processed.
		mServiceLooper.quit();
		super.onDestroy();
	}
	
	//同步请求服务器人员列表并解析返回的结果
	private static Map<String, HashSet<Result>> loadPeoplesFromServer() {
		HashSet<Result> newPeoples = new HashSet<Result>();
		// Filled inside the response callback and read right after postUrlSync returns, so it
		// holds data only if the callback has run by then.
		Map<String, HashSet<Result>> result = new HashMap<String, HashSet<Result>>();
		ContentValues httpParams = null;
		try {
			httpParams = SecureWebService.getInstance().getPeopleList();
		} catch (CryptorException e) {
			e.printStackTrace();
			// A crypto failure returns an empty map, so the caller's get("result") yields null.
			return result;
		}
		String pubKey = (String) httpParams.get("boxPublic");
		String nonce = (String) httpParams.get("nonce");
		String serverKey = (String) httpParams.get("serverKey");
		final String param = (String) httpParams.get("param");
		Client.getInstance().addHeaderToSyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToSyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToSyncClient("server.key", serverKey);
		
		String ip = PrivSPUtils.getInstance(MainApplication.getInstance())
				.getSipServerIp();
		// Plain HTTP to the SIP server address stored in preferences.
		String url = String.format("http://%1$s/get/allusers", ip);
		Client.getInstance().postUrlSync(url, param, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				try {
				JSONObject json = SecureWebService.getInstance().getJsonResult(content);
				// A null result means the response could not be read as a secure result. The raw
				// body is then checked, and an "Accept" type with value false is broadcast as a
				// public-key failure.
				if (json == null) {
					Log.v(TAG, "请求人员列表失败失败 json==null");
					JSONObject js = new JSONObject(content);
					String type = js.getString("type");
					boolean value = js.getBoolean("value");
					if (type.equals("Accept") && value == false) {
						//send broadcast
						Intent intent = new Intent("org.rennenix.priv.action.PUB_KEY_FAILED");
						MainApplication.getInstance().sendEvent(intent);
					}
					return;
				}
			
				String results = json.getString("results");
				// Only an "ok" result adds users; otherwise an empty set is still stored under
				// "result".
				if (results.equals("ok")) {
					JSONArray jsonArray = json.getJSONArray("users");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						Result r = new Result();
						// Only the number is filled. Name, pinyin and mixunNumber stay "", isBlack
						// stays 1 and contactId stays 0 when inserted.
						r.number = object.getString("user");
						newPeoples.add(r);
					}
				}
				result.put("result", newPeoples);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
				super.onSuccess(content);
			}
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "请求人员列表失败失败 " + error.getLocalizedMessage());
			}
		});
		
		return result;
	}
	
	//request server data, insert the people not yet in local sqlite
	private void insertLocalPeoples() {
		HashSet<Result> beans = loadPeoplesFromServer().get("result");//服务器人员结果 
		// A null set is only logged: the loop below then throws, the catch swallows it, beansPro
		// stays empty and the method returns before inserting.
		if (beans == null) {
			Log.v(TAG, "beans==" + beans);
		}
		HashSet<Result> beansPro = new HashSet<Result>();
		
		Cursor cursor = getContentResolver().query(SipPeople.CONTENT_URI, SipPeople.SIP_PEOPLE_PROJECTION, null, null, null);//返回sqlite中人员结果
		//防止重复插入人员数据
		List<String> list = new ArrayList<String>();
		try {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				// Collects the fourth projected column of every stored row, which is compared with
				// the server user ids.
				list.add(cursor.getString(3));
			}
			for (Result bean : beans) {
				if (!list.contains(bean.number)) {
					beansPro.add(bean);
				}
			}
			beans.clear();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (beansPro == null || beansPro.isEmpty()) {
			return;
		}
		if (beansPro.size() > 0) {//数据持久化到sqlite
			ContentResolver resolver = getContentResolver();
			ContentValues value = new ContentValues();
			for (Result bean : beansPro) {
				// One ContentValues object is reused, so it is cleared on each pass to avoid
				// carrying values from the previous person.
				value.clear();
				value.put("name", bean.name);
				value.put("pinyin", bean.pinyin);
				value.put("number", bean.number);
				value.put("contact_id", bean.contactId);
				value.put("mixun_number", bean.mixunNumber);
				value.put("is_black", bean.isBlack);
				
				// Inserts one row per new person through the provider, rather than in a single
				// batch.
				resolver.insert(SipPeople.CONTENT_URI, value);
			}
		}
		Log.v(TAG, "插入人员列表成功");
		beansPro.clear();
	}
	
	/**
	 * Has no equals or hashCode, so HashSet membership is by object identity, not by number.
	 */
	public static class Result {
		public int id;
		public String name = "";	
		public String sectionIndex;
		public String pinyin = "";	
		public String number = "";
		public String mixunNumber = "";
		public int online = 1;
		public int contactId;
		public int callTime;
		public int sort;
		public int onlineTime;
		public int isBlack = 1;
		public String searchStr;
	}

	private class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only message 0 is acted on; other codes are ignored.
			case 0:
				//请求服务器人员列表,插入通讯录
				insertLocalPeoples();
				break;
			}
		}
	}
}
