/*
 * Stand-in for the company server's WebSocket (ws://<sip_server_ip>), which can't be had here.
 * The handshake carries box.public, server.nonce, server.key and version; the server key must open
 * with the caller's key and the key must belong to a signed-in user. Frames are the boxed
 * {"p","k","n","m"} envelope. "k" gets the plain {"r":"ok"}; ping, pong, hangon and message are
 * relayed, boxed again, to the peer's open connections ({"r":"offline"} when it has none); every
 * message is also kept for /v3/message/list until the peer deletes it.
 */
package org.rennenix.stub.server;

import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class MessageSocketServer extends WebSocketServer {

	private static final String CLOSE_UNKNOWN = "unknown key";

	private final CompanyServer mCompany;
	/** Connection → phone, and phone → its box key, for the open connections. */
	private final Map<WebSocket, String> mPhones = new ConcurrentHashMap<>();
	private final Map<WebSocket, String> mKeys = new ConcurrentHashMap<>();
	private volatile int mMinVersion = 0;

	MessageSocketServer(InetSocketAddress address, CompanyServer company) {
		super(address);
		mCompany = company;
	}

	/** Clients whose version header is lower get {"r":"old"}. */
	void setMinVersion(int version) {
		mMinVersion = version;
	}

	int openConnections() {
		return mPhones.size();
	}

	int onlinePhones() {
		return (int) mPhones.values().stream().distinct().count();
	}

	boolean isOnline(String phone) {
		return mPhones.containsValue(phone);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String pub = handshake.getFieldValue("box.public");
		String phone = null;
		try {
			mCompany.box().open(pub, handshake.getFieldValue("server.nonce"), handshake.getFieldValue("server.key"), null);
			phone = mCompany.phoneOfKey(pub);
		} catch (RuntimeException e) {
			// the server key did not open
		}
		if (phone == null) {
			conn.close(1008, CLOSE_UNKNOWN);
			return;
		}
		String version = handshake.getFieldValue("version");
		mCompany.setClientVersion(phone, version);
		mPhones.put(conn, phone);
		mKeys.put(conn, pub.toLowerCase());
		if (isOld(version)) {
			conn.send(plain("old"));
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		mPhones.remove(conn);
		mKeys.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn != null) {
			mPhones.remove(conn);
			mKeys.remove(conn);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		String from = mPhones.get(conn);
		if (from == null) {
			return;
		}
		JsonObject msg;
		try {
			JsonObject frame = com.google.gson.JsonParser.parseString(text).getAsJsonObject();
			msg = mCompany.box().open(CompanyServer.str(frame, "p"), CompanyServer.str(frame, "n"),
					CompanyServer.str(frame, "k"), CompanyServer.str(frame, "m"));
		} catch (RuntimeException e) {
			return;
		}
		String type = CompanyServer.str(msg, "type");
		String peer = CompanyServer.str(msg, "peer");
		if (type == null) {
			return;
		}
		JsonObject out = new JsonObject();
		out.addProperty("type", type);
		out.addProperty("from", from);
		out.addProperty("time", CompanyServer.str(msg, "time"));
		switch (type) {
		case "k":
		case "test":
			conn.send(plain("ok"));
			return;
		case "ping":
		case "pong":
			out.addProperty("signal", CompanyServer.str(msg, "signal"));
			break;
		case "hangon":
			break;
		case "message":
			if (peer == null || CompanyServer.str(msg, "msgid") == null) {
				return;
			}
			mCompany.storeMessage(from, peer, CompanyServer.str(msg, "msgid"), CompanyServer.str(msg, "time"),
					CompanyServer.str(msg, "key"), CompanyServer.str(msg, "nonce"));
			out.addProperty("msgid", CompanyServer.str(msg, "msgid"));
			out.addProperty("key", CompanyServer.str(msg, "key"));
			out.addProperty("nonce", CompanyServer.str(msg, "nonce"));
			break;
		default:
			return;
		}
		if (!relay(peer, out) && !"message".equals(type)) {
			conn.send(plain("offline"));
		}
	}

	private boolean relay(String peer, JsonObject out) {
		boolean sent = false;
		if (peer == null) {
			return false;
		}
		for (Map.Entry<WebSocket, String> e : mPhones.entrySet()) {
			if (e.getValue().equals(peer) && e.getKey().isOpen()) {
				String key = mKeys.get(e.getKey());
				if (key != null) {
					e.getKey().send(mCompany.box().envelope(key, out));
					sent = true;
				}
			}
		}
		return sent;
	}

	private boolean isOld(String version) {
		try {
			return Integer.parseInt(version) < mMinVersion;
		} catch (NumberFormatException e) {
			return mMinVersion > 0;
		}
	}

	private static String plain(String r) {
		JsonObject o = new JsonObject();
		o.addProperty("r", r);
		return o.toString();
	}
}
