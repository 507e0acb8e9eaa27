/*
 * Runs the phone-based manager and user registration, login, server-list and server-rename steps
 * as encrypted asynchronous POSTs, and reports each outcome to a caller-supplied Handler. Each
 * public request follows the same path: it checks the network and validates its input (returning
 * silently if either fails), shows a wait dialog, and has CenterSecureWebService or
 * SecureWebService build the encrypted values. It then sets three key headers on the shared Client
 * and posts either to a fixed central host or to the box address stored in PrivSPUtils. The reply
 * handler parses the result, may write fields to PrivSPUtils or the Server table, and sends a flag
 * and message through sendMessagetoHandler, which also closes the wait dialog. checkIamManager and
 * registerCheckInviteCode are the only calls here that store the box address that the other
 * box-bound requests read, so one of them must succeed first.
 */
package org.rennenix.priv.cloud.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.rennenix.priv.cloud.entity.Server;
import org.rennenix.priv.ui.dialog.DialogHelper;
import org.rennenix.priv.ui.dialog.WaitDialog;
import org.rennenix.priv.utils.DataValidateUtils;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.CenterSecureWebService;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.rennenix.priv.widgets.NetWorkInfoUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a Context, a lazily built wait dialog and the result Handler for one screen. The Context
 * must be an Activity whenever a request reaches showDialog, because that method casts it.
 */
public class LoginProcessManager {
	
	private static final String TAG = LoginProcessManager.class.getSimpleName();
	
	/**
	 * Each SUCCESS/FAILED pair is the value placed under FLAG in the result Bundle. The receiving
	 * Handler compares against these strings to learn which step finished and how it ended.
	 */
	public static final String CHECK_I_AM_MANAGER_SUCCESS="check_i_am_manager_success"; //检查是不是管理员验证成功
	public static final String CHECK_I_AM_MANAGER_FAILED="check_i_am_manager_failed"; //检查是不是管理员验证失败
	
	public static final String CHECK_MANAGER_REGISTER_SUCCESS="check_manager_register_success"; //管理员注册
	public static final String CHECK_MANAGER_REGISTER_FAILED="check_manager_register_failed"; //管理员注册
	
	public static final String CHECK_MANAGER_REGISTER_PHONE_SUCCESS="check_manager_register_phone_success";//检查管理员验证手机号成功
	public static final String CHECK_MANAGER_REGISTER_PHONE_FAILED="check_manager_register_phone_failed";
	
	public static final String REGISTER_SUCCESS="register_success"; //用户注册
	public static final String REGISTER_FAILED="register_failed";
	
	public static final String CHECK_REGISTER_PHONE_SUCCESS="check_register_phone_success";//检查普通用户验证手机号成功
	public static final String CHECK_REGISTER_PHONE_FAILED="check_register_phone_failed";
	
	public static final String CHECK_REGISTER_INVITE_SUCCESS="check_register_invite_success";//检查邀请码是否存在成功
	public static final String CHECK_REGISTER_INVITE_FAILED="check_register_invite_failed";
	
	public static final String LOGIN_SUCCESS="login_success";//登录
	public static final String LOGIN_FAILED="login_failed";
	
	public static final String CHECK_LOGIN_PHONE_SUCCESS="check_login_phone_success";//检查手机号是否存在成功
	public static final String CHECK_LOGIN_PHONE_FAILED="check_login_phone_failed";
	
	public static final String GET_SERVER_LIST_SUCCESS="get_server_list_success";//获取服务器列表
	public static final String GET_SERVER_LIST_FAILED="get_server_list_failed";
	
	public static final String GET_SERVER_NAME_SUCCESS="get_server_name_success";//获取服务器名称
	public static final String GET_SERVER_NAME_FAILED="get_server_name_failed";
	
	public static final String MODIFY_SERVER_NAME_SUCCESS="modify_server_name_success";//修改服务器名称
	public static final String MODIFY_SERVER_NAME_FAILED="modify_server_name_failed";
	
	/**
	 * Flag used only by countDownSec. Its MSG value is the remaining second count as a decimal
	 * string, ending with "-1".
	 */
	public static final String COUNT_DOWN_SEC="COUNT_DOWN_SEC";//倒计时
	
	
	/**
	 * Bundle keys. FLAG holds one of the flag constants above, and MSG holds either a user-facing
	 * text or data from the reply.
	 */
	public static final String FLAG = "_flag";
	public static final String MSG = "_msg";
	
	/**
	 * JSON field names and values read from decrypted replies. results equals OK on success;
	 * otherwise the code reads reason.
	 */
	public static final String RESULTS="results";
	public static final String MANAGER_REG_CODE="manager_reg_code";
	public static final String REASON="reason";
	/**
	 * Only checkIamManager compares reason against this value. Other calls use their own literals
	 * or just log the reason.
	 */
	public static final String TIMEOUT="timeout";
	public static final String OK="ok";
	public static final String FAILED="failed";
	
	/**
	 * Used for preferences, the Server content provider, network checks and dialogs. A null value
	 * makes every request stop in checkNetStatus.
	 */
	private Context mContext;
	/**
	 * Built on the first showDialog call and reused afterwards, so it keeps the text it was
	 * created with. Later messages passed to showDialog are not applied.
	 */
	private WaitDialog _waitDialog;
	private boolean isShow=false;
	private DataValidateUtils dvutils;
	/**
	 * Receives every result Message. It can be swapped through setHandler, and each send reads the
	 * current value.
	 */
	private Handler handler;
	
