package com.brivania.java.android.keychain;

/**
 * Thrown when the device has no secure screen lock.
 */
public class OAKeyChainLockedException extends OAKeyChainException {

	private static final long serialVersionUID = -2204675339017568316L;

	public OAKeyChainLockedException(String detailMessage) {
		super(detailMessage);
	}

}
