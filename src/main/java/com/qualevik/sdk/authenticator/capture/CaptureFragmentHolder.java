/*
 * Base for PasscodeInput implementations that keep a reference to the CaptureFragment they act on,
 * which setFragment can replace later.
 */
package com.qualevik.sdk.authenticator.capture;

public abstract class CaptureFragmentHolder implements PasscodeInput {

	private CaptureFragment fragment;
	
	public CaptureFragmentHolder(CaptureFragment host) {
		this.fragment = host;
	}

	public CaptureFragment getFragment() {
		return fragment;
	}

	public void setFragment(CaptureFragment fragment) {
		this.fragment = fragment;
	}
}
