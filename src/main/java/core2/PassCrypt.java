/*
 * Encrypts and decrypts text with AES under one fixed key held in the class, and carries the
 * ciphertext as Base64 so it can be stored as text; decrypt(encrypt(s)) gives back s. With ECB
 * there is no IV, so the same input always yields the same output, which lets tests compare
 * ciphertexts directly.
 */
package core2;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PassCrypt {

    private static final byte[] key = "NexoProxyServer2".getBytes();

    public static String encrypt(String pass) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(pass.getBytes("UTF-8")));
    }

    public static String decrypt(String pass) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // A different key, or input that is not valid Base64 or not a whole padded block, makes
        // this throw.
        return new String(cipher.doFinal(Base64.getDecoder().decode(pass)), "UTF-8");
    }
}
