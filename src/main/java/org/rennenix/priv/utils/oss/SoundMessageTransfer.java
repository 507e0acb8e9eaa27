/*
 * Moves voice message files to and from an OSS bucket through the Alibaba OSS Android SDK, with
 * each request signature obtained from the SIP server rather than computed on the device. Upload
 * first asks the server for a file id, then points the SDK's shared service at a token generator
 * that posts each string-to-sign to the server along with that id; download does the same keyed by
 * the caller's file id and keeps the local target inside the save directory. Each upload or
 * download call replaces the service's global host, token generator, clock, ACL and client
 * settings. Every server call follows one pattern: SecureWebService supplies encrypted values,
 * HttpUtil posts them, and getJsonResult decodes the reply.
 */
package org.rennenix.priv.utils.oss;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.callback.GetFileCallback;
import com.alibaba.sdk.android.oss.callback.SaveCallback;
import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.ResumableTaskOption;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.alibaba.sdk.android.oss.storage.TaskHandler;
import com.alibaba.sdk.android.oss.util.OSSLog;

import java.io.File;

import org.abstractj.kalium.crypto.Hash;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.utils.FileUtil;
import org.rennenix.priv.utils.HttpUtil;
import org.rennenix.priv.utils.PrivSPUtils;
import org.rennenix.priv.utils.crypt.CryptorException;
import org.rennenix.priv.utils.crypt.Ed25519Cryptor;
import org.rennenix.priv.utils.crypt.SecureWebService;
import org.rennenix.priv.utils.web.Client;
import org.json.JSONObject;

public class SoundMessageTransfer{
	/**
	 * Content type attached to every upload, whatever the file holds.
	 */
	private static final String PLAIN_TYPE = "text/plain";
	/**
	 * Both upload and download build the object key as this prefix plus "/" plus the id, so an id
	 * issued for an upload addresses the same object on download.
	 */
	private static final String VOICE_DIR = "message";
	private static Hash hash;
	/**
	 * Static and reassigned on each upload or download call, so concurrent calls share it.
	 */
	private static Ed25519Cryptor mEd25519Cryptor;
	private static SecureWebService secureService;
	protected static final String TAG = SoundMessageTransfer.class
            .getSimpleName();

