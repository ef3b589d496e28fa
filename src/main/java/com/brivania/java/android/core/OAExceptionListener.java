package com.brivania.java.android.core;

import android.os.Bundle;

import com.brivania.rwjsdk.OAParserException;

/**
 * An Android friendly interface to handle parser errors,
 * passing the exception together with a Bundle
 * 
 */
public interface OAExceptionListener {

	/**
	 * The Bundle travels alongside the parser exception to the handler.
	 */
	public void notifyOfOAParserException(OAParserException exception, Bundle caught);
}
