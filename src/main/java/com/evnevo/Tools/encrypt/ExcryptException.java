package com.evnevo.Tools.encrypt;

/** A cipher's failure, with the cause that the cipher caught. */
public class ExcryptException extends RuntimeException {

	public ExcryptException(String message, Throwable cause) {
		super(message, cause);
	}
}
