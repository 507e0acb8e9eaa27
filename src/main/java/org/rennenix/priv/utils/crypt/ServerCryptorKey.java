/*
 * Holds the server's two keys: a fixed Ed25519 verify key parsed from hex, and a box public key
 * read from app preferences on each construction. Construction fails with IllegalStateException
 * when no public key is stored, so callers never get an instance without one.
 */
package org.rennenix.priv.utils.crypt;

import org.abstractj.kalium.encoders.Encoder;
import org.abstractj.kalium.keys.PublicKey;
import org.abstractj.kalium.keys.VerifyKey;
import org.rennenix.priv.MainApplication;
import org.rennenix.priv.utils.Log;
import org.rennenix.priv.utils.PrivSPUtils;

public class ServerCryptorKey {
    private static final String TAG = ServerCryptorKey.class.getSimpleName();
    private static final String VERIFY_KEY = "dce48481808df3b6a37d14c83c4d326519edae3086d92f1d48cafbe1852a45ee";
    private final VerifyKey mVerifyKey;
    private final PublicKey mPublicKey;
    String PUBLIC_KEY;

    public ServerCryptorKey() {
        mVerifyKey = new VerifyKey(VERIFY_KEY, Encoder.HEX);

        PUBLIC_KEY = PrivSPUtils.getInstance(MainApplication.getInstance()).getSecretServerPublicKey();
        Log.v(TAG, "2. PUBLIC_KEY=" + PUBLIC_KEY);
        // An empty stored value cannot form a key, so the failure is logged, printed and rethrown
        // unchecked.
        if(PUBLIC_KEY.isEmpty()){// no server public key stored yet
            Log.e(TAG,"ServerCryptorKey is null");
            try {
                throw new Exception("ServerCryptorKey is null");
            } catch (Exception e) {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }

        mPublicKey = new PublicKey(PUBLIC_KEY);
    }

    public VerifyKey getVerifyKey() {
        return mVerifyKey;
    }


    public PublicKey getPublicKey() {
        return mPublicKey;
    }
}
