package com.mitavik.mobile.rtr;

import androidx.annotation.CheckResult;

public interface IDataCaptureProfileBuilder {
	/**
	 * A single-method interface, so a lambda can serve as the validation callback.
	 */
	public static interface Predicate<T> {
		boolean test(T value);
	}

	public static interface IFieldBuilder {
		/**
		 * Setters return the builder for chaining.
		 */
		IFieldBuilder setName(String name);

		IFieldBuilder setRegEx(String regEx);

		IFieldBuilder setOnValidate(Predicate<String> onValidateCallback);
	}

	public static interface ISchemeBuilder {
		@CheckResult(suggest = "Call checkAndApply method to apply field configuration set by methods of the IFieldBuilder class")
		IFieldBuilder addField(String fieldName);

		ISchemeBuilder setName(String name);
	}

	@CheckResult(suggest = "Call checkAndApply method to apply scheme configuration set by methods of the ISchemeBuilder class")
	ISchemeBuilder addScheme(String schemeName);

	/**
	 * Sets the recognition languages.
	 */
	@CheckResult(suggest = "Call checkAndApply to apply configuration")
	IDataCaptureProfileBuilder setRecognitionLanguage(Language... language);

	void checkAndApply();

	/**
	 * Unchecked; its constructors are package-private, so only code in com.mitavik.mobile.rtr can
	 * create it.
	 */
	public static final class ProfileCheckException extends RuntimeException {
		ProfileCheckException(String detailMessage) {
			super(detailMessage);
		}

		ProfileCheckException(Throwable throwable) {
			super(throwable);
		}

		ProfileCheckException() {
			super();
		}
	}
}