	/**
	 * Starting value for countDownSec. Ticks run 100, 99, … 0 and are followed by -1, which makes
	 * 102 messages about one second apart.
	 */
	public static final int INIT_TIME=100; //验证码时间
	
	/**
	 * Creates the input validator from the same context, so the validation calls in each request
	 * depend on a usable context.
	 */
	public LoginProcessManager(Context context,boolean isShow,Handler handler){
		this.mContext=context;
		this.isShow=isShow;
		this.handler=handler;
		dvutils=new DataValidateUtils(context);
	}
	
	
	/**
	 * Packs flag and msg into a new Message's Bundle and posts it to the handler. A missing
	 * handler is only logged here, so the constructor or setHandler must supply one before any
	 * request or countdown.
	 */
	private void sendMessagetoHandler(String flag,String msg){
		Bundle b = new Bundle();
        b.putString(FLAG, flag);
        b.putString(MSG, msg);
        Message message = new Message();
        message.setData(b);
        if(handler==null){
        	try {
				throw new Exception("LoginProcessManager handler is null,please setHandler");
			} catch (Exception e) {
				Log.e(TAG, "LoginProcessManager handler is null,please setHandler");
				e.printStackTrace();
			}
        }
        handler.sendMessage(message);
        // Countdown ticks come from a background thread and leave the wait dialog alone. Every
        // other flag ends a request, so the dialog opened by showDialog is dismissed.
        if(!COUNT_DOWN_SEC.equals(flag)){
        	hideDialog();
        }
	}
	
