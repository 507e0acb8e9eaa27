package org.rennenix.priv.utils.crypt;

import android.util.Base64;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.abstractj.kalium.crypto.Box;
import org.abstractj.kalium.crypto.Random;
import org.abstractj.kalium.crypto.SecretBox;
import org.abstractj.kalium.crypto.Util;
import org.abstractj.kalium.encoders.Encoder;
import org.abstractj.kalium.keys.KeyPair;
import org.abstractj.kalium.keys.PrivateKey;
import org.abstractj.kalium.keys.PublicKey;
import org.abstractj.kalium.keys.SigningKey;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.api.SipProfile;
import org.rennenix.priv.utils.AccountListUtils;

/** @brief 加解密算法实现
 * 主要实现生成密钥，解密加密等功能
 */
public final class CenterEd25519Cryptor {

	private static final String TAG = CenterEd25519Cryptor.class.getSimpleName();

	/** @brief 默认静态PSK
	 */
	public static final byte[] DEFAULT_PSK = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	/** @brief 默认NONCE
	 */
	public static final byte[] DEFAULT_NONCE = new byte[] { 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
			0x30, 0x30, 0x31, 0x34, 0x32, 0x38, 0x39, 0x39, 0x33, 0x39, 0x34, 0x33, 0x31, 0x38, 0x36 };
	/** @brief 递增的NONCE计数器，以当前时间为初值
	 */
	private static final AtomicLong NONCE = new AtomicLong(System.currentTimeMillis());
	
	private final CenterServerCryptorKey mServerCryptorKey;
	private Box mServerBox;
	
	private KeyPair mSecretKey;
	private SigningKey mSigningKey;

	private static byte[] formatNonce(final long nonce) {
		return String.format(Locale.ROOT, "%024d", nonce).getBytes();
	}

	/**
	 * 根据当前时间产生Nonce
	 * 
	 * @return 24位十进制数字的字节
	 */
	public static byte[] genNonceByNow() {
		return formatNonce(NONCE.incrementAndGet());
	}

	public CenterEd25519Cryptor(KeyPair keyPair, SigningKey signingKey) throws CryptorException {
		this.mSecretKey = keyPair;
		this.mSigningKey = signingKey;
		if (getSecretKey() == null || getSigningKey() == null) {
			throw new CryptorException("Could not load ed25519 keypairs.");
		}
		this.mServerCryptorKey = new CenterServerCryptorKey();
		this.mServerBox = new Box(new CenterServerCryptorKey().getPublicKey(), getSecretKey().getPrivateKey());
	}

	/**
	 * @brief Get sign public key.
	 * @return The Hex encoded bytes
	 */
	public final String getSignPublicHex() {
		final byte[] pubkey = getSigningKey().getVerifyKey().toBytes();
		return Encoder.HEX.encode(pubkey);
	}

	/**
	 * @brief Get public box key.
	 * @return the Hex encoded bytes
	 */
	public final String getBoxPublicHex() {
		final byte[] pubkey = getSecretKey().getPublicKey().toBytes();
		return Encoder.HEX.encode(pubkey);
	}

	/**
	 * @brief Sign message
	 * @param message
	 * @return Hex encoded signature followed by the message
	 */
	public final String Sign(byte[] message) {
		final byte[] signnature = getSigningKey().sign(message);
		return Encoder.HEX.encode(Util.merge(signnature, message));
	}

	/**
	 * @brief Verify message signature
	 * @param data message data
	 * @param signature Hex encoded signature bytes
	 * @return boolean value
	 */
	public final boolean ServerVerify(String data, String signature) {
		final byte[] signature_bytes = Util.slice(Encoder.HEX.decode(signature), 0, 64);
		return mServerCryptorKey.getVerifyKey().verify(data.getBytes(), signature_bytes);
	}

	/**
	 * @brief Encrypt message via secret box cipher
	 * @param nonce
	 * @param key
	 * @param message
	 * @return ciphertext bytes.
	 */
	public final byte[] SecretBox(byte[] nonce, byte[] key, byte[] message) {
		final SecretBox sbox = new SecretBox(key);
		final byte[] ciphertext = sbox.encrypt(nonce, message);
		return ciphertext;
	}

	/**
	 * @brief Decrypt message via secret box cipher
	 * @param nonce
	 * @param key
	 * @param ciphertext
	 * @return message bytes.
	 */
	public final byte[] SecretBoxOpen(byte[] nonce, byte[] key, byte[] ciphertext) {
		final SecretBox sbox = new SecretBox(key);
		final byte[] message = sbox.decrypt(nonce, ciphertext);
		return message;
	}
	
