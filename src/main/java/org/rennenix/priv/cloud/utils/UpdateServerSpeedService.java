/*
 * Polls a server's version over HTTP every five seconds once a bound client asks it to start. A
 * client binds, gets the binder, can register a Handler with addCallback, and calls start, which
 * creates the timer on a worker thread. Each timer tick sends one request built from
 * SecureWebService values unless the previous request is still pending. Every reported reply
 * reaches the service's own logging handler and the callback as a Bundle whose FLAG entry marks
 * success or failure, with the version added on success. Destroying the service cancels the timer
 * and closes the dialog if one is showing.
 */
package org.rennenix.priv.cloud.utils;

import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.UpdateDialog;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONObject;

/**
 *	升级服务器后台Service
 *
 */
public class UpdateServerSpeedService extends Service {

	private static final String TAG = UpdateServerSpeedService.class.getSimpleName();

    /** 获取升级服务器进度异常*/
    public static final String GET_UPDATE_SERVER_SPEED_FAILED = "get_update_server_speed_failed";
    
    /** 获取升级服务器进度成功*/
    public static final String GET_UPDATE_SERVER_SPEED_SUCCESS = "get_update_server_speed_success";
    
    /** 设置标记 */
    public final static String FLAG = "_flag";
    
    /**
     * Receives every result bundle; it is set through the binder, and while it is null results are
     * only logged.
     */
    private Handler callback;
    
	private int progress = 0;
	private String error_message;
	private boolean success = false;
	
	private Timer updateServerTimer;
	
	// 处理升级服务器进度条
    UpdateDialog dialog;
    
    private Handler dialogHandler;
    
    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * creates the service, the main thread; it only logs, including the version on success.
     */
    private Handler handler = new Handler() {
    	public void handleMessage(android.os.Message msg) {
    		Bundle b = msg.getData();
    		String flag = b.getString(FLAG);
    		switch (flag) {
    		case GET_UPDATE_SERVER_SPEED_SUCCESS:
    			Log.v(TAG, "version=" + b.getString("version"));

    			break;

    		case GET_UPDATE_SERVER_SPEED_FAILED:
    			Log.v(TAG, "get update speed faild");
    			break;
    		}
    		
    	}
    };
    
    
    /**
     * One task instance is handed to the timer; each run only starts an asynchronous request, so
     * it returns at once.
     */
    private TimerTask timerTask = new TimerTask() {		
		@Override
		public void run() {
			getUpdateServerSpeed();			
		}
	};
    
    
    
    
    /**
     * 发送数据至Handler处理
     * @param b
     */
	private void sendMessagetoHandler(Bundle b) {
    	Message message = new Message();
    	message.setData(b);
    	handler.sendMessage(message);
    }
    
    /**
     * While no callback is registered, results are dropped here rather than queued.
     */
    private void sendMessagetoCallBack(Bundle b) {
       	Message message = new Message();
    	message.setData(b);
    	if(callback != null) {
    		callback.sendMessage(message);
    	}
    }

    /**
     * 关闭升级服务器对话框
     */
    private void hideUpdateDialog() {
    	// Lets onDestroy call the close even when the dialog was never shown.
    	if (dialog == null) {
    		return;
    	}
    	dialog.dismiss();
    	dialog.cancel();
    	dialog = null;
    }
    
