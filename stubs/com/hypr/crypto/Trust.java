// A stand-in for the external trusted-execution crypto library's entry point (com.hypr.crypto).
// There is no trusted environment on this host: the "installed" service keeps data and key pairs
// in this process's memory, made and used with the platform's own JCA providers.
package com.hypr.crypto;

import android.content.Context;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

public class Trust {

    private static final Map<String, byte[]> DATA = new HashMap<>();
    private static final Map<String, KeyPair> KEYS = new HashMap<>();

    /** Installs the service and reports it to the listener. */
    public static void install(Context context, InstallListener listener) {
        if (context == null) {
            listener.a("No context to install into", null);
            return;
        }
        listener.a(new Commands());
    }

    private static class Commands implements TrustCommandInterface {

        @Override
        public void store(String name, byte[] data) {
            synchronized (DATA) {
                DATA.put(name, data.clone());
            }
        }

        @Override
        public byte[] retrieve(String name) {
            synchronized (DATA) {
                byte[] data = DATA.get(name);
                return data == null ? null : data.clone();
            }
        }

        @Override
        public boolean delete(String name) {
            boolean removed;
            synchronized (DATA) {
                removed = DATA.remove(name) != null;
            }
            synchronized (KEYS) {
                removed |= KEYS.remove(name) != null;
            }
            return removed;
        }

        @Override
        public boolean exists(String name) {
            synchronized (DATA) {
                if (DATA.containsKey(name)) {
                    return true;
                }
            }
            synchronized (KEYS) {
                return KEYS.containsKey(name);
            }
        }

        @Override
        public void generateKeyPair(ParamSpec spec) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(spec.algorithm());
                generator.initialize(spec.keySpec());
                KeyPair pair = generator.generateKeyPair();
                synchronized (KEYS) {
                    KEYS.put(spec.getTag(), pair);
                }
            } catch (TrustedCommandException e) {
                throw e;
            } catch (Exception e) {
                throw new TrustedCommandException("Key generation failed: " + e.getMessage(), e);
            }
        }

        private KeyPair pair(ParamSpec spec) {
            synchronized (KEYS) {
                KeyPair pair = KEYS.get(spec.getTag());
                if (pair == null) {
                    throw new TrustedCommandException("Key not found: " + spec.getTag());
                }
                return pair;
            }
        }

        @Override
        public PublicKey getPublicKey(ParamSpec spec) throws TrustedCommandException {
            return pair(spec).getPublic();
        }

        @Override
        public byte[] sign(ParamSpec spec, byte[] data) {
            try {
                Signature signature = Signature.getInstance(spec.signatureAlgorithm());
                signature.initSign(pair(spec).getPrivate());
                signature.update(data);
                return signature.sign();
            } catch (TrustedCommandException e) {
                throw e;
            } catch (Exception e) {
                throw new TrustedCommandException("Signing failed: " + e.getMessage(), e);
            }
        }
    }
}
