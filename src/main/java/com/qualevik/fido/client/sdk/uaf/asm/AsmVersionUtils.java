package com.qualevik.fido.client.sdk.uaf.asm;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.Version;

public class AsmVersionUtils {

    /**
     * This method identifies the ASM version from the ASM response that is the closest to - but
     * not greater than - the SDKs version. You can think of it like this: we'd like to indicate to
     * an ASM the highest version it has implemented so that we can talk backwards and forwards to
     * it in the future. If our highest supported version is 2 but the ASM's highest version is 3
     * then we could just take 2.
     *
     * @param authenticatorInfo The ASM authenticator info holding the ASM's versions
     * @return The highest ASM version that is not higher than the SDKs version
     */
    public static Version selectAsmVersion(AsmAuthenticatorInfo authenticatorInfo) {

        Version selectedVersion = null;
        // The first supported version is taken as the highest, so an empty array throws here.
        Version highestSupportedVersion = SdkContext.getInstance().getSupportedVersions()[0];

        // Identify the highest ASM version that is not greater than the SDKs version
        // 1. Only accept ASM versions that are not greater than our highest version
        // 2. If an accepted version is higher than what we have so far selected, update the selected version
        for(Version version : authenticatorInfo.asmVersions) {
            // A compareTo result below 1 accepts versions equal to or lower than ours. For
            // example, with our highest at 2 and ASM versions 1, 3 and 2, version 3 is skipped and
            // 2 is chosen.
            if (version.compareTo(highestSupportedVersion) < 1) {
                if ((selectedVersion == null) || (version.compareTo(selectedVersion) > 0)) {
                    selectedVersion = version;
                }
            }
        }

        // Returns null when asmVersions is empty or every version is higher than ours, so callers
        // must handle null.
        return selectedVersion;
    }
}
