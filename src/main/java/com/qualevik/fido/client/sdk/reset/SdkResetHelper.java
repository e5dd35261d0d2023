package com.qualevik.fido.client.sdk.reset;

import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.uaf.asm.AsmPropertyStore;
import com.qualevik.fido.client.sdk.uaf.keystore.KeyPairStore;

/**
 * Drops the state kept in memory between operations: the OTP key pair, ASM properties and the
 * extension configuration.
 */
public class SdkResetHelper {
    private SdkResetHelper() {
    }

    public static void resetClientState() {
        KeyPairStore.getInstance().clear();
        AsmPropertyStore.getInstance().clear();
        SdkFacade.getDelegate().reset();
    }
}
