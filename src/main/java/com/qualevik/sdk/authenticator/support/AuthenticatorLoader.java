/*
 * Finds and prepares the authenticators for each factor on a background thread, then keeps them
 * for lookup by factor. start() walks the Factor sequence twice: first it builds a standard
 * authenticator per factor, either built in or named by an asset file, then an ADoS one per factor
 * from assets only. A step may wait on an asynchronous start of its authenticator, and that
 * start's completion callback runs the next step, with currentFactor as the shared cursor. Results
 * gather in pending maps that replace the loaded maps only when both passes end, and then
 * LoadCallback.onLoaded fires.
 */
package com.qualevik.sdk.authenticator.support;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.qualevik.sdk.authenticator.ExtendedAuthenticator;
import com.qualevik.sdk.authenticator.BundleListener;
import com.qualevik.sdk.authenticator.NullClassResolver;
import com.qualevik.sdk.authenticator.authenticator.FingerprintAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.OtpAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.PasscodeAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.PatternAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.SilentAuthenticator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticatorLoader {

    /**
     * Created in the static initializer, so getInstance() never returns null and all callers share
     * one loader state.
     */
    private static AuthenticatorLoader INSTANCE;

    static {
        INSTANCE = new AuthenticatorLoader();
    }

    /**
     * Read by getAuthenticator(); null from the start of a load until both passes have finished.
     */
    private Map<Authenticator.Factor, Authenticator>    loadedAuthenticators;
    /**
     * Filled during the standard pass; it becomes loadedAuthenticators at the end of the ADoS pass
     * and is then set to null.
     */
    private Map<Authenticator.Factor, Authenticator>    pendingAuthenticators;

    /**
     * ADoS counterpart read by getAdosAuthenticator(), with the same null window while loading.
     */
    private Map<Authenticator.Factor, BundleListener>   loadedAdosAuthenticators;
    /**
     * Filled during the ADoS pass and published together with pendingAuthenticators.
     */
    private Map<Authenticator.Factor, BundleListener>   pendingAdosAuthenticators;

    /**
     * The resolver given to start(), or a NullClassResolver in its place; it is handed to every
     * authenticator built or started in the pass.
     */
    private ClassResolver                               config;
    /**
     * The one cursor the chained steps share, which is why start() refuses to begin a second pass
     * while loading is true.
     */
    private Authenticator.Factor                        currentFactor;
    /**
     * Stops start() from running two passes at once. It is volatile because the loader thread
     * clears it.
     */
    private volatile boolean                            loading = false;

    private AuthenticatorLoader() {

    }

    /**
     * Returns a ready authenticator for one factor, or null when creation throws, the factor has
     * no case here, no asset is registered, or isAvailable() is false. The parameter config is the
     * metadata Bundle, while this.config is the ClassResolver field.
     */
    private Authenticator createStandardAuthenticator(Context context, Bundle config, Authenticator.Factor factor) {

        Authenticator authenticator = null;

        try {
            switch (factor) {
                // These factors come only from an asset-named class, so with no matching asset the
                // result is null.
                case FACE:
                case VOICE:
                case EYE:
                case HAND: {
                    //DYNAMIC AUTHENTICATOR
                    authenticator = loadDynamicAuthenticator(context, config, factor, Authenticator.Type.STANDARD);
                    break;
                }
                case OTP: {
                    authenticator = new OtpAuthenticator(context, this.config);
                    break;
                }
                case FINGERPRINT: {
                    // Fingerprint is the only built-in authenticator that also receives the
                    // metadata Bundle.
                    authenticator = new FingerprintAuthenticator(context, this.config, config);
                    break;
                }
                case PASSCODE: {
                    authenticator = new PasscodeAuthenticator(context, this.config);
                    break;
                }
                case PATTERN: {
                    authenticator = new PatternAuthenticator(context, this.config);
                    break;
                }
                case SILENT: {
                    authenticator = new SilentAuthenticator(context, this.config);
                    break;
                }
            }
        }
        catch (Exception e) {
            //If any exception is thrown then make sure the authenticator is set to null
            String name = factor.toString();
            // The RuntimeExceptions thrown by the dynamic loader for a wrong class also end up
            // here, so that factor is logged and skipped rather than ending the pass.
            Log.w("DAON", "Failed to create " + name + " authenticator.", e);
            authenticator = null;
        }

        if (authenticator != null) {
            // An authenticator that reports itself unavailable is dropped and never reaches the
            // maps.
            if (!authenticator.isAvailable()) {
                authenticator = null;
            }
        }

        return authenticator;
    }

    public static AuthenticatorLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the class named in the factor's asset file through its public no-argument
     * constructor. Returns null when no asset matches, and throws when the class cannot be found
     * or implements neither checked interface.
     */
    private static ExtendedAuthenticator loadDynamicAuthenticator(Context context, Bundle config, Authenticator.Factor factor, Authenticator.Type type)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {

        ExtendedAuthenticator authenticator = null;
        String className = buildDynamicClassName(context, config, factor, type);
        if (className != null) {
            Class cls = Class.forName(className);
            Object instance = cls.newInstance();
            // The nested checks give separate messages for a class that is not an Authenticator at
            // all and for one that is not an ExtendedAuthenticator.
            if (instance instanceof Authenticator) {
                if (instance instanceof ExtendedAuthenticator) {
                    authenticator = (ExtendedAuthenticator) instance;
                }
                else {
                    throw new RuntimeException("The " + factor.toString() + " authenticator does not implement the DynamicAuthenticator interface.");
                }
            }
            else {
                throw new RuntimeException("The " + factor.toString() + " authenticator does not implement the Authenticator interface.");
            }
        }

        return authenticator;
    }

    /**
     * Reads a key such as "com.qualevik.sdk.face.version", or "com.qualevik.sdk.face.ados.version" for
     * ADoS, from the metadata bundle.
     */
    private static String getVersionString(Bundle config, Authenticator.Factor factor, Authenticator.Type type) {
        String version = null;
        if (config != null) {
            StringBuilder versionKeyBuilder = new StringBuilder();
            versionKeyBuilder.append("com.qualevik.sdk.")
            .append(factorKey(factor));
            if (type == Authenticator.Type.ADOS) {
                versionKeyBuilder.append(".ados");
            }
            versionKeyBuilder.append(".version");
            // Null when the key is absent, and then the asset file name carries no version part.
            version = config.getString(versionKeyBuilder.toString(), null);
        }
        return version;
    }

    /**
     * Joins all lines with no separator, so a file holding "a.b.Face" plus a trailing newline
     * yields "a.b.Face". The finally block closes the reader and the stream even when reading
     * fails.
     */
    private static String readStream(InputStream is) throws IOException {

        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        try {

            br = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } finally {
            if (br != null) {
                br.close();
            }
            is.close();
        }

        return sb.toString();
    }

    /**
     * Runs one standard step for currentFactor. An ExtendedAuthenticator is started first, and the
     * chain resumes in its completion listener on whichever thread calls it. Any other result
     * moves to the next step at once.
     */
    private void loadStandard(final Context context, final Bundle metadata, final LoadCallback callback) {
        try {
            final Authenticator authenticator = createStandardAuthenticator(context, metadata, currentFactor);
            if (authenticator != null) {
                if (authenticator instanceof ExtendedAuthenticator) {
                    ((ExtendedAuthenticator)authenticator).start(context, metadata, config, new ExtendedAuthenticator.CompletionListener() {
                        @Override
                        public void onComplete() {
                            onStandardLoaded(authenticator, context, metadata, callback);
                        }

                        @Override
                        public void onError(Throwable t) {
                            // A failed start only drops this factor; the pass continues with the
                            // next one.
                            onStandardLoaded(null, context, metadata, callback);
                        }
                    });
                }
                else {
                    onStandardLoaded(authenticator, context, metadata, callback);
                }
            }
            else {
                onStandardLoaded(authenticator, context, metadata, callback);
            }
        }
        catch (Throwable t) {
            // Only an unexpected throwable ends the pass. Resetting loading lets start() run again.
            loading = false;
            callback.onFailed(t);
        }
    }

    /**
     * Stores a non-null result under the current factor, then advances the cursor. When next()
     * returns null, the cursor goes back to the first factor and the ADoS pass begins with the
     * same metadata and callback.
     */
    private void onStandardLoaded(Authenticator authenticator, Context context, Bundle metadata, LoadCallback callback) {

        if (authenticator != null) {
            pendingAuthenticators.put(currentFactor, authenticator);
        }

        //Get the next factor
        currentFactor = currentFactor.next();

        //There is a next factor
        if (currentFactor != null) {
            // Each step that completes synchronously nests another call, so the stack grows with
            // every such factor.
            loadStandard(context, metadata, callback);
        }
        //All factors processed
        else {
            //Start ADoS factor
            currentFactor = Authenticator.Factor.values()[0];
            loadAdos(context, metadata, callback);
        }
    }

    /**
     * ADoS counterpart of onStandardLoaded; when the last factor is processed, the whole load
     * ends.
     */
    private void onAdosLoaded(BundleListener listener, Context context, Bundle metadata, LoadCallback callback) {

        if (listener != null) {
            pendingAdosAuthenticators.put(currentFactor, listener);
        }

        //Get the next factor
        currentFactor = currentFactor.next();

        //There is a next factor
        if (currentFactor != null) {
            loadAdos(context, metadata, callback);
        }
        //All factors processed
        else {
            // Both maps are published together before onLoaded, so the callback can read them or
            // call start() again.
            loadedAdosAuthenticators = pendingAdosAuthenticators;
            loadedAuthenticators = pendingAuthenticators;
            pendingAdosAuthenticators = null;
            pendingAuthenticators = null;
            loading = false;
            callback.onLoaded();
        }
    }

    /**
     * Works like createStandardAuthenticator, except that every factor goes through the
     * asset-based loader with type ADOS. Failures are logged and give null, and unavailable
     * listeners are dropped.
     */
    private BundleListener createAdosAuthenticator(Context context, Bundle config, Authenticator.Factor factor)  {

        BundleListener authenticator = null;

        try {
            authenticator = loadAdosAuthenticator(context, config, factor);
        }
        catch (Exception e) {
            //If any exception is thrown then make sure the authenticator is set to null
            String name = factor.toString();
            Log.w("DAON", "Failed to create " + name + " ADoS authenticator.", e);
            authenticator = null;
        }

        if (authenticator != null) {
            if (!authenticator.isAvailable()) {
                authenticator = null;
            }
        }

        return authenticator;
    }

    /**
     * Builds the asset file name and reads the class name from that file. If Factor and Type print
     * as FACE and ADOS, then STANDARD FACE at version 2 gives AuthenticatorFactor__FACE_2.clz, and
     * ADOS FACE with no version gives AuthenticatorFactor__ADOS_FACE.clz.
     */
    private static String buildDynamicClassName(Context context, Bundle config, Authenticator.Factor factor, Authenticator.Type type) throws IOException {

        String className;
        String version = getVersionString(config, factor, type);
        StringBuilder filenameBuilder = new StringBuilder();
        filenameBuilder.append("AuthenticatorFactor__")
        .append((type != Authenticator.Type.STANDARD) ? type.toString() + "_" : "")
        .append(factor.toString())
        .append((version != null) ? "_" + version : "")
        .append(".clz");

        String filename = filenameBuilder.toString();

        boolean exists = false;
        // Only the asset root is listed, and the match ignores case. The listed name replaces the
        // built one, so open() uses the real spelling.
        String[] list = context.getAssets().list("");
        for (String name : list) {
            if (filename.equalsIgnoreCase(name)) {
                filename = name;
                exists = true;
                break;
            }
        }

        if (exists) {
            InputStream is = context.getAssets().open(filename);
            // Trimming removes the surrounding whitespace and line breaks of the file, leaving
            // text that can go to Class.forName.
            className = readStream(is).trim();
        }
        else {
            className = null;
            // A missing asset is not an error; the factor is simply skipped.
            Log.w("DAON", factor.toString() + " factor dynamic authenticator is not registered.");
        }

        return className;
    }

    /**
     * Runs one ADoS step. Each non-null listener is started, and the chain continues from its
     * completion listener, where an error counts as no listener.
     */
    private void loadAdos(final Context context, final Bundle metadata, final LoadCallback callback) {
        try {
            final BundleListener listener = createAdosAuthenticator(context, metadata, currentFactor);
            if (listener != null) {
                listener.start(context, metadata, config, new ExtendedAuthenticator.CompletionListener() {
                    @Override
                    public void onComplete() {
                        onAdosLoaded(listener, context, metadata, callback);
                    }

                    @Override
                    public void onError(Throwable t) {
                        onAdosLoaded(null, context, metadata, callback);
                    }
                });
            }
            else {
                onAdosLoaded(listener, context, metadata, callback);
            }
        }
        catch (Throwable t) {
            loading = false;
            callback.onFailed(t);
        }
    }

    /**
     * Uses the dynamic loader with type ADOS. The instance must also be a BundleListener. Null
     * passes through when nothing is registered.
     */
    private static BundleListener loadAdosAuthenticator(Context context, Bundle config, Authenticator.Factor factor)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {

        ExtendedAuthenticator authenticator = loadDynamicAuthenticator(context, config, factor, Authenticator.Type.ADOS);
        if (authenticator != null) {
            // An ExtendedAuthenticator that is not a BundleListener is rejected here;
            // createAdosAuthenticator logs it and skips the factor.
            if (!(authenticator instanceof BundleListener)) {
                throw new RuntimeException("The " + factor.toString() + " authenticator does not implement the AdosAuthenticator interface.");
            }
        }

        return (BundleListener)authenticator;
    }

    /**
     * Maps a factor to the word used in metadata version keys; factors without a case here, such
     * as HAND, give null.
     */
    private static String factorKey(Authenticator.Factor factor) {
        switch (factor) {
            case FACE: return "face";
            case VOICE: return "voice";
            case EYE: return "eye";
            case OTP: return "otp";
            case FINGERPRINT: return "finger";
            case PASSCODE: return "passcode";
            case PATTERN: return "pattern";
            case SILENT: return "silent";
            default: return null;
        }
    }

    /**
     * Returns null for a null factor, before any load finishes, while a reload runs, or when the
     * factor produced no usable authenticator.
     */
    public Authenticator getAuthenticator(Authenticator.Factor factor) {
        Authenticator authenticator = null;
        if (factor != null) {
            // Reading the field once into a local means a concurrent publish cannot swap the map
            // between the null check and get().
            Map<Authenticator.Factor, Authenticator> authenticators = loadedAuthenticators;
            if (authenticators != null) {
                authenticator = authenticators.get(factor);
            }
        }
        return authenticator;
    }

    /**
     * Starts a load only when none is running. A call made during a load is ignored, and its
     * callback is never invoked. The published maps are cleared at once, and the callback is later
     * invoked from the loader thread or an authenticator's completion thread, not from within this
     * call.
     */
    public void start(final Context context, final Bundle metadata, ClassResolver config, LoadCallback callback) {
        if (!loading) {
            loading = true;
            loadedAuthenticators = null;
            loadedAdosAuthenticators = null;
            pendingAuthenticators = new HashMap<>();
            pendingAdosAuthenticators = new HashMap<>();
            // Both passes start from the first enum constant and follow Factor.next() until it
            // returns null.
            currentFactor = Authenticator.Factor.values()[0];
            this.config = (config != null) ? config : new NullClassResolver();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadStandard(context, metadata, callback);
                }
            }).start();
        }
    }

    /**
     * ADoS counterpart of getAuthenticator(), with the same null cases.
     */
    public BundleListener getAdosAuthenticator(Authenticator.Factor factor) {
        BundleListener authenticator = null;
        if (factor != null) {
            Map<Authenticator.Factor, BundleListener> authenticators = loadedAdosAuthenticators;
            if (authenticators != null) {
                authenticator = authenticators.get(factor);
            }
        }
        return authenticator;
    }



    /**
     * onLoaded follows publication of both maps, and onFailed comes when a throwable escapes a
     * step. loading is already false before either is called.
     */
    public interface LoadCallback {
        void onLoaded();
        void onFailed(Throwable t);
    }
}
