/*
 * Stand-in for the cloud file storage (Aliyun OSS) that keeps the voice message files, which
 * can't be had here. It serves the bucket "hphone" on the OSS host names and keeps objects in
 * memory. Every request must carry "Authorization: OSS <id>:<signature>", where the signature is
 * Base64(HMAC-SHA1(secret, VERB\nContent-MD5\nContent-Type\nDate\n/bucket/key[?sub])) as handed
 * out by the company server's /v3/message/upload and /download (the same secret). It speaks the
 * calls the SDK stand-in (com.alibaba.sdk.android.oss) makes: PUT, multipart upload (?uploads,
 * ?partNumber=&uploadId=, ?uploadId=), HEAD, GET with Range, DELETE.
 */
package org.rennenix.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * An in-memory object store that speaks OSS-style HTTP. A random per-instance secret signs
 * requests through sign(), so any signature a client sends must come from this same instance.
 * handle() reads the bucket and key from either the virtual-host or the path form of the address.
 * It rebuilds the string to sign from the verb, Content-MD5, Content-Type, Date, bucket/key and
 * the multipart sub-resources, then checks the date skew and the body MD5 before dispatching. A
 * multipart upload maps its id to its key and a part map sorted by part number until it is
 * completed.
 */
public final class FileStorage {

	public static final String BUCKET = "hphone";
	public static final String HOST = "oss-cn-shanghai.aliyuncs.com";
	/** A request's Date may differ this much from the server's clock. */
	private static final long MAX_SKEW_MS = 15 * 60 * 1000;

	private final byte[] mSecret = new byte[32];
	private final Map<String, byte[]> mObjects = new ConcurrentHashMap<>();
	private final Map<String, Map<Integer, byte[]>> mUploads = new ConcurrentHashMap<>();
	private final Map<String, String> mUploadKeys = new ConcurrentHashMap<>();

	FileStorage() {
		new SecureRandom().nextBytes(mSecret);
	}

	String sign(String stringToSign) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(mSecret, "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	void delete(String key) {
		mObjects.remove(key);
	}

	/** The stored bytes of an object (e.g. "message/<uuid>"), or null. */
	public byte[] object(String key) {
		return mObjects.get(key);
	}

	public int size() {
		return mObjects.size();
	}

	static boolean servesHost(String host) {
		return host.equals(HOST) || host.endsWith("." + HOST);
	}

