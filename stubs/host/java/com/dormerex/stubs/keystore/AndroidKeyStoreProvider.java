// Stand-in for the device keystore (host equipment): the "AndroidKeyStore" JCA provider that a
// phone supplies and Robolectric lacks. ServerPrefs' EncryptedSharedPreferences (MasterKeys and
// Tink's Android keystore client) create and look up their master key through it. Keys are real
// random AES keys kept in memory for the life of the JVM class loader; encryption itself is done
// by the JDK's own AES/GCM cipher with these keys.
package com.dormerex.stubs.keystore;

import java.security.Key;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers KeyStore "AndroidKeyStore" and KeyGenerator "AES" under the provider name
 * "AndroidKeyStore". Call {@link #install()} before the app touches ServerPrefs (the start and
 * each test do so). Installing again replaces an earlier instance, e.g. one installed from
 * another Robolectric sandbox, whose android classes are not this sandbox's.
 */
public class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The stored keys by alias, shared by the key generator and the key store. */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore." + NAME, InMemoryKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", AesKeyGeneratorSpi.class.getName());
    }

    /**
     * Adds the provider after the JDK's own ones, so that a plain KeyGenerator.getInstance("AES")
     * elsewhere still gets the JDK's generator; the keystore users name this provider.
     */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.insertProviderAt(new AndroidKeyStoreProvider(), Security.getProviders().length + 1);
    }
}
