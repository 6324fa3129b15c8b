/*
 * encrypt turns the string's UTF-8 bytes into AES ciphertext and then into Base64 without line
 * breaks, and decrypt reverses both steps. Each call builds a new Cipher through cipher and
 * catches every exception, returning null. A key whose UTF-8 bytes are not a valid AES key length
 * therefore also gives null.
 */
package swin.com.iapp.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) of a UTF-8 string under a 16-byte key, in Base64. decrypt gives null
 * for input that is not such a text.
 */
public class CryptoUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encrypt(String key, String data) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String key, String data) {
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(in), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key string's UTF-8 bytes are used directly as the AES key, so their count decides
        // the key size; 16 bytes gives AES-128.
        cipher.init(mode, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
        return cipher;
    }
}
