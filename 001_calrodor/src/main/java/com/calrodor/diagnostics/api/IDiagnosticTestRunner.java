/*
 * Contract for registering diagnostic tests and running them to produce a String.
 */
package com.calrodor.diagnostics.api;

public interface IDiagnosticTestRunner {

	public abstract String performDiagnosticTests();

	public abstract void registerDiagnosticTest(IDiagnosticTest diagnosticTest);

}
