package com.qualevik.fido.client.sdk.core;

import com.qualevik.resources.R;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.Authenticator;

/**
 * The Error class represents an error raised by the SDK.
 */
public class Error {

    /**
     * Defined error that indicates the operation completed successfully.
     */
    public static Error NO_ERROR = new Error(0, SdkContext.getInstance().getContext().getString(R.string.uaf_error_none));
    /**
     * Defined error that indicates an authenticator is currently busy and the
     * operation could not be processed.
     */
    public static Error WAIT_USER_ACTION = new Error(1, SdkContext.getInstance().getContext().getString(R.string.uaf_error_wait_user_action));
    /**
     * Defined error that indicates the operation could not be processed
     * because the transport was insecure.
     */
    public static Error INSECURE_TRANSPORT = new Error(2, SdkContext.getInstance().getContext().getString(R.string.uaf_error_insecure_transport));
    /**
     * Defined error that indicates the user cancelled the operation.
     */
    public static Error USER_CANCELLED = new Error(3, SdkContext.getInstance().getContext().getString(R.string.uaf_error_user_cancelled));
    /**
     * Defined error that indicates the UAF Version was not supported.
     */
    public static Error UNSUPPORTED_VERSION = new Error(4, SdkContext.getInstance().getContext().getString(R.string.uaf_error_unsupported_version));
    /**
     * Defined error that indicates there are no suitable authenticators to process the operation.
     */
    public static Error NO_SUITABLE_AUTHENTICATOR = new Error(5, SdkContext.getInstance().getContext().getString(R.string.uaf_error_no_suitable_authenticator));
    /**
     * Defined error that indicates there was a protocol error.
     */
    public static Error PROTOCOL_ERROR = new Error(6, SdkContext.getInstance().getContext().getString(R.string.uaf_error_protocol));
    /**
     * Defined error that indicates the facets were not trusted.
     */
    public static Error UNTRUSTED_FACET_ID = new Error(7, SdkContext.getInstance().getContext().getString(R.string.uaf_error_untrusted_facet_id));
    /**
     * Defined error that indicates a key has permanently disappeared.
     */
    public static Error KEY_DISAPPEARED_PERMANENTLY = new Error(9, SdkContext.getInstance().getContext().getString(R.string.uaf_error_key_disappeared_permanently));
    /**
     * Defined error that indicates the authenticator could not be accessed.
     */
    public static Error AUTHENTICATOR_ACCESS_DENIED = new Error(12, SdkContext.getInstance().getContext().getString(R.string.uaf_error_authenticator_access_denied));
    /**
     * Defined error that indicates something was wrong with the transaction content.
     */
    public static Error INVALID_TRANSACTION_CONTENT = new Error(13, SdkContext.getInstance().getContext().getString(R.string.uaf_error_invalid_transaction_content));
    /**
     * Defined error that indicates the user is not responsive.
     */
    public static Error USER_NOT_RESPONSIVE = new Error(14, SdkContext.getInstance().getContext().getString(R.string.uaf_error_user_not_responsive));
    /**
     * Defined error that indicates the authenticator does not have enough resources to complete
     * the operation.
     */
    public static Error INSUFFICIENT_AUTHENTICATOR_RESOURCES = new Error(15, SdkContext.getInstance().getContext().getString(R.string.uaf_error_insufficient_authenticator_resources));
    /**
     * Defined error that indicates the user has locked themselves out of the authenticator.
     */
    public static Error USER_LOCKOUT = new Error(16, SdkContext.getInstance().getContext().getString(R.string.uaf_error_user_lockout));
    /**
     * Defined error that indicates the user is not enrolled with the authenticator.
     */
    public static Error USER_NOT_ENROLLED = new Error(17, SdkContext.getInstance().getContext().getString(R.string.uaf_error_user_not_enrolled));
    /**
     * Custom error that indicates the SDK was not initialised.
     */
    public static Error SDK_NOT_INITIALISED = new Error(160, SdkContext.getInstance().getContext().getString(R.string.uaf_error_sdk_not_initialized));
    /**
     * Custom error that indicates the SDK was already initialised and the initialisation operation
     * cannot be applied.
     */
    public static Error SDK_ALREADY_INITIALISED = new Error(161, SdkContext.getInstance().getContext().getString(R.string.uaf_error_sdk_already_initialized));
    /**
     * Custom error that indicates the FIDO UAF client was not found.
     */
    public static Error FIDO_UAF_CLIENT_NOT_FOUND = new Error(162, SdkContext.getInstance().getContext().getString(R.string.uaf_error_client_not_found));
    /**
     * Custom error that indicates the user had chosen an invalid user account.
     */
    public static Error INVALID_USER_ACCOUNT_CHOSEN = new Error(164, SdkContext.getInstance().getContext().getString(R.string.uaf_error_invalid_user_account_chosen));
    /**
     * Custom error that indicates that the SDK is in the process of being initialised.
     */
    public static Error SDK_INITIALISING = new Error(167, SdkContext.getInstance().getContext().getString(R.string.uaf_error_sdk_initializing));
    /**
     * Custom error that indicates a compatibility error.
     */
    public static Error ADOS_COMPATIBILITY_ERROR = new Error(168, SdkContext.getInstance().getContext().getString(R.string.uaf_error_ados_compatibility));
    /**
     * Custom error that indicates the backup authenticator was chosen.
     */
    public static Error BACKUP_AUTHENTICATOR_CHOSEN = new Error(169, SdkContext.getInstance().getContext().getString(R.string.uaf_error_backup_authenticator_chosen));
    /**
     * Custom error that indicates a signature failure.
     */
    public static Error SIGNATURE_FAILURE = new Error(170, SdkContext.getInstance().getContext().getString(R.string.uaf_error_signature_failure));
    /**
     * Custom error that indicates that the user was not authenticated.
     */
    public static Error USER_NOT_AUTHENTICATED = new Error(171, SdkContext.getInstance().getContext().getString(R.string.uaf_error_user_not_authenticated));
    /**
     * Custom error that indicates that verification failed.
     */
    public static Error VERIFICATION_FAILED = new Error(172, SdkContext.getInstance().getContext().getString(R.string.uaf_error_verification_failed));
    /**
     * Custom error that indicates that authenticator enrolement process failed.
     */
    public static Error ENROL_FAILED = new Error(173, SdkContext.getInstance().getContext().getString(R.string.uaf_error_enrol_failed));
    /**
     * Custom error that indicates that the authenticator is not supported by the server.
     */
    public static Error AUTHENTICATOR_NOT_SUPPORTED_ON_SERVER = new Error(174, SdkContext.getInstance().getContext().getString(R.string.uaf_error_authenticator_not_supported_on_server));
    /**
     * Custom error that indicates that the user has been locked out by the server.
     */
    public static Error USER_LOCKED_ON_SERVER = new Error(175, SdkContext.getInstance().getContext().getString(R.string.uaf_error_user_locked_on_server));
    /**
     * Error that indicates that the license has not been verified.
     */
    public static Error LICENSE_NOT_VERIFIED = new Error(176, SdkContext.getInstance().getContext().getString(R.string.uaf_error_license_not_verified));
    /**
     * Error that indicates that the license has expired.
     */
    public static Error LICENSE_EXPIRED = new Error(177, SdkContext.getInstance().getContext().getString(R.string.uaf_error_license_expired));
    /**
     * Error that indicates that the license does not allow access to any authenticators.
     */
    public static Error LICENSE_NO_AUTHENTICATORS = new Error(178, SdkContext.getInstance().getContext().getString(R.string.uaf_error_license_no_authenticators));
    /**
     * Error that indicates that the app can be debugged.
     */
    public static Error APP_CAN_BE_DEBUGGED = new Error(179, SdkContext.getInstance().getContext().getString(R.string.uaf_error_app_can_be_debugged));
    /**
     * Error that indicates that the app is running in an emulator.
     */
    public static Error APP_RUNNING_IN_AN_EMULATOR = new Error(180, SdkContext.getInstance().getContext().getString(R.string.uaf_error_app_running_in_an_emulator));
    /**
     * Error that indicates that the device is rooted.
     */
    public static Error DEVICE_ROOTED = new Error(181, SdkContext.getInstance().getContext().getString(R.string.uaf_error_device_rooted));

