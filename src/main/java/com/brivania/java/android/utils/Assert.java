/*
 * Throws AssertionError on a false condition or on an explicit failure, whether or not JVM
 * assertions are enabled.
 */
package com.brivania.java.android.utils;

public class Assert {

	public static void check(boolean condition) {
		if (!condition) {
			throw new AssertionError("Assertion failed");
		}
	}

	public static void fail(String message) {
		throw new AssertionError(message);
	}

}
