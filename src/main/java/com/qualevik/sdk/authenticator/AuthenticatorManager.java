/*
 * Process-wide singleton that boots the SDK from a configuration Bundle. init stores the bundle,
 * the context and an optional ClassResolver, and copies three string flags into AuthFlags. It then
 * posts an NTP time refresh to the main thread and initializes CryptoManager. Only if crypto
 * initialization succeeds does it start AuthenticatorLoader. The initializing flag stays set for
 * the whole chain and is cleared on every outcome just before the InitCallback fires, so init can
 * run again after either success or failure.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qualevik.sdk.authenticator.authenticator.AuthFlags;
import com.qualevik.sdk.authenticator.support.AuthenticatorLoader;
import com.qualevik.sdk.authenticator.time.NtpTimeSource;
import com.qualevik.sdk.crypto.CryptoManager;

public class AuthenticatorManager {

    /**
     * Values under these keys are read with getString and parsed with Boolean.parseBoolean, so
     * only the text true in any letter case turns a flag on. For example, TRUE gives true, while
     * yes or 1 gives false.
     */
    public static final String SCREEN_CAPTURE_ENABLED_KEY = "com.qualevik.sdk.screencapture.enabled";
    public static final String OVERLAY_DETECTION_ENABLED_KEY = "com.qualevik.sdk.overlaydetection.enabled";
    public static final String FORCE_FINGERPRINT_API_KEY = "com.qualevik.sdk.forceFingerprintAPIUsage";

    /**
     * Created eagerly when the class loads. The private constructor keeps it the only instance.
     */
    private static AuthenticatorManager INSTANCE = new AuthenticatorManager();

    private ClassResolver classResolver;
    private Bundle bundle;
    private Context appContext;
    /**
     * Volatile, so that a value written by whichever thread runs the completion callbacks is seen
     * by later init calls.
     */
    private volatile boolean initializing = false;

    private AuthenticatorManager() {
    }

    public static AuthenticatorManager getInstance() {
        return AuthenticatorManager.INSTANCE;
    }

    public interface InitCallback {
        void onSuccess();

        void onFailure(Throwable t);
    }


    public void init(final Context context, final Bundle bundle, final InitCallback callback) {
        init(context, bundle, null, callback);
    }

    public void init(final Context context, final Bundle bundle, ClassResolver classResolver, final InitCallback callback) {
        // A call made while an earlier init is still running is ignored entirely. Its callback is
        // never invoked, and its bundle, context and resolver are not stored.
        if (!initializing) {
            initializing = true;
            this.bundle = bundle;
            appContext = context;
            applyScreenCapture(bundle);
            applyOverlayDetection(bundle);
            applyFingerprintUsage(bundle);
            // Stored even when null, which the two-argument init always passes. Any earlier
            // resolver is replaced.
            setClassResolver(classResolver);
            // The NTP refresh is posted to the main looper and not awaited, so the initialization
            // below proceeds without it.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NtpTimeSource.getInstance(context, bundle).requestRefresh(null);
                }
            });
            startInit(context, bundle, callback);
        }
    }

    public ClassResolver getClassResolver() {
        return classResolver;
    }

    public Bundle getBundle() {
        return bundle;
    }

    private void startInit(final Context context, final Bundle bundle, final InitCallback callback) {
        try {
            // The loader starts only after crypto initialization reports a null Throwable. A
            // non-null one ends the chain through onFailure.
            CryptoManager.getInstance().initialize(context, bundle, new CryptoManager.InitCallback() {
                @Override
                public void onResult(Throwable t) {
                    if (t == null) {
                        AuthenticatorLoader.getInstance().start(context, bundle, classResolver, new AuthenticatorLoader.LoadCallback() {
                            @Override
                            public void onLoaded() {
                                initializing = false;
                                callback.onSuccess();
                            }

                            @Override
                            public void onFailed(Throwable t) {
                                initializing = false;
                                callback.onFailure(t);
                            }
                        });
                    } else {
                        initializing = false;
                        callback.onFailure(t);
                    }
                }
            });
        } catch (Throwable t) {
            initializing = false;
            callback.onFailure(t);
        }
    }

    private void applyScreenCapture(Bundle bundle) {
        if (bundle != null) {
            // Screen capture defaults to false when its key is absent, while overlay detection and
            // forced fingerprint use default to true. With a null bundle, AuthFlags is left
            // untouched.
            String allow = bundle.getString(SCREEN_CAPTURE_ENABLED_KEY, "false");
            AuthFlags.getInstance().setEnabled(Boolean.parseBoolean(allow));
        }
    }

    private void setClassResolver(ClassResolver classResolver) {
        this.classResolver = classResolver;
    }

    private void applyOverlayDetection(Bundle bundle) {
        if (bundle != null) {
            String allow = bundle.getString(OVERLAY_DETECTION_ENABLED_KEY, "true");
            AuthFlags.getInstance().setReady(Boolean.parseBoolean(allow));
        }
    }

    private void applyFingerprintUsage(Bundle bundle) {
        if (bundle != null) {
            String allow = bundle.getString(FORCE_FINGERPRINT_API_KEY, "true");
            AuthFlags.getInstance().setActive(Boolean.parseBoolean(allow));
        }
    }

}
