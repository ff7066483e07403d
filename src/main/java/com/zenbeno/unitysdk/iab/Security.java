/*
 * Verifies purchase signatures. verifyPurchase rejects empty inputs, generatePublicKey decodes the
 * base64 key into an RSA PublicKey, and verify checks the base64 signature over the UTF-8 bytes of
 * the signed data. A bad key reaches the caller as an IOException, while a bad signature or bad
 * data only logs and yields false.
 */
package com.zenbeno.unitysdk.iab;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's data was signed by the key the game passes (the app's base64 X.509 RSA
 * public key from the Play Console).
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the key; an
     * unreadable key throws IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w("ZenbeNoSDKPlugin", "Purchase verification failed: missing data.");
            return false;
        }
        return verify(generatePublicKey(base64PublicKey), signedData, signature);
    }

    /**
     * A base64 decoding failure raises IllegalArgumentException, which is grouped with a malformed
     * key spec into IOException; a missing RSA provider is a platform failure and becomes
     * unchecked.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The signed text is hashed as its UTF-8 bytes; the UnsupportedEncodingException this
            // could throw is an IOException and so ends in the logging catch.
            verifier.update(signedData.getBytes("UTF-8"));
            if (!verifier.verify(signatureBytes)) {
                Log.w("ZenbeNoSDKPlugin", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (IllegalArgumentException | InvalidKeyException | SignatureException | IOException e) {
            Log.w("ZenbeNoSDKPlugin", "Signature verification failed: " + e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return false;
    }
}
