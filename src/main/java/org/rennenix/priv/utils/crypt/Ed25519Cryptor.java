/*
 * Wraps the app's libsodium operations through Kalium: signing with the local signing key,
 * checking server signatures against a fixed verify key, and public-key and secret-key boxing. The
 * ...SecretBox helpers encrypt a fresh random key with a public-key box to the server, a peer or a
 * room, then encrypt each message with that key under the same nonce. Their Open counterparts
 * reverse this and need that nonce and the encoded key. Server keys come from ServerCryptorKey,
 * read once at construction.
 */
package org.rennenix.priv.utils.crypt;

import android.util.Base64;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.abstractj.kalium.crypto.Box;
import org.abstractj.kalium.crypto.Hash;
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

public final class Ed25519Cryptor {
    private static final String TAG = Ed25519Cryptor.class.getSimpleName();
    // pre-shared key placeholder (32 bytes)
    public static final byte[] DEFAULT_PSK = new byte[32];
    /**
     * A fixed 24-byte value, the nonce length Box and SecretBox take.
     */
    public static final byte[] DEFAULT_NONCE = new byte[]{ (byte)0x30, (byte)0x30, (byte)0x30, (byte)0x30, (byte)0x30, (byte)0x30,
            (byte)0x30, (byte)0x30, (byte)0x30, (byte)0x30, (byte)0x30, (byte)0x31, (byte)0x34, (byte)0x32, (byte)0x38, (byte)0x39,
            (byte)0x39, (byte)0x33, (byte)0x39, (byte)0x34, (byte)0x33, (byte)0x31, (byte)0x38, (byte)0x36};
    /**
     * Seeded with the clock in milliseconds at class load and only ever incremented atomically, so
     * each genNonceByNow call in one process gets a distinct value, even across threads or within
     * one millisecond.
     */
    private static final AtomicLong NONCE = new AtomicLong(System.currentTimeMillis());
    /**
     * Zero-pads the decimal value to 24 characters and returns their bytes, matching the 24-byte
     * nonce length; e.g. 5 becomes twenty-three '0' digits then '5'. A positive long has at most
     * 19 digits, so the width is never exceeded.
     */
    private static byte[] formatNonce(long value) {
        return String.format(Locale.ROOT, "%024d", Long.valueOf(value)).getBytes();
    }

    public static byte[] genNonceByNow() {
        return formatNonce(NONCE.incrementAndGet());
    }


    private KeyPair mSecretKey;
    private SigningKey mSigningKey;

    private final ServerCryptorKey mServerCryptorKey;
    private Box mServerBox;


    /**
     * Fails with CryptorException if either key is null; reading the server keys then throws
     * IllegalStateException when no server public key is stored. The server box built here is
     * reused by ServerBox and ServerBoxOpen.
     */
    public Ed25519Cryptor(final KeyPair secretKey, final SigningKey signingKey) throws CryptorException {
        mSecretKey = secretKey;
        mSigningKey = signingKey;

        if (getSecretKey() == null || getSigningKey() == null) {
            throw new CryptorException("Could not load ed25519 keypairs.");
        }

        mServerCryptorKey = new ServerCryptorKey();
        mServerBox = new Box(new ServerCryptorKey().getPublicKey(), getSecretKey().getPrivateKey());
    }

    public final String getSignPublicHex() {
        return Encoder.HEX.encode(getSigningKey().getVerifyKey().toBytes());
    }

    public final String getBoxPublicHex() {
        return Encoder.HEX.encode(getSecretKey().getPublicKey().toBytes());
    }

    /**
     * The first 128 hex characters of the result are the signature and the rest is the data
     * re-encoded.
     */
    public final String Sign(byte[] data) {
        final byte[] sig = getSigningKey().sign(data);

        // signature with 64 bytes
        return Encoder.HEX.encode(Util.merge(sig, data));
    }

    /**
     * Takes the first 64 decoded bytes as the signature, the layout Sign produces, and checks it
     * over the platform-default bytes of data with the fixed server verify key; trailing bytes are
     * ignored.
     */
    public final boolean ServerVerify(String data, String signature) {
        // 64 bytes
        byte[] sig = Util.slice(Encoder.HEX.decode(signature), 0, 64);
        return mServerCryptorKey.getVerifyKey().verify(data.getBytes(), sig);
    }

    public final byte[] SecretBox(byte[] nonce , byte[] key, byte[] message) {
        SecretBox sbox = new SecretBox(key);
        return sbox.encrypt(nonce, message);
    }

    public final byte[] SecretBoxOpen(byte[] nonce, byte[] key, byte[] ciphertext) {
        SecretBox sbox = new SecretBox(key);
        return sbox.decrypt(nonce, ciphertext);
    }

    /**
     * The key is SHA-256 of the current account's data string, so the same account data always
     * yields the same 32-byte key.
     */
    public final byte[] AuthSecretBox(byte[] nonce , byte[] message) {
        Hash hash = new Hash();

        SipProfile acc = AccountListUtils.getCurrAccount(MainApplication.getInstance());
        String data = acc.data;

        String skey = acc.data;
        SecretBox sbox = new SecretBox(hash.sha256(skey.getBytes()));
        return sbox.encrypt(nonce, message);
    }

