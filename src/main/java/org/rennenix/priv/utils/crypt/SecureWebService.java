/*
 * Builds the request bodies for an encrypted server API and opens its encrypted replies, with all
 * crypto going through one Ed25519Cryptor held by the instance. Every builder follows the same
 * steps: it reads the hex box public key, makes a time-based nonce, serializes its arguments into
 * one JSON object, boxes those bytes with the nonce through ServerBoxSecretBox, and packs the
 * public key, the nonce string, the returned server key and the first ciphertext into a
 * ContentValues. getJsonResult runs the reverse path: it reads the server's nonce, key and message
 * fields and hands them to ServerBoxSecretBoxOpen. getInstance creates a shared instance lazily
 * under a class lock, and killInstance drops it. Each instance also keeps a server-nonce value
 * that only checkServerNonce raises.
 */
package org.rennenix.priv.utils.crypt;

import android.content.ContentValues;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.abstractj.kalium.keys.KeyPair;
import org.abstractj.kalium.keys.PublicKey;
import org.abstractj.kalium.keys.SigningKey;
import org.abstractj.kalium.keys.VerifyKey;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.account.AccountUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the encrypted 'post data' for the secured web service and decrypts
 * its responses. <br/>
 * Every request carries the box public key ("boxPublic"), a nonce ("nonce"),
 * the server key ("serverKey") and, where present, the boxed JSON parameters
 * ("param"). A response is opened with {@link #getJsonResult(String)}, which
 * returns {@code null} on error.
 */
public final class SecureWebService {
    /**
     * Log tag taken from the simple class name. checkServerNonce uses it when it rejects a nonce.
     */
    private static final String TAG = SecureWebService.class.getSimpleName();
    /**
     * Field names of the request body. The builder methods below write the same names as string
     * literals, so renaming a constant here does not change what they send.
     */
    public static final String NONCE = "nonce", BOX_PUBKEY = "boxPublic",
            SERVER_KEY = "serverKey", PARAM = "param";

    /**
     * Highest server nonce accepted so far. It starts at 0 and only checkServerNonce changes it.
     */
    private final AtomicLong mServerNonce;
    /**
     * Holds the box key pair and the signing key. Every builder and getJsonResult route their
     * encryption and decryption through this one object.
     */
    private final Ed25519Cryptor mEd25519Cryptor;
    private final ConcurrentMap<String, Pair<VerifyKey, PublicKey>> mPeerKeyMap;
    /**
     * volatile, so a thread that reads a non-null reference outside the lock also sees the fully
     * constructed instance.
     */
    private static volatile SecureWebService sSecureWebService = null;

    /**
     * Creates the shared instance lazily with double-checked locking. The unlocked check keeps the
     * common path free of synchronization, and the locked re-check stops two racing threads from
     * both constructing an instance.
     */
    public static SecureWebService getInstance() throws CryptorException {
        if (sSecureWebService == null) {
            synchronized (SecureWebService.class) {
                // Another thread may have built the instance while this one waited for the lock.
                // Returning it here keeps the first instance instead of replacing it with a
                // second.
                if (sSecureWebService != null) {
                    return sSecureWebService;
                }
                // The key pair is read from AccountUtil only on the path that actually constructs,
                // and only while holding the class lock.
                KeyPair kpair = AccountUtil.getKeyPair();
                try {
                    // Each construction is paired with a newly created SigningKey object rather
                    // than one stored elsewhere, so an instance rebuilt after killInstance does
                    // not reuse the previous instance's signing key object.
                    sSecureWebService = new SecureWebService(kpair,
                            new SigningKey());
                } catch (CryptorException e) {
                    // The CryptorException is printed and not rethrown. The static field therefore
                    // stays null, this call returns null despite the throws clause, and the next
                    // call tries to construct again.
                    e.printStackTrace();
                }
            }
        }
        return sSecureWebService;
    }

    /**
     * Clears the shared reference so the next getInstance builds a new instance, whose
     * server-nonce value starts again at 0. Instances already handed to callers keep their own
     * cryptor and nonce state and keep working.
     */
    public static void killInstance() {
        if (sSecureWebService != null) {
            sSecureWebService = null;
        }
    }

    /**
     * @param kpair
     *            the key pair used for boxing data
     * 
     * @param skey
     *            the secret key for generating the signature
     * @throws CryptorException
     */
    public SecureWebService(final KeyPair kpair, final SigningKey skey) throws CryptorException {
        // Because the value starts at 0, the first server nonce that parses to any positive long
        // passes checkServerNonce.
        mServerNonce = new AtomicLong();
        mPeerKeyMap = new ConcurrentHashMap<>();
        // The cryptor is built last. If the Ed25519Cryptor constructor throws CryptorException,
        // the exception propagates and no instance is returned.
        mEd25519Cryptor = new Ed25519Cryptor(kpair, skey);
    }

    /**
     * Returns the same cryptor object that every request builder uses, so callers share its keys
     * instead of receiving a copy.
     */
    public final Ed25519Cryptor getEd25519Cryptor() {
        return mEd25519Cryptor;
    }

    /**
     * The server nonce is accepted only if it is greater than the stored one,
     * which is then replaced by it.
     */
    private final boolean checkServerNonce(final String sNonce) {
        try {
            // Trace: with the stored value at 0, "7" passes and stores 7. After that, "7" and "3"
            // both fail and leave 7 in place, and "x" fails through NumberFormatException.
            final long serverNonce = Long.parseLong(sNonce);
            if (serverNonce > mServerNonce.get()) {
                // Storing the accepted value means that a later nonce equal to it, or lower, is
                // rejected.
                mServerNonce.set(serverNonce);
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Reached both after a parse failure and for a nonce that is not above the stored one.
        // Either way the raw string is logged and false is returned.
        Log.e(TAG, "Invalid server nonce: " + sNonce);
        return false;
    }

    /**
     * extract the data in the response ("server.nonce", "server.key" and
     * "server.msg") and decrypt the message. Returns a {@code JSONObject}; if
     * the result is null or something exceptional occurs, returns
     * {@code null}
     * 
     * @param result
     *            the response to deal with
     * @return the json object -- {@code null} if something exceptional occurs
     */
    public final JSONObject getJsonResult(final String result) {
        // Stays null when result is null or when any JSONException is thrown in the block below.
        JSONObject json = null;
        if (result != null) {
            try {
                final JSONObject rjson = new JSONObject(result);
                // getString throws JSONException when a key is missing, which ends the method with
                // null. All three fields, "server.nonce", "server.key" and "server.msg", are
                // required.
                final String sNonce = rjson.getString("server.nonce");
                final String sKey = rjson.getString("server.key");
                final String sMsg = rjson.getString("server.msg");
                Log.d("Client",
                        "receiver server nonce is " + sNonce + "  " +
                                "server key is " + sKey + "   " +
                                "server msg is " + sMsg);
                // The nonce string is turned back into bytes with the default charset, UTF-8 on
                // Android. This mirrors the builders, which send their own nonce as new
                // String(bytes). The key and message strings go in exactly as the server sent
                // them, and the opened bytes are decoded back into text.
                final String strJson = new String(
                        mEd25519Cryptor.ServerBoxSecretBoxOpen(
                                sNonce.getBytes(), sKey, sMsg));
                // The decrypted text must itself be a JSON object. Otherwise the JSONException is
                // caught below and the method returns null.
                json = new JSONObject(strJson);
                // Only the length of the decrypted text is written to the log, not its content.
                Log.d("Client", "receiver response decrypted, length " + strJson.length());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;

    }

    /**
     * Builds the 'post data' with "boxPublic", "nonce" and "serverKey" only;
     * no parameters are boxed.
     * 
     * @return the 'post data'
     */
    public ContentValues getRegisterParams() {
        // Unlike the other builders, nothing is boxed here. The message list stays empty and no
        // "param" entry is written, so the body holds exactly three entries.
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        // The nonce is sent as a string built with the default charset. ServerBoxSecretBox
        // receives the byte array itself, not this string.
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        // Only the first element of the pair is read. No message was passed in, so er.second is
        // never indexed here, unlike in every other builder.
        String toStr = er.first;

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        // Written under "nonce", the same name as the NONCE constant, and opened later in
        // getJsonResult by the reverse getBytes step.
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);

        return post_data;
    }

    /**
     * Boxes one JSON object with the key "hello". For example, number "42" gives the plaintext
     * {"hello":"42"}, which becomes the only entry of the message list.
     */
    public ContentValues test(String number) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        // The nonce is made before boxing because the same bytes both encrypt the param and travel
        // in the body as its "nonce" field.
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // A JSONException here is printed and leaves the object empty, so the request still
            // goes out with {} as its plaintext.
            sJson.put("hello", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        // Serialized with the default charset. These bytes are the only message, so their
        // ciphertext is at index 0 of er.second.
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        // The first element of the returned pair goes into the body unchanged as serverKey.
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        // param carries the ciphertext for the single boxed message, read from index 0 of
        // er.second.
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {"phone": number}. The argument is embedded as a JSON string value with no format
     * check, so an empty string still produces a complete request.
     */
    public ContentValues register_1(String number) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        // The nonce is generated per call, and before the JSON is built, because boxing needs its
        // bytes.
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // The only key in the plaintext. If put fails, the plaintext is {} and the request is
            // still built.
            sJson.put("phone", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        // Exactly one message is added, which is why the ciphertext is taken from index 0 below.
        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        // The body has four entries: public key, nonce, server key and ciphertext.
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {"sms": sms}. The steps are otherwise identical to register_1, including the
     * single-message list that makes index 0 the only ciphertext.
     */
    public ContentValues register_2(String sms) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // The argument goes in as a JSON string, whatever its content.
            sJson.put("sms", sms);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Sends an empty JSON object as the boxed param. The plaintext is the two characters {}, so
     * unlike getRegisterParams the body still carries a "param" entry.
     */
    public ContentValues getKey() {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();

        // toString of an empty JSONObject yields "{}", which getBytes turns into two bytes.
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Sends the code under the key "regnumber". submitRegisterCode2 sends its argument under
     * "regcode" instead.
     */
    public ContentValues submitRegisterCode(String code) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // A JSONException is printed, and the request then goes out with {} as its plaintext.
            sJson.put("regnumber", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {"regcode": regCode}. The steps and body layout match submitRegisterCode; only the
     * JSON key differs.
     */
    public ContentValues submitRegisterCode2(String regCode) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // This key name is also used by register(phone, registerCode) and registerVerify.
            sJson.put("regcode", regCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Nests the caller's JSONArray under "numbers". For example, an array holding "111" and "222"
     * gives the plaintext {"numbers":["111","222"]}, and an empty array gives {"numbers":[]}.
     */
    public ContentValues getIsRegParams(final JSONArray jsonArray) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // The array is stored by reference and serialized by toString a few lines below,
            // within this same call.
            sJson.put("numbers", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes an empty JSON object, so the plaintext is {} and the body has all four entries.
     */
    public ContentValues getMiXunContacts() {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();

        // Serializes the empty object to "{}" before it is boxed.
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {}. The steps are the same as getKey's, with a new nonce made for this call.
     */
    public ContentValues getCallInfo() {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {}. The body has the same four entries as every builder except getRegisterParams.
     */
    public ContentValues getSipServer() {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {"phone": phone}. The phone value is sent only inside the ciphertext, never as a plain
     * body field.
     */
    public ContentValues getPubKey(String phone) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // If put fails, the error is printed and the plaintext falls back to {}.
            sJson.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Produces the same plaintext shape as getPubKey, {"phone": phone}. For equal arguments the
     * two plaintexts are identical.
     */
    public ContentValues getVersion(String phone) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // Same key as getPubKey, getServerManagePsd and checkloginPhone.
            sJson.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Puts three string fields into one JSON object. Unlike the builders that catch JSONException,
     * this one declares throws Exception, so a failing put propagates to the caller and no body is
     * returned.
     */
    public final ContentValues getUploadFileAuth(final String request, final String extra,
                                                 final String uuid) throws Exception {
        final ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        // The dots are part of the key names, so the plaintext looks like
        // {"file.request":...,"file.extra":...,"file.uuid":...}.
        sJson.put("file.request", request);
        sJson.put("file.extra", extra);
        sJson.put("file.uuid", uuid);

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Uses the same keys and error handling as getUploadFileAuth, so for equal arguments the two
     * plaintexts are identical.
     */
    public final ContentValues getDownloadFileAuth(final String request, final String extra,
                                                   final String uuid) throws Exception {
        final ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        // A failing put propagates through throws Exception rather than being printed.
        sJson.put("file.request", request);
        sJson.put("file.extra", extra);
        sJson.put("file.uuid", uuid);

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Wraps the single id in a one-element array, so both overloads send the same "uuid" array
     * shape.
     */
    public final ContentValues delMessage(final String sessionId) throws Exception {
        return delMessage(new String[]{ sessionId });
    }

    /**
     * For example, {"a","b"} yields {"uuid":["a","b"]} and an empty array yields {"uuid":[]}. A
     * null array throws NullPointerException in the loop before any encryption happens.
     */
    public final ContentValues delMessage(final String[] sessionId) throws Exception {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        JSONArray uuidJson = new JSONArray();
        // The JSON array keeps the order of the input array, and duplicate ids stay as separate
        // entries.
        for (String u : sessionId) {
            uuidJson.put(u);
        }
        // This put is outside any try block, so a JSONException reaches the caller through the
        // throws clause.
        sJson.put("uuid", uuidJson);

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes an empty JSON object. Its throws clause matches the other message methods, though only
     * the shared boxing steps run here.
     */
    public final ContentValues listMessage() throws Exception {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();

        // The plaintext is always "{}" for this request.
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * The plaintext carries "phone" and "regcode". Both puts share one try, so if the first fails
     * the second is skipped and the plaintext is {}.
     */
    public ContentValues register(final String phone,
                                  final String registerCode) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            sJson.put("phone", phone);
            // This put runs only after the phone put has succeeded.
            sJson.put("regcode", registerCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * For equal arguments this builds the same plaintext as register(phone, registerCode): keys
     * "phone" and "regcode", with the same single-try handling.
     */
    public ContentValues registerVerify(final String phone,
                                        final String registerCode) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            sJson.put("phone", phone);
            // If this put fails, "phone" is already in the object and is sent without "regcode".
            sJson.put("regcode", registerCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {}. No argument is taken, so every call differs only in its fresh nonce and the values
     * derived from boxing.
     */
    public ContentValues getRegisterCode() {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();

        // "{}" is still boxed, so a param entry is present.
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {}, following the same steps as getRegisterCode.
     */
    public ContentValues getPeopleList() {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();

        // An empty object serializes to "{}".
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {"phone": phone}, the same plaintext shape as getPubKey and getVersion.
     */
    public ContentValues getServerManagePsd(String phone) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // A failure here is printed and leaves the plaintext at {}.
            sJson.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Puts three fields in one object, with the third argument sent under "passwd". All three puts
     * share one try, so a failure part-way keeps the earlier keys and drops the later ones.
     */
    public ContentValues submitServerManagePsd(String phone, String type, String psdKey) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            sJson.put("phone", phone);
            sJson.put("type", type);
            // Added last, so this key is present only if "phone" and "type" were both added first.
            sJson.put("passwd", psdKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Sends the argument under "ids" as one JSON string, not as an array. Whatever separator
     * format the caller used is passed through unchanged inside the ciphertext.
     */
    public ContentValues deletePeoplesForServer(String peoples) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // A String value is written as a quoted JSON string, so the plaintext is
            // {"ids":"<peoples>"}.
            sJson.put("ids", peoples);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Sends the same plaintext shape as deletePeoplesForServer and removePeopleToBlackList:
     * {"ids": peoples}, with the argument as one string.
     */
    public ContentValues addPeopleToBlackList(String peoples) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // If this put fails, the error is printed and the request goes out with {}.
            sJson.put("ids", peoples);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * The plaintext is identical to addPeopleToBlackList's for the same argument, {"ids":
     * peoples}.
     */
    public ContentValues removePeopleToBlackList(String peoples) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // The argument is sent as one JSON string and is not split into separate ids.
            sJson.put("ids", peoples);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {}, with a new nonce generated for this call.
     */
    public ContentValues getServerUpdateMsg() {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();

        // The plaintext is the constant "{}".
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {}. No argument is taken.
     */
    public ContentValues getResetPsdCode() {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();
        JSONObject sJson = new JSONObject();

        // Serializes the empty object to "{}" before boxing.
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Sends the code under "resetcode". Any Exception from put is discarded without printing,
     * unlike the earlier builders that print it, so a failure leaves {} as the plaintext with no
     * trace.
     */
    public ContentValues sendResetPsdCode(String code) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // This is the only key in the plaintext.
            sJson.put("resetcode", code);
        } catch (Exception e) {
        }
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        // param holds the ciphertext of the single JSON message.
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {}, producing a body whose encrypted param carries no fields.
     */
    public ContentValues getEmptyEntity() {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        String P = sJson.toString();
        // Two bytes, the characters {}, are boxed.
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {"phone": phone}. Exceptions from put are discarded silently, so a failure sends {}.
     */
    public ContentValues getNewServerVersion(String phone) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // Same key as getPubKey and getVersion.
            sJson.put("phone", phone);
        } catch (Exception e) {
        }
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * identityCode is sent under "verifycode" and regCode under "regnumber". That JSON key
     * "verifycode" is unrelated to the local variable verifycode, which holds this request's nonce
     * bytes.
     */
    public ContentValues managerRegister(String phone, String identityCode, String regCode) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            sJson.put("phone", phone);
            sJson.put("verifycode", identityCode);
            // The puts share one try, so this key is present only if the two earlier puts
            // succeeded.
            sJson.put("regnumber", regCode);
        } catch (Exception e) {
        }
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Sends "phone" and "regnumber", with inviteCode under "regnumber". The plaintext matches
     * registerCheckPhone's for the same arguments.
     */
    public ContentValues checkManagerPhone(String phone, String inviteCode) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            sJson.put("phone", phone);
            // Added after "phone". A silent failure on the first put skips this one too.
            sJson.put("regnumber", inviteCode);
        } catch (Exception e) {
        }
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Sends "phone" and "verifycode", with identityCode under "verifycode". Exceptions are
     * discarded, so a failed first put sends {}.
     */
    public ContentValues login(String phone, String identityCode) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            sJson.put("phone", phone);
            // The JSON key is named like the local nonce variable but carries the caller's
            // identityCode.
            sJson.put("verifycode", identityCode);
        } catch (Exception e) {
        }
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Boxes {"phone": phone} with silent exception handling, the same plaintext as
     * getNewServerVersion.
     */
    public ContentValues checkloginPhone(String phone) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // If put fails, the plaintext is {} and nothing is logged.
            sJson.put("phone", phone);
        } catch (Exception e) {
        }
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Overload with a different key set and argument order from register(phone, registerCode). The
     * first argument, inviteCode, is sent as "regnumber". The plaintext matches managerRegister's
     * when that method gets the same phone, identity code and invite code, although
     * managerRegister takes phone first.
     */
    public ContentValues register(String inviteCode, String phone, String identityCode) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            sJson.put("phone", phone);
            sJson.put("verifycode", identityCode);
            // Added last, so the invite code is missing whenever an earlier put fails.
            sJson.put("regnumber", inviteCode);
        } catch (Exception e) {
        }
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        // The four body entries follow the same layout as every other builder with a param.
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Sends "phone" and "regnumber", the same plaintext as checkManagerPhone for equal arguments.
     */
    public ContentValues registerCheckPhone(String phone, String inviteCode) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            sJson.put("phone", phone);
            // If the phone put fails, this put is skipped and {} is sent.
            sJson.put("regnumber", inviteCode);
        } catch (Exception e) {
        }
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        post_data.put("param", ss);

        return post_data;
    }

    /**
     * Sends the new name under "servername". Any exception from put is discarded, leaving {} as
     * the plaintext.
     */
    public ContentValues modifyServerName(String serverName) {
        ContentValues post_data = new ContentValues();
        String pubKeyStr = mEd25519Cryptor.getBoxPublicHex();
        // 按当前时间生成 nonce
        byte[] verifycode = Ed25519Cryptor.genNonceByNow();
        String strverify = new String(verifycode);
        // 参数
        final List<byte[]> Messages = new ArrayList<byte[]>();

        JSONObject sJson = new JSONObject();
        try {
            // The name goes in as a JSON string value, whatever its content.
            sJson.put("servername", serverName);
        } catch (Exception e) {
        }
        String P = sJson.toString();
        byte[] p = P.getBytes();

        Messages.add(p);

        // 用 nonce 加密参数
        final Pair<String, List<String>> er = mEd25519Cryptor
                .ServerBoxSecretBox(verifycode, Messages);
        String toStr = er.first;
        // 密文参数
        String ss = er.second.get(0);

        // 只发送string和加密参数给对方
        post_data.put("boxPublic", pubKeyStr);
        post_data.put("nonce", strverify);
        post_data.put("serverKey", toStr);
        // param holds the ciphertext of the single message at index 0, as in every builder that
        // boxes one message.
        post_data.put("param", ss);

        return post_data;
    }

}
