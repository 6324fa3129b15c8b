/*
 * Hands out AES session keys together with their RSA-OAEP encrypted form and rotates them by age
 * or use count. The constructor turns the embedded hex X.509 encoding into an RSA public key and
 * sets up a 128-bit AES generator. currentSession returns the cached KeyMaterial under a lock and,
 * when rotation is due, generates and encrypts a new key outside the lock before installing it.
 * Checked failures are rethrown unwrapped through sneakyThrow.
 */
package com.cm.base.infoc.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * encryption type and key crypto info<br/>
 *
 */
public final class SessionKeyManager {

    /**
     * Static, so it guards the rotation state of every instance together.
     */
    private static final Object LOCK = new Object();
    private KeyGenerator aesKeyGenerator;
    private PublicKey publicKey;
    /**
     * Null until the first rotation; lastRotateTime of 0 makes the first currentSession call
     * always rotate.
     */
    private KeyMaterial cachedSession;
    private long lastRotateTime;
    private int useCount;

    private SessionKeyManager() throws GeneralSecurityException {
        try {
            SecureRandom random = new SecureRandom();
            // 从十六进制字符串初始化公钥
            X509EncodedKeySpec publicKeySpec = SessionKeyManager.buildPublicKeySpec();

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            publicKey = keyFactory.generatePublic(publicKeySpec);

            aesKeyGenerator = KeyGenerator.getInstance("AES");

            // 生成128bit的AES随机密钥
            aesKeyGenerator.init(128, random);

            lastRotateTime = 0;
            useCount = 0;
        } catch (Throwable e) {
            // Rethrows the original exception type, so a GeneralSecurityException reaches
            // CryptoState's catch unchanged.
            throw sneakyThrow(e);
        }
    }

    /**
     * Constructs a new {@code SessionKeyManager} object.
     */
    static SessionKeyManager create() throws GeneralSecurityException {
        return new SessionKeyManager();
    }

    public static int getVersion() {
        return 1;
    }

    /**
     * Returns the current session key material. A new AES session key, together
     * with its RSA-encrypted form, is generated after 20 minutes or 1000 uses.
     *
     * @return the current session key
     */
    public final KeyMaterial currentSession() {
        try {
            long currentTime = System.currentTimeMillis() / 1000;
            boolean rotate;
            synchronized (LOCK) {
                // 20 * 60 is 1200 seconds: with the last rotation at t=1000, a call at 1999 reuses
                // the key and a call at 2200 rotates.
                rotate = currentTime - lastRotateTime >= 20 * 60 || useCount >= 1000;
                if (!rotate) {
                    // 没有达到上次时间，也没达到使用次数，则直接+1返回
                    useCount++;
                    return cachedSession;
                }
            }

            // 生成AES密钥
            SecretKey secretKey = aesKeyGenerator.generateKey();

            // RSA work runs outside the lock so other callers can keep reusing the cached key
            // while a new one is built.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] publicKeyData = cipher.doFinal(secretKey.getEncoded());
            KeyMaterial keyInfo = new KeyMaterial(secretKey, publicKeyData);

            synchronized (LOCK) {
                // 再次判断是否需要更新密钥
                rotate = currentTime - lastRotateTime >= 20 * 60 || useCount >= 1000;
                // 满足生成的条件
                if (rotate) {
                    // The check is repeated because another thread may have rotated meanwhile; in
                    // that case this key is dropped and the other thread's key is returned.
                    cachedSession = keyInfo;
                    // rotate
                    lastRotateTime = currentTime;
                    useCount = 0;
                }
                // After a rotation the count restarts at 1, counting this call.
                useCount++;
                return cachedSession;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * 公钥
     */
    private static final String CODE = "30819f300d06092a864886f70d010101050003818d0030818902818100b646df99e524554bcb6eb8ad331f94cd142a79546abae324cb52afe5551ad9db5ae41c2ea1fd62a23c3ef137f581274fab30475b55a68142775f8b1d80bf4548e0d10d9d866b7d0af7a52f75cafda3a22fcdafc99740915960dcec35e893f3c202b580b1e8dd2e9b43395d2bf36a1a9b51d5506be8fa56ccbed79d3558d356cf0203010001";

    private static X509EncodedKeySpec buildPublicKeySpec() {
        // Two hex characters make one byte: a pair such as "7f" gives 7 << 4 + 15 = 127.
        byte[] encodedKey = new byte[CODE.length() / 2];
        for (int i = 0; i < CODE.length(); i += 2) {
            encodedKey[i / 2] = (byte) ((Character.digit(CODE.charAt(i), 16) << 4)
                    + Character.digit(CODE.charAt(i + 1), 16));
        }

        return new X509EncodedKeySpec(encodedKey);
    }

    /**
     * 原样抛出异常（包括受检异常），不做包装
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        // The cast is erased at runtime, so even checked exceptions escape unwrapped; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) e;
    }
}
