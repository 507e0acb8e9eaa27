/*
 * Stand-in for the company SIP server's web API (http://<sip_server_ip>/...), which can't be had
 * here. It keeps its users, their roles and box keys, SMS codes, invite codes, lock passwords,
 * voice messages, issued file ids, missed calls and its own version, and answers every path the
 * app posts to from that state, boxed for the caller (BoxChannel) or as the plain
 * {"type":"Accept","value":...} replies.
 */
package org.rennenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.abstractj.kalium.keys.KeyPair;

public final class CompanyServer {

	public static final String ROLE_MANAGER = "Manager";
	public static final String ROLE_USER = "User";
	/** How long an SMS code stays valid. */
	static final long CODE_LIFETIME_MS = 5 * 60 * 1000;

	private static final SecureRandom RANDOM = new SecureRandom();

	static final class User {
		final String phone;
		volatile String role;
		volatile String sipPassword;
		volatile String lockType;
		volatile String lockPasswd;
		volatile String lastKey;
		volatile String clientVersion;

		User(String phone, String role) {
			this.phone = phone;
			this.role = role;
		}
	}

	private static final class Pending {
		final String code;
		final String purpose;
		final String regnumber;
		final long expires;

		Pending(String code, String purpose, String regnumber) {
			this.code = code;
			this.purpose = purpose;
			this.regnumber = regnumber;
			this.expires = System.currentTimeMillis() + CODE_LIFETIME_MS;
		}
	}

	static final class VoiceMessage {
		final String from;
		final String to;
		final String fileid;
		final String time;
		final String key;
		final String nonce;

		VoiceMessage(String from, String to, String fileid, String time, String key, String nonce) {
			this.from = from;
			this.to = to;
			this.fileid = fileid;
			this.time = time;
			this.key = key;
			this.nonce = nonce;
		}

		String uuid() {
			int bar = fileid.indexOf('|');
			return bar < 0 ? fileid : fileid.substring(0, bar);
		}
	}

	private final String mIp;
	private final BoxChannel mBox;
	private final String mRegNumber;
	private final long mCreated = System.currentTimeMillis();
	private volatile String mName;
	private volatile String mVersion = "1.0.0";
	private volatile String mAvailableVersion = "1.0.0";
	private volatile int mMaxConnLink = 100;

	private final Map<String, User> mUsers = new ConcurrentHashMap<>();
	private final Map<String, String> mKeys = new ConcurrentHashMap<>();
	private final Map<String, String> mInvites = new ConcurrentHashMap<>();
	private final Map<String, Pending> mPending = new ConcurrentHashMap<>();
	private final Map<String, Pending> mResetCodes = new ConcurrentHashMap<>();
	private final Map<String, String> mMixunPending = new ConcurrentHashMap<>();
	private final Map<String, String> mFileIds = new ConcurrentHashMap<>();
	/** phone → its missed calls, each {caller, millis}. */
	private final Map<String, List<Object[]>> mMissedCalls = new ConcurrentHashMap<>();
	private final List<VoiceMessage> mMessages = new CopyOnWriteArrayList<>();

	private final SmsGateway mSms;
	private final FileStorage mStorage;
	private final TlsSetup mTls;
	private volatile MessageSocketServer mSocket;
	private volatile BiConsumer<String, String> mSipAccountListener;

	CompanyServer(String ip, String name, SmsGateway sms, FileStorage storage, TlsSetup tls) {
		mIp = ip;
		mName = name;
		mBox = new BoxChannel(new KeyPair());
		mRegNumber = digits(8);
		mSms = sms;
		mStorage = storage;
		mTls = tls;
	}

	void setSocket(MessageSocketServer socket) {
		mSocket = socket;
	}

	BoxChannel box() {
		return mBox;
	}

	// ---------------------------------------------------------------- state for tests and peers

	public String ip() {
		return mIp;
	}

	public String name() {
		return mName;
	}

	/** The registration number printed for this server's manager (8 digits). */
	public String regNumber() {
		return mRegNumber;
	}

	public long created() {
		return mCreated;
	}

	public String publicKeyHex() {
		return mBox.publicHex();
	}

	public String version() {
		return mVersion;
	}

	/** The version /check/server/update offers and /update/server/now installs. */
	public void setAvailableVersion(String version) {
		mAvailableVersion = version;
	}

