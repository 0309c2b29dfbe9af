// Stands in for the Cypress mesh SDK's native helper (com.cypress.le.mesh.meshcore.MeshNativeHelper): OTA data crypto in Java.
package com.cypress.le.mesh.meshcore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MeshNativeHelper {
    /** AES-CTR over the first {@code length} bytes, keyed by SHA-256 of {@code key}; decrypting is the same step. */
    public static byte[] meshClientOTADataEncrypt(String key, byte[] data, int length) { return crypt(key, data, length); }

    public static byte[] meshClientOTADataDecrypt(String key, byte[] data, int length) { return crypt(key, data, length); }

    private static byte[] crypt(String key, byte[] data, int length) {
        try {
            byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(data, 0, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
