/*
 * Contract for starting authenticator setup from a bundle and a class resolver, reporting the
 * outcome through an initialise callback, and querying whether setup has finished.
 */
package com.qualevik.fido.client.sdk.init;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.qualevik.sdk.authenticator.ClassResolver;

public interface AuthenticatorInitialiser {

    public void initialise(Bundle initialisers, ClassResolver mClassResolver,  IUafInitialiseCallback callback);

    public boolean isInitialised();

}
