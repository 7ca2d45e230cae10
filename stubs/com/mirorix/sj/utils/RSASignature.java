// Stand-in for the host SDK's com.mirorix.sj.utils.RSASignature (the host SDK is not served): signs
// a string with SHA1withRSA using the host's PKCS#8 private key (Base64), answering the signature
// in Base64, or null when the key or charset is unusable.
package com.mirorix.sj.utils;

import com.mirorix.sj.log.Log;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class RSASignature {

    public static final String SIGN_ALGORITHMS = "SHA1WithRSA";

    public static String sign(String content, String privateKey, String charset) {
        try {
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initSign(key);
            signature.update(content.getBytes(charset));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            Log.e("RSASignature", "sign failed: " + e);
            return null;
        }
    }
}
