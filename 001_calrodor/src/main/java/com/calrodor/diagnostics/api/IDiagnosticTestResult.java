/*
 * A displayable diagnostic value that also carries a PASS, WARN or FAIL verdict.
 */
package com.calrodor.diagnostics.api;

public interface IDiagnosticTestResult extends IDiagnosticDisplay {

	public enum ResultCode {
		PASS, WARN, FAIL
	}

	ResultCode getResultCode();

}
