// A stand-in for Android's hardware-backed key store, the JCA provider named "AndroidKeyStore",
// which the JVM host lacks. Keys are ordinary software keys made with the host's own providers and
// kept in this process's memory: key pairs (EC, RSA) with a self-signed certificate, and AES
// secret keys, each under the alias given in its KeyGenParameterSpec. Nothing is attested and
// nothing is inside secure hardware. As on a device, an AES key that needs the user's
// authentication for every use (no positive validity duration) is made unusable
// (KeyPermanentlyInvalidatedException when a cipher is initialised with it) once a finger is
// enrolled after it was made, or none is left; the device's high-priority
// provider for ciphers with such keys is stood in for too. install() registers both; the start and
// the tests call it.
package qualevik.keystore;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    /**
     * Shared by every Store instance and held only in this process's memory, so keys vanish when
     * it ends, whereas device key store entries persist across restarts.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Software stand-in for the Android key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", PairGenerator.Ec.class.getName());
        put("KeyPairGenerator.RSA", PairGenerator.Rsa.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider once. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
            Provider ciphers = new Provider("AndroidKeyStoreBCWorkaround", "1.0", "Ciphers with user-authentication keys") {
            };
            ciphers.put("Cipher.AES", UserAuthCipher.class.getName());
            ciphers.put("Cipher.AES SupportedKeyClasses", UserAuthKey.class.getName());
            Security.insertProviderAt(ciphers, 1);
        }
    }

    private static final String SPEC_REQUIRED = "A KeyGenParameterSpec naming the alias is required";

    private static KeyGenParameterSpec keyGenSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException(SPEC_REQUIRED);
        }
        return (KeyGenParameterSpec) params;
    }

    private static void initialised(KeyGenParameterSpec spec) {
        if (spec == null) {
            throw new IllegalStateException("Not initialised");
        }
    }

    private static void putEntry(String alias, Entry entry) {
        synchronized (ENTRIES) {
            ENTRIES.put(alias, entry);
        }
    }

    private static Entry entry(String alias) {
        synchronized (ENTRIES) {
            return ENTRIES.get(alias);
        }
    }

    public static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = entry(alias);
            // Returns the software key object itself, so a private key or plain AES key here
            // exposes its encoded bytes, where a device key store key's getEncoded gives null.
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = entry(alias);
            return e == null || e.chain == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = entry(alias);
            return e == null || e.chain == null ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = entry(alias);
            return e == null ? null : e.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            putEntry(alias, new Entry(key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Encoded keys cannot be imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            putEntry(alias, new Entry(null, new Certificate[]{cert}));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entry(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (ENTRIES) {
                return ENTRIES.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = entry(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = entry(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                    if (e.getValue().chain != null && e.getValue().chain[0].equals(cert)) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        /**
         * Accepts any stream and does nothing, where the device key store's store throws
         * UnsupportedOperationException.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // Entries live in memory; there is nothing to write.
        }

        /**
         * Any stream is accepted and ignored, where the device key store rejects a non-null
         * stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Entries live in memory; loading just opens them.
        }
    }

    public abstract static class PairGenerator extends KeyPairGeneratorSpi {

        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        public static final class Ec extends PairGenerator {
            public Ec() {
                super("EC");
            }
        }

        public static final class Rsa extends PairGenerator {
            public Rsa() {
                super("RSA");
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException(SPEC_REQUIRED);
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = keyGenSpec(params);
        }

        @Override
        public KeyPair generateKeyPair() {
            initialised(spec);
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                // Only the algorithm parameters and key size of the spec are read; purposes,
                // digests, paddings and validity dates are not recorded, so the key serves any
                // operation.
                AlgorithmParameterSpec params = spec.getAlgorithmParameterSpec();
                if (params != null) {
                    generator.initialize(params);
                } else if ("EC".equals(algorithm)) {
                    // With no parameter spec an EC key is always on P-256, ignoring any key size
                    // in the spec, where the device picks the curve from the key size.
                    generator.initialize(new ECGenParameterSpec("secp256r1"));
                } else {
                    generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                }
                KeyPair pair = generator.generateKeyPair();
                // The certificate ignores the spec's subject, serial number and validity: its CN
                // is the alias, its serial the current time in milliseconds, and it runs from a
                // minute ago for about ten years.
                Certificate cert = selfSigned(pair, algorithm, spec.getKeystoreAlias());
                putEntry(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new Certificate[]{cert}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("Key pair generation failed: " + e.getMessage(), e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {

        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalArgumentException(SPEC_REQUIRED);
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = keyGenSpec(params);
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalArgumentException(SPEC_REQUIRED);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            initialised(spec);
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // Without a key size this makes a 256-bit key, where the device key store's AES
                // default is 128 bits.
                generator.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                if (spec.isUserAuthenticationRequired() && spec.getUserAuthenticationValidityDurationSeconds() <= 0
                        && spec.isInvalidatedByBiometricEnrollment()) {
                    // Made even when no finger is enrolled, where the device refuses to generate
                    // such a key; with none enrolled the snapshot is empty and every use is
                    // refused. Keys with a positive validity duration stay plain and never ask for
                    // authentication.
                    key = new UserAuthKey(key);
                }
                putEntry(spec.getKeystoreAlias(), new Entry(key, null));
                return key;
            } catch (Exception e) {
                throw new IllegalStateException("Key generation failed: " + e.getMessage(), e);
            }
        }
    }

    /** An AES key that needs the user's authentication for every use; like a key store key it does not give its bytes. */
    public static final class UserAuthKey implements SecretKey {
        private final SecretKey key;
        private final Set<Integer> fingers = enrolledFingers();

        UserAuthKey(SecretKey key) {
            this.key = key;
        }

        @Override
        public String getAlgorithm() {
            return key.getAlgorithm();
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }

        /** A finger was enrolled after the key was made, or none is left. */
        boolean invalidated() {
            Set<Integer> now = enrolledFingers();
            return now.isEmpty() || !fingers.containsAll(now);
        }
    }

    /** The ids of the fingers enrolled on this device (the application's fingerprint service). */
    private static Set<Integer> enrolledFingers() {
        Set<Integer> ids = new HashSet<>();
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            FingerprintManager manager = app.getSystemService(FingerprintManager.class);
            for (Object finger : (List<?>) FingerprintManager.class.getMethod("getEnrolledFingerprints").invoke(manager)) {
                ids.add((Integer) finger.getClass().getMethod("getBiometricId").invoke(finger));
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no fingerprint service: no finger enrolled
        }
        return ids;
    }

    /** AES with a user-authentication key: refused once the key is invalidated, else done in software. */
    public static final class UserAuthCipher extends CipherSpi {
        private String mode = "CBC";
        private String padding = "PKCS7Padding";
        private Cipher cipher;

        @Override
        protected void engineSetMode(String mode) {
            this.mode = mode;
        }

        @Override
        protected void engineSetPadding(String padding) {
            this.padding = padding;
        }

        private Cipher open(Key key) throws InvalidKeyException {
            if (((UserAuthKey) key).invalidated()) {
                throw new KeyPermanentlyInvalidatedException();
            }
            try {
                cipher = Cipher.getInstance("AES/" + mode + "/" + ("PKCS7Padding".equalsIgnoreCase(padding) ? "PKCS5Padding" : padding));
                return cipher;
            } catch (Exception e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            open(key).init(opmode, ((UserAuthKey) key).key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            // Any caller-supplied IV or parameters are passed through, where the device key store
            // by default refuses a caller IV when encrypting.
            open(key).init(opmode, ((UserAuthKey) key).key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            open(key).init(opmode, ((UserAuthKey) key).key, params, random);
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        /**
         * Update and doFinal run without any prior fingerprint authentication, where on a device a
         * per-use key only works after authenticating through a crypto object.
         */
        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            return cipher.update(input, offset, length);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException {
            return cipher.update(input, offset, length, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, length);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input, offset, length, output, outputOffset);
        }
    }

    /** A self-signed X.509 certificate carrying the new public key, as the key store gives. */
    private static Certificate selfSigned(KeyPair pair, String algorithm, String alias) throws Exception {
        boolean ec = "EC".equals(algorithm);
        AlgorithmIdentifier sigAlg = ec
                ? new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
                : new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        X500Name name = new X500Name("CN=" + alias.replace(",", " "));
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
        tbsGen.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
        tbsGen.setIssuer(name);
        tbsGen.setSubject(name);
        tbsGen.setStartDate(new Time(new Date(now - 60_000L)));
        tbsGen.setEndDate(new Time(new Date(now + 3650L * 24 * 3600 * 1000)));
        tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbsGen.setSignature(sigAlg);
        TBSCertificate tbs = tbsGen.generateTBSCertificate();
        Signature signature = Signature.getInstance(ec ? "SHA256withECDSA" : "SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbs);
        v.add(sigAlg);
        v.add(new DERBitString(signature.sign()));
        byte[] der = new DERSequence(v).getEncoded(ASN1Encoding.DER);
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
