/*
 * Loads X509 certificates from the app's certs asset folder into an in-memory key store used for
 * pinning. It also keeps, as static state, the scanned certs' common names and a map from CN to
 * alias to cert. setup(context) must run before getTrustedKeyStore returns the scanned store;
 * until then each call returns a new empty store. insert builds a new store holding the existing
 * entries plus the given certs and swaps it in, and leaves the CN set and map unchanged.
 */
package com.nortato.okhttp.https;

import android.content.Context;
import android.content.res.AssetManager;

import com.nortato.base.AppSecuityConfig;
import com.nortato.utils.BOCLFLogUtil;
import com.nortato.utils.BOCLFUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *  Get <b>TrustedKeyStoreConfig</b> which contains certificate for cert pinning.<p/>
 *  The source of these certs is in cert folder in asset.
 *  And {@link #trustedKeyStore} is the expected return.
 */
public class TrustedKeyStoreConfig {
    private static final String TAG = "TrustedKeyStoreConfig";

    /*local certs' details*/
    private static Set<String> localCertCNSet;
    /**
     * Keyed by common name, each value being a one-entry map from alias to cert. A second cert
     * with the same CN replaces the first here, though both stay in the key store if their aliases
     * differ. It stays null until a scan finds at least one file.
     */
    private static HashMap<String, HashMap<String, Certificate>> localCerts = null;
    /**
     * Null until setup runs. insert replaces it with a new object rather than changing it in
     * place.
     */
    private static KeyStore trustedKeyStore = null;

    public TrustedKeyStoreConfig(){

    }

    /**
     * generate CN name set base on cert info located in the cert folder in asset
     */
    public static final Set<String> getCNFromLocalCerts(){
        // Null before setup runs. After setup falls back to the default store, it is an empty set.
        return localCertCNSet;
    }

    private final static KeyStore getDefaultKeyStore(){
        try {
            // Each call returns a new, separate store. Loading with a null stream and password
            // initialises it empty, and a KeyStore must be loaded before entries can be read or
            // added.
            KeyStore randomKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            randomKeyStore.load(null, null);
            return randomKeyStore;
        } catch (KeyStoreException e) {
            if (AppSecuityConfig.SHOW_PRINT_STACK)
                e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            if (AppSecuityConfig.SHOW_PRINT_STACK)
                e.printStackTrace();
        } catch (CertificateException e) {
            if (AppSecuityConfig.SHOW_PRINT_STACK)
                e.printStackTrace();
        } catch (IOException e) {
            if (AppSecuityConfig.SHOW_PRINT_STACK)
                e.printStackTrace();
        }

        // Reached only when creating or loading the empty store fails; callers then get null.
        BOCLFLogUtil.e(TAG, "Cannot generate default KeyStore");
        return null;
    }

    /**
     * construct KeyStore from local certificates <b>(all cert must be CA cert)</b><p/>
     * <font color="red">if cert folder is empty, a default algo random KeyStore will be return</font>
     */
    private static KeyStore getKeyStoreFromLocalCerts(Context context){
        // A null context skips scanning and falls through to the empty default store at the end.
        if(context != null) {
            try {
                BOCLFLogUtil.i("CertificateScan", "Reminder: please clear the project after adding any cert in cert folder");
                AssetManager assetManager = context.getResources().getAssets();
                // list returns bare file names such as rootca.crt, which is why certs/ is prefixed
                // when each file is opened.
                String[] certNameList = assetManager.list("certs");

                KeyStore tempKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                tempKeyStore.load(null, null);
                // An empty or missing folder returns nothing from here; control drops to the empty
                // default store at the end.
                if (certNameList != null && certNameList.length > 0) {
                    // Both collections are replaced only when files exist, so a rescan of a
                    // non-empty folder discards earlier results.
                    localCertCNSet = new HashSet<String>();
                    localCerts = new HashMap<>();
                    BOCLFLogUtil.i(TAG, "=======================start scan cert=======================");
                    InputStream is = null;
                    try {
                        for (int i = 0; i < certNameList.length; i++) {
                            // Closes the stream left open by the previous iteration before opening
                            // the next one. The finally block closes the last stream.
                            BOCLFUtils.safeClose(is);
                            is = assetManager.open("certs/" + certNameList[i]);

                            try {
                                X509Certificate certificate = null;
                                boolean X509CertFlag = true;
                                String certOwner = "";
                                try {
                                    // A file that cannot be parsed as X509 is logged and skipped
                                    // without stopping the scan. Its CN is never recorded, because
                                    // the add comes after parsing.
                                    CertificateFactory factory = CertificateFactory.getInstance("X509");
                                    certificate = (X509Certificate) factory.generateCertificate(is);
                                    String CNName = certificate.getSubjectDN().getName();
                                    certOwner = BOCLFUtils.getCommonName(CNName);
                                    localCertCNSet.add(certOwner);
                                } catch (CertificateException e) {
                                    certificate = null;
                                    BOCLFLogUtil.e(TAG, "certificate:" + certNameList[i] + " cannot parse into X509 certificate");
                                    X509CertFlag = false;
                                }

                                if (certificate != null && X509CertFlag) {
                                    TrustedCertificateEntry trustedCertificateEntry = new TrustedCertificateEntry(certificate);
                                    int dotIndex = certNameList[i].indexOf(".");
                                    // The alias is the file name up to its first dot:
                                    // rootca.v2.crt gives rootca, and a name without a dot is used
                                    // whole. So rootca.crt and rootca.pem share an alias, and the
                                    // later file overwrites the earlier entry.
                                    String certAlias = dotIndex < 0 ? certNameList[i] : certNameList[i].substring(0, dotIndex);
                                    HashMap<String, Certificate> certHolder = new HashMap<String, Certificate>();
                                    certHolder.put(certAlias, certificate);
                                    localCerts.put(certOwner, certHolder);
                                    tempKeyStore.setEntry(certAlias, trustedCertificateEntry, null);
                                    BOCLFLogUtil.i(TAG, "added CERT:[" + certNameList[i] + "] with ALIAS:[" + certAlias + "] CN:[" + certOwner + "] successfully");
                                }
                            } catch (NullPointerException e) {
                                BOCLFLogUtil.e(TAG, "certificate:" + certNameList[i] + " is null");
                            }

                        }

                    } catch (Exception e) {

                        // Any other failure ends the scan early, but the store is still returned
                        // with the certs added before it.
                        if(AppSecuityConfig.SHOW_PRINT_STACK)
                            e.printStackTrace();

                    }  finally {
                        BOCLFUtils.safeClose(is);
                    }
                    BOCLFLogUtil.i(TAG, "=======================end scan cert=======================");

                    // Returned even if every file failed to parse, in which case the store is
                    // empty.
                    return tempKeyStore;
                } else {
                    BOCLFLogUtil.e(TAG, "certNameList is null or empty");

                }
            } catch (KeyStoreException e) {
                if (AppSecuityConfig.SHOW_PRINT_STACK)
                    e.printStackTrace();
            } catch (FileNotFoundException e) {
                if (AppSecuityConfig.SHOW_PRINT_STACK)
                    e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                if (AppSecuityConfig.SHOW_PRINT_STACK)
                    e.printStackTrace();
            } catch (IOException e) {
                if (AppSecuityConfig.SHOW_PRINT_STACK)
                    e.printStackTrace();
            } catch (CertificateException e) {
                if (AppSecuityConfig.SHOW_PRINT_STACK)
                    e.printStackTrace();
            }
            BOCLFLogUtil.e(TAG,"got exception; use the default KeyStore");
        } else {
            BOCLFLogUtil.e(TAG,"Context of " + TAG + " is null; use the default KeyStore");
        }

        // Every fallback path leaves an empty, non-null CN set. localCerts is not reset here.
        localCertCNSet = new HashSet<>();
        return getDefaultKeyStore();
    }
    /**
     * Returns the shared map itself, so changes made by a caller alter the stored state. It is
     * null before any scan that found files.
     */
    public static HashMap<String, HashMap<String, Certificate>> getLocalCerts() {
        if (localCerts != null) {
            return localCerts;
        } else {
            return null;
        }
    }

    /**
     * <b>for cert pinning</b><p/>
     * try to get <b>TrustedKeyStoreConfig</b> which contains certificate for cert pinning.<p/>
     * If failed to get <b>trustedKeyStore</b> from localCertKeyStore, a default algo random <b>trustedKeyStore</b> is generated.
     */
    public final static KeyStore getTrustedKeyStore(){
        // Before setup, each call builds a new empty store rather than caching one, so no pinned
        // certs are trusted until setup runs.
        if(trustedKeyStore == null){
            return getDefaultKeyStore();
        }
        return trustedKeyStore;
    }


    /**
     * do insertion process<p/>
     * copies all certs of the current trustedKeyStore into a new KeyStore, adds the given certs
     * and sets the result as trustedKeyStore
     * @param certNameToList HashMap which contains the certs(X509) to be inserted
     */
    public final static boolean insert(Context context,Map<String, X509Certificate>certNameToList){
        // Null or empty input counts as success and leaves the current store in place.
        if(certNameToList == null || certNameToList.size() == 0){
            BOCLFLogUtil.w(TAG, "===[insert: certNameToList is empty; the original TrustedKeyStore remains unchanged]===");
            return true;
        }
        try {
            //step 1: get a keystore from the default algorithm
            KeyStore temp = KeyStore.getInstance(KeyStore.getDefaultType());
            temp.load(null, null);

            //step 2:copy all certs from old keystore (trustedKeyStore)
            Enumeration<String> aliases = trustedKeyStore.aliases();
            // Reads the field directly, so setup must have run first. Entries are copied so the
            // old store stays untouched until the swap below.
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // The cast relies on every entry holding an X509 certificate, which is all that
                // this class ever adds.
                X509Certificate cert = (X509Certificate) trustedKeyStore.getCertificate(alias);
                temp.setEntry(alias, new TrustedCertificateEntry(cert), null);
                String CNName = cert.getSubjectDN().getName();
                String certOwner = BOCLFUtils.getCommonName(CNName);
                BOCLFLogUtil.i(TAG, "insert: copying cert with ALIAS:[" + alias + "] CN:[" + certOwner + "] successfully");
            }

            //process all new certs to be inserted
            BOCLFLogUtil.i(TAG, "insert: copying cert end -------------------------------------");

            for(String certAlias:certNameToList.keySet()){
                // Entries with a null alias or a null cert are skipped. An alias already copied
                // from the old store is overwritten by the new cert.
                if(certAlias == null || certNameToList.get(certAlias) == null){
                    continue;
                }
                temp.setEntry(certAlias, new TrustedCertificateEntry(certNameToList.get(certAlias)), null);
                String certOwner = "";
                // A failure to read the CN affects only the log line, because the cert was already
                // added above.
                try {
                    String CNName = certNameToList.get(certAlias).getSubjectDN().getName();
                    certOwner = BOCLFUtils.getCommonName(CNName);
                } catch (Exception e) {
                    BOCLFLogUtil.w(TAG,"insert: cannot get cert with ALIAS:["+certAlias+"]'s CN name");
                }
                BOCLFLogUtil.i(TAG,"inserted cert with ALIAS:["+certAlias+"] CN:["+certOwner+"] successfully");
            }

            // The swap comes only after every entry is in place, so any exception above leaves the
            // old store active and returns false.
            trustedKeyStore = temp;
            // This counts the input map, including skipped null entries. For example, three
            // entries with one null cert logs 3 while the store gains 2.
            BOCLFLogUtil.i(TAG,"===[inserted "+certNameToList.size()+" certs into TrustedKeyStore successfully]===");
            BOCLFLogUtil.i(TAG,"===[They are "+trustedKeyStore.size()+" certs in total at present.]===");
            return true;
        } catch (KeyStoreException e) {
            BOCLFLogUtil.e(TAG,"insert process terminated; ; #1 got exception: "+e.getMessage());
            return false;
        } catch (NoSuchAlgorithmException e) {
            BOCLFLogUtil.e(TAG,"insert process terminated; ; #2 got exception: "+e.getMessage());
            return false;
        } catch (CertificateException e) {
            BOCLFLogUtil.e(TAG,"insert process terminated; ; #3 got exception: "+e.getMessage());
            return false;
        } catch (IOException e) {
            BOCLFLogUtil.e(TAG,"insert process terminated; ; #4 got exception: "+e.getMessage());
            return false;
        }
    }

    /**
     * Set up trustedKeyStore
     */
    public static void setup(Context context) {
        // Rescans the assets and replaces the current store, dropping any certs added through
        // insert. KeyPinStore and trust managers built earlier keep the old store.
        trustedKeyStore = getKeyStoreFromLocalCerts(context);
    }

}
