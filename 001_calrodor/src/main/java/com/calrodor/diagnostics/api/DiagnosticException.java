/*
 * Checked exception that a diagnostic test's performTest may throw. Each constructor only passes
 * its arguments to Exception, and BaseDiagnosticTest.toXml catches it.
 */
package com.calrodor.diagnostics.api;

public class DiagnosticException extends Exception {

	private static final long serialVersionUID = 8986009762832427360L;

	public DiagnosticException() {
		super();
	}

	public DiagnosticException(String message) {
		super(message);
	}

	public DiagnosticException(String message, Throwable exception) {
		super(message, exception);
	}

	public DiagnosticException(Throwable exception) {
		super(exception);
	}
}
