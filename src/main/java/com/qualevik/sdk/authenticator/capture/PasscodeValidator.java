/*
 * Validates a candidate passcode against settings read from the capture fragment's extensions, and
 * sets up an EditText to match. Regex rule lists and character-count requirements are loaded once
 * at construction. createInput then runs the checks in a fixed order: disallowed, required,
 * allowed, then composition. The first failure decides the message. A null return means the value
 * passed, while a returned InputText carries the text to show. bindInput applies the input type
 * and maximum length and is independent of validation.
 */
package com.qualevik.sdk.authenticator.capture;

import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.qualevik.sdk.authenticator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Delegate that manages validation and restricting input for the PasscodeFragment.
 */
public class PasscodeValidator extends CaptureFragmentHolder {
    private static int MIN_LENGTH = 4;
    private static int DEFAULT_MIN_LENGTH = 8;
    private static int DEFAULT_MAX_LENGTH = 32;
    private static int MAX_LENGTH_LIMIT = 256;
    /**
     * Only the exact, case-sensitive value "ALPHANUMERIC" switches bindInput to a text keyboard;
     * this default and any other value keep numeric input.
     */
    private static String DEFAULT_TYPE = "NUMERIC";

    /**
     * These initializers run after the superclass constructor and before the constructor body, so
     * getFragment() is called during construction. A null list means no rules of that kind were
     * configured, because loadRules returns its null default when nothing is found.
     */
    private List<RegexRule> allowedRules = loadRules("allowedRegEx", null);
    private List<RegexRule> requiredRules = loadRules("requiredRegEx", null);
    private List<RegexRule> disallowedRules = loadRules("disallowedRegEx", null);
    private boolean hasRules;

    private boolean denyConsecutive;
    private int requiredDigits;
    private int requiredUpperCase;
    private int requiredLowerCase;
    private int requiredSymbols;
    private int requiredVariety;
    private int maxLength;
    private String type;

    /**
     * Per-category tallies filled by countCharacters; each character lands in exactly one
     * category.
     */
    private class CharacterCounts {
        private int digits;
        private int upperCase;
        private int lowerCase;
        private int symbols;
    }

    /**
     * Outcome of one check; message may stay null, and then createInput falls back to the generic
     * invalid-passcode string.
     */
    private class ValidationResult {
        boolean valid;
        String message;

        public ValidationResult(boolean valid) {
            this.valid = valid;
        }

        public ValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
    }

    public PasscodeValidator(CaptureFragment captureFragment) {
        super(captureFragment);

        requiredDigits = captureFragment.getIntExtension("requiredDigitCount", 0);
        requiredUpperCase = captureFragment.getIntExtension("requiredUpperCaseCount", 0);
        requiredLowerCase = captureFragment.getIntExtension("requiredLowerCaseCount", 0);
        requiredSymbols = captureFragment.getIntExtension("requiredSymbolCount", 0);
        requiredVariety = captureFragment.getIntExtension("requiredVarietyCount", 0);
        // Any positive count sets the flag; loadRules may already have set it from a regex list,
        // and nothing here clears it.
        if (requiredDigits > 0 || requiredUpperCase > 0 || requiredLowerCase > 0 || requiredSymbols > 0 || requiredVariety > 0) {
            hasRules = true;
        }
        denyConsecutive = captureFragment.getBooleanExtension("denyConsecutive", false);

        // The maximum is clamped, e.g. a configured 300 is logged as a warning and becomes 256; no
        // lower bound is applied here.
        maxLength = getFragment().getIntExtension("length.max", DEFAULT_MAX_LENGTH);
        if (maxLength > MAX_LENGTH_LIMIT) {
            Log.w("DAON", "Supplied maximum passcode input length is greater than " + MAX_LENGTH_LIMIT + ". Truncating the supplied value (" + maxLength + ") to " + MAX_LENGTH_LIMIT + ".");
            maxLength = MAX_LENGTH_LIMIT;
        }

        type = getFragment().getStringExtension("type", DEFAULT_TYPE);
    }

    /**
     * Returns how many of the four categories appear at least once, from 0 to 4: "a1" gives 2,
     * "Ab1!" gives 4.
     */
    private int countVariety(CharacterCounts counts) {
        int count = 0;
        if (counts.symbols > 0) {
            count++;
        }
        if (counts.upperCase > 0) {
            count++;
        }
        if (counts.lowerCase > 0) {
            count++;
        }
        if (counts.digits > 0) {
            count++;
        }
        return count;
    }

    /**
     * Logs the bad pattern and turns it into a failed result whose message names the regex, so a
     * malformed setting shows as a validation error instead of an uncaught exception.
     */
    private ValidationResult invalidRegexResult(RegexRule rule, Exception e) {
        Log.e("DAON", "Invalid regex value: " + rule.regex, e);
        return new ValidationResult(false, this.getFragment().getString(R.string.invalid_regex, rule.regex));
    }

    /**
     * Reads numbered extensions name.1, name.2 and so on, stopping at the first missing index, so
     * a gap ends the list. With allowedRegEx.1 and allowedRegEx.2 set and allowedRegEx.3 absent,
     * allowedRegEx.4 is never read. An empty result returns defaultRules rather than an empty
     * list.
     */
    private List<RegexRule> loadRules(String name, List<RegexRule> defaultRules) {
        String regExValue;
        int i = 0;
        List<RegexRule> rules = new ArrayList<>();
        do {
            i++;
            String ruleName = name + "." + i;
            regExValue = getFragment().getStringExtension(ruleName, null);
            if (regExValue != null) {
                RegexRule rule = new RegexRule(regExValue);
                rule.message = getFragment().getStringExtension(ruleName + ".message", null);
                rules.add(rule);
            }
        } while (regExValue != null);
        if (rules.isEmpty()) {
            return defaultRules;
        }
        // rule set has been specified
        hasRules = true;
        return rules;
    }