	/**
	 * @brief Encrypt message with a key hashed from the current account data
	 */
	public final byte[] AuthSecretBox(byte[] nonce, byte[] message) {
		final org.abstractj.kalium.crypto.Hash hash = new org.abstractj.kalium.crypto.Hash();
		final SipProfile acc = AccountListUtils.getCurrAccount(MainApplication.getInstance());
		String userId_pass = acc.data;
		final SecretBox sbox = new SecretBox(hash.sha256(userId_pass.getBytes()));
		final byte[] ciphertext = sbox.encrypt(nonce, message);
		return ciphertext;
	}

	/**
	 * @brief Encrypt multi messages via ServerBox and SecretBox cipher.
	 * @param nonce
	 * @param messages: 同一nonce可用于随机数密钥及一批明文字节的加密
	 * @return Lists of message frames/messages encrypted.
	 */
	public final Pair<String, List<String>> ServerBoxSecretBox(byte[] nonce, List<byte[]> messages) {
		final org.abstractj.kalium.crypto.Hash hash = new org.abstractj.kalium.crypto.Hash();
		final byte[] key = hash.sha256(new Random().randomBytes());
		final SecretBox sbox = new SecretBox(key);
		final String cKey = Base64.encodeToString(ServerBox(nonce, key), Base64.NO_WRAP);
		final List<String> cMessages = new ArrayList<String>();
		for (byte[] msg : messages) {
			cMessages.add(Base64.encodeToString(sbox.encrypt(nonce, msg), Base64.NO_WRAP));
		}
		return new Pair<String, List<String>>(cKey, cMessages);
	}

	/**
	 * @brief Decrypt multi messages encrypted by ServerBoxSecretBox
	 * @param nonce
	 * @param msgKey
	 * @param cMessages
	 * @return Lists of message frames/messages decrypted.
	 */
	public final List<byte[]> ServerBoxSecretBoxOpen(byte[] nonce, String msgKey, List<String> cMessages) {
		final byte[] key = ServerBoxOpen(nonce, Base64.decode(msgKey, Base64.NO_WRAP));
		final SecretBox sbox = new SecretBox(key);
		final List<byte[]> pMessages = new ArrayList<byte[]>();
		for (final String msg : cMessages) {
			pMessages.add(sbox.decrypt(nonce, Base64.decode(msg, Base64.NO_WRAP)));
		}
		return pMessages;
	}

	/**
	 * @brief Decrypt a single message encrypted by ServerBoxSecretBox
	 * @param nonce
	 * @param msgKey
	 * @param cMessage
	 * @return message bytes decrypted.
	 */
	public final byte[] ServerBoxSecretBoxOpen(byte[] nonce, String msgKey, String cMessage) {
		final byte[] key = ServerBoxOpen(nonce, Base64.decode(msgKey, Base64.NO_WRAP));
		final SecretBox sbox = new SecretBox(key);
		return sbox.decrypt(nonce, Base64.decode(cMessage, Base64.NO_WRAP));
	}

	/**
	 * @brief Encrypt message via ServBox cipher, between Client and Server.
	 * @param nonce
	 * @param message
	 * @return ciphertext bytes.
	 */
	public final byte[] ServerBox(byte[] nonce, byte[] message) {
		final byte[] ciphertext = mServerBox.encrypt(nonce, message);
		return ciphertext;
	}

	/**
	 * @brief Decrypt message via ServBox cipher, between Client and Server.
	 * @param nonce
	 * @param ciphertext
	 * @return message bytes.
	 */

	public final byte[] ServerBoxOpen(byte[] nonce, byte[] ciphertext) {
		final byte[] message = mServerBox.decrypt(nonce, ciphertext);
		return message;
	}

	/**
	 * @brief Encrypt message via PeerBox cipher, between Peers.
	 * @param nonce
	 * @param peer_public
	 * @param message
	 * @return ciphertext bytes.
	 */
	public final byte[] PeerBox(byte[] nonce, byte[] peer_public, byte[] message) {
		final Box box = new Box(new PublicKey(peer_public), getSecretKey().getPrivateKey());
		final byte[] ciphertext = box.encrypt(nonce, message);
		return ciphertext;
	}

	/**
	 * @brief Decrypt message via PeerBox cipher, between Peers.
	 * @param nonce
	 * @param peer_public
	 * @param ciphertext
	 * @return message bytes.
	 */
	public final byte[] PeerBoxOpen(byte[] nonce, byte[] peer_public, byte[] ciphertext) {
		final Box box = new Box(new PublicKey(peer_public), getSecretKey().getPrivateKey());
		final byte[] message = box.decrypt(nonce, ciphertext);
		return message;
	}

