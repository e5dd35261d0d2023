/*
 * Probes a page loaded in a WebView by injecting javascript: URLs whose script reports back
 * through CheckCallback.returnValue, which only arrives if JsBridge is exposed to the page under
 * CALLBACK_OBJECT_NAME. start runs four stages in order: whether canCallAction exists, its value,
 * whether checkWebViewStatus exists, and its value. startWebViewCheck begins at the third stage.
 * The step field records which probe is pending so returnValue can route each reply, and results
 * reach the listener by posting onto the WebView. Because webView, listener and step are single
 * fields on the shared instance, only one check can be tracked at a time.
 */
package com.brilalix.com.utils;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class CheckCallForAction {
	private static CheckCallForAction instance;
	private WebView webView;
    private ActionListener listener;
	private JsBridge bridge = new JsBridge();

	public static final String TAG = "CheckCallForAction";
	/**
	 * Set before each script is injected so the reply that follows is routed to the matching
	 * handler.
	 */
	private CheckStep step;
	
	public static final String CALLBACK_OBJECT_NAME = "CheckCallback";
	public static final String CAN_CALL_ACTION_NAME = "canCallAction";
	public static final String CHECK_WEB_VIEW_STATUS_NAME = "checkWebViewStatus";
	
	private static final String CAN_CALL_ACTION = CAN_CALL_ACTION_NAME + "()";
	private static final String CHECK_WEB_VIEW_STATUS = CHECK_WEB_VIEW_STATUS_NAME + "()";
	
	public static CheckCallForAction getInstance() {
		if(instance == null) {
			synchronized(CheckCallForAction.class) {
				if(instance == null) {
					instance = new CheckCallForAction();
				}
			}
		}
		return instance;
	}

	public class JsBridge {
		@JavascriptInterface
		public void returnValue(String paramValue) {
			Logger.error(TAG, "returnValue->" + paramValue);
			if(step == CheckStep.CHECKCALLMETHOD) {
				onCanCallResult(paramValue);
			} else if(step == CheckStep.CHECKCALLSTATUS) {
				onCanCallStatusResult(paramValue);
			} else if(step == CheckStep.CHECKWEBVIEWMETHOD) {
				onWebViewMethodResult(paramValue);
			} else if(step == CheckStep.CHECKWEBVIEWSTATUS) {
				onWebViewStatusResult(paramValue);
			}
		}
	}
	
	public interface ActionListener {
		void onSuccess();
		void onFailure();

		void onCanNotCall();
	}

	private enum CheckStep {
		CHECKCALLMETHOD, CHECKCALLSTATUS, CHECKWEBVIEWMETHOD, CHECKWEBVIEWSTATUS;
	}

	private void loadJs(final String url) {
		final WebView view = webView;
		// With no WebView registered, for example after unregister, the script is dropped and the
		// chain stops without notifying anyone.
		if (view == null) {
			return;
		}
		view.post(new Runnable() {
			public void run() {
				Logger.error(TAG, "goTo load js ->" + url);
				view.loadUrl(url);
			}
		});
	}

	public void checkCallMethod() {
		step = CheckStep.CHECKCALLMETHOD;
		loadJs("javascript:" + CALLBACK_OBJECT_NAME + ".returnValue(typeof " + CAN_CALL_ACTION_NAME + "!='undefined');");
	}

	private void onCanCallResult(final String paramValue) {
		Logger.error(TAG, "goTo " + paramValue);
		// The step advances before the branch; a reply that is neither "true" nor "false" leaves
		// the chain waiting with no listener callback.
		step = CheckStep.CHECKCALLSTATUS;
		if("true".equals(paramValue)) {
			loadJs("javascript:" + CALLBACK_OBJECT_NAME + ".returnValue(" + CAN_CALL_ACTION + ");");
		} else if("false".equals(paramValue)) {
			notifyFailure();
		}
	}

	private void onCanCallStatusResult(String paramValue) {
		Logger.error(TAG, "goTo " + paramValue);
		// Only "true" continues to the checkWebViewStatus stages; any other reply, null included,
		// reports onCanNotCall.
		if("true".equals(paramValue)) {
			checkWebViewMethodExists ();
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) listener.onCanNotCall();
				}
			});
		}
	}

	public void startWebViewCheck(WebView webView, ActionListener listener) {
		this.webView = webView;
		this.listener = listener;
		checkWebViewMethodExists();
	}

	/*starts the check chain with whether canCallAction() exists in the page*/
	public void start(WebView webView, ActionListener listener) {
		this.webView = webView;
		this.listener = listener;
		checkCallMethod();
	}

	/** Stops the check of this web view from reporting to its listener. */
	public void unregister(WebView webView, ActionListener listener) {
		// Clears state only when both arguments match the current registration, so a caller
		// holding an older pair cannot cancel a newer check.
		if (this.webView == webView && this.listener == listener) {
			this.listener = null;
			this.webView = null;
		}
	}

	private boolean post(Runnable task) {
		WebView view = webView;
		// Returns false when no view is registered or the post is refused; the notify methods
		// ignore this result.
		return view != null && view.post(task);
	}

	public JsBridge getBridge() {
		return bridge;
	}

	public void setBridge(JsBridge bridge) {
		this.bridge = bridge;
	}

	private void checkWebViewMethodExists () {
		step = CheckStep.CHECKWEBVIEWMETHOD;
		loadJs("javascript:" + CALLBACK_OBJECT_NAME + ".returnValue(typeof " + CHECK_WEB_VIEW_STATUS_NAME + "!='undefined');");
	}

	private void onWebViewMethodResult (String paramValue) {
		Logger.error(TAG, "goTo " + paramValue);
		// The step moves on before branching, so the next reply goes to onWebViewStatusResult.
		step = CheckStep.CHECKWEBVIEWSTATUS;
		if("true".equals(paramValue)) {
			loadJs("javascript:" + CALLBACK_OBJECT_NAME + ".returnValue(" + CHECK_WEB_VIEW_STATUS + ");");
		} else {
			notifyFailure();
		}
	}

	private void notifySuccess () {
		post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onSuccess();
			}
		});
	}

	private void onWebViewStatusResult (String paramValue) {
		Logger.error(TAG, "goTo " + paramValue);
		// Success needs exactly three comma-separated fields: "a,b,c" passes and "a,b" fails.
		// Because String.split drops trailing empty strings, "a,b," also yields two fields and
		// fails.
		if(paramValue != null && paramValue.split(",").length == 3) {
			//Is supported
			notifySuccess();
		} else {
			notifyFailure();
		}
	}

	private void notifyFailure () {
		post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the runnable runs, so an unregister made after posting
				// still suppresses the callback.
				if (listener != null) listener.onFailure();
			}
		});
	}
}
