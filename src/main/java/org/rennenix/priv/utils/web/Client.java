package org.rennenix.priv.utils.web;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.rennenix.priv.utils.Log;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class Client {

	private static final String TAG = Client.class.getName();

	/**
	 * 注册服务器地址
	 */
	public static final String CENTER_SERVER_URL = "s.vendor.example";

	/**
	 * Built by concatenation when the class loads, so it always follows CENTER_SERVER_URL and
	 * needs no formatting.
	 */
	public static final String CENTER_GET_SERVER_LIST = "https://" + CENTER_SERVER_URL + "/get/server/list";

	public static final String CENTER_POST_IP_AND_INVITECODE = "https://" + CENTER_SERVER_URL + "/init/check/regnumber";

	public static final String MF_URL_GET_KEY = "http://%1$s/v4/getkey";

	/** 验证邀请码接口 */
	public static final String CENTER_REGISTER_VERIFY_INVITE = "https://" + CENTER_SERVER_URL + "/general/register";

	/** 获取邀请码接口 */
	public static final String GET_INVIDE_REGISTER_CODE_URL = "http://%1$s/get/regnumber";

	public static final String SUBMIT_REGISTER_CODE_URL = "https://" + CENTER_SERVER_URL + "/init/register";

	public static final String SUBMIT_PUBLIC_KEY_URL = "http://%1$s/set/admin";

	/** 获取服务器上所有成员信息 */
	public static final String MF_URL_GET_PEOPLE_LIST = "http://%1$s/get/allusers";

	/** 删除成员时的接口 */
	public static final String MF_URL_DELETE_PEOPLE = "http://%1$s/delete/allusers";

	/** 添加到黑名单时的接口 */
	public static final String MF_URL_ADD_PEOPLE_TO_BLACK = "http://%1$s/addblack/allusers";

	/** 从黑名单移除时的接口 */
	public static final String MF_URL_REMOVE_PEOPLE_TO_BLACK = "http://%1$s/removeblack/allusers";

	/** 应用下载地址 */
	public static final String MF_URL_DOWNLOAD_APP = "http://phone.vendor.example/";

	/** 获取用户身份码的接口 */
	public static final String MF_URL_GET_IDENTITY_CODE = "http://%1$s/register";

	/** 验证手机号是否为管理员的接口 */
	public static final String MF_URL_MANAGER_SEND_VERIFY = "http://%1$s/init/send/verify";

	/** 验证手机和验证码是否为管理员的接口 */
	public static final String MF_URL_MANAGER_LAST_VERIFY = "http://%1$s/init/last/verify";

	/** 验证手机号是否是普通用户的接口 */
	public static final String MF_URL_GENERAL_SEND_VERIFY = "http://%1$s/general/send/verify";

	/** 验证手机和验证码是否为普通用户的接口 */
	public static final String MF_URL_GENERAL_LAST_VERIFY = "http://%1$s/general/last/verify";

	/** 管理员注册接口 */
	public static final String MF_URL_REGISTER = "http://%1$s/phone/verify";

	/** 更换服务器名称的接口 */
	public static final String MF_URL_MODIFY_SERVER_NAME = "http://%1$s/change/server/name";

	/** 获取服务器密码接口 */
	public static final String MF_URL_DOWNLOAD_MANAGE_PSD = "http://%1$s/get/passwd";

	/** 修改服务器密码接口 */
	public static final String MF_URL_UPLOAD_MANAGE_PSD = "http://%1$s/save/passwd";

	/** 登录时普通用户输入手机号的接口 */
	public static final String MF_URL_LOGIN_GENERAL_VERIFY = "http://%1$s/login/general/verify";

	/** 登录时普通用户输入手机号和验证码的接口 */
	public static final String MF_URL_LOGIN_GENERAL_LAST_VERIFY = "http://%1$s/login/general/last/verify";

	/** 登录时管理员输入手机号的接口 */
	public static final String MF_URL_LOGIN_MANAGER_VERIFY = "http://%1$s/login/manager/verify";

	/** 登录时管理员输入手机号和验证码的接口 */
	public static final String MF_URL_LOGIN_MANAGER_LAST_VERIFY = "http://%1$s/login/manager/last/verify";

	/** 获取服务器上版本接口 */
	public static final String MF_URL_SERVER_NOW_VERSION = "http://%1$s/get/server/version";

	/** 获取服务器上最新版本信息接口 */
	public static final String MF_URL_SERVER_NEW_VERSION = "http://%1$s/check/server/update";

	/** 升级服务器接口 */
	public static final String MF_URL_UPDATE_SERVER = "http://%1$s/update/server/now";

	/** 服务器的升级进度接口 */
	public static final String MF_URL_SERVER_UPDATE_SPEED = "http://%1$s/server/update/speed";

	/** 获取外网Ip接口 */
	public static final String URL_GET_MY_IP = "https://" + CENTER_SERVER_URL + "/get/myip";

	/** 获取服务器版本接口 */
	public static final String URL_GET_VERSION = "http://%1$s/v3/version";

	/** 获取公钥接口 */
	public static final String URL_GET_PUBKEY = "http://%1$s/v3/pubkey";

	/**
	 * This field and several later URL fields are not final, so any code may reassign them at run
	 * time, and later reads see the new value.
	 */
	public static String URL_GET_IDENTITY_CODE_MIXUN = "http://%1$s/v3/mixun/register1";

	public static String URL_REGISTER = "http://%1$s/v3/register2";

	public static String URL_REGISTER_MIXUN = "http://%1$s/v3/mixun/register2";

	/** 获取密钥接口 */
	public static String URL_GET_KEY = "http://%1$s/v3/getkey";

	public static String URL_GET_KEY_MIXUN = "http://%1$s/v3/mixun/getkey";

	/** 检查是否注册接口 */
	public static String URL_CHECK_REGISTER_V3 = "http://%1$s/v3/isreg";

	public static String URL_CHECK_REGISTER_V3_MIXUN = "http://%1$s/v3/mixun/isreg";

	/** 获取自身信息的信息 */
	public static String URL_GET_CALLINFO_V3 = "http://%1$s/v3/callinfo";

	/** 取sip地址接口 */
	public static String URL_GET_SIP_SERVER = "http://%1$s/v3/keepalive";

	/** 发送消息接口 */
	public static final String URL_MESSAGE_SEND = "http://%1$s/v3/message/send";

	/** 取回消息接口 */
	public static final String URL_MESSAGE_REQUEST = "http://%1$s/v3/message/request";

	/** 上传消息接口 */
	public static String URL_MESSAGE_UPLOAD = "http://%1$s/v3/message/upload";

	/** 下载消息接口 */
	public static String URL_MESSAGE_DOWNLOAD = "http://%1$s/v3/message/download";

	/** 删除消息接口 */
	public static String URL_MESSAGE_DEL = "http://%1$s/v3/message/del";

	/** 消息列表接口 */
	public static String URL_MESSAGE_LIST = "http://%1$s/v3/message/list";

	/** VPN是否已经连接接口 */
	@Deprecated
	public static String URL_HELLO_VPN = "http://10.8.0.1:8080";

	/** 服务器是否有效接口 */
	@Deprecated
	public static String URL_HELLO_SERVER = "http://%1$s:80";

	/** 网络是否已经连接接口 */
	public static String CHECK_CONNECTED_URL = "http://www.company.example";

	public static String WS_CLIENT_SERVER_URI = "ws://%1$s";

	/** 崩溃日志上传接口 */
	public static final String URL_POST_CRASH = "https://www.crash-report.example:443/crash/ciphone/call.aspx";

	/** 是否可用接口 */
	@Deprecated
	public static final String URL_CHECK_VALID = "http://%1$s:80/isvalid/{1}";

	/** 保持长连接接口 */
	public static final String URL_PHONE_HANGON = "http://%1$s/v3/phone/hangon";

	/** 更新接口 */
	public static final String URL_UPDATE = "http://market.vendor.example/mihua_update.json";

	/** 反馈接口 */
	public static final String URL_FEED_BACK = "http://market.vendor.example/phone.php";

	/** 系统消息接口 */
	public static final String URL_SYSTEM_MESSAGE = "http://market.vendor.example/system_message.php";

	/** 内部更新接口 */
	public static final String URL_INNER_UPDATE = "http://market.vendor.example/privphone_in_update.json2";

	/**
	 * Used only by the *Sync methods. It is created once in the constructor and shared by every
	 * caller.
	 */
	AnSyncHttpClient mSyncClient;

	/**
	 * Used by getUrl, postUrl and postUrlASync. It is also created once and shared.
	 */
	AnAsyncHttpClient mAsyncClient;

	/**
	 * Private, so the only instance is the one made by SingletonHolder.
	 */
	private Client() {

		mAsyncClient = new AnAsyncHttpClient();
		mSyncClient = new AnSyncHttpClient();
	}

	/**
	 * The holder class loads on the first getInstance call. The clients are therefore built
	 * lazily, and JVM class initialisation makes that happen exactly once, even across threads.
	 */
	private static class SingletonHolder {
		public static final Client INSTANCE = new Client();
	}

	public static Client getInstance() {

		return SingletonHolder.INSTANCE;
	}

	private AnAsyncHttpClient getAsyncClient() {

		return mAsyncClient;
	}

	private AnSyncHttpClient getSyncClient() {

		return mSyncClient;
	}

	/**
	 * The header is added to the shared async client rather than to one request.
	 */
	public void addHeaderToASyncClient(String k, String v) {

		getAsyncClient().addHeader(k, v);
	}

	public void addHeaderToSyncClient(String k, String v) {

		getSyncClient().addHeader(k, v);
	}

	public void postUrl(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

		Log.v(TAG, "posturl--" + url);
		getAsyncClient().post(url, params, responseHandler);
	}

	public void getUrl(String url, AsyncHttpResponseHandler responseHandler) {

		Log.v(TAG, "geturl--" + url);
		getAsyncClient().get(url, responseHandler);
	}

	/**
	 * Serialises the object with toString and sends it as a UTF-8 body with content type
	 * application/json, passing a null Context. A null json throws inside the try. That exception,
	 * like any other failure while building or sending, is printed and not rethrown, and the
	 * method simply returns.
	 */
	public void postUrlSync(String url, JSONObject json, ResponseHandlerInterface responseHandler) {

		Log.v(TAG, "postUrlSync--" + url);
		Context context = null;
		try {
			StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
			getSyncClient().post(context, url, stringEntity, "application/json", responseHandler);
		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Nothing here is caught, unlike the JSON overloads, so exceptions from the sync client reach
	 * the caller.
	 */
	public void postUrlSync(String url, RequestParams params, ResponseHandlerInterface responseHandler) {

		Log.v(TAG, "postUrlSync--" + url);
		getSyncClient().post(url, params, responseHandler);
	}

	public void getUrlSync(String url, AsyncHttpResponseHandler responseHandler) {

		Log.v(TAG, "getUrlSync--" + url);
		getSyncClient().get(url, responseHandler);
	}

	/**
	 * The params go to the sync client together with the URL, and that client decides how they are
	 * attached.
	 */
	public void getUrlSync(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

		Log.v(TAG, "getUrlSync--" + url);
		getSyncClient().get(url, params, responseHandler);
	}

	/**
	 * Handles the JSON body the same way as the sync overloads, but takes a ready string and uses
	 * the async client. Failures are printed and not rethrown.
	 */
	public void postUrlASync(String url, String json, AsyncHttpResponseHandler asyncHttpResponseHandler){
		Context context = null;
		try {
			StringEntity stringEntity = new StringEntity(json, "UTF-8");
			getAsyncClient().post(context,url, stringEntity,"application/json",asyncHttpResponseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The string is sent as given, encoded as UTF-8, and is not checked as JSON.
	 */
	public void postUrlSync(String url, String json, ResponseHandlerInterface responseHandler){
		Context context = null;
		try {
			StringEntity stringEntity = new StringEntity(json, "UTF-8");
			getSyncClient().post(context, url, stringEntity, "application/json", responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	}
