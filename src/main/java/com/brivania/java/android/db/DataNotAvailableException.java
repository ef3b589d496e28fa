/*
 * Unchecked exception, so methods can throw it without declaring it; its four constructors pass
 * the message and cause straight to RuntimeException.
 */
package com.brivania.java.android.db;

public class DataNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 60283678402491257L;

	public DataNotAvailableException() {
		super();
	}

	public DataNotAvailableException(String detailMessage) {
		super(detailMessage);
	}

	public DataNotAvailableException(Throwable throwable) {
		super(throwable);
	}

	public DataNotAvailableException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
