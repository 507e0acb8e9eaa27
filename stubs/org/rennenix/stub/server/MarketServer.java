/*
 * Stand-in for the market hosts, which can't be had here: the update feed on market.update.example
 * (mihua_update.json for releases, privphone_in_update.json2 for inner tests, and the file each
 * names), feedback (market.example/phone.php), system messages (market.example/system_message.php)
 * and the crash report host (www.crashreport.example). It answers from what was published or
 * posted to it.
 */
package org.rennenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * On the update host, serves each published feed's JSON and APK files by exact path. On other
 * hosts it accepts only POSTed forms: crash texts are stored, and feedback is stored unless the
 * same title and contents already exist, which answers "data exist". System messages are handed
 * out per phone id from the index that id last reached, so each id gets a message once.
 * publishUpdate replaces the single entry of its feed but keeps older APK files.
 */
public final class MarketServer {

	public static final String HOST = "market.example";
	public static final String UPDATE_HOST = "market.update.example";
	public static final String CRASH_HOST = "www.crashreport.example";

	private static final String RELEASE_FEED = "/mihua_update.json";
	private static final String INNER_FEED = "/privphone_in_update.json2";

	private final Map<String, String> mFeeds = new ConcurrentHashMap<>();
	private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
	private final List<String[]> mFeedbacks = new CopyOnWriteArrayList<>();
	private final List<String[]> mSystemMessages = new CopyOnWriteArrayList<>();
	private final Map<String, Integer> mDelivered = new ConcurrentHashMap<>();
	private final List<String> mCrashes = new CopyOnWriteArrayList<>();

	/**
	 * Publishes a build on the release feed (inner=false) or the inner-test feed, served as
	 * https://market.update.example/cloud_phone_<versionCode>.apk. Returns that address.
	 */
	public String publishUpdate(boolean inner, int versionCode, String version, String name, String changelog, byte[] apk) {
		String file = "/cloud_phone_" + versionCode + ".apk";
		mFiles.put(file, apk);
		JsonObject feed = new JsonObject();
		feed.addProperty("versionCode", String.valueOf(versionCode));
		feed.addProperty("version", version);
		feed.addProperty("name", name);
		feed.addProperty("changelog", changelog);
		feed.addProperty("md5", md5Hex(apk));
		feed.addProperty("updatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
		feed.addProperty("updateurl", "https://" + UPDATE_HOST + file);
		mFeeds.put(inner ? INNER_FEED : RELEASE_FEED, feed.toString());
		return "https://" + UPDATE_HOST + file;
	}

	/** Adds a system message; each phone receives it once, on its next fetch. */
	public void addSystemMessage(String title, String contents) {
		mSystemMessages.add(new String[] { title, contents,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) });
	}

	/** Each feedback as {title, contents, version}. */
	public List<String[]> feedbacks() {
		return new ArrayList<>(mFeedbacks);
	}

	public List<String> crashReports() {
		return new ArrayList<>(mCrashes);
	}

	void handle(HttpExchange ex) throws IOException {
		String host = HttpKit.host(ex);
		String path = ex.getRequestURI().getPath();
		byte[] body = HttpKit.readBody(ex);
		if (host.equals(UPDATE_HOST)) {
			String feed = mFeeds.get(path);
			byte[] file = mFiles.get(path);
			if (feed != null) {
				HttpKit.sendJson(ex, 200, feed);
			} else if (file != null) {
				HttpKit.send(ex, 200, "application/vnd.android.package-archive", file);
			} else {
				HttpKit.sendJson(ex, 404, "{}");
			}
			return;
		}
		if (!"POST".equals(ex.getRequestMethod())) {
			HttpKit.sendJson(ex, 405, "{}");
			return;
		}
		Map<String, String> form = HttpKit.form(body);
		JsonObject out = new JsonObject();
		if (host.equals(CRASH_HOST)) {
			mCrashes.add(form.getOrDefault("crash", ""));
			out.addProperty("result", "ok");
		} else if (path.equals("/phone.php")) {
			String[] feedback = { form.getOrDefault("title", ""), form.getOrDefault("contents", ""),
					form.getOrDefault("version", "") };
			boolean exists = false;
			for (String[] f : mFeedbacks) {
				exists |= f[0].equals(feedback[0]) && f[1].equals(feedback[1]);
			}
			if (exists) {
				out.addProperty("result", "data exist");
			} else {
				mFeedbacks.add(feedback);
				out.addProperty("result", "ok");
			}
		} else if (path.equals("/system_message.php")) {
			String id = form.getOrDefault("id", "");
			JsonArray info = new JsonArray();
			synchronized (mDelivered) {
				int from = mDelivered.getOrDefault(id, 0);
				for (int i = from; i < mSystemMessages.size(); i++) {
					String[] m = mSystemMessages.get(i);
					JsonObject item = new JsonObject();
					item.addProperty("title", m[0]);
					item.addProperty("contents", m[1]);
					item.addProperty("time", m[2]);
					info.add(item);
				}
				mDelivered.put(id, mSystemMessages.size());
			}
			if (info.size() == 0) {
				out.addProperty("result", "no data");
			} else {
				out.addProperty("result", "ok");
				out.add("info", info);
			}
		} else {
			HttpKit.sendJson(ex, 404, "{}");
			return;
		}
		HttpKit.sendJson(ex, 200, out.toString());
	}

	private static String md5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