    private static class RegexRule {
        String regex;
        String message;

        RegexRule() {}

        RegexRule(String regex) {
            this.regex = regex;
        }
    }

    /**
     * Checks short-circuit in this order, so a value that hits a disallowed pattern reports that
     * message even if it also breaks a composition rule.
     */
    private ValidationResult validateAll(final String value) {
        ValidationResult result = checkDisallowed(value);
        if (!result.valid) {
            return result;
        }

        result = checkRequired(value);
        if (!result.valid) {
            return result;
        }

        result = checkAllowed(value);
        if (!result.valid) {
            return result;
        }

        return checkComposition(value);
    }

    private ValidationResult checkDisallowed(final String value) {
        if (disallowedRules != null) {
            for (RegexRule rule : disallowedRules) {
                try {
                    // String.matches needs the whole value to match, not a substring; any matching
                    // disallowed rule rejects the value with that rule's message, which may be
                    // null.
                    if (value.matches(rule.regex)) {
                        return new ValidationResult(false, rule.message);
                    }
                } catch (PatternSyntaxException e) {
                    return invalidRegexResult(rule, e);
                }
            }
        }
        return new ValidationResult(true);
    }

    private ValidationResult checkRequired(final String value) {
        if (requiredRules != null) {
            for (RegexRule rule : requiredRules) {
                try {
                    // Every required rule must match the whole value; the first one that does not
                    // decides the message.
                    if (!value.matches(rule.regex)) {
                        return new ValidationResult(false, rule.message);
                    }
                } catch (PatternSyntaxException e) {
                    return invalidRegexResult(rule, e);
                }
            }
        }
        return new ValidationResult(true);
    }

    private ValidationResult checkAllowed(final String value) {
        // The generic text is only the fallback; each non-matching rule with its own message
        // replaces it, so a failure reports the last such message in list order.
        String message = this.getFragment().getString(R.string.passcode_not_allowed);
        if (allowedRules != null) {
            for (RegexRule rule : allowedRules) {
                try {
                    if (value.matches(rule.regex)) {
                        return new ValidationResult(true);
                    }
                    if (rule.message != null) {
                        message = rule.message;
                    }
                } catch (PatternSyntaxException e) {
                    return invalidRegexResult(rule, e);
                }
            }
        }
        else {
            // With no allowed rules configured, every value is allowed.
            return new ValidationResult(true);
        }
        return new ValidationResult(false, message);
    }

    private ValidationResult checkComposition(final String value) {
        CharacterCounts counts = countCharacters(value);
        // Variety is checked first, then digits, lower case, upper case and symbols; the first
        // shortfall is reported.
        if (countVariety(counts) < requiredVariety) {
            return new ValidationResult(false, this.getFragment().getString(R.string.passcode_not_enough_variety));
        }
        if (counts.digits < requiredDigits) {
            // The required count both picks the plural form and fills the format argument, e.g.
            // requiredDigits 2 yields the plural text formatted with 2.
            return new ValidationResult(false,
                    this.getFragment().getResources().getQuantityString(R.plurals.requiredDigits, requiredDigits, requiredDigits));
        }
        if (counts.lowerCase < requiredLowerCase) {
            return new ValidationResult(false,
                    this.getFragment().getResources().getQuantityString(R.plurals.requiredLowerCaseChars, requiredLowerCase, requiredLowerCase));
        }
        if (counts.upperCase < requiredUpperCase) {
            return new ValidationResult(false,
                    this.getFragment().getResources().getQuantityString(R.plurals.requiredUpperCaseChars, requiredUpperCase, requiredUpperCase));
        }
        if (counts.symbols < requiredSymbols) {
            return new ValidationResult(false, this.getFragment().getResources().getQuantityString(R.plurals.requiredSymbols, requiredSymbols, requiredSymbols));
        }
        return new ValidationResult(true);
    }

    private CharacterCounts countCharacters(final String value) {
        CharacterCounts counts = new CharacterCounts();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Digits are tested first, then upper and lower case; anything else, including spaces
            // and letters without case, counts as a symbol.
            if (Character.isDigit(c)) {
                counts.digits++;
            } else {
                if (Character.isUpperCase(c)) {
                    counts.upperCase++;
                } else {
                    if (Character.isLowerCase(c)) {
                        counts.lowerCase++;
                    } else {
                        counts.symbols++;
                    }
                }
            }
        }
        return counts;
    }

    @Override
    public PasscodeInput.InputText createInput(String value) {
        // An empty value gets its own message and skips every rule check.
        if (value.length() == 0) {
            PasscodeInput.InputText result = new PasscodeInput.InputText();
            result.setText(this.getFragment().getString(R.string.passcode_empty));
            return result;
        }

        ValidationResult result = validateAll(value);
        if (!result.valid) {
            PasscodeInput.InputText checkResult = new PasscodeInput.InputText();
            // A rule's own message is used when present, else the generic invalid text.
            checkResult.setText(result.message != null ? result.message : this.getFragment().getString(R.string.passcode_invalid));
            return checkResult;
        }
        return null;
    }

    @Override
    public void bindInput(final EditText editText) {
        // Numeric is set first and then replaced only for ALPHANUMERIC. setFilters replaces any
        // filters already on the field with the single length limit.
        editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        if ("ALPHANUMERIC".equals(type)) {
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
    }
}
