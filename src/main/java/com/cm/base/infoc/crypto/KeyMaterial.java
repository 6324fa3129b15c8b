/*
 * Immutable pair of a session AES key and its id; the constructor stores both references as given.
 */
package com.cm.base.infoc.crypto;

import javax.crypto.SecretKey;

/**
 * A session's AES key, and its id: the key encrypted with the server's RSA public key.
 */
public final class KeyMaterial {
    public final SecretKey aesKey;
    public final byte[] keyId;

    public KeyMaterial(SecretKey aesKey, byte[] keyId) {
        this.aesKey = aesKey;
        this.keyId = keyId;
    }
}
