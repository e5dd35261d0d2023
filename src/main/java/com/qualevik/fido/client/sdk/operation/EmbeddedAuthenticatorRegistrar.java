/*
 * Turns each factor that the authenticator library reports as available into an SDK model
 * authenticator and registers the licensed ones. addEmbeddedAuthenticatorsToRegistry creates one
 * InternalOperation, adds it as a manager, then for each factor fetches the library authenticator
 * and passes it to registerEmbedded. buildModelAuthenticator and its helpers derive the AAID and
 * map the factor, signature algorithm and protection levels to fixed numeric codes; the AAID is
 * then checked against the license before the authenticator is wrapped and registered. Three
 * classes named AuthenticatorRegistry and two named Authenticator appear here, told apart only by
 * package.
 */
package com.qualevik.fido.client.sdk.operation;

import android.graphics.Bitmap;
import android.util.Base64;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.tlv.TagType;
import com.qualevik.fido.client.sdk.model.DisplayPNGCharacteristicsDescriptor;
import com.qualevik.fido.client.sdk.model.Version;
import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.AuthenticatorRegistry;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.List;

/**
 * Provides support for embedded authenticators.  The class is responsible for creating objects
 * representing embedded SDK authenticators and adding the licensed ones to the registry.
 */
public class EmbeddedAuthenticatorRegistrar {

    /**
     * Holds no state; each call reads the library and SDK singletons afresh.
     */
    public EmbeddedAuthenticatorRegistrar() {
    }

    /**
     * Wraps each available embedded SDK authenticator and adds the licensed ones to the registry.
     */
    public void addEmbeddedAuthenticatorsToRegistry() {

        SdkLogger.debug("Add Embedded Authenticators to Registry");

        // SDK Authenticator Library, using convenience method for list of factors
        List<Authenticator.Factor> availableFactors = AuthenticatorRegistry.getAvailableFactors();

        // With no available factors nothing is created. No internal operation is added to the
        // manager registry and the registry is left unchanged.
        if (availableFactors.size() > 0) {

            // Create an internal operation used to register the embedded authenticators
            InternalOperation internalOperation = new InternalOperation();

            // This is the operation-package registry; the manager is added once, before any factor
            // is examined, so it stays added even if no factor turns out to be licensed.
            com.qualevik.fido.client.sdk.operation.AuthenticatorRegistry.getInstance().addManager(internalOperation);

            // Iterating through available factors
            for (Authenticator.Factor factor : availableFactors) {

                SdkLogger.debug("Wrap embedded SDK authenticator with factor: " + factor);

                // Library-side AuthenticatorRegistry lookup; the result is the library
                // Authenticator, not the model class of the same name.
                Authenticator die = AuthenticatorRegistry.getAuthenticator(factor);

                // A RuntimeException thrown while building any factor's model propagates out of
                // this loop, so factors already registered stay registered and later factors are
                // never processed.
                registerEmbedded(factor, die, internalOperation);
            }
        }
    }

    /**
     * InternalOperation is accepted here as an AuthenticatorRegistration.
     */
    private void registerEmbedded(Authenticator.Factor factor, Authenticator embeddedAuthenticator, AuthenticatorRegistration internalOperation) {

        // The model is built before the license check because the check needs the derived AAID, so
        // an unmapped factor or algorithm throws here even for an authenticator that is not
        // licensed.
        com.qualevik.fido.client.sdk.model.Authenticator modelAuthenticator = buildModelAuthenticator(embeddedAuthenticator, factor);

        if (SdkContext.getInstance().getInitConfig().isAaidLicensed(modelAuthenticator.getAaid())) {
            // If aaid enabled in license

            SdkLogger.debug("Add embedded authenticator with AAID " + modelAuthenticator.getAaid() + " to the registry");

            SdkAuthenticator sdkAuthenticator = new SdkAuthenticator(modelAuthenticator, embeddedAuthenticator);

            RegisteredAuthenticator registeredAuthenticator
                    = new RegisteredAuthenticator<>(
                    internalOperation, sdkAuthenticator);

            // The same RegisteredAuthenticator instance goes both to the internal operation and to
            // the authenticator-package registry, so both hold one shared object.
            internalOperation.registerAuthenticator(registeredAuthenticator);

            com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry.getInstance().register(registeredAuthenticator);

        } else {

            // An unlicensed authenticator is only logged; nothing is registered for it.
            SdkLogger.warn("Embedded authenticator with AAID " + modelAuthenticator.getAaid() + " is NOT licensed.");

        }
    }