	void handle(HttpExchange ex) throws IOException {
		byte[] body = HttpKit.readBody(ex);
		String host = HttpKit.host(ex);
		String path = ex.getRequestURI().getRawPath();
		String bucket;
		String key;
		if (host.endsWith("." + HOST)) {
			bucket = host.substring(0, host.length() - HOST.length() - 1);
			key = path.length() > 1 ? path.substring(1) : "";
		} else {
			int slash = path.indexOf('/', 1);
			bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
			key = slash < 0 ? "" : path.substring(slash + 1);
		}
		if (!BUCKET.equals(bucket)) {
			error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
			return;
		}
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		String sub = subresource(query);
		String method = ex.getRequestMethod();
		String md5 = header(ex, "Content-MD5");
		String type = header(ex, "Content-Type");
		String date = header(ex, "Date");
		// Real OSS takes the access key id from the Authorization header and also signs x-oss-*
		// headers and more sub-resources; this stub accepts only one fixed id and signs only the
		// fields shown.
		String expected = "OSS YOUR_ACCESS_KEY_ID:"
				+ sign(method + "\n" + md5 + "\n" + type + "\n" + date + "\n/" + bucket + "/" + key + sub);
		if (!expected.equals(header(ex, "Authorization"))) {
			error(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
			return;
		}
		if (!dateInTime(date)) {
			error(ex, 403, "RequestTimeTooSkewed", "The difference between the request time and the current time is too large.");
			return;
		}
		if (!md5.isEmpty() && !md5.equals(md5(body))) {
			error(ex, 400, "InvalidDigest", "The Content-MD5 you specified was invalid.");
			return;
		}
		switch (method) {
		case "PUT":
			if (query.containsKey("partNumber")) {
				Map<Integer, byte[]> parts = mUploads.get(query.get("uploadId"));
				if (parts == null || !key.equals(mUploadKeys.get(query.get("uploadId")))) {
					error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
					return;
				}
				parts.put(Integer.valueOf(query.get("partNumber")), body);
			} else {
				mObjects.put(key, body);
			}
			ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
			HttpKit.send(ex, 200, null, new byte[0]);
			return;
		case "POST":
			if (query.containsKey("uploads")) {
				String uploadId = UUID.randomUUID().toString().replace("-", "");
				mUploads.put(uploadId, new TreeMap<>());
				mUploadKeys.put(uploadId, key);
				String xml = "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
						+ "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>";
				HttpKit.send(ex, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
				return;
			}
			// Real OSS completes an upload from the part list in the request body and answers with
			// the object's Location and ETag; this stub ignores the body, joins every stored part
			// in part-number order and returns an empty result element.
			if (query.containsKey("uploadId")) {
				String uploadId = query.get("uploadId");
				Map<Integer, byte[]> parts = mUploads.remove(uploadId);
				mUploadKeys.remove(uploadId);
				if (parts == null) {
					error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
					return;
				}
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				for (byte[] part : parts.values()) {
					all.write(part);
				}
				mObjects.put(key, all.toByteArray());
				HttpKit.send(ex, 200, "application/xml", "<CompleteMultipartUploadResult/>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			break;
		case "HEAD":
		case "GET": {
			byte[] data = mObjects.get(key);
			if (data == null) {
				error(ex, 404, "NoSuchKey", "The specified key does not exist.");
				return;
			}
			String range = header(ex, "Range");
			if (range.startsWith("bytes=")) {
				String[] ab = range.substring(6).split("-", 2);
				int from = Integer.parseInt(ab[0]);
				int to = ab.length > 1 && !ab[1].isEmpty() ? Math.min(Integer.parseInt(ab[1]), data.length - 1) : data.length - 1;
				if (from > to) {
					error(ex, 416, "InvalidRange", "The requested range is not satisfiable.");
					return;
				}
				byte[] slice = new byte[to - from + 1];
				System.arraycopy(data, from, slice, 0, slice.length);
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
				HttpKit.send(ex, 206, "application/octet-stream", slice);
				return;
			}
			if ("HEAD".equals(method)) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, -1);
				ex.close();
				return;
			}
			HttpKit.send(ex, 200, "application/octet-stream", data);
			return;
		}
		case "DELETE":
			mObjects.remove(key);
			HttpKit.send(ex, 204, null, new byte[0]);
			return;
		default:
			break;
		}
		error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
	}

	private static String header(HttpExchange ex, String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		return v == null ? "" : v;
	}

	private static boolean dateInTime(String date) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			Date d = f.parse(date);
			return Math.abs(d.getTime() - System.currentTimeMillis()) <= MAX_SKEW_MS;
		} catch (ParseException e) {
			return false;
		}
	}

	static String md5(byte[] data) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new TreeMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? null : pair.substring(eq + 1));
				}
			}
		}
		return q;
	}

	/** The sub-resources that are signed, sorted by name, e.g. "?partNumber=1&uploadId=x". */
	private static String subresource(Map<String, String> query) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : query.entrySet()) {
			if (e.getKey().equals("uploads") || e.getKey().equals("uploadId") || e.getKey().equals("partNumber")) {
				sb.append(sb.length() == 0 ? '?' : '&').append(e.getKey());
				if (e.getValue() != null) {
					sb.append('=').append(e.getValue());
				}
			}
		}
		return sb.toString();
	}

	private static void error(HttpExchange ex, int code, String name, String message) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + name + "</Code><Message>" + message
				+ "</Message></Error>";
		HttpKit.send(ex, code, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
	}
}