	/**
	 * @brief Encrypt message via RoomBox cipher, in Group chat.
	 * @param nonce
	 * @param room_public
	 * @param room_private
	 * @param message
	 * @return ciphertext bytes.
	 */
	public final byte[] RoomBox(byte[] nonce, byte[] room_public, byte[] room_private, byte[] message) {
		final Box box = new Box(new PublicKey(room_public), new PrivateKey(room_private));
		final byte[] ciphertext = box.encrypt(nonce, message);
		return ciphertext;
	}

	/**
	 * @brief Decrypt message via RoomBox cipher, in Group chat.
	 * @param nonce
	 * @param room_public
	 * @param room_private
	 * @param ciphertext
	 * @return message bytes.
	 */
	public final byte[] RoomBoxOpen(byte[] nonce, byte[] room_public, byte[] room_private, byte[] ciphertext) {
		final Box box = new Box(new PublicKey(room_public), new PrivateKey(room_private));
		final byte[] message = box.decrypt(nonce, ciphertext);
		return message;
	}

	/**
	 * @brief Encrypt msg between peers via SecBox cipher
	 * @param nonce
	 * @param peer_public
	 * @param messages
	 * @return Hex encoded {msgkey, messages}
	 */
	public final Pair<String, List<String>> PeerBoxSecretBox(byte[] nonce, byte[] peer_public, List<byte[]> messages) {
		final org.abstractj.kalium.crypto.Hash hash = new org.abstractj.kalium.crypto.Hash();
		final byte[] key = hash.sha256(new Random().randomBytes());
		final SecretBox sbox = new SecretBox(key);
		final String cKey = Encoder.HEX.encode(PeerBox(nonce, peer_public, key));
		final List<String> cMessages = new ArrayList<String>();
		for (final byte[] msg : messages) {
			cMessages.add(Encoder.HEX.encode(sbox.encrypt(nonce, msg)));
		}
		return new Pair<String, List<String>>(cKey, cMessages);
	}

	/**
	 * @brief Decrypt msg between peers via SecBox cipher
	 * @param nonce
	 * @param peer_public
	 * @param msgKey
	 * @param message
	 * @return message bytes decrypted.
	 */
	public final byte[] PeerBoxSecretBoxOpen(byte[] nonce, byte[] peer_public, String msgKey, String message) {
		final byte[] key = PeerBoxOpen(nonce, peer_public, Encoder.HEX.decode(msgKey));
		final SecretBox sbox = new SecretBox(key);
		final byte[] data = sbox.decrypt(nonce, Encoder.HEX.decode(message));
		return data;
	}

	/**
	 * @brief Encrypt msg in room via SecBox cipher
	 * @param nonce
	 * @param room_public
	 * @param room_private
	 * @param messages
	 * @return Hex encoded {msgkey, messages}
	 */
	public final Pair<String, List<String>> RoomBoxSecretBox(byte[] nonce, byte[] room_public, byte[] room_private,
			List<byte[]> messages) {
		final org.abstractj.kalium.crypto.Hash hash = new org.abstractj.kalium.crypto.Hash();
		final byte[] key = hash.sha256(new Random().randomBytes());
		final SecretBox sbox = new SecretBox(key);
		final String cKey = Encoder.HEX.encode(RoomBox(nonce, room_public, room_private, key));
		final List<String> cMessages = new ArrayList<String>();
		for (final byte[] msg : messages) {
			cMessages.add(Encoder.HEX.encode(sbox.encrypt(nonce, msg)));
		}
		return new Pair<String, List<String>>(cKey, cMessages);
	}

	/**
	 * @brief Decrypt msg in room via SecBox cipher
	 * @param nonce
	 * @param room_public
	 * @param room_private
	 * @param msgKey
	 * @param message
	 * @return message bytes decrypted.
	 */
	public final byte[] RoomBoxSecretBoxOpen(byte[] nonce, byte[] room_public, byte[] room_private, String msgKey,
			String message) {
		final byte[] key = RoomBoxOpen(nonce, room_public, room_private, Encoder.HEX.decode(msgKey));
		final SecretBox sbox = new SecretBox(key);
		final byte[] data = sbox.decrypt(nonce, Encoder.HEX.decode(message));
		return data;
	}

	/**
	 * @brief Get secretkey used for box
	 * @return KeyPair object
	 */
	public KeyPair getSecretKey() {
		return mSecretKey;
	}

	/**
	 * @brief Get signingkey used for signature
	 * @return SigningKey object
	 */
	public SigningKey getSigningKey() {
		return mSigningKey;
	}
}
