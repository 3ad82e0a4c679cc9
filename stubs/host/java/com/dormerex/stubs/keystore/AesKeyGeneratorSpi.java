// Stand-in for the device keystore (host equipment): the AES key generator of the
// "AndroidKeyStore" provider. It takes an android.security.keystore.KeyGenParameterSpec, makes a
// random AES key of the spec's size and stores it under the spec's alias in memory.
package com.dormerex.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyGeneratorSpi extends KeyGeneratorSpi {
    private String alias;
    private int keySizeBits;
    private SecureRandom random;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        alias = spec.getKeystoreAlias();
        // -1 means unset; the device keystore then makes a 128-bit AES key.
        keySizeBits = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected void engineInit(SecureRandom random) {
        throw new InvalidParameterException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        throw new InvalidParameterException("A KeyGenParameterSpec is required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (alias == null) {
            throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
        }
        byte[] keyBytes = new byte[keySizeBits / 8];
        random.nextBytes(keyBytes);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        AndroidKeyStoreProvider.KEYS.put(alias, key);
        return key;
    }
}
