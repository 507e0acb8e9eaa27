/*
 * Stand-in for the center server (https://center.example/...), which can't be had here. It knows
 * the company servers (their address, name, box key and registration number, and from them their
 * managers, users and invite codes) and answers the four paths the app posts to, boxed with its own
 * key pair. The app reads the center's public key from the system property
 * priv.center.public_key (CenterServerCryptorKey), which StubServers sets to this key.
 */
package org.rennenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.abstractj.kalium.keys.KeyPair;

public final class CenterServer {

	private final BoxChannel mBox;
	private final List<CompanyServer> mServers = new CopyOnWriteArrayList<>();

	CenterServer(KeyPair keyPair) {
		mBox = new BoxChannel(keyPair);
	}

	void addServer(CompanyServer server) {
		mServers.add(server);
	}

	public String publicKeyHex() {
		return mBox.publicHex();
	}

	void handle(HttpExchange ex) throws IOException {
		JsonObject req = mBox.openRequest(ex);
		if (req == null) {
			return;
		}
		String pub = ex.getRequestHeaders().getFirst("box.public").toLowerCase();
		JsonObject out = new JsonObject();
		switch (ex.getRequestURI().getPath()) {
		case "/init/check/regnumber": {
			String ip = CompanyServer.str(req, "ip");
			String regnumber = CompanyServer.str(req, "regnumber");
			CompanyServer s = null;
			for (CompanyServer c : mServers) {
				if (c.ip().equals(ip) && c.regNumber().equals(regnumber)) {
					s = c;
				}
			}
			if (s == null) {
				fail(out, "regnumber_error");
			} else {
				out.addProperty("results", "ok");
				out.addProperty("serverpubkey", s.publicKeyHex());
				out.addProperty("regnumber", s.regNumber());
			}
			break;
		}
		case "/get/server/list": {
			String phone = CompanyServer.str(req, "phone");
			JsonArray managers = new JsonArray();
			JsonArray servers = new JsonArray();
			for (CompanyServer c : mServers) {
				String role = phone == null ? null : c.role(phone);
				if (role != null) {
					JsonObject item = new JsonObject();
					item.addProperty("ip", c.ip());
					item.addProperty("servername", c.name());
					item.addProperty("pubkey", c.publicKeyHex());
					item.addProperty("timestamp", c.created());
					(CompanyServer.ROLE_MANAGER.equals(role) ? managers : servers).add(item);
				}
			}
			if (managers.size() == 0 && servers.size() == 0) {
				fail(out, "no_register");
			} else {
				out.addProperty("results", "ok");
				out.add("managers", managers);
				out.add("servers", servers);
			}
			break;
		}
		case "/general/register": {
			String invite = CompanyServer.str(req, "regnumber");
			CompanyServer s = null;
			for (CompanyServer c : mServers) {
				if (c.inviteOwner(invite) != null) {
					s = c;
				}
			}
			if (s == null) {
				fail(out, "invite_error");
			} else {
				out.addProperty("results", "ok");
				out.addProperty("ip", s.ip());
				out.addProperty("servername", s.name());
				out.addProperty("pubkey", s.publicKeyHex());
			}
			break;
		}
		case "/init/register": {
			String code = CompanyServer.str(req, "regnumber");
			fail(out, "regnumber_error");
			for (CompanyServer c : mServers) {
				boolean manager = c.regNumber().equals(code);
				if (manager || c.inviteOwner(code) != null) {
					out = new JsonObject();
					out.addProperty("results", "ok");
					out.addProperty("pubkey", c.publicKeyHex());
					out.addProperty("ip", c.ip());
					out.addProperty("role", manager ? CompanyServer.ROLE_MANAGER : CompanyServer.ROLE_USER);
					out.addProperty("servername", c.name());
					if (manager && c.managerPhone() != null) {
						out.addProperty("phone", c.managerPhone());
					}
				}
			}
			break;
		}
		default:
			HttpKit.sendJson(ex, 404, "{}");
			return;
		}
		HttpKit.sendJson(ex, 200, mBox.seal(pub, out));
	}

	private static void fail(JsonObject out, String reason) {
		out.addProperty("results", "failed");
		out.addProperty("reason", reason);
	}
}
