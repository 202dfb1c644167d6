// Stand-in for the device's hardware-backed "AndroidKeyStore" (the platform's JCA provider).
// This is the host's part, not the app's: the start-up code and the tests call
// AndroidKeyStoreProvider.install() before the app runs; the app never installs it. Robolectric
// has no "AndroidKeyStore", so without it KeyStore.getInstance("AndroidKeyStore") fails.
//
// It registers only what the app's KeyStoreUtil uses for secret keys:
//   KeyStore "AndroidKeyStore"  - entries live in memory, in a static map (per class loader)
//   KeyGenerator "AES"          - init with a KeyGenParameterSpec, generateKey stores a fresh
//                                 random AES key under the spec's alias
// No Cipher is registered: Cipher.getInstance("AES/GCM/NoPadding") comes from the JDK's own
// provider, which accepts the plain SecretKeySpec keys kept here. Key purposes, block modes and
// the other KeyGenParameterSpec restrictions are not enforced; keys are not hardware-protected
// and vanish with the JVM. No KeyPairGenerator is registered (EC key pairs are not supported).
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String NAME = "AndroidKeyStore";

    /** One stored key: the secret key and when it was made. */
    private static final class Stored {
        final SecretKey key;
        final Date created = new Date();

        Stored(SecretKey key) {
            this.key = key;
        }
    }

    /** The in-memory key store, shared by the KeyStore and KeyGenerator services. */
    private static final Map<String, Stored> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device's AndroidKeyStore (host only)");
        putService(new Svc(this, "KeyStore", NAME, Spi.class.getName()));
        putService(new Svc(this, "KeyGenerator", "AES", AesKeyGenerator.class.getName()));
    }

    /**
     * Adds the provider to java.security.Security unless this class's provider is already there.
     * A provider of the same class name left by another class loader (an earlier Robolectric
     * sandbox) is replaced, since its classes cannot see this loader's android.* classes; any
     * other provider already named "AndroidKeyStore" is left alone.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof AndroidKeyStoreProvider) {
            return;
        }
        if (present != null) {
            if (!present.getClass().getName().equals(AndroidKeyStoreProvider.class.getName())) {
                return;
            }
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Creates the SPIs directly (no reflective lookup through a class loader). */
    private static final class Svc extends Provider.Service {
        Svc(Provider provider, String type, String algorithm, String className) {
            super(provider, type, algorithm, className, null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "KeyStore":
                    return new Spi();
                case "KeyGenerator":
                    return new AesKeyGenerator();
                default:
                    throw new NoSuchAlgorithmException(getType() + "." + getAlgorithm());
            }
        }
    }

    /** KeyStore "AndroidKeyStore": secret-key entries only, loaded with no stream or password. */
    public static final class Spi extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("AndroidKeyStore takes no InputStream");
            }
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            if (param != null) {
                throw new IllegalArgumentException("AndroidKeyStore takes no LoadStoreParameter");
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        /** The device's store hands out entries without a protection parameter; so does this. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
                throws UnrecoverableEntryException {
            Stored s = ENTRIES.get(alias);
            return s == null ? null : new KeyStore.SecretKeyEntry(s.key);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Stored s = ENTRIES.get(alias);
            return s == null ? null : s.key;
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Stored s = ENTRIES.get(alias);
            return s == null ? null : new Date(s.created.getTime());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made with the AndroidKeyStore KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made with the AndroidKeyStore KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificate entries");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }
    }

    /** KeyGenerator "AES": needs a KeyGenParameterSpec; stores the new key under its alias. */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException(
                        "AndroidKeyStore AES needs a KeyGenParameterSpec, got " + params);
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            int size = spec.getKeySize() == -1 ? 256 : spec.getKeySize();
            if (size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("unsupported AES key size: " + size);
            }
            this.alias = spec.getKeystoreAlias();
            this.keySize = size;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore AES needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore AES needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
            }
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            ENTRIES.put(alias, new Stored(key));
            return key;
        }
    }
}
