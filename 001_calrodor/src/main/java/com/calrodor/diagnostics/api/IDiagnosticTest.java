package com.calrodor.diagnostics.api;

import java.util.List;

import org.dom4j.Element;

/**
 * One diagnostic that reports whether it can run, runs, and renders itself as XML.
 */
public interface IDiagnosticTest {

	/**
	 * Can the test run in the current environment? You may need to pass in additional parameters to some tests.
	 */
	CanRunStatus getCanRunDiagnostic();

	String getName();

	String getId();

	String getDescription();

	/**
	 * Callers should check getCanRunDiagnostic first; an implementation may return null when it
	 * cannot run.
	 */
	List<? extends IDiagnosticDisplay> performTest() throws DiagnosticException;

	String getDiagnosticTestHelpLink();

	/**
	 * Adds this test's XML to the given element, with a structure like:
	 * 
	 * <service> <display>MyDiagnostic Title</display> <jmxxml jmxName="MyDiagnostic" id="MyDiagnostic"> <name>MyDiagnostic Display Title</name> <description>My Diagnostic Test Description</description>
	 * <attribute id="attribute1"> <name>Attribute 1 Display Name</name> <description>Attribute 1 Description</description> <value>Attribute 1 Value</value> </attribute> <attribute id="attribute2"> <name>Attribute 2 Display Name</name> <description>Attribute 2 Description</description>
	 * <value>Attribute 2 Value</value> </attribute> </jmxxml> </service>
	 * 
	 * @param rootElement
	 * @return An Element containing the information required to display the diagnostic test.
	 */
	Element toXml(Element rootElement);

	enum CanRunStatus {
		OK_TO_RUN_TEST, REQUIRES_VALID_LOGIN, REQUIRES_MORE_PARAMETERS, SYSTEM_NOT_INITIALIZED
	}

}
