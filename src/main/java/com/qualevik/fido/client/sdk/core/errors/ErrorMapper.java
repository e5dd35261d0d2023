/*
 * Translates an authenticator's integer status code and optional message text into the Error and
 * message the client application sees. Two static tables covering the same 24 codes are built once
 * when the class loads. The constructor picks one table per instance from the
 * "com.qualevik.sdk.extendedErrorCodes" setting and resolves the code straight away, so getCode
 * and getMessage only read the stored Error and text. getMessage falls back to a localized string
 * taken from the Android context held in SdkContext, which FidoSdkImpl's constructor sets.
 */
package com.qualevik.fido.client.sdk.core.errors;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.extension.SdkFacade;
import com.qualevik.resources.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows error codes from the individual authenticators to be mapped to those seen by the client
 * application.
 * The extended mapping is used when "com.qualevik.sdk.extendedErrorCodes" is set to true, otherwise
 * the standard mapping is used.
 */
public class ErrorMapper {
    private static Map<Integer,Error> extendedErrors = new HashMap<>();
    /**
     * Assigned in the static block after extendedErrors is filled. It holds the same 24 codes, but
     * four of them (1006, 1008, 2001 and 2002) collapse to UNEXPECTED_ERROR here instead of
     * keeping a specific Error.
     */
    private static Map<Integer,Error> standardErrors;
    static {
        // authenticator status code -> client error
        extendedErrors.put( 0, Error.NO_ERROR );
        extendedErrors.put( 1003, Error.KEY_DISAPPEARED_PERMANENTLY );
        extendedErrors.put( 5, Error.USER_CANCELLED );
        extendedErrors.put( 1002, Error.AUTHENTICATOR_ACCESS_DENIED );
        extendedErrors.put( 1, Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES );
        extendedErrors.put( 1007, Error.AUTHENTICATOR_ACCESS_DENIED );
        extendedErrors.put( 7, Error.USER_LOCKOUT );
        // Several codes share one Error, so the table cannot be read backwards: 7 and 9 both
        // become USER_LOCKOUT, and 5 and 10 both become USER_CANCELLED.
        extendedErrors.put( 9, Error.USER_LOCKOUT );
        extendedErrors.put( 10, Error.USER_CANCELLED );
        extendedErrors.put( 1004, Error.UNEXPECTED_ERROR );
        extendedErrors.put( 1005, Error.KEY_DISAPPEARED_PERMANENTLY );
        extendedErrors.put( 1001, Error.USER_NOT_ENROLLED );
        extendedErrors.put( 4, Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES );
        extendedErrors.put( 1009, Error.AUTHENTICATOR_ACCESS_DENIED );
        // 1006 is one of the four codes on which the tables disagree: here it keeps
        // SIGNATURE_FAILURE, while the standard table reports it as UNEXPECTED_ERROR.
        extendedErrors.put( 1006, Error.SIGNATURE_FAILURE );
        extendedErrors.put( 3, Error.USER_NOT_RESPONSIVE );
        extendedErrors.put( 2, Error.UNEXPECTED_ERROR );
        extendedErrors.put( 1008, Error.USER_NOT_AUTHENTICATED );
        extendedErrors.put( 1010, Error.BACKUP_AUTHENTICATOR_CHOSEN );
        extendedErrors.put( 2001, Error.VERIFICATION_FAILED );
        extendedErrors.put( 2002, Error.ENROL_FAILED );
        extendedErrors.put( 2003, Error.AUTHENTICATOR_ACCESS_DENIED );
        extendedErrors.put( 2004, Error.USER_NOT_ENROLLED );
        extendedErrors.put( 2005, Error.KEY_DISAPPEARED_PERMANENTLY );

        standardErrors = new HashMap<>();
        standardErrors.put( 0, Error.NO_ERROR );
        standardErrors.put( 1003, Error.KEY_DISAPPEARED_PERMANENTLY );
        standardErrors.put( 5, Error.USER_CANCELLED );
        standardErrors.put( 1002, Error.AUTHENTICATOR_ACCESS_DENIED );
        standardErrors.put( 1, Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES );
        standardErrors.put( 1007, Error.AUTHENTICATOR_ACCESS_DENIED );
        standardErrors.put( 7, Error.USER_LOCKOUT );
        standardErrors.put( 9, Error.USER_LOCKOUT );
        standardErrors.put( 10, Error.USER_CANCELLED );
        standardErrors.put( 1004, Error.UNEXPECTED_ERROR );
        standardErrors.put( 1005, Error.KEY_DISAPPEARED_PERMANENTLY );
        standardErrors.put( 1001, Error.USER_NOT_ENROLLED );
        standardErrors.put( 4, Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES );
        standardErrors.put( 1009, Error.AUTHENTICATOR_ACCESS_DENIED );
        standardErrors.put( 1006, Error.UNEXPECTED_ERROR );
        standardErrors.put( 3, Error.USER_NOT_RESPONSIVE );
        standardErrors.put( 2, Error.UNEXPECTED_ERROR );
        standardErrors.put( 1008, Error.UNEXPECTED_ERROR );
        standardErrors.put( 1010, Error.BACKUP_AUTHENTICATOR_CHOSEN );
        standardErrors.put( 2001, Error.UNEXPECTED_ERROR );
        standardErrors.put( 2002, Error.UNEXPECTED_ERROR );
        standardErrors.put( 2003, Error.AUTHENTICATOR_ACCESS_DENIED );
        standardErrors.put( 2004, Error.USER_NOT_ENROLLED );
        standardErrors.put( 2005, Error.KEY_DISAPPEARED_PERMANENTLY );
    }

    private Error error;
    private String message;

    /**
     * Constructor
     * @param code status code returned by the authenticator
     * @param message message text returned by the authenticator
     */
    public ErrorMapper( int code, String message ) {
        // The setting is read again on every construction, so a change only affects mappers
        // created afterwards. Only a value that parses as true, ignoring case, selects the
        // extended table; any other string, such as "yes" or the default "false", selects the
        // standard one.
        Map<Integer,Error> errors = !Boolean.parseBoolean( SdkFacade.getDelegate().getStringOrDefault( "com.qualevik.sdk.extendedErrorCodes", "false" ) ) ? standardErrors : extendedErrors;

        // Codes found in neither table fall back to UNEXPECTED_ERROR. For example, with the
        // standard table both 2001 and an unlisted code such as 42 yield UNEXPECTED_ERROR, while
        // the extended table turns 2001 into VERIFICATION_FAILED.
        error = errors.containsKey( code ) ? errors.get( code ) : Error.UNEXPECTED_ERROR;
        this.message = message;
    }

    /**
     * Get the error code
     * @return Error code
     */
    public int getCode() {
        // Returns the client-facing code of the Error resolved in the constructor, not the
        // authenticator's raw status code.
        return error.getCode();
    }

    /**
     * Get the error message
     * @return Error message
     */
    public String getMessage() {
        /*
           Don't include the authenticator provided message if the user cancelled the operation.
           Instead, use the message provided in the core SDK
         */
        if ( error.getCode() != Error.USER_CANCELLED.getCode() ) {
            // A null authenticator message is replaced by the localized
            // authenticator_operation_failed string, which needs SdkContext to already hold an
            // Android context. A non-null message, even an empty one, is returned unchanged.
            String resMsg = message == null ?
                    SdkContext.getInstance().getContext().getString(R.string.authenticator_operation_failed) :
                    message;

            return resMsg;
        }
        else {
            // Status codes 5 and 10 both end up here in either table, because the check compares
            // numeric codes; the stored authenticator message is then ignored.
            return Error.USER_CANCELLED.getMessage();
        }
    }

}
