package com.cm.base.infoc.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * 加密模块单例
 */
public final class CryptoState {

    public SecureRandom random;
    public SessionKeyManager keyManager;
    public GeneralSecurityException initError;

    private CryptoState() {
        try {
            random = new SecureRandom();
            keyManager = SessionKeyManager.create();
            initError = null;
        } catch (GeneralSecurityException e) {
            // On failure keyManager stays null, so callers must check initError before using it.
            initError = e;
        }
    }

    /**
     * 由静态内部类持有的单例
     *
     * The holder class is initialized on first getInstance, and class initialization guarantees a
     * single instance.
     */
    public static final class SingletonHolder {
        private static final CryptoState INSTANCE = new CryptoState();

        public static CryptoState getInstance() {
            return INSTANCE;
        }
    }
}
