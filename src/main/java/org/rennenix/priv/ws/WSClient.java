/*
 * A single shared WebSocket client exchanges JSON with the server, boxing each outgoing message
 * with NaCl under the account key pair. getClient builds the instance on first use and puts the
 * box public key, a time-based nonce, a server key from boxing an empty message, and the app
 * version code into the handshake headers. killInstance closes the instance and drops it, and
 * reConnect rebuilds and connects after five seconds unless a logout was flagged. On open it
 * fetches pending voice messages over HTTP and queues one download per entry. Incoming frames are
 * either plain "r" status replies or encrypted envelopes that are decoded and dispatched by type.
 */
package org.rennenix.priv.ws;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.abstractj.kalium.keys.KeyPair;
import org.abstractj.kalium.keys.SigningKey;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.bean.DownloadVoiceBean;
import org.rennenix.priv.utils.HttpUtil;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.account.AccountUtil;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.Ed25519Cryptor;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket 客户端，收发的消息均以 NACL 加密。
 */
public class WSClient extends WebSocketClient {
	private static final String TAG = "WSClient";
	/**
	 * Null means the next getClient call builds a new client with freshly generated headers.
	 */
	private static WSClient ws = null;
	private static String ip = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();
	private static String url = String.format(Client.WS_CLIENT_SERVER_URI, ip);
	/**
	 * Computed once at class initialisation, so a SIP server IP stored later does not change the
	 * URI of clients created afterwards.
	 */
	private static final URI serverURI = URI.create(url);
	/**
	 * Set by getClient and read by send and getJsonResult, so getClient must have run before
	 * either is used.
	 */
	private static Ed25519Cryptor mEd25519Cryptor;

	public static int QUALITY_DEFAULT = -3;
	/**
	 * The negative quality codes are sent as the "quality" extra of recv_pong events when the
	 * server answers "old" or "offline".
	 */
	public static int QUALITY_OLD = -1;
	public static int QUALITY_OFFLINE = -2;
	/**
	 * These are compared against the "r" field of unencrypted status frames in onMessage.
	 */
	public static String RESPONSE_OFFLINE = "offline";
	public static String RESPONSE_OLD = "old";
	public static String RESPONSE_OK = "ok";

	/**
	 * Set by killInstance and consumed by the next reConnect timer, which then skips one
	 * reconnect.
	 */
	private static boolean accountLogOut = false;

	/**
	 * Holds the number of entries in the message list fetched on open; the success counter is
	 * reset to 0 on each open.
	 */
	private int getVoiceMsgWhenOpen = 0;
	private int number_download_success = 0;

	private WSClient(Map<String, String> httpHeaders) {
		// Uses the Draft_17 handshake and a connect timeout of 2000 ms.
		super(serverURI, new Draft_17(), httpHeaders, 2000);
	}

