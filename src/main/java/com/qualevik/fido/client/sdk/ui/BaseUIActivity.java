package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;

/**
 * Base of the SDK's own screens.
 */
public class BaseUIActivity extends Activity {
}
