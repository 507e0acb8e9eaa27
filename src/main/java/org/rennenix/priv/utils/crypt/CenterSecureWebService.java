/*
 * Builds the encrypted parameter sets the app sends to its central server and decrypts the
 * server's replies, all through one CenterEd25519Cryptor held by a lazily created process-wide
 * instance. Most request builders follow one path: they take the hex box public key, get a fresh
 * nonce, serialize a small JSON payload, box it with ServerBoxSecretBox, and put boxPublic, nonce,
 * serverKey and param into a ContentValues. Replies come back through getJsonResult, which reads
 * three fields, opens the box with the same cryptor and parses the plaintext as JSON. killInstance
 * drops the shared instance, so the next getInstance builds a new one from the account key pair
 * and a newly constructed SigningKey.
 */
package org.rennenix.priv.utils.crypt;

import android.content.ContentValues;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.abstractj.kalium.keys.KeyPair;
import org.abstractj.kalium.keys.SigningKey;
import org.rennenix.priv.utils.account.AccountUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CenterSecureWebService {

	private final static String																TAG	= CenterSecureWebService.class.getSimpleName();

	/** 单例 */
	private static volatile CenterSecureWebService				sSecureWebService	= null;

	private final AtomicLong										mServerNonce;

	/**
	 * Key names of the request parameter set. The builder methods below put the same literal
	 * strings instead of referring to these constants, so a rename here must be matched in every
	 * builder.
	 */
	public final static String	BOX_PUBKEY					= "boxPublic";

	public final static String	NONCE								= "nonce";

	public final static String	SERVER_KEY					= "serverKey";

	public final static String	PARAM								= "param";

	/**
	 * The only cryptographic state of an instance. Every builder and getJsonResult route through
	 * it, so all requests from one instance share its box key pair.
	 */
	private final CenterEd25519Cryptor					mEd25519Cryptor;

	/**
	 * 
	 * @param appSecretKey
	 *          APP的私钥
	 * @param sigSigningKey
	 *          私钥的签名
	 * @throws CryptorException
	 */
	public CenterSecureWebService(final KeyPair appSecretKey,
			final SigningKey sigSigningKey) throws CryptorException {
		mServerNonce = new AtomicLong();
		// Wraps the given key pair and signing key. A CryptorException thrown here leaves the
		// instance unbuilt, and getInstance then sees it.
		mEd25519Cryptor = new CenterEd25519Cryptor(appSecretKey, sigSigningKey);
	}

	/**
	 * 单例
	 * 
	 * @return
	 * @throws CryptorException
	 */
	public static CenterSecureWebService getInstance() throws CryptorException {
		// Double-checked lazy creation. The volatile field lets the unlocked null test skip the
		// lock once an instance exists, and the second check inside the lock keeps a thread that
		// waited on the lock from building a second instance.
		if (sSecureWebService == null) {
			synchronized (CenterSecureWebService.class) {
				if (sSecureWebService != null) {
					return sSecureWebService;
				}
				// The box key pair comes from the account, while the signing key is created fresh
				// for each instance, so the signing identity changes after every killInstance.
				KeyPair secretKey = AccountUtil.getKeyPair();
				try {
					sSecureWebService = new CenterSecureWebService(secretKey,
							new SigningKey());
				} catch (CryptorException e) {
					// On a construction failure the exception is only printed, the field stays
					// null, and getInstance returns null, so callers must handle a null result.
					e.printStackTrace();
				}
			}
		}
		return sSecureWebService;
	}

	/**
	 * 杀死实例
	 */
	public static void killInstance() {
		// Clearing the field does not touch instances already handed out. Those keep working with
		// their own cryptor, while later getInstance calls build a new one.
		if (sSecureWebService != null) {
			sSecureWebService = null;
		}
	}

	/**
	 * 获取Ed25519加密器
	 */
	public final CenterEd25519Cryptor getEd25519Cryptor() {
		// Exposes the shared cryptor so callers can reach operations this class does not wrap.
		return mEd25519Cryptor;
	}

	/**
	 * 验证服务器令牌，确保服务器同时和基于当前秘钥
	 */
	final private boolean checkServerNonce(String nonce) {
		try {
			final long serverNonce = Long.parseLong(nonce);
			if (serverNonce > mServerNonce.get()) {
				mServerNonce.set(serverNonce);
				return true;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		Log.e(TAG, "Invalid server nonce: " + nonce);
		return false;
	}

	/**
	 * 获取json对象
	 * 
	 * @param result
	 * @return
	 */
	public final JSONObject getJsonResult(String result) {
		// The result is null when the input is null or when any JSON step fails (a missing
		// server.nonce, server.key or server.msg field, or a plaintext that is not a JSON object).
		JSONObject object = null;
		if (result == null) {
			object = null;
		} else {
			try {
				JSONObject jsonObj = new JSONObject(result);
				// The reply must carry all three fields. getString throws JSONException when one
				// is absent, and the catch below turns that into a null result.
				String sNonce = jsonObj.getString("server.nonce");
				String msgKey = jsonObj.getString("server.key");
				String msg = jsonObj.getString("server.msg");
				Log.d("Client", "receiver server nonce is " + sNonce
						+ "  server key is " + msgKey + "   server msg is " + msg);
				// The server's nonce string is turned back into bytes with the default charset,
				// mirroring how the builders send their nonce as new String(nonceBytes). The
				// decrypted bytes are decoded the same way before parsing.
				String response = new String(this.mEd25519Cryptor.ServerBoxSecretBoxOpen(
						sNonce.getBytes(), msgKey, msg));

				object = new JSONObject(response);
				Log.d("Client", "receiver response is " + response.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return object;
	}

	/**
	 * 获取注册串接参数
	 * 
	 * @return
	 */
	public ContentValues getRegisterParams() {
		// Registration request. The message list stays empty, so only boxPublic, nonce and
		// serverKey are sent, and the boxed-message list in the result is never read.
		ContentValues params = new ContentValues();
		// 获取Box公钥
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		// 获取当前实时时间戳
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		// 转化时间戳
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		return params;
	}

	/**
	 * Sends a payload such as {"hello":"123"} for selfPhone "123". The JSON text is boxed, and the
	 * first (and only) boxed string becomes param.
	 */
	public ContentValues test(String selfPhone) {
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		// The same byte array is both sent as text here and passed as the nonce to
		// ServerBoxSecretBox, so both sides must decode it to the same bytes.
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();

		JSONObject json = new JSONObject();
		try {
			// 通信数据
			json.put("hello", selfPhone);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String param = json.toString();
		Messages.add(param.getBytes());
		// The Pair's first element is sent as serverKey. Its second element holds one boxed string
		// per entry in Messages, in order, which is why get(0) picks the payload added just above.
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);

		return params;

	}

	/**
	 * First registration step. The payload is {"phone":phone}. Under org.json, a null phone
	 * removes the key, so the payload becomes {}.
	 */
	public ContentValues register_1(String phone) {

		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();

		JSONObject json = new JSONObject();
		try {
			// 通信数据
			json.put("phone", phone);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);

		return params;
	}

	/**
	 * Second registration step. It carries the received code as {"sms":sms} and otherwise matches
	 * register_1.
	 */
	public ContentValues register_2(String sms) {

		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();

		JSONObject json = new JSONObject();
		try {
			// 通信数据
			json.put("sms", sms);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);

		return params;

	}

	/**
	 * Boxes an empty object "{}", so the request carries no data beyond the key material and
	 * nonce, yet still includes a param field.
	 */
	public ContentValues getKey() {
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);

		return params;
	}

	/**
	 * 获取批量手机号是否被注册
	 * 
	 * @param phones
	 * @return
	 */
	public ContentValues getIsRegParams(JSONArray phones) {
		// For a JSONArray such as ["123","456"], the payload is {"numbers":["123","456"]}. The
		// array is embedded as given, not copied element by element.
		ContentValues params = new ContentValues();
		// 获取Box公钥
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		// 获取当前实时时间戳
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		// 转化时间戳
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		// 手机号集合
		JSONObject json = new JSONObject();
		try {
			json.put("numbers", phones);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;
	}

	/**
	 * 获取联系人请求参数
	 * 
	 * @return
	 */
	public ContentValues getMiXunContacts() {
		// Like getKey, this method boxes "{}" and sends all four parameters.
		ContentValues params = new ContentValues();
		// 获取Box公钥
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		// 获取当前实时时间戳
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		// 转化时间戳
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;
	}

	/**
	 * 获取呼叫信息请求参数
	 * 
	 * @return
	 */
	public ContentValues getCallInfo() {
		// The request body is again an empty JSON object, and the server tells the requests apart
		// only by the endpoint they are posted to.
		ContentValues params = new ContentValues();
		// 获取Box公钥
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		// 获取当前实时时间戳
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		// 转化时间戳
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;
	}

	/**
	 * Same empty-payload request as getCallInfo and getMiXunContacts.
	 */
	public ContentValues getSipServer() {
		ContentValues params = new ContentValues();
		// 获取Box公钥
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		// 获取当前实时时间戳
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		// 转化时间戳
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		// 数据
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;
	}

	/**
	 * 提交邀请码
	 * 
	 * @return
	 */
	public ContentValues submitRegisterCode(String regCode) {
		// Sends the invitation code under the key "regnumber", the same key that
		// registerCheckInviteCode and checkIamManager use.
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		try {
			// 通信数据
			json.put("regnumber", regCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;
	}

	/**
	 * Payload {"phone":phone}, identical in shape to register_1 and getServerList.
	 */
	public ContentValues getPubKey(String phone) {
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		try {
			json.put("phone", phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;

	}

	/**
	 * 获取文件上传的认证参数
	 * 
	 * @param request
	 * @param extra
	 * @param uuid
	 * @return
	 * @throws Exception
	 */
	final public ContentValues getUploadFileAuth(final String request,
			final String extra, final String uuid) throws Exception {
		// Unlike the earlier builders, a JSONException from put is not caught here. It propagates
		// to the caller, and no parameters are returned.
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		// The three file fields use dotted key names. For request "r", extra "e" and uuid "u", the
		// boxed text is {"file.request":"r","file.extra":"e","file.uuid":"u"}, with key order
		// following org.json's internal map.
		json.put("file.request", request);
		json.put("file.extra", extra);
		json.put("file.uuid", uuid);
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;

	}

	/**
	 * Builds exactly the same payload as getUploadFileAuth. Only the caller's choice of endpoint
	 * separates upload from download.
	 */
	final public ContentValues getDownloadFileAuth(final String request,
			final String extra, final String uuid) throws Exception {
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		json.put("file.request", request);
		json.put("file.extra", extra);
		json.put("file.uuid", uuid);
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;

	}
	
	final public ContentValues delMessage(final String uuid) throws Exception {
		// Wraps the single id in a one-element array, so the server always receives "uuid" as an
		// array.
		return delMessage(new String[] {uuid});
	}
	/**
	 * Each id is appended in input order. An empty array yields {"uuid":[]} rather than an omitted
	 * key.
	 */
	final public ContentValues delMessage(final String[] uuid) throws Exception {
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		JSONArray uuidJson = new JSONArray();
		for (String u :uuid){
			uuidJson.put(u);
		}
		json.put("uuid", uuidJson);
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;

	}
	
	/**
	 * Boxes "{}", and any JSON or boxing failure propagates because of the throws clause.
	 */
	final public ContentValues listMessage() throws Exception {
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;

	}

	/**
	 * 检查管理员身份
	 * 
	 * @param ip
	 * @param regnumber
	 * @return
	 */
	public ContentValues checkIamManager(String ip, String regnumber) {
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		try {
			json.put("ip", ip);
			json.put("regnumber", regnumber);
		} catch (Exception e) {
		}
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;
	}

	/**
	 * 注册检测邀请码是否有效
	 * 
	 * @param inviteCode
	 * @return
	 */
	public ContentValues registerCheckInviteCode(String inviteCode) {
		// Payload {"regnumber":inviteCode}. Any exception from put is discarded, and the request
		// is still built.
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		try {
			json.put("regnumber", inviteCode);
		} catch (Exception e) {
		}
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;
	}

	/**
	 * 获取服务器列表
	 * 
	 * @param phone
	 * @return
	 */
	public ContentValues getServerList(String phone) {
		// Sends {"phone":phone} with any put failure ignored, so a request is always returned as
		// long as boxing succeeds.
		ContentValues params = new ContentValues();
		String boxPublic = mEd25519Cryptor.getBoxPublicHex();
		byte[] nonce = Ed25519Cryptor.genNonceByNow();
		String nonceStr = new String(nonce);
		List<byte[]> Messages = new ArrayList<byte[]>();
		JSONObject json = new JSONObject();
		try {
			json.put("phone", phone);
		} catch (Exception e) {
		}
		String param = json.toString();
		Messages.add(param.getBytes());
		Pair<String, List<String>> boxedSecreteMessage = mEd25519Cryptor
				.ServerBoxSecretBox(nonce, Messages);
		String serverKey = boxedSecreteMessage.first;
		String value = boxedSecreteMessage.second.get(0);
		params.put("boxPublic", boxPublic);
		params.put("nonce", nonceStr);
		params.put("serverKey", serverKey);
		params.put("param", value);
		return params;
	}

}