    /**
     * Hashes random bytes into a 32-byte one-off key, boxes it to the server and encrypts every
     * message with it; key and messages share one nonce and are Base64 without line breaks.
     * Ciphertexts keep input order, and an empty list yields just the key.
     */
    public final Pair<String, List<String>> ServerBoxSecretBox(byte[] nonce ,  List<byte[]> messages) {
        Hash hash = new Hash();
        byte[] key = hash.sha256(new Random().randomBytes());
        SecretBox sbox = new SecretBox(key);
        String cKey = Base64.encodeToString(ServerBox(nonce, key), Base64.NO_WRAP);
        List<String> cMessages = new ArrayList<>();
        for (byte[] message : messages) {
            cMessages.add(Base64.encodeToString(sbox.encrypt(nonce, message), Base64.NO_WRAP));
        }
        return new Pair<>(cKey, cMessages);
    }

    /**
     * Opens the key with the server box, then decrypts each message with it; the nonce must be the
     * one used when sending.
     */
    public final List<byte[]> ServerBoxSecretBoxOpen(byte[] nonce , String msgKey, List<String> messages) {
        byte[] key = ServerBoxOpen(nonce, Base64.decode(msgKey, Base64.NO_WRAP));
        SecretBox sbox = new SecretBox(key);
        List<byte[]> pMessages = new ArrayList<>();
        for (String message: messages) {
            pMessages.add(sbox.decrypt(nonce, Base64.decode(message, Base64.NO_WRAP)));
        }
        return pMessages;
    }

    public final byte[] ServerBoxSecretBoxOpen(byte[] nonce , String msgKey, String message) {
        byte[] key = ServerBoxOpen(nonce, Base64.decode(msgKey, Base64.NO_WRAP));
        SecretBox sbox = new SecretBox(key);
        return sbox.decrypt(nonce, Base64.decode(message, Base64.NO_WRAP));
    }


    /**
     * Sealed with the server public key and this device's private key, so the server opens it with
     * its private key and this device's public key.
     */
    public final byte[] ServerBox(byte[] nonce , byte[] message) {
        return mServerBox.encrypt(nonce, message);
    }

    public final byte[] ServerBoxOpen(byte[] nonce , byte[] ciphertext) {
        return mServerBox.decrypt(nonce, ciphertext);
    }

    /**
     * A new box is built per call from the peer's raw public key bytes and this device's private
     * key.
     */
    public final byte[] PeerBox(byte[] nonce , byte[] peer_public , byte[] message) {
        Box box = new Box(new PublicKey(peer_public), getSecretKey().getPrivateKey());
        return box.encrypt(nonce, message);
    }

    public final byte[] PeerBoxOpen(byte[] nonce , byte[] peer_public , byte[] ciphertext) {
        Box box = new Box(new PublicKey(peer_public), getSecretKey().getPrivateKey());
        return box.decrypt(nonce, ciphertext);
    }

    /**
     * Both keys come from the caller, so anyone holding the room key pair can open what is sealed
     * here; this device's keys are not involved.
     */
    public final byte[] RoomBox(byte[] nonce , byte[] room_public , byte[] room_private, byte[] message) {
        Box box = new Box(new PublicKey(room_public), new PrivateKey(room_private));
        return box.encrypt(nonce, message);
    }
    public final byte[] RoomBoxOpen(byte[] nonce , byte[] room_public, byte[] room_private,  byte[] ciphertext) {
        Box box = new Box(new PublicKey(room_public), new PrivateKey(room_private));
        return box.decrypt(nonce, ciphertext);
    }

    /**
     * Same scheme as ServerBoxSecretBox, but the key is boxed to the given peer and all outputs
     * are hex rather than Base64, so the open side must decode hex.
     */
    public final Pair<String, List<String>> PeerBoxSecretBox(byte[] nonce , byte[] peer_public, List<byte[]> messages) {
        Hash hash = new Hash();
        byte[] key = hash.sha256(new Random().randomBytes());
        SecretBox sbox = new SecretBox(key);
        String cKey = Encoder.HEX.encode(PeerBox(nonce, peer_public, key));
        List<String> cMessages = new ArrayList<>();
        for (byte[] message : messages) {
            cMessages.add(Encoder.HEX.encode(sbox.encrypt(nonce, message)));
        }
        return new Pair<>(cKey, cMessages);
    }

    public final byte[] PeerBoxSecretBoxOpen(byte[] nonce , byte[] peer_public, String msgKey, String message) {
        byte[] key = PeerBoxOpen(nonce, peer_public, Encoder.HEX.decode(msgKey));
        SecretBox sbox = new SecretBox(key);
        return sbox.decrypt(nonce, Encoder.HEX.decode(message));
    }

    public final Pair<String, List<String>> RoomBoxSecretBox(byte[] nonce , byte[] room_public , byte[] room_private, List<byte[]> messages) {
        Hash hash = new Hash();
        byte[] key = hash.sha256(new Random().randomBytes());
        SecretBox sbox = new SecretBox(key);
        String cKey = Encoder.HEX.encode(RoomBox(nonce, room_public, room_private, key));
        List<String> cMessages = new ArrayList<>();
        for (byte[] message : messages) {
            cMessages.add(Encoder.HEX.encode(sbox.encrypt(nonce, message)));
        }
        return new Pair<>(cKey, cMessages);
    }

    /**
     * Needs the same nonce and room keys used when sealing; the key is opened first, then the
     * message.
     */
    public final byte[] RoomBoxSecretBoxOpen(byte[] nonce , byte[] room_public , byte[] room_private, String msgKey, String message) {
        byte[] key = RoomBoxOpen(nonce, room_public, room_private, Encoder.HEX.decode(msgKey));
        SecretBox sbox = new SecretBox(key);
        return sbox.decrypt(nonce, Encoder.HEX.decode(message));
    }

    public KeyPair getSecretKey() {
        return mSecretKey;
    }
    public SigningKey getSigningKey() {
        return mSigningKey;
    }
}
