package com.raltarel.qp.core.aaa.exception;

/**
 * Used to signal that an authentication or login error occurred.
 *
 */
public class AuthenticationException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public AuthenticationException(String message) {
		super(message);
	}
}
