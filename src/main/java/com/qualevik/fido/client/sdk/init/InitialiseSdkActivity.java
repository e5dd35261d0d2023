/*
 * Activity that runs a queue of helpers built from ResolveInfo arrays in the intent extras: one
 * for the ASM list, then one for the client list. Helpers run one at a time; when a helper's error
 * handler fires for a status not seen before, the next helper starts, and after the last one the
 * activity finishes and posts completion through InitialiseCallbackDispatcher. Missing extras, two
 * empty lists or an exception while starting finish the activity and post UNEXPECTED_ERROR
 * instead.
 */
package com.qualevik.fido.client.sdk.init;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.WindowManager;

import com.qualevik.resources.R;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.ClientHelper;
import com.qualevik.fido.client.sdk.operation.DialogHelper;
import com.qualevik.fido.client.sdk.operation.UafResponseHandler;
import com.qualevik.fido.client.sdk.uaf.UafActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitialiseSdkActivity extends UafActivity {
    
    public static final String ASM_LIST_EXTRA = "asmList";
	public static final String CLIENT_LIST_EXTRA = "clientList";

    List<UafResponseHandler> initialisers;
    /**
     * Position in initialisers of the helper now running; only the error handler advances it.
     */
    int currentIndex;

    /**
     * Statuses that have already advanced the queue, so a repeated call for the same status is
     * ignored.
     */
    Map<Integer, Boolean> reportedFailures = new HashMap<>();

    /**
     * Linear search returning the first helper whose status matches, or null when none does.
     */
    private UafResponseHandler findInitialiser(int status) {
        for (UafResponseHandler initialiser : initialisers) {
            if (initialiser.getStatus() == status) {
                return initialiser;
            }
        }
        return null;
    }

    /**
     * The throwable is only logged; the callback always receives UNEXPECTED_ERROR.
     */
    private void failInitialisation(String text, Throwable t) {
        SdkLogger.error(text);
        SdkLogger.error(SdkLogger.getStackTrace(t));
        finish();
        InitialiseCallbackDispatcher.getInstance().postError(Error.UNEXPECTED_ERROR);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean gotoError = false;
        if (getIntent().getExtras() != null) {

            Parcelable[] asmResolverInfoList = getIntent().getExtras().getParcelableArray(ASM_LIST_EXTRA);
			Parcelable[] clientResolverInfoList = getIntent().getExtras().getParcelableArray(CLIENT_LIST_EXTRA);

            initialisers = new ArrayList<>();
            currentIndex = 0;
            // An absent or empty array adds no helper, so initialisers ends up with zero, one or
            // two entries.
            if (asmResolverInfoList != null && asmResolverInfoList.length > 0) {
                ResolveInfo[] infos = new ResolveInfo[asmResolverInfoList.length];
                for (int i = 0; i < asmResolverInfoList.length; ++i) {
                    // getParcelableArray returns Parcelable[], so each element is cast into a
                    // typed array; a non-ResolveInfo element makes the cast throw.
                    infos[i] = (ResolveInfo)asmResolverInfoList[i];
                }
                initialisers.add(new DialogHelper(infos));
            }
			if (clientResolverInfoList != null && clientResolverInfoList.length > 0) {
				ResolveInfo[] infos = new ResolveInfo[clientResolverInfoList.length];
				for (int i = 0; i < clientResolverInfoList.length; ++i) {
					infos[i] = (ResolveInfo)clientResolverInfoList[i];
				}
				initialisers.add(new ClientHelper(infos));
			}
            // For example, a bundle whose two arrays are both absent gives size 0 and takes the
            // error path below.
            if (initialisers.size() == 0) {
                gotoError = true;
            }
        } else {
			gotoError = true;
		}

        // When there is nothing to run, the activity finishes and posts UNEXPECTED_ERROR to the
        // dispatcher.
        if (gotoError) {
			SdkLogger.error("No ASM / Client lists passed to InitialiseSdkActivity");
            finish();
            InitialiseCallbackDispatcher.getInstance().postError(Error.UNEXPECTED_ERROR);

        } else {
            setContentView(R.layout.activity_initialise_sdk);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            try {
            	// Only the start of the first helper runs inside this try; later helpers are
            	// started from the error handler.
            	registerExternalAuthenticators();
            } catch (Throwable t) {
            	failInitialisation("FIDO SDK failed to initalise", t);
            }
        }
    }

    @Override
    protected void onUafAppCommsComplete(int resultCode, String resultData, Error error) {
        // The result code doubles as the status that selects which helper receives the result.
        UafResponseHandler initialiser = findInitialiser(resultCode);
        initialiser.reportError(resultData, error);
    }

    protected void registerExternalAuthenticators() {
        // Each helper signals the end of its step by calling onError; a null message skips logging
        // but still advances the queue. With two helpers, the first call moves currentIndex to 1
        // and starts the second helper, and the second call moves it to 2, which equals the size,
        // so the activity finishes and posts completion.
        initialisers.get(currentIndex).process(this, new UafResponseHandler.ErrorHandler() {
            @Override
            public synchronized void onError(int status, String message, Throwable t) {
                if (!reportedFailures.containsKey(status)) {
                    reportedFailures.put(status, true);
                    if (message != null) {
                        SdkLogger.error("Failed to initialize external authenticators: " + message);
                        SdkLogger.error(SdkLogger.getStackTrace(t));
                    }
                    currentIndex++;
                    if (currentIndex < initialisers.size()) {
                        registerExternalAuthenticators();
                    } else {
                        finish();
                        InitialiseCallbackDispatcher.getInstance().postComplete();
                    }
                }
            }
        });
    }
}