	/**
	 * Posts the three values from getPubKey(to) as form fields and its "param" entry as the body
	 * to /v3/pubkey. Returns the reply's "pubkey" field, or null if that field is missing or any
	 * step throws.
	 */
	private static String getPubkey(String to) {
		try{
			SecureWebService ss = SecureWebService.getInstance();
			ContentValues tmpValues = ss.getPubKey(to);
			String hiddenPublicKey = (String) tmpValues.get("boxPublic");
		    String nonceToken = (String) tmpValues.get("nonce");
		    String serverKey = (String) tmpValues.get("serverKey");
		    String hiddenParam = (String) tmpValues.get("param");
		    ContentValues values = new ContentValues();
			values.put("box.public", hiddenPublicKey);
			values.put("server.nonce", nonceToken);
			values.put("server.key", serverKey);
			String sipServerIp = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();
			String url = String.format("http://%1$s/v3/pubkey", sipServerIp);
			String result = HttpUtil.post(url, values, hiddenParam);
			Log.v(TAG, result);
			JSONObject json = ss.getJsonResult(result);
			org.rennenix.priv.utils.Log.v(TAG, json.toString());
			if (json.has("pubkey")) {
				return json.getString("pubkey");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same request pattern as getPubkey, sent to /v3/version; returns the "version" field, or null
	 * when it is absent or any step throws.
	 */
	public static String getVersion(String phone) {
		try{
			SecureWebService ss = SecureWebService.getInstance();
			ContentValues tmpValues = ss.getPubKey(phone);
			String hiddenPublicKey = (String) tmpValues.get("boxPublic");
		    String nonceToken = (String) tmpValues.get("nonce");
		    String serverKey = (String) tmpValues.get("serverKey");
		    String hiddenParam = (String) tmpValues.get("param");
		    ContentValues values = new ContentValues();
			values.put("box.public", hiddenPublicKey);
			values.put("server.nonce", nonceToken);
			values.put("server.key", serverKey);
			String sipServerIp = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();
			String url = String.format("http://%1$s/v3/version", sipServerIp);
			String result = HttpUtil.post(url, values, hiddenParam);
			org.rennenix.priv.utils.Log.v(TAG, result);
			JSONObject json = ss.getJsonResult(result);
			org.rennenix.priv.utils.Log.v(TAG, json.toString());
			if (json.has("version")) {
				return json.getString("version");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uses the getSipServer values with an empty body. Returns "fileid" only when the reply's
	 * "type" equals "request"; any other type, a missing field or an exception gives null.
	 */
	private static String requestUploadUUID() {
		try {
			SecureWebService ss = SecureWebService.getInstance();
			ContentValues tmpValues = ss.getSipServer();
			String hiddenPublicKey = (String) tmpValues.get("boxPublic");
			String nonceToken = (String) tmpValues.get("nonce");
			String serverKey = (String) tmpValues.get("serverKey");

			ContentValues values = new ContentValues();
			values.put("box.public", hiddenPublicKey);
			values.put("server.nonce", nonceToken);
			values.put("server.key", serverKey);

			String sipServerIp = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();
			String url = String.format("http://%1$s/v3/message/request", sipServerIp);
			String result = HttpUtil.post(url, values, "");
			org.rennenix.priv.utils.Log.v(TAG, result);
			JSONObject json = ss.getJsonResult(result);
			org.rennenix.priv.utils.Log.v(TAG, json.toString());
			if (json.has("type")) {
				String type = json.getString("type");
				if (type.equals("request")) {
					return json.getString("fileid");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static TaskHandler uploadFile(Context context, String phone, String encryptFilePath, SaveCallback sa) throws Exception {

		// The id is requested before any OSS setup, so a failed request throws before the shared
		// service is touched.
		final String uuid = requestUploadUUID();
		if (uuid == null) {
			throw new Exception("upload id request failed");
		}

		OSSLog.enableLog(true);
		OSSService ossService = OSSServiceProvider.getService();
		ossService.setApplicationContext(context);
		new Hash();
		try {
			secureService = SecureWebService.getInstance();
		} catch (CryptorException e2) {
			e2.printStackTrace();
		}
		
		mEd25519Cryptor = secureService.getEd25519Cryptor();

		ossService.setGlobalDefaultHostId("oss-cn-shanghai.aliyuncs.com");
		// The SDK calls this for each request it signs, so every signature costs a blocking round
		// trip to the SIP server on the SDK's worker thread.
		ossService.setGlobalDefaultTokenGenerator(new TokenGenerator() {
			@Override
			public String generateToken(String httpMethod, String md5, String type, String date,
					String ossHeaders, String resource) {
				String content = "ossHeaders is " + ossHeaders + "  resource is " + resource;
				org.rennenix.priv.utils.Log.d(TAG, content);
				// Method, MD5, content type and date joined by newlines; ossHeaders is logged but
				// not sent.
				String request = httpMethod + "\n" + md5 + "\n" + type + "\n" + date;
				org.rennenix.priv.utils.Log.d(TAG, "request is " + request);
				// part of the resource after its fixed-length prefix
				String extra = resource.substring(52, resource.length());
				org.rennenix.priv.utils.Log.d(TAG, "extra is " + request);
				org.rennenix.priv.utils.Log.v(TAG, "getAuth,current thread" + Thread.currentThread().getId() );
				// sign stays null unless the server replies with type "ossauth". Any exception
				// inside the try, including a null ss when getInstance fails, is caught and leaves
				// it null. The substring above lies outside this try, so a resource shorter than
				// 52 characters throws out of generateToken.
				String sign = null;
				try {
					SecureWebService ss = null;
					try {
						ss = SecureWebService.getInstance();
					} catch (CryptorException e) {
						e.printStackTrace();
					}
					// The captured uuid lets the server sign only for the id it issued in
					// requestUploadUUID.
					ContentValues tmpValues = ss.getUploadFileAuth(request, extra, uuid);
					String hiddenPublicKey = (String) tmpValues.get("boxPublic");
					String nonceToken = (String) tmpValues.get("nonce");
					String serverKey = (String) tmpValues.get("serverKey");
					String hiddenParam = (String) tmpValues.get("param");
					ContentValues values = new ContentValues();
					values.put("box.public", hiddenPublicKey);
					values.put("server.nonce", nonceToken);
					values.put("server.key", serverKey);

					String sipServerIp = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();
					String url = String.format(Client.URL_MESSAGE_UPLOAD, sipServerIp);
					String result = HttpUtil.post(url, values, hiddenParam);
					org.rennenix.priv.utils.Log.v(TAG, result);
					JSONObject json = ss.getJsonResult(result);
					org.rennenix.priv.utils.Log.v(TAG, json.toString());
					if (json.has("type")) {
						String _type = json.getString("type");
						if (_type.equals("ossauth")) {
							sign = json.getString("auth");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// With a signature the header reads "OSS <key id>:<sign>". With none, the prefix
				// ending in the colon is returned anyway, so the request still goes out and the
				// error log is the only signal.
				String auth = "OSS YOUR_ACCESS_KEY_ID:";
				if(TextUtils.isEmpty(sign)){
					org.rennenix.priv.utils.Log.e(TAG, "get auth data failed, stop upload/download action...");
				}else{
					auth += sign;
				}
				org.rennenix.priv.utils.Log.d(TAG, "auth is " + auth);
				return auth;
			}
		});
		// The SDK's reference time is set once per call from the device clock, in whole epoch
		// seconds.
		long checkTime = (System.currentTimeMillis()) / 1000;
		ossService.setCustomStandardTimeWithEpochSec(checkTime);

		// 设置访问权限，公共读
		ossService.setGlobalDefaultACL(AccessControlList.PUBLIC_READ);

		// 设置网络参数
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectTimeout(15 * 1000); // 连接超时15秒
		conf.setSocketTimeout(15 * 1000); // socket超时15秒
		conf.setMaxConnections(50); // 最大连接数50
		ossService.setClientConfiguration(conf);

		// Upload and download both use this bucket name and host, so an object written here can be
		// read back by downloadFile.
		final OSSBucket sampleBucket = ossService.getOssBucket("hphone");
		sampleBucket.setBucketHostId("oss-cn-shanghai.aliyuncs.com");
		sampleBucket.setBucketACL(AccessControlList.PRIVATE);

		// For example, uuid "abc" gives the object key "message/abc".
		String uploadFilePath = VOICE_DIR + "/" + uuid;

		String pubkey = getPubkey(phone);
		org.rennenix.priv.utils.Log.v(TAG, "uploadFile pubkey=" + pubkey);
		File file = new File(encryptFilePath);
		
		final OSSFile object = ossService.getOssFile(sampleBucket, uploadFilePath);
		// The file at encryptFilePath is uploaded as given; its existence is not checked here.
		object.setUploadFilePath(file.getAbsolutePath(), PLAIN_TYPE);
		

		// Runs in the background on three threads with up to two automatic retries; results arrive
		// through sa, and the returned TaskHandler controls the running task.
		ResumableTaskOption uploadOption = new ResumableTaskOption();
		uploadOption.setThreadNum(3);
		uploadOption.setAutoRetryTime(2);

        return object.ResumableUploadInBackground(uploadOption, sa);
	}

	/**
	 * Returns null when SecureWebService cannot be obtained, when the target path would leave
	 * saveDir, or when starting the download throws. Otherwise it returns the handler of the
	 * background task, which reports through gc.
	 */
	public static TaskHandler downloadFile(Context context, final String fileId, final String saveDir, GetFileCallback gc) {

		final int threadNum = 2;
		
		OSSLog.enableLog(true);
		OSSService ossService = OSSServiceProvider.getService();
		ossService.setApplicationContext(context);
		new Hash();
		try {
			secureService = SecureWebService.getInstance();
		} catch (CryptorException e2) {
			e2.printStackTrace();
			// Unlike uploadFile, download stops here instead of going on without a
			// SecureWebService.
			return null;
		}
		mEd25519Cryptor = secureService.getEd25519Cryptor();

		ossService.setGlobalDefaultHostId("oss-cn-shanghai.aliyuncs.com");
		ossService.setGlobalDefaultTokenGenerator(new TokenGenerator() {
			@Override
			public String generateToken(String httpMethod, String md5, String type, String date,
					String ossHeaders, String resource) {

				String content = "ossHeaders is " + ossHeaders + "  resource is " + resource;
				org.rennenix.priv.utils.Log.d(TAG, content);
				String request = httpMethod + "\n" + md5 + "\n" + type + "\n" + date;
				org.rennenix.priv.utils.Log.d(TAG, "request is " + request);
				// part of the resource after its fixed-length prefix
				String extra = resource.substring(52, resource.length());
				org.rennenix.priv.utils.Log.d(TAG, "extra is " + request);

				org.rennenix.priv.utils.Log.v(TAG, "getAuth,current thread" + Thread.currentThread().getId() );
				
				String sign = null;
				try {
					SecureWebService ss = null;
					try {
						ss = SecureWebService.getInstance();
					} catch (CryptorException e) {
						e.printStackTrace();
					}
					// The captured fileId lets the server sign only for that object.
					ContentValues tmpValues = ss.getDownloadFileAuth(request, extra, fileId);
					String hiddenPublicKey = (String) tmpValues.get("boxPublic");
					String nonceToken = (String) tmpValues.get("nonce");
					String serverKey = (String) tmpValues.get("serverKey");
					String hiddenParam = (String) tmpValues.get("param");
					ContentValues values = new ContentValues();
					values.put("box.public", hiddenPublicKey);
					values.put("server.nonce", nonceToken);
					values.put("server.key", serverKey);
					String sipServerIp = PrivSPUtils.getInstance(MainApplication.getInstance()).getSipServerIp();
					String url = String.format(Client.URL_MESSAGE_DOWNLOAD, sipServerIp);
					String result = HttpUtil.post(url, values, hiddenParam);
					org.rennenix.priv.utils.Log.v(TAG, result);
					JSONObject json = ss.getJsonResult(result);
					org.rennenix.priv.utils.Log.v(TAG, json.toString());
					if (json.has("type")) {
						String _type = json.getString("type");
						if (_type.equals("ossauth")) {
							sign = json.getString("auth");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				String auth = "OSS YOUR_ACCESS_KEY_ID:";
				if(TextUtils.isEmpty(sign)){
					org.rennenix.priv.utils.Log.e(TAG, "get auth data failed, stop upload/download action...");
				}else{
					auth += sign;
				}
				org.rennenix.priv.utils.Log.d(TAG, "auth is " + auth);
				return auth;
			}
		});
		long checkTime = (System.currentTimeMillis()) / 1000;
		ossService.setCustomStandardTimeWithEpochSec(checkTime);

		// 设置访问权限，公共读
		ossService.setGlobalDefaultACL(AccessControlList.PUBLIC_READ);

		// 设置网络参数
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectTimeout(15 * 1000); // 连接超时15秒
		conf.setSocketTimeout(15 * 1000); // socket超时15秒
		conf.setMaxConnections(50); // 最大连接数50
		ossService.setClientConfiguration(conf);

		OSSBucket sampleBucket = ossService.getOssBucket("hphone");
		sampleBucket.setBucketHostId("oss-cn-shanghai.aliyuncs.com");
		sampleBucket.setBucketACL(AccessControlList.PRIVATE);

		String objectName = VOICE_DIR + "/" + fileId;
		FileUtil.realizeDirectory(saveDir);
		// fileId is used as a path segment. For example, saveDir "/d" and fileId "../x" give
		// "/d/../x", which resolves outside /d and is rejected below.
		String dstFilePath = saveDir + "/" + fileId;
        TaskHandler handler = null;
		// An empty fileId gives "/d/", which resolves to /d itself and also fails the check.
		if (!isInsideDir(saveDir, dstFilePath)) {
			org.rennenix.priv.utils.Log.e(TAG, "invalid file id: " + fileId);
			return handler;
		}
		try {
			OSSFile ossFile = new OSSFile(sampleBucket, objectName);

			ResumableTaskOption option = new ResumableTaskOption();
			option.setThreadNum(threadNum);
			// Two threads and a single automatic retry, fewer than upload uses.
			option.setAutoRetryTime(1);

            handler = ossFile.ResumableDownloadToInBackground(dstFilePath, option, gc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return handler;
	}

	/**
	 * Both paths are made canonical, which resolves "." and ".." segments and symbolic links,
	 * before comparing them. An IOException while resolving counts as outside.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir + "/").getCanonicalPath();
			// Canonical paths carry no trailing separator except at the root, so one is added.
			// This keeps "/data/ab" from passing as inside "/data/a".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String target = new File(path).getCanonicalPath();
			// The length test rejects a target equal to the directory itself, so only a path
			// strictly below it passes.
			return target.startsWith(prefix) && target.length() > prefix.length();
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
