/*
 * Maps numeric authentication error codes to localized string resources and falls back to a
 * generic English sentence for unknown codes. One shared instance is exposed through getInstance,
 * and it reads a static table that the static block fills once when the class loads.
 */
package com.qualevik.sdk.authenticator.capture.support;

import android.content.Context;

import com.qualevik.sdk.authenticator.common.R;

import java.util.HashMap;
import java.util.Map;

public class AuthErrorMessages implements ErrorMessageProvider {
    /**
     * Keys are error codes and values are string resource ids; only the static block writes to it.
     * The table is sparse, so codes such as 755 or 1013 are absent and use the fallback text.
     */
    private static Map<Integer, Integer> errorMessages = new HashMap<>();

    /**
     * Static fields initialize in source order, so the map exists before the instance; the private
     * constructor keeps this the only instance.
     */
    private static final AuthErrorMessages INSTANCE = new AuthErrorMessages();

    private AuthErrorMessages() {
    }

    public static AuthErrorMessages getInstance() {
        return INSTANCE;
    }

    static {
        // Entries are not in numeric order, which a HashMap does not need; each code is put once.
        errorMessages.put(748, R.string.auth_error_748);
        errorMessages.put(749, R.string.auth_error_749);
        errorMessages.put(750, R.string.auth_error_750);
        errorMessages.put(797, R.string.auth_error_797);
        errorMessages.put(798, R.string.auth_error_798);
        errorMessages.put(799, R.string.auth_error_799);
        errorMessages.put(800, R.string.auth_error_800);
        errorMessages.put(801, R.string.auth_error_801);
        errorMessages.put(802, R.string.auth_error_802);
        errorMessages.put(803, R.string.auth_error_803);
        errorMessages.put(1006, R.string.auth_error_1006);
        errorMessages.put(1007, R.string.auth_error_1007);
        errorMessages.put(1009, R.string.auth_error_1009);
        errorMessages.put(1002, R.string.auth_error_1002);
        errorMessages.put(1003, R.string.auth_error_1003);
        errorMessages.put(1004, R.string.auth_error_1004);
        errorMessages.put(1008, R.string.auth_error_1008);
        errorMessages.put(1001, R.string.auth_error_1001);
        errorMessages.put(751, R.string.auth_error_751);
        errorMessages.put(752, R.string.auth_error_752);
        errorMessages.put(753, R.string.auth_error_753);
        errorMessages.put(754, R.string.auth_error_754);
        errorMessages.put(756, R.string.auth_error_756);
        errorMessages.put(757, R.string.auth_error_757);
        errorMessages.put(758, R.string.auth_error_758);
        errorMessages.put(759, R.string.auth_error_759);
        errorMessages.put(760, R.string.auth_error_760);
        errorMessages.put(761, R.string.auth_error_761);
        errorMessages.put(762, R.string.auth_error_762);
        errorMessages.put(763, R.string.auth_error_763);
        errorMessages.put(775, R.string.auth_error_775);
        errorMessages.put(783, R.string.auth_error_783);
        errorMessages.put(851, R.string.auth_error_851);
        errorMessages.put(852, R.string.auth_error_852);
        errorMessages.put(853, R.string.auth_error_853);
        errorMessages.put(854, R.string.auth_error_854);
        errorMessages.put(855, R.string.auth_error_855);
        errorMessages.put(856, R.string.auth_error_856);
        errorMessages.put(857, R.string.auth_error_857);
        errorMessages.put(858, R.string.auth_error_858);
        errorMessages.put(859, R.string.auth_error_859);
        errorMessages.put(1005, R.string.auth_error_1005);
        errorMessages.put(1010, R.string.auth_error_1010);
        errorMessages.put(1011, R.string.auth_error_1011);
        errorMessages.put(1012, R.string.auth_error_1012);
        errorMessages.put(1014, R.string.auth_error_1014);
    }

    @Override
    public String getErrorMessage(Context context, int errorCode) {
        String message;
        // A listed code resolves through the caller's Context resources, so the text follows its
        // locale: 748 becomes the auth_error_748 string. An unlisted code such as 9999 returns
        // "Authentication failed: error 9999." with no localization.
        if (errorMessages.containsKey(errorCode)) {
            message = context.getResources().getString(errorMessages.get(errorCode));
        } else {
            message = "Authentication failed: error " + errorCode + ".";
        }
        return message;
    }
}