	public static WSClient getClient() {
		if (ws == null) {
			// 获取账户密钥对
			KeyPair secretKey = AccountUtil.getKeyPair();
			try {
				mEd25519Cryptor = new Ed25519Cryptor(secretKey, new SigningKey());
			} catch (CryptorException e) {
				e.printStackTrace();
			}
			String boxPublic = mEd25519Cryptor.getBoxPublicHex();
			byte[] nonce = Ed25519Cryptor.genNonceByNow();
			// The nonce bytes are turned into a string with the platform charset and sent in that
			// form in the server.nonce header.
			String nonceStr = new String(nonce);
			List<byte[]> Messages = new ArrayList<>();
			Messages.add("".getBytes()); // 消息体为空
			// Only the server key (first) from boxing the empty message is kept; its ciphertext
			// list is ignored.
			Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor.ServerBoxSecretBox(nonce, Messages);
			String serverKey = boxedSecreteMessage.first;
			// 设置http头
			Map<String, String> httpHeaders = new HashMap<String, String>();
			// apk version
			String versionCode = "";
			// If the package lookup fails, the version header is sent as an empty string.
			try {
				versionCode = "" + MainApplication.getInstance().getPackageManager()
						.getPackageInfo(MainApplication.getInstance().getApplicationContext().getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			httpHeaders.put("box.public", boxPublic);
			httpHeaders.put("server.nonce", nonceStr);
			httpHeaders.put("version", versionCode);
			httpHeaders.put("server.key", serverKey);

			// Handshake headers are fixed for the lifetime of the instance, so a new nonce needs a
			// new instance.
			ws = new WSClient(httpHeaders);
		}
		return ws;
	}

	public static void killInstance(boolean accLogOut) {
		// The flag is stored before closing so that a pending or later reConnect can see it.
		accountLogOut = accLogOut;
		getClient().close();
		if (ws != null) {
			ws = null;
		}
	}

	/**
	 * Expects an envelope with "n", "k" and "m", opens the box using the nonce string's bytes, and
	 * parses the plaintext as JSON; it returns null for null input, missing fields or malformed
	 * JSON.
	 */
	private JSONObject getJsonResult(String result) {
		JSONObject object;
		if (result == null) {
			object = null;
		} else {
			try {
				// 服务器回应
				JSONObject jsonObj = new JSONObject(result);
				String sNonce = jsonObj.getString("n");
				String msgKey = jsonObj.getString("k");
				String msg = jsonObj.getString("m");
				String response = new String(mEd25519Cryptor.ServerBoxSecretBoxOpen(sNonce.getBytes(), msgKey, msg));
				object = new JSONObject(response);
			} catch (JSONException e) {
				e.printStackTrace();
				object = null;
			}
		}
		return object;
	}

	// ----------------------------------------
	// Override
	// ----------------------------------------
	@Override
	public void onOpen(ServerHandshake handshakedata) {
		Log.v(TAG, "onOpen");
		// Broadcasts ws_onopen before the message-list request, so listeners learn of the
		// connection even if the fetch fails.
		Intent it = new Intent("ws_onopen");
		MainApplication.getInstance().sendEvent(it);

		// when the websocket open and the client get the voice list from the server
		try {
			ContentValues httpParams = null;
			try {
				// listMessage supplies an encrypted request as boxPublic, nonce, serverKey and
				// param entries.
				httpParams = SecureWebService.getInstance().listMessage();
			} catch (CryptorException e) {
				e.printStackTrace();
			}
			String pubKey = (String) httpParams.get("boxPublic");
			String nonce = (String) httpParams.get("nonce");
			String serverKey = (String) httpParams.get("serverKey");
			String param = (String) httpParams.get("param");

			// The keys are renamed to the same dotted header names the WebSocket handshake uses.
			ContentValues headers = new ContentValues();
			headers.put("box.public", pubKey);
			headers.put("server.nonce", nonce);
			headers.put("server.key", serverKey);
			// 获取发送后的结果
			String ip = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();
			String url = String.format(Client.URL_MESSAGE_LIST, ip);
			String result = HttpUtil.post(url, headers, param);
			Log.v(TAG, "get voice list result : " + result);
			JSONObject json;
			// A reply carrying "r" is a plain status and the list is skipped; anything else is
			// decrypted through SecureWebService, not through this class's getJsonResult.
			if (!new JSONObject(result).has("r")) {
				json = SecureWebService.getInstance().getJsonResult(result);
				Log.v(TAG, json.toString());
				String type = json.getString("type");
				if (type.equals("msglist")) {
					JSONArray list = json.getJSONArray("list");
					getVoiceMsgWhenOpen = list.length();
					number_download_success = 0;
					for (int i = 0; i < getVoiceMsgWhenOpen; i++) {
						// An entry missing any field throws, which stops the loop; tasks already
						// queued stay queued and the outer catch absorbs the error.
						JSONObject obj = (JSONObject) list.get(i);
						String from = (String) obj.get("from");
						String uuid = (String) obj.get("fileid");
						String time = (String) obj.get("time");
						String key = (String) obj.get("key");
						String fileNonce = (String) obj.get("nonce");
						MainApplication.getInstance().getVoiceMsgLine()
								.addDownloadTask(new DownloadVoiceBean(from, time, uuid, key, fileNonce));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessage(String message) {
		Log.v(TAG, "onMessage:" + message);

		try {
			JSONObject json = new JSONObject(message);
			// 未加密的状态回应
			if (json.has("r")) {
				// "ok" means a keep-alive was acknowledged and raises recv_keep; "old" and
				// "offline" raise recv_pong with their quality codes; any other value is ignored.
				String result = json.getString("r");
				if (result.equals(RESPONSE_OLD)) {
					Intent it = new Intent("recv_pong");
					it.putExtra("quality", "" + QUALITY_OLD);
					MainApplication.getInstance().sendEvent(it);
				}
				if (result.equals(RESPONSE_OFFLINE)) {
					Intent it = new Intent("recv_pong");
					it.putExtra("quality", "" + QUALITY_OFFLINE);
					MainApplication.getInstance().sendEvent(it);
				}
				if (result.equals(RESPONSE_OK)) {
					Intent it = new Intent("recv_keep");
					MainApplication.getInstance().sendEvent(it);
				}
			} else {
				JSONObject json1 = getJsonResult(message);
				// A null result means decoding failed, so the frame is logged and dropped.
				if (json1 == null) {
					Log.e(TAG, "onMessage error : json is null" + message);
					return;
				} else {
					Log.v(TAG, "onMessage: decode(" + json1.toString() + ")");
				}
				String type = (String) json1.get("type");
				if (type.equals("ping")) {
					String from = (String) json1.get("from");
					String signal = (String) json1.get("signal");
					// An incoming ping is answered at once with a pong to its sender.
					pong(from);
				} else if (type.equals("pong")) {
					String from = (String) json1.get("from");
					String signal = (String) json1.get("signal");
					Intent it = new Intent("recv_pong");
					// The peer's reported signal string is passed on unchanged as the quality
					// extra.
					it.putExtra("quality", signal);
					MainApplication.getInstance().sendEvent(it);
				} else if (type.equals("message")) {
					String from = (String) json1.get("from");
					// The id arrives as "msgid" here, unlike "fileid" in the list fetched on open,
					// but it feeds the same download queue.
					String uuid = (String) json1.get("msgid");
					String time = (String) json1.get("time");
					String key = (String) json1.get("key");
					String nonce = (String) json1.get("nonce");
					Log.v("SoundMessageTransfer", "from ：" + from + " ；uuid ：" + uuid + " ；time ：" + time);
					MainApplication.getInstance().getVoiceMsgLine()
							.addDownloadTask(new DownloadVoiceBean(from, time, uuid, key, nonce));
				} else if (type.equals("hangon")) {
					// Only sets the answer-call flag in preferences; no event is broadcast.
					PrivSPUtils.getInstance(MainApplication.getInstance()).setAnswerCall(true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	private void delServerMsg(String uuid) {
		try {
			ContentValues httpParams = null;
			try {
				httpParams = SecureWebService.getInstance().delMessage(uuid);
			} catch (CryptorException e) {
				e.printStackTrace();
			}
			String pubKey = (String) httpParams.get("boxPublic");
			String nonce = (String) httpParams.get("nonce");
			String serverKey = (String) httpParams.get("serverKey");
			String param = (String) httpParams.get("param");

			ContentValues headers = new ContentValues();
			headers.put("box.public", pubKey);
			headers.put("server.nonce", nonce);
			headers.put("server.key", serverKey);
			// 获取发送后的结果
			String ip = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();
			String url = String.format(Client.URL_MESSAGE_DEL, ip);
			String result = HttpUtil.post(url, headers, param);
			Log.v(TAG, "del msg result : " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		Log.v(TAG, "onClose [code=" + code + ",reason=" + reason + ",remote=" + remote + "]");
	}

	@Override
	public void onError(Exception ex) {
		Log.e(TAG, "onError", ex);
		try {
			// Closes only if still open, and ignores any exception thrown by close.
			if (isClosed() == false) {
				close();
			}
		} catch (Exception e) {
		}
	}

	// ----------------------------------------
	// Public function
	// ----------------------------------------

	public void reConnect() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				timer.cancel();
				ws = null;
				if (accountLogOut) {
					accountLogOut = false;
				} else {
					getClient().connect();
				}
			}
		}, 5000);
	}

	public void test() {
		try {
			JSONObject json = new JSONObject();
			json.put("type", "test");
			json.put("time", new Date().getTime());
			send(json);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns false and closes the socket when sending throws; send(JSONObject) catches
	 * JSONException itself, so this path covers other runtime exceptions, such as sending on a
	 * socket that is not open.
	 */
	public boolean keep() {
		boolean ret = true;
		try {
			JSONObject json = new JSONObject();
			json.put("type", "k");
			send(json);
		} catch (Exception ex) {
			ret = false;
			ex.printStackTrace();
			close();
		}
		return ret;
	}

	public void ping(String phone) {
		if (phone == null) {
			return;
		}
		try {
			// The stored network quality, defaulting to 0, is sent as a string together with a
			// string timestamp.
			int signal = PrivSPUtils.getInstance(MainApplication.getInstance()).getNetQualityValue(0);
			Log.v(TAG, "ping phone=" + phone + ", quality=" + signal);

			JSONObject json = new JSONObject();
			json.put("type", "ping");
			json.put("time", "" + new Date().getTime());
			json.put("peer", phone);
			json.put("signal", "" + signal);
			send(json);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void pong(String phone) {
		if (phone == null) {
			return;
		}
		try {
			int signal = PrivSPUtils.getInstance(MainApplication.getInstance()).getNetQualityValue(0);
			Log.v(TAG, "pong phone=" + phone + ", quality=" + signal);

			JSONObject json = new JSONObject();
			json.put("type", "pong");
			json.put("time", "" + new Date().getTime());
			json.put("peer", phone);
			json.put("signal", "" + signal);
			send(json);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void hangOn(String phone) {
		try {
			// TextUtils.isEmpty treats both null and "" as no peer, so nothing is sent.
			if (TextUtils.isEmpty(phone)) {
				return;
			}
			Log.v(TAG, "notify hang on the call");
			JSONObject json = new JSONObject();
			json.put("type", "hangon");
			json.put("time", "" + new Date().getTime());
			json.put("peer", phone);
			send(json);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void message(String phone, String fileid, String key, String nonce) {
		try {
			// The thrown exception is caught just below, so a null phone or fileid is only printed
			// and nothing is sent.
			if ((phone == null) || (fileid == null)) {
				throw new Exception("field is error when send message : phone or fileid is null");
			}
			Log.v(TAG, "message phone=" + phone + ", fileid=" + fileid);

			JSONObject json = new JSONObject();
			json.put("type", "message");
			json.put("time", "" + new Date().getTime());
			json.put("peer", phone);
			json.put("msgid", fileid);
			json.put("key", key);
			// With org.json, a null key or nonce removes that field rather than storing a null
			// value.
			json.put("nonce", nonce);
			send(json);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/***
	 * 发送前加密
	 * 
	 * @param json
	 */
	public void send(JSONObject json) {
		// Each call boxes the JSON text with a fresh time-based nonce and sends the envelope
		// {"p","k","n","m"} as text. For example {"type":"k"} goes out as p = box public key, k =
		// server key, n = nonce string, m = ciphertext, which is the same n/k/m layout
		// getJsonResult reads.
		try {
			JSONObject params = new JSONObject();
			String boxPublic = mEd25519Cryptor.getBoxPublicHex();
			byte[] nonce = Ed25519Cryptor.genNonceByNow();
			String nonceStr = new String(nonce);
			List<byte[]> messages = new ArrayList<>();
			messages.add(json.toString().getBytes());
			Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor.ServerBoxSecretBox(nonce, messages);
			String serverKey = boxedSecreteMessage.first;
			String value = boxedSecreteMessage.second.get(0);
			params.put("p", boxPublic);
			params.put("k", serverKey);
			params.put("n", nonceStr);
			params.put("m", value);
			Log.v(TAG, "send : " + params.toString());
			send(params.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
