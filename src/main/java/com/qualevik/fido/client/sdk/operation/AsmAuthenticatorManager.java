/*
 * Manager for authenticators reached through an ASM activity resolved via an intent. It holds the
 * metadata the ASM reported for its authenticators and names itself after the resolved component.
 */
package com.qualevik.fido.client.sdk.operation;

import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.auth.AsmAuthenticationClient;
import com.qualevik.fido.client.sdk.dereg.AsmDeregistrationHandler;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.reg.AsmRegistrationHandler;

public class AsmAuthenticatorManager extends AbstractAuthenticatorManager {

    private ResolveInfo resolveInfo;
    private String componentName;
    private AsmAuthenticatorInfo[] authenticatorInfos;

    AsmAuthenticatorManager(AsmAuthenticatorInfo[] authenticatorInfos, ResolveInfo resolveInfo) {
        this.authenticatorInfos = authenticatorInfos;
        this.resolveInfo = resolveInfo;
        // The name is the package name, a comma, then the activity class name, for example
        // a.b,a.b.AsmActivity. It identifies this manager wherever groups and bindings key by
        // manager name.
        componentName = resolveInfo.activityInfo.packageName + "," + resolveInfo.activityInfo.name;
    }

    @Override
    protected RegistrationHandler createRegistrationDelegate() {
        return new AsmRegistrationHandler();
    }

    public AsmAuthenticatorInfo findAuthenticatorInfo(String aaid) {
        // Linear scan returning the first info whose AAID matches, or null when none does. Each
        // info must have a non-null aaid.
        for (AsmAuthenticatorInfo e: authenticatorInfos) {
            if (e.aaid.equals(aaid)) {
                return e;
            }
        }
        return null;
    }

    @Override
    protected AuthenticationOperation createAuthenticationDelegate() {
        return new AsmAuthenticationClient();
    }

    @Override
    protected DeregistrationOperation createDeregistrationDelegate() {
        return new AsmDeregistrationHandler();
    }

    public ResolveInfo getResolveInfo() {
        return this.resolveInfo;
    }

    @Override
    public AuthenticatorType getProtocolFamily() {
        return AuthenticatorType.AsmWithIntentInterface;
    }

    @Override
    public String getManagerName() {
        return componentName;
    }

}
