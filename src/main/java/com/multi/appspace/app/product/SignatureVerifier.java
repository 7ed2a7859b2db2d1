/*
 * Checks an RSA signature over SHA-256 of a payload against a Base64 X.509 public key. It returns
 * false rather than throwing for empty input, a bad key, a key under 2048 bits, or a mismatch.
 */
package com.multi.appspace.app.product;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/** Verifies SHA256withRSA signatures against a Base64 X.509 RSA public key of at least 2048 bits. */
final class SignatureVerifier {
    private static final int MIN_RSA_KEY_BITS = 2048;

    private SignatureVerifier() {}

    static boolean verify(byte[] canonicalPayload, byte[] signatureBytes, String publicKey) {
        if (canonicalPayload == null || canonicalPayload.length == 0
                || signatureBytes == null || signatureBytes.length == 0
                || publicKey == null || publicKey.trim().isEmpty()) {
            return false;
        }
        byte[] encodedKey = null;
        try {
            // Trimming lets a trailing newline or padding spaces pass, but the basic decoder still
            // rejects line breaks inside the key.
            encodedKey = Base64.getDecoder().decode(publicKey.trim());
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
            // A 1024-bit key gives false here even if the signature itself would verify.
            if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() < MIN_RSA_KEY_BITS) {
                return false;
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(canonicalPayload);
            return signature.verify(signatureBytes);
        } catch (Throwable ignored) {
            return false;
        } finally {
            // The decoded key bytes are zeroed on every exit, including the early size rejection
            // and exceptions.
            if (encodedKey != null) Arrays.fill(encodedKey, (byte) 0);
        }
    }
}