    /**
     * 显示升级服务器对话框
     */
    private void showUpdateDialog() {
    	 
    	dialog = DialogHelper.getUpdateDialog(UpdateServerSpeedService.this, "升级服务器" , "升级", "取消",
    		new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
    		},
    		new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
    		});
    	
    	dialog.setCancelable(false);
    	dialogHandler = dialog.getHandler();
    	
    	Window win = dialog.getWindow();
    	// The system alert window type lets a Service, which has no activity window, put the
    	// dialog on screen.
    	win.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    	dialog.show();
    }
    
    
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder, but every binder acts on this same service instance.
		return new UpdateServerBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();	
		 
		stopForeground(true);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		stopUpdateServer();
	}

	/**
	 * Binder
	 *
	 */
	public class UpdateServerBinder extends Binder{
		
		/**
		 * Runs startUpdateServer on a new thread so the binding client never waits on its lock.
		 */
		public void start() {
			new Thread() {
				@Override
				public void run() {
					startUpdateServer();
				}
			}.start();
		}
		
		/**
		 * Replaces any earlier callback, so only one receiver is kept; passing null stops
		 * delivery.
		 */
		public void addCallback(Handler callback) {
			UpdateServerSpeedService.this.callback = callback;
		}
	} 
	
	
	
	
	/**
	 * 初始化参数和计时器（用于定时获取升级进度）
	 */
	private synchronized void startUpdateServer() {
		success = false;		
		// The check runs under the method's lock, so start calls on separate threads create only
		// one timer, and a repeat call only resets success.
		if (updateServerTimer == null) {
			updateServerTimer = new Timer();
			// A delay of 0 sends the first request at once, then the timer waits 5000 ms after
			// each run on its own background thread, so runs come at about 0, 5 and 10 s.
			updateServerTimer.schedule(timerTask, 0, 5000);
		}
	}
	
	/**
	 * 在Service销毁时停止计时
	 */
	private void stopUpdateServer() {
		success = true;
		if (updateServerTimer != null) {
			// Cancelling stops all future runs, so polling ends when the service is destroyed.
			updateServerTimer.cancel();
			updateServerTimer = null;
		}
		hideUpdateDialog();
	}
    
    /**
     * Set while a request is in flight, and a tick that finds it set does nothing. For example, if
     * a reply takes 7 s, the 5 s tick is skipped and the 10 s tick sends the next request.
     */
    private boolean isget = false;

	/**
	 * 获取升级服务器进度
	 */
    private void getUpdateServerSpeed() {
    	if(!isget){
    		
	    	isget = true;    	
	    	Log.v(TAG, "开始获取升级进度");
	    	
	    	ContentValues httpParams = null;
			try {
				// Supplies the key values and the body; if it fails, the flag is cleared so the
				// next tick tries again.
				httpParams = SecureWebService.getInstance().getEmptyEntity();
			} catch (CryptorException e) {
				Log.v(TAG, "getNowServerVersion获取httpParams失败");
				e.printStackTrace();
				isget = false;
				return;
			}
			
			// A fresh bundle is made for each request and captured by the response handler, so
			// each reply fills only its own.
			final Bundle b = new Bundle();
			
	    	String pubKey = (String) httpParams.get("boxPublic");
	    	String nonce = (String) httpParams.get("nonce");
	    	String serverKey = (String) httpParams.get("serverKey");
	    	
	    	String param = (String) httpParams.get("param");
	    		    	
	    	// The three key values are set as headers on the shared Client, and param is passed
	    	// with the post.
	    	Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
	    	Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
	    	Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
	    	
	    	String ip = PrivSPUtils.getInstance(this).getSipServerIp();
	    	String url = String.format("http://%1$s/get/server/version", ip);
	    	
	    	Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler() {

	    		@Override
	    		public void onSuccess(String content) {
	    			try {
	    				JSONObject json= SecureWebService.getInstance().getJsonResult(content);
	    			
	    				if(json==null){	    					
	    					b.putString(FLAG, GET_UPDATE_SERVER_SPEED_FAILED);
	    					sendMessagetoHandler(b);
	    					sendMessagetoCallBack(b);
	    					Log.v(TAG, "获取升级进度为空");
	    					
	    					isget = false;
	    					return;
	    				}
	    				
	    				// Only a results value of ok sends a message. Any other value sends
	    				// nothing, and a missing key throws JSONException, which the catch reports
	    				// as a failure.
	    				if(json.getString("results").equals("ok")){
	    					b.putString("version", json.getString("version"));
	    					
	    					Log.v(TAG, "获取升级进度成功");
	    					
	    					b.putString(FLAG, GET_UPDATE_SERVER_SPEED_SUCCESS);
	    					sendMessagetoHandler(b);
	    					sendMessagetoCallBack(b);
	    					
	    					isget = false;
	    				}
	    				
	    			} catch (Exception e) {
	    				e.printStackTrace();    				

						b.putString(FLAG, GET_UPDATE_SERVER_SPEED_FAILED);
    					sendMessagetoHandler(b);
    					sendMessagetoCallBack(b);
    					
    					Log.v(TAG, "获取升级进度失败");
	    				
	    				isget = false;
	    			}
	    			
	    			super.onSuccess(content);	    			
	    			// Clearing the flag here also covers a reply whose results is not ok, which
	    			// takes neither branch above.
	    			isget = false;
	    		}
	    		
	    		// Network or HTTP errors end here; the flag is cleared first so the next tick can
	    		// send again, then both receivers get the failure flag.
	    		@Override
	    		@Deprecated
	    		public void onFailure(Throwable error) {
	    			//获取升级进度失败
	    			
	    			isget=false;
	    			
	    			super.onFailure(error);
	    			Log.v(TAG, "请求失败 " + error.getLocalizedMessage());
	    			
	    			Log.v(TAG, "获取升级进度失败");
	    			
	    	    	b.putString(FLAG, GET_UPDATE_SERVER_SPEED_FAILED);
					sendMessagetoHandler(b);
					sendMessagetoCallBack(b);
	    			
	    		}
	    		
	    	});	    	
	    		    		    	
    	}
    };
}
