package com.qualevik.sdk.authenticator.capture;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.authenticator.AuthFlags;
import com.qualevik.sdk.authenticator.authenticator.BaseAuthenticator;
import com.qualevik.sdk.authenticator.support.AuthBroadcastManager;
import com.qualevik.sdk.authenticator.support.AuthStatusReceiver;
import com.qualevik.sdk.authenticator.support.BusyDialogManager;

import java.util.ArrayList;
import java.util.Iterator;

public class CaptureActivity extends AppCompatActivity implements CaptureFragment.CaptureCallback {

    public interface TouchEventListener {
        /**
         * Notify a TouchEventListener that a touch event has occurred.
         *
         * @param event The touch event motion event
         */
        public boolean onTouchEvent(MotionEvent event);
    }
	
	private CaptureFragment captureFragment = null;
	private String authenticatorId = null;
	private String handlerId = null;
	/**
	 * Listeners see every touch before normal dispatch, and their return values are ignored.
	 */
	private ArrayList<TouchEventListener> touchListeners = new ArrayList<TouchEventListener>();

	private AuthStatusReceiver eventReceiver;
	
	/**
	 * Used to register/unregister a TouchEventListener
	 */
	public void registerMyOnTouchListener(TouchEventListener touchListener) {
		touchListeners.add(touchListener);
	}
	public void unregisterMyOnTouchListener(TouchEventListener touchListener) {
		touchListeners.remove(touchListener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean retv = false;
		// Iterates the live list, so registering or unregistering from inside onTouchEvent throws
		// ConcurrentModificationException.
		for(Iterator i = touchListeners.iterator(); i.hasNext();) {
			TouchEventListener listener = (TouchEventListener) i.next();   
			if(listener != null) {
				listener.onTouchEvent(ev);
			}
		}
		
		// Continue standard processing method (ie, dispatchTouchEvent)...
		retv = super.dispatchTouchEvent(ev);
		
		return retv;
	}	
	
	protected String getAuthenticatorID() {
		return authenticatorId;
	}
	
	protected CaptureFragment getFragment() {
		return captureFragment;
	}
	
	protected String getHandlerID() {
		return handlerId;
	}

	@Override
	public void onBackPressed() {
		// Back is not passed to super, so the activity does not finish here. It finishes only in
		// onCaptureComplete or onCaptureFailed.
		if (captureFragment != null) {
			captureFragment.abort();
		}
	}
	
	@Override
	public void onCaptureComplete(Bundle data) {

		// clear fragment refernece
		captureFragment = null;
		finish();
	}

	@Override
	public void onCaptureFailed(Bundle data, int errorCode, String errorMessage) {
		// clear fragment refernece
		captureFragment = null;
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Prevent screen capturing by setting the secure flag unless the flag is enabled
		if (!AuthFlags.getInstance().isEnabled()) {
		   // FLAG_SECURE is applied only when AuthFlags is not enabled.
		   getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		// the capture layout holds the fragment container
		setContentView(R.layout.activity_capture);

		// Fullscreen flag
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// retrieve the request
		Bundle args = getIntent().getExtras();
		// extract our required arguments
		authenticatorId = args.getString("extra.id");
		// The intent must carry extras. These reads run before the try, so null extras are not
		// caught.
		handlerId = args.getString("extra.handler.id");
		Class type = (Class) args.getSerializable("extra.fragment");
		try {
			// construct the fragment
			captureFragment = onCreateFragment(type);
			// A null fragment type yields no fragment, and a NotSupportedFragment is shown in its
			// place.
			if (captureFragment != null) {
				// pass all args in request into Fragment
				captureFragment.setArguments(args);
				// Add this Fragment to our rooting view.
				replaceFragment(captureFragment);
				// create the event receiver
				eventReceiver = onCreateEventReceiver();
			}
			else {
				// if we don't have the requested Fragment, put in a replacement
				replaceFragment(new NotSupportedFragment());
			}
			
			// watch for any outside events
			AuthBroadcastManager.getInstance(this).register(eventReceiver);
			Log.i("DAON", "Daon Authenticator " + "");
		} 
		catch (Exception e) {
			// A fragment that cannot be made or shown is reported to the caller, and the activity
			// closes.
			e.printStackTrace();
			BaseAuthenticator.sendErrorMessage(getHandlerID(), 2007, e.getLocalizedMessage(), 0L);
			finish();
		}
	}

	protected AuthStatusReceiver onCreateEventReceiver() {
		return new AuthStatusReceiver() {
			@Override
			public void onAuthStatus(String status, Bundle data) {
				// The UI was cancelled from outside: stop capturing, report it and close.
				if (status.equals("CancelAuthUI")) {
					captureFragment.setCapturing(true);
					setBusy(false);
					BaseAuthenticator.sendErrorMessage(getHandlerID(), 5, null, 0L);
					finish();
				}

			}
		};
	}

	protected CaptureFragment onCreateFragment(Class type) throws IllegalAccessException, InstantiationException {
		CaptureFragment result = null;
		if (type != null) {
			// The class needs an accessible no-argument constructor; otherwise newInstance throws.
			result = (CaptureFragment) type.newInstance();
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy(){
		// Matches the register call in onCreate.
		AuthBroadcastManager.getInstance(this).unregister(eventReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Item id 0 is consumed without further handling.
		if (id == 0) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Convenience method used to add a Fragment 
	 */
	public void replaceFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment, fragment);
		ft.commit();
	}

	protected void setBusy(boolean isBusy) {
		if (isBusy) {
			// A null message is passed for the busy dialog.
			BusyDialogManager.showWithMessage(this, null);
		}
		else {
			BusyDialogManager.dismiss(this);
		}
	}


}
