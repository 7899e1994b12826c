/*
 * Diagnostic row that adds a PASS, WARN or FAIL verdict to DiagnosticAttribute. The verdict is
 * rendered as a resultCode child after the name, description and value children.
 */
package com.calrodor.diagnostics.base;

import com.calrodor.diagnostics.api.IDiagnosticTestResult;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;

import org.dom4j.Element;

public class DiagnosticTestResult extends DiagnosticAttribute implements IDiagnosticTestResult {

	private static final long serialVersionUID = -361387931410924825L;

	private ResultCode resultCode;

	public DiagnosticTestResult() {
		super();
	}

	public DiagnosticTestResult(ResultCode resultPassFail, String id, String name, String description, String value, String cclp) {
		super(id, name, description, value, cclp);
		this.resultCode = resultPassFail;
	}

	/**
	 * The boolean form yields only PASS or FAIL: true gives PASS and false gives FAIL. A WARN
	 * needs the ResultCode constructor.
	 */
	public DiagnosticTestResult(boolean resultPassFail, String id, String name, String description, String value, String cclp) {
		super(id, name, description, value, cclp);
		this.resultCode = (resultPassFail) ? ResultCode.PASS : ResultCode.FAIL;
	}

	public ResultCode getResultCode() {
		return resultCode;
	}

	public void setResultCode(ResultCode resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * Returns the attribute element built by DiagnosticAttribute.toXml, with resultCode as its
	 * last child, for example with the text WARN.
	 */
	public Element toXml(Element rootElement) {

		// Allow the super class to build the <attribute> tag
		Element rootAttributeElement = super.toXml(rootElement);

		// Now append the results code to it.
		rootAttributeElement.addElement("resultCode").setText(resultCode.toString());

		return rootAttributeElement;
	}

}