    /**
     * Error that represents an unexpected error.
     */
    public static Error UNEXPECTED_ERROR = new Error(255, SdkContext.getInstance().getContext().getString(R.string.uaf_error_unexpected));

    /**
     * Every predefined error above is created when this class first initialises, and each reads
     * its message from SdkContext's Android context. SdkContext must therefore hold a usable
     * context before Error is first touched. The messages keep the locale that was active at that
     * moment.
     */
    private int code;
    private String message;
    /**
     * This stays null unless the error was built with the copy constructor.
     */
    private Authenticator authenticator;

    /**
     * The code and message are stored exactly as given, with no range or null check.
     */
    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * This copies the code and message from a predefined error and attaches the source
     * authenticator. The template itself is left unchanged. For example, new
     * Error(Error.USER_LOCKOUT, auth) has code 16. Error does not override equals, so the copy is
     * a different object from its template. Compare errors by getCode(), not with == or equals.
     */
    public Error(Error statusCode, Authenticator authenticator) {
        this.code = statusCode.code;
        this.message = statusCode.message;
        this.authenticator = authenticator;
    }

    /**
     * The authenticator that represents the source of the error
     *
     * @return The authenticator that represents the source of the error
     */
    public Authenticator getAuthenticator() {
        // This is null for errors made with the code and message constructor, which includes every
        // predefined error.
        return authenticator;
    }

    /**
     * Property that returns the error code being returned
     *
     * @return The error code being returned
     */
    public int getCode() {
        return code;
    }

    /**
     * Property that returns a message describing the error
     *
     * @return The error message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Override for the toString method
     *
     * @return The error code and message.
     */
    @Override
    public String toString() {
        // A null message prints as "null". For example, code 255 with message "x" gives "Code:
        // 255, Message: x".
        return "Code: " + code + ", Message: " + message;
    }
}