    /**
     * The AAID is the vendor code, '#', the two-digit factor code, then the version as uppercase
     * hex padded to at least two digits: FACE with version 10 gives D409#020A, and FINGERPRINT
     * with version 3 gives D409#0103.
     */
    protected String buildAaid(Authenticator embeddedAuthenticator, Authenticator.Factor factor) {

        String aaidVendorCode = "D409";

        String aaidFactor;

        switch (factor) {
            case FINGERPRINT:
                aaidFactor = "01";
                break;
            case FACE:
                aaidFactor = "02";
                break;
            case PASSCODE:
                aaidFactor = "03";
                break;
            case VOICE:
                aaidFactor = "04";
                break;
            case PATTERN:
                aaidFactor = "05";
                break;
            case SILENT:
                aaidFactor = "06";
                break;
            case EYE:
                aaidFactor = "07";
                break;
            case OTP:
                aaidFactor = "08";
                break;
            case HAND:
                aaidFactor = "09";
                break;
            // Any factor not listed here aborts with a RuntimeException, so a new factor must also
            // be added to this switch and to getUserVerificationMask.
            default:
                throw new RuntimeException("Unexpected internal authenticator factor: " + factor);
        }

        // A version above 255 produces three or more hex digits, so 300 gives 12C and a longer
        // AAID.
        int version = embeddedAuthenticator.getVersionCode();

        // Every argument is a String, so MessageFormat inserts them without number grouping.
        return MessageFormat.format("{0}#{1}{2}",aaidVendorCode, aaidFactor, String.format("%02X",version));
    }

    protected com.qualevik.fido.client.sdk.model.Authenticator buildModelAuthenticator(Authenticator embeddedAuthenticator, Authenticator.Factor factor) {

        com.qualevik.fido.client.sdk.model.Authenticator modelAuthenticator = new com.qualevik.fido.client.sdk.model.Authenticator();

        modelAuthenticator.setTitle(embeddedAuthenticator.getName());
        modelAuthenticator.setAaid(buildAaid(embeddedAuthenticator, factor));
        modelAuthenticator.setDescription(embeddedAuthenticator.getDescription());
        // The versions array is sized for exactly two entries, 1.0 and 1.1, which are filled in
        // place through the getter.
        modelAuthenticator.setSupportedUAFVersions(new Version[2]);
        modelAuthenticator.getSupportedUAFVersions()[0] = new Version(1,0);
        modelAuthenticator.getSupportedUAFVersions()[1] = new Version(1,1);
        modelAuthenticator.setAssertionScheme("UAFV1TLV");
        modelAuthenticator.setAuthenticationAlgorithm(getAuthenticationAlgorithm(embeddedAuthenticator));
        modelAuthenticator.setAttestationTypes(new short[1]);
        // A single attestation type, taken from the TagType id and narrowed to short.
        modelAuthenticator.getAttestationTypes()[0] = (short) TagType.TAG_ATTESTATION_BASIC_SURROGATE.id;
        modelAuthenticator.setUserVerification(getUserVerificationMask(factor));
        modelAuthenticator.setKeyProtection(getKeyProtectionCode(embeddedAuthenticator));
        modelAuthenticator.setMatcherProtection(getMatcherProtectionCode(embeddedAuthenticator));
        modelAuthenticator.setAttachmentHint(0x1);
        modelAuthenticator.setIsSecondFactorOnly(false);
        // && binds tighter than ||, so OTP always gets no transaction display and SILENT gets none
        // only when isTransactionOnDeviceAuthAllowed returns false; any other factor, or SILENT
        // with the flag set, takes the PNG branch.
        if ( ((!isTransactionOnDeviceAuthAllowed()) && factor == Authenticator.Factor.SILENT) || factor == Authenticator.Factor.OTP) {
            modelAuthenticator.setTcDisplay((short) 0);
            modelAuthenticator.setTcDisplayContentType("");
            modelAuthenticator.setTcDisplayPNGCharacteristics(new DisplayPNGCharacteristicsDescriptor[0]);
        } else {
            modelAuthenticator.setTcDisplay((short) 1);
            modelAuthenticator.setTcDisplayContentType("image/png");
            modelAuthenticator.setTcDisplayPNGCharacteristics(createDisplayDescriptors());
        }
        // The icon is the capture image re-encoded as a PNG data URI.
        modelAuthenticator.setIcon(toIconDataUri(embeddedAuthenticator));
        modelAuthenticator.setSupportedExtensionIDs(getSupportedExtensionIds(factor));

        return modelAuthenticator;
    }

