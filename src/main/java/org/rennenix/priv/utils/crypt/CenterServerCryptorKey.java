package org.rennenix.priv.utils.crypt;

import org.abstractj.kalium.encoders.Encoder;
import org.abstractj.kalium.keys.PublicKey;
import org.abstractj.kalium.keys.VerifyKey;

/**
 * 服务公钥秘钥
 * 
 */
public class CenterServerCryptorKey{
	/**
	 * Server keys as hex text, 64 characters each, so 32 bytes each. The public key can be set
	 * through the system property priv.center.public_key.
	 */
	private final static String PUBLIC_KEY = System.getProperty("priv.center.public_key", "787ce5f3ac5fdca6e47aee11f17e10c1407e5b3700cf3358114f2b0d8dbeba07");
	
	private final static String VERIFY_KEY = "dce48481808df3b6a37d14c83c4d326519edae3086d92f1d48cafbe1852a45ee";
	
	/** 服务器签名钥匙 */
	private final VerifyKey mVerifyKey;

	/** 服务器Box公钥 */
	private final PublicKey mPublicKey;

	public CenterServerCryptorKey() {
		// The verify key names its hex encoder explicitly. The public key uses the single-string
		// constructor.
		mVerifyKey = new VerifyKey(VERIFY_KEY, Encoder.HEX);
		mPublicKey = new PublicKey(PUBLIC_KEY);
	}

	public VerifyKey getVerifyKey() {
		return this.mVerifyKey;
	}

	public PublicKey getPublicKey() {
		return this.mPublicKey;
	}

}