	public void setMaxConnLink(int max) {
		mMaxConnLink = max;
	}

	/** Phone numbers of every user, managers included. */
	public List<String> users() {
		return new ArrayList<>(mUsers.keySet());
	}

	/** "Manager", "User" or null. */
	public String role(String phone) {
		User u = mUsers.get(phone);
		return u == null ? null : u.role;
	}

	/** Adds a user directly, as if registered earlier; returns false if the phone exists. */
	public boolean addUser(String phone, String role) {
		return mUsers.putIfAbsent(phone, new User(phone, role)) == null;
	}

	/** The SIP password handed out by /v4/getkey ("auth"), or null before the first getkey. */
	public String sipPassword(String phone) {
		User u = mUsers.get(phone);
		return u == null ? null : u.sipPassword;
	}

	/** The {ca, crt, key} that /v4/getkey hands phone, each the Base64 of a PEM file. */
	public String[] keyFiles(String phone) {
		return mTls.clientFiles(phone);
	}

	/**
	 * Told (phone, auth) each time /v4/getkey hands a user its SIP password, e.g. to let the SIP
	 * stand-in accept that account.
	 */
	public void setSipAccountListener(BiConsumer<String, String> listener) {
		mSipAccountListener = listener;
	}

	/** The invite code the user got from /get/regnumber, or null. */
	public String inviteCodeOf(String phone) {
		for (Map.Entry<String, String> e : mInvites.entrySet()) {
			if (e.getValue().equals(phone)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** Creates (or returns) the invite code of a user, as /get/regnumber does. */
	public String issueInviteCode(String phone) {
		synchronized (mInvites) {
			String code = inviteCodeOf(phone);
			if (code == null) {
				do {
					code = digits(8);
				} while (mInvites.containsKey(code) || code.equals(mRegNumber));
				mInvites.put(code, phone);
			}
			return code;
		}
	}

	/** Records a call to phone that was not answered; /v3/callinfo hands it out once. */
	public void addMissedCall(String phone, String caller, long millis) {
		synchronized (mMissedCalls) {
			mMissedCalls.computeIfAbsent(phone, p -> new ArrayList<>()).add(new Object[] { caller, millis });
		}
	}

	/** Voice messages waiting for phone (not yet deleted by it). */
	public int pendingMessages(String phone) {
		int n = 0;
		for (VoiceMessage m : mMessages) {
			if (m.to.equals(phone)) {
				n++;
			}
		}
		return n;
	}

	boolean hasManager(String phone) {
		User u = mUsers.get(phone);
		return u != null && ROLE_MANAGER.equals(u.role);
	}

	String managerPhone() {
		for (User u : mUsers.values()) {
			if (ROLE_MANAGER.equals(u.role)) {
				return u.phone;
			}
		}
		return null;
	}

	String inviteOwner(String code) {
		return code == null ? null : mInvites.get(code);
	}

	String phoneOfKey(String publicHex) {
		return publicHex == null ? null : mKeys.get(publicHex.toLowerCase());
	}

	String keyOfPhone(String phone) {
		User u = mUsers.get(phone);
		return u == null ? null : u.lastKey;
	}

	void setClientVersion(String phone, String version) {
		User u = mUsers.get(phone);
		if (u != null) {
			u.clientVersion = version;
		}
	}

	void storeMessage(String from, String to, String fileid, String time, String key, String nonce) {
		mMessages.add(new VoiceMessage(from, to, fileid, time == null ? "" : time, key == null ? "" : key,
				nonce == null ? "" : nonce));
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		JsonObject req = mBox.openRequest(ex);
		if (req == null) {
			return;
		}
		String pub = ex.getRequestHeaders().getFirst("box.public").toLowerCase();
		String reply;
		try {
			reply = answer(path, pub, req);
		} catch (RuntimeException e) {
			e.printStackTrace();
			HttpKit.sendJson(ex, 500, "{}");
			return;
		}
		if (reply == null) {
			HttpKit.sendJson(ex, 404, "{}");
		} else {
			HttpKit.sendJson(ex, 200, reply);
		}
	}

	private String answer(String path, String pub, JsonObject req) {
		String caller = mKeys.get(pub);
		switch (path) {
		// sign-in paths: the caller's key is not known yet
		case "/init/send/verify":
			return initSendVerify(pub, req);
		case "/init/last/verify":
			return lastVerify(pub, req, "init");
		case "/general/send/verify":
			return generalSendVerify(pub, req);
		case "/general/last/verify":
			return lastVerify(pub, req, "general");
		case "/login/general/verify":
			return loginVerify(pub, req, false);
		case "/login/manager/verify":
			return loginVerify(pub, req, true);
		case "/login/general/last/verify":
		case "/login/manager/last/verify":
			return lastVerify(pub, req, "login");
		case "/register":
			return register(pub, caller, req);
		case "/phone/verify":
			return phoneVerify(pub, req);
		case "/set/admin":
			return setAdmin(pub, req);
		case "/v3/mixun/register1":
			return mixunRegister1(pub, req);
		case "/v3/mixun/register2":
			return mixunRegister2(pub, req);
		case "/v3/keepalive":
			// the MiXun login asks for the server before register2 binds its key
			if (caller == null) {
				caller = mMixunPending.get(pub);
			}
			break;
		default:
			break;
		}
		if (caller == null || !mUsers.containsKey(caller)) {
			return BoxChannel.accept(false);
		}
		User user = mUsers.get(caller);
		JsonObject out = new JsonObject();
		switch (path) {
		case "/v4/getkey":
		case "/v3/getkey":
		case "/v3/mixun/getkey":
			return getKey(pub, user);
		case "/v3/keepalive":
			out.addProperty("results", "ok");
			out.addProperty("server", mIp);
			return mBox.seal(pub, out);
		case "/v3/callinfo":
			return callInfo(pub, caller);
		case "/v3/isreg":
			out.addProperty("results", "ok");
			out.addProperty("autoUserNumber", mUsers.size());
			out.addProperty("maxConnLink", mMaxConnLink);
			MessageSocketServer socket = mSocket;
			out.addProperty("relOnlineNumber", socket == null ? 0 : socket.onlinePhones());
			out.addProperty("onlineTerminal", socket == null ? 0 : socket.openConnections());
			return mBox.seal(pub, out);
		case "/v3/pubkey": {
			User peer = mUsers.get(str(req, "phone"));
			if (peer == null || peer.lastKey == null) {
				return failed(pub, "no_user");
			}
			out.addProperty("results", "ok");
			out.addProperty("pubkey", peer.lastKey);
			return mBox.seal(pub, out);
		}
		case "/v3/version": {
			User peer = mUsers.get(str(req, "phone"));
			if (peer == null || peer.clientVersion == null) {
				return failed(pub, "no_user");
			}
			out.addProperty("results", "ok");
			out.addProperty("version", peer.clientVersion);
			return mBox.seal(pub, out);
		}
		case "/v3/message/request": {
			String uuid = UUID.randomUUID().toString();
			mFileIds.put(uuid, caller);
			out.addProperty("type", "request");
			out.addProperty("fileid", uuid);
			return mBox.seal(pub, out);
		}
		case "/v3/message/upload":
			return fileAuth(pub, caller, req, true);
		case "/v3/message/download":
			return fileAuth(pub, caller, req, false);
		case "/v3/message/list": {
			JsonArray list = new JsonArray();
			for (VoiceMessage m : mMessages) {
				if (m.to.equals(caller)) {
					JsonObject item = new JsonObject();
					item.addProperty("from", m.from);
					item.addProperty("fileid", m.fileid);
					item.addProperty("time", m.time);
					item.addProperty("key", m.key);
					item.addProperty("nonce", m.nonce);
					list.add(item);
				}
			}
			out.addProperty("type", "msglist");
			out.add("list", list);
			return mBox.seal(pub, out);
		}
		case "/v3/message/del":
			return deleteMessages(pub, caller, req);
		case "/get/passwd": {
			User owner = mUsers.get(str(req, "phone"));
			if (owner == null || owner.lockPasswd == null) {
				return BoxChannel.accept(false);
			}
			out.addProperty("results", "ok");
			out.addProperty("server", mIp);
			out.addProperty("type", owner.lockType);
			out.addProperty("passwd", owner.lockPasswd);
			return mBox.seal(pub, out);
		}
		case "/save/passwd": {
			User owner = mUsers.get(str(req, "phone"));
			if (owner == null || str(req, "passwd") == null) {
				return failed(pub, "no_user");
			}
			owner.lockType = str(req, "type");
			owner.lockPasswd = str(req, "passwd");
			return ok(pub);
		}
		case "/get/regnumber":
			out.addProperty("results", "ok");
			out.addProperty("regcode", issueInviteCode(caller));
			return mBox.seal(pub, out);
		case "/get/allusers": {
			JsonArray users = new JsonArray();
			for (String phone : mUsers.keySet()) {
				JsonObject item = new JsonObject();
				item.addProperty("user", phone);
				users.add(item);
			}
			out.addProperty("results", "ok");
			out.add("users", users);
			return mBox.seal(pub, out);
		}
		case "/delete/allusers": {
			if (!ROLE_MANAGER.equals(user.role)) {
				return BoxChannel.accept(false);
			}
			String ids = str(req, "ids");
			if (ids != null) {
				for (String id : ids.split(",")) {
					id = id.trim();
					if (!id.isEmpty() && !id.equals(caller)) {
						removeUser(id);
					}
				}
			}
			return BoxChannel.accept(true);
		}
		case "/get/server/version":
			out.addProperty("results", "ok");
			out.addProperty("version", mVersion);
			return mBox.seal(pub, out);
		case "/check/server/update":
			if (!ROLE_MANAGER.equals(user.role)) {
				JsonObject refused = new JsonObject();
				refused.addProperty("type", "Accept");
				refused.addProperty("value", "false");
				return refused.toString();
			}
			out.addProperty("results", "ok");
			out.addProperty("newversion", mAvailableVersion);
			return mBox.seal(pub, out);
		case "/update/server/now":
			if (!ROLE_MANAGER.equals(user.role)) {
				return failed(pub, "not_admin");
			}
			mVersion = mAvailableVersion;
			out.addProperty("results", "ok");
			out.addProperty("update", "finished");
			return mBox.seal(pub, out);
		case "/change/server/name": {
			String name = str(req, "servername");
			if (!ROLE_MANAGER.equals(user.role)) {
				return failed(pub, "not_admin");
			}
			if (name == null || name.trim().isEmpty()) {
				return failed(pub, "name_empty");
			}
			mName = name;
			return ok(pub);
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- sign-in

	private String initSendVerify(String pub, JsonObject req) {
		String phone = str(req, "phone");
		if (phone == null || !mRegNumber.equals(str(req, "regnumber"))) {
			return failed(pub, "regnumber_error");
		}
		String manager = managerPhone();
		if (manager != null && !manager.equals(phone)) {
			return failed(pub, "manager_exists");
		}
		sendCode(phone, "init", mRegNumber);
		return ok(pub);
	}

	private String generalSendVerify(String pub, JsonObject req) {
		String phone = str(req, "phone");
		String invite = str(req, "regnumber");
		if (phone == null || inviteOwner(invite) == null) {
			return failed(pub, "invite_error");
		}
		sendCode(phone, "general", invite);
		return ok(pub);
	}

	private String loginVerify(String pub, JsonObject req, boolean manager) {
		String phone = str(req, "phone");
		User u = phone == null ? null : mUsers.get(phone);
		if (u == null) {
			return failed(pub, "no_register");
		}
		if (manager && !ROLE_MANAGER.equals(u.role)) {
			return failed(pub, "not_admin");
		}
		sendCode(phone, "login", null);
		return ok(pub);
	}

	/** The second step of the init, general and login routes. */
	private String lastVerify(String pub, JsonObject req, String purpose) {
		String phone = str(req, "phone");
		String reason = checkCode(phone, str(req, "verifycode"), purpose);
		if (reason != null) {
			return failed(pub, reason);
		}
		Pending p = mPending.remove(phone);
		User u = mUsers.get(phone);
		if ("init".equals(purpose)) {
			if (!mRegNumber.equals(str(req, "regnumber")) || !mRegNumber.equals(p.regnumber)) {
				return failed(pub, "regnumber_error");
			}
			if (u == null) {
				u = new User(phone, ROLE_MANAGER);
				mUsers.put(phone, u);
			}
			u.role = ROLE_MANAGER;
		} else if ("general".equals(purpose)) {
			String invite = str(req, "regnumber");
			if (inviteOwner(invite) == null || !invite.equals(p.regnumber)) {
				return failed(pub, "invite_error");
			}
			if (u == null) {
				u = new User(phone, ROLE_USER);
				mUsers.put(phone, u);
			}
		} else if (u == null) {
			return failed(pub, "no_register");
		}
		bind(pub, u);
		JsonObject out = new JsonObject();
		out.addProperty("results", "ok");
		out.addProperty("role", u.role);
		out.addProperty("servername", mName);
		return mBox.seal(pub, out);
	}

	/**
	 * The older route: {phone, regcode} asks for a code by SMS, {} asks for a lock reset code for
	 * the caller, {resetcode} checks it and clears the caller's stored lock.
	 */
	private String register(String pub, String caller, JsonObject req) {
		String phone = str(req, "phone");
		if (phone != null) {
			String regcode = str(req, "regcode");
			boolean known = mUsers.containsKey(phone) || mRegNumber.equals(regcode) || inviteOwner(regcode) != null;
			if (!known) {
				return BoxChannel.accept(false);
			}
			sendCode(phone, "register", regcode);
			return BoxChannel.accept(true);
		}
		if (caller == null || !mUsers.containsKey(caller)) {
			return BoxChannel.accept(false);
		}
		if (req.has("resetcode")) {
			Pending p = mResetCodes.get(caller);
			String code = str(req, "resetcode");
			if (p == null || p.expires < System.currentTimeMillis() || !p.code.equals(code)) {
				return BoxChannel.accept(false);
			}
			mResetCodes.remove(caller);
			User u = mUsers.get(caller);
			u.lockType = null;
			u.lockPasswd = null;
			return BoxChannel.accept(true);
		}
		String code = digits(6);
		mResetCodes.put(caller, new Pending(code, "reset", null));
		mSms.send(caller, code, "Reset code: " + code);
		return BoxChannel.accept(true);
	}

	private String phoneVerify(String pub, JsonObject req) {
		String phone = str(req, "phone");
		String reason = checkCode(phone, str(req, "regcode"), "register");
		JsonObject out = new JsonObject();
		if (reason != null) {
			out.addProperty("results", "failed");
			out.addProperty("reason", reason);
			out.addProperty("role", "");
			return mBox.seal(pub, out);
		}
		Pending p = mPending.remove(phone);
		User u = mUsers.get(phone);
		if (u == null) {
			u = new User(phone, mRegNumber.equals(p.regnumber) && managerPhone() == null ? ROLE_MANAGER : ROLE_USER);
			mUsers.put(phone, u);
		}
		bind(pub, u);
		out.addProperty("results", "ok");
		out.addProperty("role", u.role);
		return mBox.seal(pub, out);
	}

	/** The manager's registration number binds the caller's key to the manager. */
	private String setAdmin(String pub, JsonObject req) {
		String manager = managerPhone();
		if (!mRegNumber.equals(str(req, "regcode")) || manager == null) {
			return BoxChannel.accept(false);
		}
		bind(pub, mUsers.get(manager));
		return BoxChannel.accept(true);
	}

	private String mixunRegister1(String pub, JsonObject req) {
		String phone = str(req, "phone");
		JsonObject out = new JsonObject();
		if (phone != null && mUsers.containsKey(phone)) {
			sendCode(phone, "mixun", null);
			mMixunPending.put(pub, phone);
			out.addProperty("phone", phone);
		} else {
			out.addProperty("phone", "");
		}
		return mBox.seal(pub, out);
	}

	private String mixunRegister2(String pub, JsonObject req) {
		String phone = mMixunPending.get(pub);
		if (phone == null || checkCode(phone, str(req, "sms"), "mixun") != null) {
			return BoxChannel.accept(false);
		}
		mPending.remove(phone);
		mMixunPending.remove(pub);
		bind(pub, mUsers.get(phone));
		return BoxChannel.accept(true);
	}

	// ---------------------------------------------------------------- the rest

	private String getKey(String pub, User user) {
		synchronized (user) {
			if (user.sipPassword == null) {
				user.sipPassword = digits(12);
			}
		}
		BiConsumer<String, String> listener = mSipAccountListener;
		if (listener != null) {
			listener.accept(user.phone, user.sipPassword);
		}
		String[] files = mTls.clientFiles(user.phone);
		JsonObject out = new JsonObject();
		out.addProperty("results", "ok");
		out.addProperty("ca", files[0]);
		out.addProperty("crt", files[1]);
		out.addProperty("key", files[2]);
		out.addProperty("auth", user.sipPassword);
		return mBox.seal(pub, out);
	}

	private String callInfo(String pub, String caller) {
		JsonArray calls = new JsonArray();
		synchronized (mMissedCalls) {
			List<Object[]> missed = mMissedCalls.remove(caller);
			if (missed != null) {
				for (Object[] m : missed) {
					JsonArray call = new JsonArray();
					call.add((String) m[0]);
					call.add((Long) m[1]);
					calls.add(call);
				}
			}
		}
		JsonObject out = new JsonObject();
		out.addProperty("results", "ok");
		out.add("callinfo", calls);
		return mBox.seal(pub, out);
	}

	/** Signs one storage request for the caller: its own new file, or a file sent to or by it. */
	private String fileAuth(String pub, String caller, JsonObject req, boolean upload) {
		String uuid = str(req, "file.uuid");
		String request = str(req, "file.request");
		String extra = str(req, "file.extra");
		boolean allowed = false;
		if (uuid != null && request != null) {
			if (upload) {
				allowed = caller.equals(mFileIds.get(uuid));
			} else {
				for (VoiceMessage m : mMessages) {
					if (m.uuid().equals(uuid) && (m.to.equals(caller) || m.from.equals(caller))) {
						allowed = true;
					}
				}
			}
		}
		if (!allowed) {
			return failed(pub, "no_file");
		}
		String resource = "/" + FileStorage.BUCKET + "/message/" + uuid + (extra == null ? "" : extra);
		JsonObject out = new JsonObject();
		out.addProperty("type", "ossauth");
		out.addProperty("auth", mStorage.sign(request + "\n" + resource));
		return mBox.seal(pub, out);
	}

	private String deleteMessages(String pub, String caller, JsonObject req) {
		JsonElement ids = req.get("uuid");
		if (ids != null && ids.isJsonArray()) {
			for (JsonElement id : ids.getAsJsonArray()) {
				String fileid = id.getAsString();
				for (VoiceMessage m : mMessages) {
					if (m.to.equals(caller) && (m.fileid.equals(fileid) || m.uuid().equals(fileid))) {
						mMessages.remove(m);
						mStorage.delete("message/" + m.uuid());
						mFileIds.remove(m.uuid());
					}
				}
			}
		}
		return ok(pub);
	}

	private void removeUser(String phone) {
		if (mUsers.remove(phone) == null) {
			return;
		}
		for (Iterator<Map.Entry<String, String>> it = mKeys.entrySet().iterator(); it.hasNext();) {
			if (it.next().getValue().equals(phone)) {
				it.remove();
			}
		}
		mInvites.values().removeIf(phone::equals);
	}

	private void bind(String pub, User u) {
		mKeys.put(pub, u.phone);
		u.lastKey = pub;
	}

	private void sendCode(String phone, String purpose, String regnumber) {
		String code = digits(6);
		mPending.put(phone, new Pending(code, purpose, regnumber));
		mSms.send(phone, code, "Verification code: " + code);
	}

	/** null when the code matches a live one of that purpose, else the reason. */
	private String checkCode(String phone, String code, String purpose) {
		Pending p = phone == null ? null : mPending.get(phone);
		if (p == null || !p.purpose.equals(purpose)) {
			return "no_verify";
		}
		if (p.expires < System.currentTimeMillis()) {
			mPending.remove(phone);
			return "verify_timeout";
		}
		if (!p.code.equals(code)) {
			return "verify_failed";
		}
		return null;
	}

	private String ok(String pub) {
		JsonObject out = new JsonObject();
		out.addProperty("results", "ok");
		return mBox.seal(pub, out);
	}

	private String failed(String pub, String reason) {
		JsonObject out = new JsonObject();
		out.addProperty("results", "failed");
		out.addProperty("reason", reason);
		return mBox.seal(pub, out);
	}

	static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		sb.append((char) ('1' + RANDOM.nextInt(9)));
		while (sb.length() < n) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}
}