    protected String[] getSupportedExtensionIds(Authenticator.Factor factor) {
        // Only OTP advertises an extension id; every other factor gets an empty array rather than
        // null.
        if (factor == Authenticator.Factor.OTP) {
            return new String[] {"com.qualevik.sdk.ootp"};
        } else {
            return new String[0];
        }
    }

    /**
     * Each value is a single bit; SILENT and OTP share 512, so the mask alone does not tell them
     * apart.
     */
    private long getUserVerificationMask(Authenticator.Factor factor) {

        switch (factor) {
            case FINGERPRINT:
                return 2L;
            case FACE:
                return 16L;
            case PASSCODE:
                return 4L;
            case VOICE:
                return 8L;
            case PATTERN:
                return 128L;
            case SILENT:
                return 512L;
            case EYE:
                return 64L;
            case OTP:
                return 512L;
            case HAND:
                return 256L;
            default:
                throw new RuntimeException("Unexpected internal authenticator factor: " + factor);
        }
    }

    private short getAuthenticationAlgorithm(Authenticator embeddedAuthenticator) {

        // Matches on the string returned by getStatusCode(); a name outside the two cases throws,
        // and a null string makes the switch throw NullPointerException.
        switch (embeddedAuthenticator.getStatusCode()) {
            case "SHA256withECDSA":
                return 2;
            case "SHA256withRSA":
                return 8;
            default:
                throw new RuntimeException("Unexpected internal authenticator signature algorithm: " + embeddedAuthenticator.getStatusCode());
        }
    }

    /**
     * The key and matcher tables give the same level different codes (TEE is 6 here and 2 below,
     * HARDWARE is 2 here and 4 below) and read different getters, getProtectionLevel here and
     * getProtection below.
     */
    private short getKeyProtectionCode(Authenticator embeddedAuthenticator) {

        switch (embeddedAuthenticator.getProtectionLevel()) {
            case TEE:
                return 6;
            case HARDWARE:
                return 2;
            case SOFTWARE:
                return 1;
            default:
                throw new RuntimeException("Unexpected internal authenticator key protection: " + embeddedAuthenticator.getProtectionLevel());
        }
    }

    private short getMatcherProtectionCode(Authenticator embeddedAuthenticator) {

        switch (embeddedAuthenticator.getProtection()) {
            case HARDWARE:
                return 4;
            case TEE:
                return 2;
            case SOFTWARE:
                return 1;
            default:
                throw new RuntimeException("Unexpected internal authenticator matcher protection: " + embeddedAuthenticator.getProtection());
        }
    }

    /**
     * A new one-element array is built on each call, so no two models share a descriptor instance.
     */
    private DisplayPNGCharacteristicsDescriptor[] createDisplayDescriptors() {

        DisplayPNGCharacteristicsDescriptor[] descriptors = new DisplayPNGCharacteristicsDescriptor[1];

        descriptors [0] = new  DisplayPNGCharacteristicsDescriptor();

        descriptors[0].width = 320;
        descriptors[0].height = 240;
        descriptors[0].bitDepth = 16;
        descriptors[0].colorType = 2;
        descriptors[0].compression = 0;
        descriptors[0].filter = 0;
        descriptors[0].interlace = 0;

        return descriptors;
    }

    private String toIconDataUri(Authenticator embeddedAuthenticator) {

        final ByteArrayOutputStream iconOutStream = new ByteArrayOutputStream();

        // PNG is lossless, so the quality argument 100 does not change the output.
        embeddedAuthenticator.getCaptureImage().compress(Bitmap.CompressFormat.PNG, 100, iconOutStream);

        // NO_WRAP keeps the Base64 text on a single line, as a data URI needs.
        return MessageFormat.format("data:image/png;base64,{0}",
                Base64.encodeToString(iconOutStream.toByteArray(), Base64.NO_WRAP));
    }

    /**
     * Only a value equal to "true", ignoring case, enables the flag, and a missing key falls back
     * to "false"; protected access lets a subclass override the decision.
     */
    protected boolean isTransactionOnDeviceAuthAllowed() {
        return Boolean.parseBoolean(SdkFacade.getDelegate().getStringOrDefault(
                "com.qualevik.sdk.allowTransactionOnDeviceAuth",
                "false"));
    }
}
