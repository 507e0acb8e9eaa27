/*
 * Stand-in servers (part of the servers that can't be had here): the server side of the NaCl box
 * exchange that the app's SecureWebService / CenterSecureWebService and WSClient speak. A request
 * carries the client's box public key, a 24-character nonce and the per-request key boxed for this
 * server; the body (or "m") is that key's secret box. Replies are boxed the same way for the client.
 */
package org.rennenix.stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;

import org.abstractj.kalium.crypto.Box;
import org.abstractj.kalium.crypto.Hash;
import org.abstractj.kalium.crypto.Random;
import org.abstractj.kalium.crypto.SecretBox;
import org.abstractj.kalium.encoders.Encoder;
import org.abstractj.kalium.keys.KeyPair;
import org.abstractj.kalium.keys.PublicKey;

final class BoxChannel {

	private static final AtomicLong NONCE = new AtomicLong(System.currentTimeMillis());

	private final KeyPair mKeyPair;

	BoxChannel(KeyPair keyPair) {
		mKeyPair = keyPair;
	}

	String publicHex() {
		return Encoder.HEX.encode(mKeyPair.getPublicKey().toBytes());
	}

	/**
	 * Opens a request: checks that serverKey opens with the client's key, then opens the body.
	 * An empty body gives an empty object. Throws RuntimeException when anything does not open.
	 */
	JsonObject open(String clientPublicHex, String nonce, String serverKey, String body) {
		if (clientPublicHex == null || nonce == null || serverKey == null) {
			throw new RuntimeException("missing box headers");
		}
		byte[] n = nonce.getBytes(StandardCharsets.UTF_8);
		Box box = new Box(new PublicKey(clientPublicHex), mKeyPair.getPrivateKey());
		byte[] key = box.decrypt(n, Base64.getDecoder().decode(serverKey.trim()));
		if (body == null || body.trim().isEmpty()) {
			return new JsonObject();
		}
		byte[] plain = new SecretBox(key).decrypt(n, Base64.getDecoder().decode(body.trim()));
		return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/**
	 * Opens an HTTP API request from its box headers and body. Answers a request that isn't a POST
	 * (405) or whose box doesn't open (the plain refusal) itself, and then returns null.
	 */
	JsonObject openRequest(HttpExchange ex) throws IOException {
		byte[] raw = HttpKit.readBody(ex);
		if (!"POST".equals(ex.getRequestMethod())) {
			HttpKit.sendJson(ex, 405, "{}");
			return null;
		}
		try {
			return open(ex.getRequestHeaders().getFirst("box.public"), ex.getRequestHeaders().getFirst("server.nonce"),
					ex.getRequestHeaders().getFirst("server.key"), new String(raw, StandardCharsets.ISO_8859_1));
		} catch (RuntimeException e) {
			// the box did not open: the key is refused
			HttpKit.sendJson(ex, 200, accept(false));
			return null;
		}
	}

	/** The reply for the HTTP API: {"server.nonce","server.key","server.msg"}. */
	String seal(String clientPublicHex, JsonObject message) {
		String[] parts = box(clientPublicHex, message);
		JsonObject reply = new JsonObject();
		reply.addProperty("server.nonce", parts[0]);
		reply.addProperty("server.key", parts[1]);
		reply.addProperty("server.msg", parts[2]);
		return reply.toString();
	}

	/** The WebSocket envelope {"p","k","n","m"}. */
	String envelope(String clientPublicHex, JsonObject message) {
		String[] parts = box(clientPublicHex, message);
		JsonObject frame = new JsonObject();
		frame.addProperty("p", publicHex());
		frame.addProperty("k", parts[1]);
		frame.addProperty("n", parts[0]);
		frame.addProperty("m", parts[2]);
		return frame.toString();
	}

	private String[] box(String clientPublicHex, JsonObject message) {
		String nonce = String.format("%024d", NONCE.incrementAndGet());
		byte[] n = nonce.getBytes(StandardCharsets.UTF_8);
		byte[] key = new Hash().sha256(new Random().randomBytes());
		Box box = new Box(new PublicKey(clientPublicHex), mKeyPair.getPrivateKey());
		String boxedKey = Base64.getEncoder().encodeToString(box.encrypt(n, key));
		String msg = Base64.getEncoder().encodeToString(
				new SecretBox(key).encrypt(n, message.toString().getBytes(StandardCharsets.UTF_8)));
		return new String[] { nonce, boxedKey, msg };
	}

	static String accept(boolean value) {
		JsonObject reply = new JsonObject();
		reply.addProperty("type", "Accept");
		reply.addProperty("value", value);
		return reply.toString();
	}
}
