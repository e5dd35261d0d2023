/*
 * Two shared short constants, 1200 and 1500, each written as a multiple of 60.
 */
package com.telletro.boc.authapp.http;

public class AuthLimits {
	public static final short PRIMARY_LIMIT = 20 * 60;

	public static final short SECONDARY_LIMIT = 25 * 60;
}
