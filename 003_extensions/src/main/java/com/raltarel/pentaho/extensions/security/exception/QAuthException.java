/*
 * Unchecked exception that carries a QAuthExceptionCode with its message, so a handler can tell
 * which authentication or session step failed.
 */
package com.raltarel.pentaho.extensions.security.exception;

public class QAuthException extends RuntimeException {

	private QAuthExceptionCode code;
	
	
	public QAuthException (QAuthExceptionCode c, String message) {
		super(message);
		code = c;		
	}
	
	public QAuthExceptionCode getCode() {
		return code;
	}

	public void setCode(QAuthExceptionCode code) {
		this.code = code;
	}		
	
	
}
