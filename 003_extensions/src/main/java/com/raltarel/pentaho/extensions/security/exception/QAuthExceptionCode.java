/*
 * Failure kinds for authentication, authorization and session checks, carried by QAuthException.
 */
package com.raltarel.pentaho.extensions.security.exception;

public enum QAuthExceptionCode {

	AUTHENTICATION_FAILED,
	AUTHORIZATION_FAILED,
	SESSION_TOUCH_FAILED,
	SESSION_CHECK_FAILED
	
}
