/*
 * Supplies a ViewPager with one capture fragment per factor, or with a single page for a chosen
 * factor when single mode is on. Each page asks AuthenticatorRegistry for an available
 * authenticator and requests its capture fragment. The fragment is built for a user id, or for
 * KeyEntry keys when the adapter was built in verify mode. A missing authenticator or a failed
 * creation yields a NotSupportedFragment flagged as managed.
 */
package com.qualevik.sdk.authenticator;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.qualevik.sdk.authenticator.Authenticator.AuthenticatorListener;
import com.qualevik.sdk.authenticator.Authenticator.Factor;
import com.qualevik.sdk.authenticator.Authenticator.KeyEntry;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.capture.NotSupportedFragment;

public class FactorPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

	private boolean singleMode = false;
	private int selectedIndex;
	private Factor[] factors;
	private String userId;
	private Bundle bundle;
	private AuthenticatorListener listener;
	private KeyEntry[] keys;
	private boolean verifyMode = false;

	public FactorPagerAdapter(androidx.fragment.app.FragmentManager fm, Factor[] factors, Bundle bundle, String userId, AuthenticatorListener listener) {
		super(fm);
		this.factors = factors;
		this.bundle = bundle;
		this.userId = userId;
		this.listener = listener;
	}
	
	public FactorPagerAdapter(androidx.fragment.app.FragmentManager fm, Factor[] factors, Bundle bundle, KeyEntry[] keys, AuthenticatorListener listener) {
		// The String cast selects the user-id constructor, because a bare null would match both
		// overloads.
		this(fm, factors, bundle, (String)null, listener);
		this.keys = keys;
		verifyMode = true;
	}
	
	private CaptureFragment createManagedFragment() {
		Bundle args = new Bundle();
		args.putBoolean("extra.managed", true);
		CaptureFragment fragment = new NotSupportedFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Fragment getItem(int position) {
		// In single mode the position is ignored and the selected factor is shown on the only
		// page.
		Factor factor = singleMode ? factors[selectedIndex] : factors[position];
		
		CaptureFragment fragment = createFragment(factor);
		
		if (fragment != null) {
			return fragment;
		} else {
			return createManagedFragment();
		}
		
	}
	
	private CaptureFragment createFragment(Factor factor) {
		CaptureFragment fragment = null;

		Authenticator authenticator = AuthenticatorRegistry.getAuthenticator(factor);
		
		if (authenticator != null) {
			try {
				// verifyMode is fixed by which constructor was used, not by whether userId or keys
				// happens to be set.
				if (verifyMode) {
					fragment = authenticator.getCaptureFragment(keys, bundle, listener);
				} else {
					fragment = authenticator.getCaptureFragment(userId, bundle, listener);
				}
			} catch (Exception e) {
				Log.d("ACME", "Exception: " + e.getMessage());
			}
		}
		
		return fragment;
	}

	public void setSingleMode(boolean singleMode, int selectedIndex) {
		this.singleMode = singleMode;
		this.selectedIndex = selectedIndex;
		// Together with POSITION_NONE and the changed item id, this makes the pager drop its
		// current pages and build new ones.
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (singleMode) {
			return 1;
		} else if (factors != null) {
			return factors.length;
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		// In single mode the item is identified by the selected factor, not its page.
		return singleMode ? selectedIndex : position;
	}

	@Override
	public int getItemPosition(Object object) {
		// Every existing page is reported as gone on each data change, which forces getItem to run
		// again.
		return POSITION_NONE;
	}

}