	/**
	 * 验证管理员的ip与注册码
	 * @param ipStr
	 * @param regnumber
	 */
	public void checkIamManager(final String ipStr,String regnumber){
		// When this returns false, checkNetStatus has already shown its own prompt or logged. No
		// flag is sent in that case, so the caller's Handler hears nothing.
		if(checkNetStatus()==false){
			return;
		}
		// The IP must pass the validator's check and the registration number must pass the
		// length-8 check. An invalid value returns before the dialog opens, again without any
		// flag.
		boolean vip=dvutils.validityIp(ipStr);
		boolean vregnumber=dvutils.validityRegNumber(regnumber,8);
		if(!vip || !vregnumber){
			return;
		}
		Log.v(TAG, "我是管理员,验证ip与注册码");
		showDialog("请等待...");
		ContentValues httpParams = null;
		try {
			// The service returns ContentValues with boxPublic, nonce, serverKey and param. If
			// building them throws, the FAILED flag is sent, which also dismisses the dialog
			// opened just above.
			httpParams = CenterSecureWebService.getInstance().checkIamManager(ipStr, regnumber);
		} catch (Exception e1) {
			Log.v(TAG, "checkIamManager获取httpParams失败");
			sendMessagetoHandler(CHECK_I_AM_MANAGER_FAILED, "数据加密失败");
			e1.printStackTrace();
			return;
		}
		// Three of these values become request headers, and param becomes the POST body. Each
		// request method sets all three headers right before its own post, so they match the param
		// built in the same call.
		String pubKey=(String) httpParams.get("boxPublic");
		String nonce=(String) httpParams.get("nonce");
		String serverKey=(String) httpParams.get("serverKey");
		String param=(String) httpParams.get("param");
		/********增加加密token********/
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		Log.v(TAG, "box.public="+pubKey);
		
		// This step posts to the fixed central host, not to a stored box address. On success it
		// stores the address that later manager calls post to.
		String url="https://center.example/init/check/regnumber";
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					// getJsonResult turns the raw body into a JSONObject or returns null. A null
					// result is reported as a failed check.
					JSONObject json=CenterSecureWebService.getInstance().getJsonResult(content);
					if(json==null){
						sendMessagetoHandler(CHECK_I_AM_MANAGER_FAILED, "验证失败");
						Log.v(TAG, "checkIamManager返回数据为空");
						return;
					} else {
						String results=json.getString(RESULTS);
						// On ok, the server public key from the reply and the ipStr the user
						// entered are saved. The reply's regnumber is passed as MSG so the next
						// screen can use it in checkManagerPhone and managerRegister.
						if(results.equals(OK)){
							String pubKey=json.getString("serverpubkey");
							String regCode=json.getString("regnumber");
							PrivSPUtils.getInstance(mContext).setSecretServerPublicKey(pubKey);
							PrivSPUtils.getInstance(mContext).setSipServerIp(ipStr);
							sendMessagetoHandler(CHECK_I_AM_MANAGER_SUCCESS, regCode);
							Log.v(TAG, "checkIamManager请求成功");
						} else if(results.equals(FAILED)){
							String reason=json.getString(REASON);
							// A reason of "timeout" gets its own expiry text. Any other reason is
							// appended to the generic failure text so the user sees it.
							if(reason.equals(TIMEOUT)){
								sendMessagetoHandler(CHECK_I_AM_MANAGER_FAILED, "注册码超时");
								Log.v(TAG, "checkIamManager注册码超时");
							} else {
								sendMessagetoHandler(CHECK_I_AM_MANAGER_FAILED, "验证失败"+reason);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(CHECK_I_AM_MANAGER_FAILED, "数据解析错误");
					Log.v(TAG, "checkIamManager数据解析错误");
				}
				super.onSuccess(content);
			}
			
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "checkIamManager请求失败 "+error.getLocalizedMessage());
				sendMessagetoHandler(CHECK_I_AM_MANAGER_FAILED, "请求失败");
			}
		});
	}
	
	
	/**
	 * 管理员注册
	 * @param phone
	 * @param identityCode
	 * @param regCode
	 */
	public void managerRegister(final String phone,String identityCode,String regCode){
		// Needs a valid phone, a 6-character identity code and an 8-character registration code.
		// Otherwise it returns without a flag.
		if(checkNetStatus()==false){
			return;
		}
		boolean vphone=dvutils.validityPhone(phone);
		boolean videntityCode=dvutils.validityIdntityCode(identityCode, 6);
		boolean vregNum=dvutils.validityRegNumber(regCode,8);
		if(!vphone || !videntityCode ||!vregNum){
			return;
		}
		Log.v(TAG, "我是管理员,注册");
		showDialog("请等待...");
		
		ContentValues httpParams = null;
		try {
			// The plaintext inputs go only into this encryption call. What reaches the box is the
			// param and headers it returns.
			httpParams = SecureWebService.getInstance().managerRegister(phone, identityCode, regCode);
		} catch (Exception e1) {
			Log.v(TAG, "managerRegister获取httpParams失败");
			sendMessagetoHandler(CHECK_MANAGER_REGISTER_FAILED, "数据加密失败");
			e1.printStackTrace();
			return;
		}
		String pubKey=(String) httpParams.get("boxPublic");
		String nonce=(String) httpParams.get("nonce");
		String serverKey=(String) httpParams.get("serverKey");
		String param=(String) httpParams.get("param");
		/********增加加密token********/
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		Log.v(TAG, "box.public="+pubKey);
		
		// The box address comes from preferences, written earlier by checkIamManager or
		// registerCheckInviteCode. The path is placed into a plain http URL on that address.
		String ip=PrivSPUtils.getInstance(mContext).getSipServerIp();
		String url=String.format("http://%1$s/init/last/verify", ip);
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json=SecureWebService.getInstance().getJsonResult(content);
					if(json==null){
						sendMessagetoHandler(CHECK_MANAGER_REGISTER_FAILED, "注册失败");
						Log.v(TAG, "managerRegister返回数据为空");
						return;
					} else {
						String results=json.getString(RESULTS);
						if(results.equals(OK)){
							// Only the exact string "Manager" sets the manager preference to true;
							// any other role clears it. That preference later chooses the manager
							// or general paths in login and checkloginPhone.
							String role=json.getString("role"); //Manager
							String servername=json.getString("servername");
							if(role.equals("Manager")){
								PrivSPUtils.getInstance(mContext).setIsServerManager(true);
							} else {
								PrivSPUtils.getInstance(mContext).setIsServerManager(false);
							}
							Log.v(TAG, "managerRegister 您的角色是"+role+"serverName="+servername);
							// An empty servername leaves any previously stored name unchanged,
							// while the phone is always stored on success.
							if(!TextUtils.isEmpty(servername)){
								PrivSPUtils.getInstance(mContext).setServerName(servername);
							}
							PrivSPUtils.getInstance(mContext).setPhone(phone);
							sendMessagetoHandler(CHECK_MANAGER_REGISTER_SUCCESS, "请求成功");
							Log.v(TAG, "managerRegister请求成功");
						} else{
							String reason=json.getString(REASON);
							// A reason of "verify_timeout" asks the user to rescan. Any other
							// non-ok reason gives the generic registration failure and is only
							// logged.
							if(reason.equals("verify_timeout")){
								sendMessagetoHandler(CHECK_MANAGER_REGISTER_FAILED, "注册码超时,请重新扫码");
							} else {
								sendMessagetoHandler(CHECK_MANAGER_REGISTER_FAILED, "注册失败");
								Log.v(TAG, "managerRegister注册失败"+reason);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(CHECK_MANAGER_REGISTER_FAILED, "数据解析错误");
					Log.v(TAG, "managerRegister数据解析错误");
				}
				super.onSuccess(content);
			}
			
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "managerRegister请求失败 "+error.getLocalizedMessage());
				sendMessagetoHandler(CHECK_MANAGER_REGISTER_FAILED, "请求失败");
			}
		});
	}
	
	
	
	//manager_check_phone
	public void checkManagerPhone(final String phone,final String regCode){
		if(checkNetStatus()==false){
			return;
		}
		boolean vphone=dvutils.validityPhone(phone);
		boolean vregNum=dvutils.validityRegNumber(regCode,8);
		if(!vphone || !vregNum){
			return;
		}
		Log.v(TAG, "我是管理员,校验手机号");
		showDialog("请等待...");
		ContentValues httpParams = null;
		try {
			httpParams = SecureWebService.getInstance().checkManagerPhone(phone,regCode);
		} catch (Exception e1) {
			Log.v(TAG, "checkManagerPhone获取httpParams失败");
			sendMessagetoHandler(CHECK_MANAGER_REGISTER_PHONE_FAILED, "数据加密失败");
			e1.printStackTrace();
			return;
		}
		String pubKey=(String) httpParams.get("boxPublic");
		String nonce=(String) httpParams.get("nonce");
		String serverKey=(String) httpParams.get("serverKey");
		String param=(String) httpParams.get("param");
		/********增加加密token********/
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		Log.v(TAG, "box.public="+pubKey);
		
		String ip=PrivSPUtils.getInstance(mContext).getSipServerIp();
		// Same stored box address as managerRegister. If checkIamManager has not stored one yet,
		// this request has no valid host.
		String url=String.format("http://%1$s/init/send/verify", ip);
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json=SecureWebService.getInstance().getJsonResult(content);
					if(json==null){
						sendMessagetoHandler(CHECK_MANAGER_REGISTER_PHONE_FAILED, "验证失败");
						Log.v(TAG, "checkManagerPhone返回数据为空");
						return;
					} else {
						String results=json.getString(RESULTS);
						if(results.equals(OK)){
							sendMessagetoHandler(CHECK_MANAGER_REGISTER_PHONE_SUCCESS, "请求成功");
							Log.v(TAG, "checkManagerPhone请求成功");
						} else{
							String reason=json.getString(REASON);
							sendMessagetoHandler(CHECK_MANAGER_REGISTER_PHONE_FAILED, "验证失败");
							Log.v(TAG, "checkManagerPhone验证失败"+reason);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(CHECK_MANAGER_REGISTER_PHONE_FAILED, "数据解析错误");
					Log.v(TAG, "checkManagerPhone数据解析错误");
				}
				super.onSuccess(content);
			}
			
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "checkManagerPhone请求失败 "+error.getLocalizedMessage());
				sendMessagetoHandler(CHECK_MANAGER_REGISTER_PHONE_FAILED, "请求失败");
			}
		});
	}
	
	/**
	 * 登录
	 * @param phone
	 * @param identityCode
	 */
	public void login(final String phone,String identityCode){
		if(checkNetStatus()==false){
			return;
		}
		boolean vphone=dvutils.validityPhone(phone);
		boolean videntityCode=dvutils.validityIdntityCode(identityCode, 6);
		if(!vphone || !videntityCode){
			return;
		}
		Log.v(TAG, "开始登录");
		showDialog("请等待...");
		ContentValues httpParams = null;
		try {
			httpParams = SecureWebService.getInstance().login(phone, identityCode);
		} catch (Exception e1) {
			// An encryption failure here reports the plain login-failed text rather than the
			// encryption text used by the other methods.
			Log.v(TAG, "login获取httpParams失败");
			sendMessagetoHandler(LOGIN_FAILED, "登录失败");
			e1.printStackTrace();
			return;
		}
		String pubKey=(String) httpParams.get("boxPublic");
		String nonce=(String) httpParams.get("nonce");
		String serverKey=(String) httpParams.get("serverKey");
		String param=(String) httpParams.get("param");
		/********增加加密token********/
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		Log.v(TAG, "box.public="+pubKey);
		
		String ip=PrivSPUtils.getInstance(mContext).getSipServerIp();
		// The stored manager preference picks the endpoint. For example, true after
		// managerRegister with role "Manager" gives the manager path, and false after
		// registerCheckInviteCode gives the general path.
		boolean isManager=PrivSPUtils.getInstance(mContext).getIsServerManager();
		String url=String.format("http://%1$s/login/general/last/verify", ip);
		if(isManager){
			url=String.format("http://%1$s/login/manager/last/verify", ip);
			Log.v(TAG, "管理员登录");
		} else {
			Log.v(TAG, "普通用户登录");
		}
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json=SecureWebService.getInstance().getJsonResult(content);
					if(json==null){
						sendMessagetoHandler(LOGIN_FAILED, "登录失败");
						Log.v(TAG, "login返回数据为空");
						return;
					} else {
						String results=json.getString(RESULTS);
						if(results.equals(OK)){
							sendMessagetoHandler(LOGIN_SUCCESS, "请求成功");
							Log.v(TAG, "login请求成功");
						} else{
							String reason=json.getString(REASON);
							sendMessagetoHandler(LOGIN_FAILED, "登录失败");
							Log.v(TAG, "登录失败"+reason);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(LOGIN_FAILED, "数据解析错误");
					Log.v(TAG, "login数据解析错误");
				}
				super.onSuccess(content);
			}
			
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "login请求失败 "+error.getLocalizedMessage());
				sendMessagetoHandler(LOGIN_FAILED, "请求失败");
			}
		});
	}
	
	/**
	 * 获取服务器列表
	 * @param phone
	 */
	public void getServerList(final String phone){
		if(checkNetStatus()==false){
			return;
		}
		boolean vphone=dvutils.validityPhone(phone);
		if(!vphone){
			return;
		}
		Log.v(TAG, "getServerList登录,校验手机号");
		showDialog("请等待...");
		ContentValues httpParams = null;
		try {
			httpParams = CenterSecureWebService.getInstance().getServerList(phone);
		} catch (Exception e1) {
			Log.v(TAG, "getServerList获取httpParams失败");
			sendMessagetoHandler(GET_SERVER_LIST_FAILED, "数据加密失败");
			e1.printStackTrace();
			return;
		}
		String pubKey=(String) httpParams.get("boxPublic");
		String nonce=(String) httpParams.get("nonce");
		String serverKey=(String) httpParams.get("serverKey");
		String param=(String) httpParams.get("param");
		/********增加加密token********/
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		Log.v(TAG, "box.public="+pubKey);
		
		// Posts to the central host, so it works without a stored box address.
		String url="https://center.example/get/server/list";
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json=CenterSecureWebService.getInstance().getJsonResult(content);
					if(json==null){
						sendMessagetoHandler(GET_SERVER_LIST_FAILED, "获取服务器列表失败");
						Log.v(TAG, "getServerList返回数据为空");
						return;
					} else {
						String results=json.getString(RESULTS);
						if(results.equals(OK)){
							// Each array is read in its own try, so a reply missing one of them
							// still processes the other. The missing one stays null.
							JSONArray managers=null,servers=null;
							try {managers=json.getJSONArray("managers");} catch (Exception e) {e.printStackTrace();}
							try {servers=json.getJSONArray("servers");} catch (Exception e) {e.printStackTrace();}
							// The table is rewritten before the success flag goes out, so the
							// Handler can query fresh rows when it sees GET_SERVER_LIST_SUCCESS.
							insertServers(managers,servers);
							sendMessagetoHandler(GET_SERVER_LIST_SUCCESS, "请求成功");
							Log.v(TAG, "getServerList请求成功");
						} else{
							String reason=json.getString(REASON);
							// "no_register" is passed through unchanged as MSG so the caller can
							// tell an unknown phone apart from other failures, which share one
							// generic text.
							if(reason.equals("no_register")){
								sendMessagetoHandler(GET_SERVER_LIST_FAILED, "no_register");
							} else {
								sendMessagetoHandler(GET_SERVER_LIST_FAILED, "获取服务器列表失败");
							}
							Log.v(TAG, "getServerList获取服务器列表失败"+reason);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(GET_SERVER_LIST_FAILED, "数据解析错误");
					Log.v(TAG, "getServerList数据解析错误");
				}
				super.onSuccess(content);
			}
			
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "getServerList请求失败 "+error.getLocalizedMessage());
				sendMessagetoHandler(GET_SERVER_LIST_FAILED, "请求失败");
			}
		});
	}
	
	/**
	 * Replaces the whole Server table with the entries from both arrays. If both are null or
	 * empty, the table is left untouched rather than cleared.
	 */
	private void insertServers(JSONArray managers,JSONArray servers){
		if((managers==null || managers.length()<=0) && (servers==null || servers.length()<=0)){
			return;
		}
		Log.v(TAG, "清除服务器表中所有数据");
		// All rows are deleted before any insert, so entries that fail to parse are simply absent.
		// For example, if managers has 2 entries and servers is null, 2 rows remain afterwards.
		mContext.getContentResolver().delete(Server.CONTENT_URI, null, null);
		if(managers!=null){
			for(int i=0;i<managers.length();i++){
				try {
					JSONObject json=managers.getJSONObject(i);
					if(json!=null){
						ContentValues cv=new ContentValues();
						// Every entry needs ip, servername, pubkey and timestamp. A missing key
						// throws JSONException, and only that entry is skipped.
						cv.put("ip", json.getString("ip"));
						cv.put("name", json.getString("servername"));
						cv.put("pub_key", json.getString("pubkey"));
						// timestamp is read as a long and stored unchanged in create_date.
						cv.put("create_date", json.getLong("timestamp"));
						// Entries from the managers array are stored with is_manager 0.
						cv.put("is_manager", 0);
						Log.v(TAG, "Manager插入"+cv.toString());
						mContext.getContentResolver().insert(Server.CONTENT_URI, cv);
					}
				} catch (JSONException e) {
					Log.v(TAG, "Manager插入服务器数据时,解析json失败");
					e.printStackTrace();
				}
			}
		}
		if(servers!=null){
			for(int i=0;i<servers.length();i++){
				try {
					JSONObject json=servers.getJSONObject(i);
					if(json!=null){
						ContentValues cv=new ContentValues();
						cv.put("ip", json.getString("ip"));
						cv.put("name", json.getString("servername"));
						cv.put("pub_key", json.getString("pubkey"));
						cv.put("create_date", json.getLong("timestamp"));
						// Entries from the servers array are stored with is_manager 1.
						cv.put("is_manager", 1);
						Log.v(TAG, "User插入"+cv.toString());
						mContext.getContentResolver().insert(Server.CONTENT_URI, cv);
					}
				} catch (JSONException e) {
					Log.v(TAG, "User插入服务器数据时,解析json失败");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 检查登录手机号
	 * @param phone
	 */
	public void checkloginPhone(final String phone){
		if(checkNetStatus()==false){
			return;
		}
		boolean vphone=dvutils.validityPhone(phone);
		if(!vphone){
			return;
		}
		Log.v(TAG, "checkloginPhone登录,校验手机号"+phone);
		showDialog("请等待...");
		ContentValues httpParams = null;
		try {
			httpParams = SecureWebService.getInstance().checkloginPhone(phone);
		} catch (Exception e1) {
			Log.v(TAG, "checkloginPhone获取httpParams失败");
			sendMessagetoHandler(CHECK_LOGIN_PHONE_FAILED, "数据加密失败");
			e1.printStackTrace();
			return;
		}
		String pubKey=(String) httpParams.get("boxPublic");
		String nonce=(String) httpParams.get("nonce");
		String serverKey=(String) httpParams.get("serverKey");
		String param=(String) httpParams.get("param");
		/********增加加密token********/
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		Log.v(TAG, "box.public="+pubKey);
		
		String ip=PrivSPUtils.getInstance(mContext).getSipServerIp();
		boolean isManager=PrivSPUtils.getInstance(mContext).getIsServerManager();
		// The general path is the default. The manager path replaces it when the stored manager
		// preference is true.
		String url=String.format("http://%1$s/login/general/verify", ip);
		if(isManager){
			url=String.format("http://%1$s/login/manager/verify", ip);
		} 
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json=SecureWebService.getInstance().getJsonResult(content);
					if(json==null){
						sendMessagetoHandler(CHECK_LOGIN_PHONE_FAILED, "验证失败");
						Log.v(TAG, "checkloginPhone返回数据为空");
						return;
					} else {
						String results=json.getString(RESULTS);
						if(results.equals(OK)){
							sendMessagetoHandler(CHECK_LOGIN_PHONE_SUCCESS, "验证成功");
							Log.v(TAG, "checkloginPhone请求成功");
						} else{
							String reason=json.getString(REASON);
							sendMessagetoHandler(CHECK_LOGIN_PHONE_FAILED, "验证失败");
							Log.v(TAG, "checkloginPhone验证失败"+reason);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(CHECK_LOGIN_PHONE_FAILED, "数据解析错误");
					Log.v(TAG, "checkloginPhone数据解析错误");
				}
				super.onSuccess(content);
			}
			
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "checkloginPhone请求失败 "+error.getLocalizedMessage());
				sendMessagetoHandler(CHECK_LOGIN_PHONE_FAILED, "请求失败");
			}
		});
	}
	
	/**
	 * 注册
	 * @param inviteCode
	 * @param phone
	 * @param identityCode
	 */
	public void register(String inviteCode,final String phone,String identityCode){
		if(checkNetStatus()==false){
			return;
		}
		boolean vinviteCode=dvutils.validityInviteCode(inviteCode,8);
		boolean videntityCode=dvutils.validityIdntityCode(identityCode, 6);
		boolean vphone=dvutils.validityPhone(phone);
		if(!vinviteCode || !videntityCode || !vphone) {
			return;
		}
		Log.v(TAG, "register注册");
		showDialog("请等待...");
		ContentValues httpParams = null;
		try {
			httpParams = SecureWebService.getInstance().register(inviteCode, phone, identityCode);
		} catch (Exception e1) {
			Log.v(TAG, "register获取httpParams失败");
			sendMessagetoHandler(REGISTER_FAILED, "数据加密失败");
			e1.printStackTrace();
			return;
		}
		String pubKey=(String) httpParams.get("boxPublic");
		String nonce=(String) httpParams.get("nonce");
		String serverKey=(String) httpParams.get("serverKey");
		String param=(String) httpParams.get("param");
		/********增加加密token********/
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		Log.v(TAG, "box.public="+pubKey);
		
		String ip=PrivSPUtils.getInstance(mContext).getSipServerIp();
		String url=String.format("http://%1$s/general/last/verify", ip);
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json=SecureWebService.getInstance().getJsonResult(content);
					if(json==null){
						sendMessagetoHandler(REGISTER_FAILED, "注册失败");
						Log.v(TAG, "register返回数据为空");
						return;
					} else {
						String results=json.getString(RESULTS);
						if(results.equals(OK)){
							// The reply must carry both role and servername, or getString throws
							// and the parse-error flag is sent even when results is ok.
							String role=json.getString("role"); //Manager
							String servername=json.getString("servername");
							// Same rule as managerRegister: only "Manager" sets the manager
							// preference, so a plain user registration normally leaves it false.
							if(role.equals("Manager")){
								PrivSPUtils.getInstance(mContext).setIsServerManager(true);
							} else {
								PrivSPUtils.getInstance(mContext).setIsServerManager(false);
							}
							Log.v(TAG, "managerRegister 您的角色是"+role);
							PrivSPUtils.getInstance(mContext).setPhone(phone);
							sendMessagetoHandler(REGISTER_SUCCESS, "请求成功");
							Log.v(TAG, "register请求成功");
						} else{
							String reason=json.getString(REASON);
							sendMessagetoHandler(REGISTER_FAILED, "注册失败");
							Log.v(TAG, "register注册失败"+reason);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(REGISTER_FAILED, "数据解析错误");
					Log.v(TAG, "register数据解析错误");
				}
				super.onSuccess(content);
			}
			
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "register请求失败 "+error.getLocalizedMessage());
				sendMessagetoHandler(REGISTER_FAILED, "请求失败");
			}
		});
	}
	
	/**
	 * 注册获取验证码 register_check
	 * @param phone
	 * @param inviteCode
	 */
	public void registerCheckPhone(final String phone,String inviteCode){
		if(checkNetStatus()==false){
			return;
		}
		boolean vphone=dvutils.validityPhone(phone);
		boolean vregNum=dvutils.validityInviteCode(inviteCode,8);
		if(!vphone || !vregNum){
			return;
		}
		Log.v(TAG, "registerCheckPhone注册,校验手机号"+phone+"---regnumber"+inviteCode);
		showDialog("请等待...");
		ContentValues httpParams = null;
		try {
			httpParams = SecureWebService.getInstance().registerCheckPhone(phone,inviteCode);
		} catch (Exception e1) {
			Log.v(TAG, "registerCheckPhone获取httpParams失败");
			sendMessagetoHandler(CHECK_REGISTER_PHONE_FAILED, "数据加密失败");
			e1.printStackTrace();
			return;
		}
		String pubKey=(String) httpParams.get("boxPublic");
		String nonce=(String) httpParams.get("nonce");
		String serverKey=(String) httpParams.get("serverKey");
		String param=(String) httpParams.get("param");
		/********增加加密token********/
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		Log.v(TAG, "box.public="+pubKey);
		
		String ip=PrivSPUtils.getInstance(mContext).getSipServerIp();
		String url=String.format("http://%1$s/general/send/verify", ip);
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json=SecureWebService.getInstance().getJsonResult(content);
					if(json==null){
						sendMessagetoHandler(CHECK_REGISTER_PHONE_FAILED, "验证失败");
						Log.v(TAG, "registerCheckPhone返回数据为空");
						return;
					} else {
						String results=json.getString(RESULTS);
						if(results.equals(OK)){
							sendMessagetoHandler(CHECK_REGISTER_PHONE_SUCCESS, "请求成功");
							Log.v(TAG, "registerCheckPhone请求成功");
						} else{
							String reason=json.getString(REASON);
							sendMessagetoHandler(CHECK_REGISTER_PHONE_FAILED, "验证失败");
							Log.v(TAG, "registerCheckPhone验证失败"+reason);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(CHECK_REGISTER_PHONE_FAILED, "数据解析错误");
					Log.v(TAG, "registerCheckPhone数据解析错误");
				}
				super.onSuccess(content);
			}
			
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "registerCheckPhone请求失败 "+error.getLocalizedMessage());
				sendMessagetoHandler(CHECK_REGISTER_PHONE_FAILED, "请求失败");
			}
		});
	}
	
	/**
	 * Validates the invite code against the central host. On success it stores the box address,
	 * server name and server public key that registerCheckPhone and register rely on, so it must
	 * succeed before them.
	 */
	public void registerCheckInviteCode(final String inviteCode){
		if(checkNetStatus()==false){
			return;
		}
		boolean vregNum=dvutils.validityInviteCode(inviteCode,8);
		if(!vregNum){
			return;
		}
		
		// The log text mentions a phone check, but this call only sends the invite code.
		Log.v(TAG, "registerCheckInviteCode注册,校验手机号");
		showDialog("请等待...");
		ContentValues httpParams = null;
		try {
			httpParams = CenterSecureWebService.getInstance().registerCheckInviteCode(inviteCode);
		} catch (Exception e1) {
			Log.v(TAG, "registerCheckInviteCode获取httpParams失败");
			sendMessagetoHandler(CHECK_REGISTER_INVITE_FAILED, "数据加密失败");
			e1.printStackTrace();
			return;
		}
		String pubKey=(String) httpParams.get("boxPublic");
		String nonce=(String) httpParams.get("nonce");
		String serverKey=(String) httpParams.get("serverKey");
		String param=(String) httpParams.get("param");
		/********增加加密token********/
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		Log.v(TAG, "box.public="+pubKey);
		
		String url="https://center.example/general/register";
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json=CenterSecureWebService.getInstance().getJsonResult(content);
					if(json==null){
						sendMessagetoHandler(CHECK_REGISTER_INVITE_FAILED, "验证失败");
						Log.v(TAG, "registerCheckInviteCode返回数据为空");
						return;
					} else {
						String results=json.getString(RESULTS);
						if(results.equals(OK)){
							String ip=json.getString("ip");
							String serverName=json.getString("servername");
							String key=json.getString("pubkey");
							// All four preference writes happen before the success flag is sent.
							// The manager preference is forced to false because a user joining by
							// invite is treated as non-manager.
							PrivSPUtils.getInstance(mContext).setSipServerIp(ip);
							PrivSPUtils.getInstance(mContext).setServerName(serverName);
							PrivSPUtils.getInstance(mContext).setSecretServerPublicKey(key);
							PrivSPUtils.getInstance(mContext).setIsServerManager(false);
							sendMessagetoHandler(CHECK_REGISTER_INVITE_SUCCESS, "请求成功");
							Log.v(TAG, "registerCheckInviteCode请求成功"+" ip="+ip+"-servername="+serverName+"pubkey="+key);
						} else{
							String reason=json.getString(REASON);
							sendMessagetoHandler(CHECK_REGISTER_INVITE_FAILED, "验证失败");
							Log.v(TAG, "registerCheckInviteCode验证失败"+reason);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(CHECK_REGISTER_INVITE_FAILED, "数据解析错误");
					Log.v(TAG, "registerCheckInviteCode数据解析错误");
				}
				super.onSuccess(content);
			}
			
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "registerCheckInviteCode请求失败 "+error.getLocalizedMessage());
				sendMessagetoHandler(CHECK_REGISTER_INVITE_FAILED, "请求失败");
			}
		});
	}
	
	/**
	 * Renames the box through its change-name path. The new name is written to preferences only
	 * when the box answers ok.
	 */
	public void modifyServerName(final String serverName){
		if(checkNetStatus()==false){
			return;
		}
		// The name must pass the validator's server-name check. Otherwise it returns without a
		// flag.
		boolean vserverName=dvutils.validityServerName(serverName);
		if(!vserverName){
			return;
		}
		
		Log.v(TAG, "modifyServerName修改服务器名称");
		showDialog("请等待...");
		ContentValues httpParams = null;
		try {
			httpParams = SecureWebService.getInstance().modifyServerName(serverName);
		} catch (Exception e1) {
			Log.v(TAG, "modifyServerName获取httpParams失败");
			sendMessagetoHandler(MODIFY_SERVER_NAME_FAILED, "数据加密失败");
			e1.printStackTrace();
			return;
		}
		String pubKey=(String) httpParams.get("boxPublic");
		String nonce=(String) httpParams.get("nonce");
		String serverKey=(String) httpParams.get("serverKey");
		String param=(String) httpParams.get("param");
		/********增加加密token********/
		Client.getInstance().addHeaderToASyncClient("box.public", pubKey);
		Client.getInstance().addHeaderToASyncClient("server.nonce", nonce);
		Client.getInstance().addHeaderToASyncClient("server.key", serverKey);
		Log.v(TAG, "box.public="+pubKey);
		
		String ip=PrivSPUtils.getInstance(mContext).getSipServerIp();
		String url=String.format("http://%1$s/change/server/name", ip);
		Client.getInstance().postUrlASync(url, param, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				try {
					JSONObject json=SecureWebService.getInstance().getJsonResult(content);
					if(json==null){
						sendMessagetoHandler(MODIFY_SERVER_NAME_FAILED, "修改失败");
						Log.v(TAG, "modifyServerName返回数据为空");
						return;
					} else {
						String results=json.getString(RESULTS);
						if(results.equals(OK)){
							sendMessagetoHandler(MODIFY_SERVER_NAME_SUCCESS, "修改成功");
							PrivSPUtils.getInstance(mContext).setServerName(serverName);
							Log.v(TAG, "modifyServerName请求成功"+serverName);
						} else{
							String reason=json.getString(REASON);
							sendMessagetoHandler(MODIFY_SERVER_NAME_FAILED, "修改失败");
							Log.v(TAG, "modifyServerName修改失败"+reason);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendMessagetoHandler(MODIFY_SERVER_NAME_FAILED, "修改失败");
					Log.v(TAG, "modifyServerName数据解析错误");
				}
				super.onSuccess(content);
			}
			
			@Override
			@Deprecated
			public void onFailure(Throwable error) {
				super.onFailure(error);
				Log.v(TAG, "modifyServerName请求失败 "+error.getLocalizedMessage());
				sendMessagetoHandler(MODIFY_SERVER_NAME_FAILED, "请求失败");
			}
		});
	}
	
	/**
	 * Returns true only when the context is non-null and a network is available. A null context is
	 * only logged. No network shows a prompt whose confirm button opens wireless settings and then
	 * Wi-Fi settings, and the method then returns false.
	 */
	private boolean checkNetStatus(){
		boolean noError=true;
		if(mContext==null){
			try {
				throw new Exception("checkNetStatus context is null");
			} catch (Exception e) {
				Log.e(TAG, "checkNetStatus context is null");
				e.printStackTrace();
				noError=false;
			}
		}else if(!NetWorkInfoUtils.isNetworkAvailable(mContext)){
			// The dialog is built with mContext, so a non-Activity context here depends on what
			// DialogHelper accepts.
			Dialog dialog=DialogHelper.getHaveTitleCustomDialog(mContext, "提示!", "网络连接失败,请检查您的网络!", "开启", "取消", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mContext.startActivity(new Intent("android.settings.WIRELESS_SETTINGS")); 
							mContext.startActivity(new Intent("android.settings.WIFI_SETTINGS")); 
							dialog.dismiss();
						}
					}, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
			noError=false;
		}
		return noError;
	}
	
	/**
	 * Each call starts a new thread that sends one tick per second from INIT_TIME down to 0, then
	 * a final -1. Calling it again starts a second thread, and ticks from both arrive interleaved.
	 */
	public void countDownSec(){
		Thread thread =new Thread(new Runnable() {
			public void run() {
				int time=INIT_TIME;
				while(time>=0){
					sendMessagetoHandler(COUNT_DOWN_SEC, String.valueOf(time));
					time--;
					// An interrupt is only printed. The loop keeps counting, so the sequence still
					// finishes.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				sendMessagetoHandler(COUNT_DOWN_SEC, "-1");
			}
		});
		thread.start();
	}
	
	/**
	 * The cast requires mContext to be an Activity. Only the first call's msg is used, because the
	 * dialog is created once and only shown again afterwards.
	 */
	private void showDialog(String msg){
		if(_waitDialog==null){
			_waitDialog=DialogHelper.getWaitDialog((Activity) mContext, msg);	
		}
		_waitDialog.show();
	}
	/**
	 * Does nothing if no request has shown the dialog yet, so early failure paths can call it
	 * safely.
	 */
	private void hideDialog(){
		if(_waitDialog!=null){
			_waitDialog.dismiss();
		}
	}
	private void showFaileDialog(){
		try{
			Toast toast = Toast.makeText(mContext, "网络异常,无法获取新版本信息",Toast.LENGTH_LONG);
			toast.show();
		}catch(WindowManager.BadTokenException e){}
	}
	
	/**
	 * Replaces the result receiver. Requests still in flight report to whichever handler is set
	 * when their callback fires.
	 */
	public void setHandler(Handler handler){
		this.handler=handler;
	}
}
