package com.brivania.rwjsdk;

/**
 * Thrown by the OAParser constructor when the chosen login method lacks its required credential.
 */
public class OAParserException extends Exception {
	private static final long serialVersionUID = 422882402998754037L;
	
	/**
	 * EX_PASSWORD_NOT_SET - indicates the password is not set but the authentication method is set to LOGIN_PASSWORD
	 */
	public static final int EX_PASSWORD_NOT_SET = 1;

	/**
	 * EX_OA_SESSION_ID_NOT_SET - indicates the session ID is not set but the authentication method is set to LOGIN_SSO
	 */	
	public static final int EX_OA_SESSION_ID_NOT_SET = 2;
	
	/**
	 * EX_PASSWORD_NOT_SET or EX_OA_SESSION_ID_NOT_SET; the constructor accepts any int.
	 */
	private int _exReason;
	
	/**
	 * OAParserException - creates an OAParserException with the given reason
	 * @param reason		reason for which the exception be thrown. 
	 */
	public OAParserException(int reason) {
		_exReason = reason;
	}
	
	/**
	 * getReason - indicates the reason why the exception has been thrown
	 * @return EX_PASSWORD_NOT_SET or EX_OA_SESSION_ID_NOT_SET
	 */
	public int getReason() {
		return (_exReason);
	}
}
