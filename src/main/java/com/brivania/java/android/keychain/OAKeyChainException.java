package com.brivania.java.android.keychain;

/**
 * Unchecked key chain error that keeps its message and, when given, the cause.
 */
public class OAKeyChainException extends RuntimeException {

	private static final long serialVersionUID = 3571208815907391642L;

	public OAKeyChainException(String detailMessage) {
		super(detailMessage);
	}

	public OAKeyChainException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
