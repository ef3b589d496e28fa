/*
 * Checked exception offering the four usual Exception constructors, each passing its message and
 * cause straight to the superclass.
 */
package com.brivania.java.android.db;

public class UserIdMismatchException extends Exception {
	
	private static final long serialVersionUID = 422882402998754037L;
	
	public UserIdMismatchException(){
		
	}
	
	public UserIdMismatchException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
	
	public UserIdMismatchException(String detailMessage){
		super(detailMessage);
	}
	
	public UserIdMismatchException(Throwable throwable){
		super(throwable);
	}

}
