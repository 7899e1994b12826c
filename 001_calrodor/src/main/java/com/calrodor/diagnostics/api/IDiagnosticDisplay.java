/*
 * One labelled diagnostic value that can append itself as XML under a parent element.
 */
package com.calrodor.diagnostics.api;

import org.dom4j.Element;

public interface IDiagnosticDisplay {

	String getName();

	String getId();

	String getDescription();

	String getValue();

	Element toXml(Element rootElement);

}
