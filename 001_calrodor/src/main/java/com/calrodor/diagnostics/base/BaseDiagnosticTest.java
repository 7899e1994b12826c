/*
 * Renders any diagnostic test as XML from the name, id, description, run status and performTest
 * that a subclass supplies. toXml adds a service element holding display text and a jmxxml child,
 * runs the test, and lets each returned display entry append itself inside jmxxml. Since rendering
 * calls performTest, every toXml call runs the test again.
 */
package com.calrodor.diagnostics.base;

import com.calrodor.diagnostics.api.DiagnosticException;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTest;

import java.io.Serializable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.pentaho.platform.api.util.XmlParseException;
import org.pentaho.platform.util.xml.dom4j.XmlDom4JHelper;

public abstract class BaseDiagnosticTest implements IDiagnosticTest, Serializable {

	private static final long serialVersionUID = -4648740759973871882L;

	private String emptyIfNull(String s) {
		if (s == null) {
			return "";
		}
		return s;
	}

	/**
	 * Parses an empty diagnostic element into a new document and renders under its root. The
	 * element returned is the service child, not the diagnostic root.
	 */
	public Element toXmlDocument() {
		Document root = null;
		try {
			root = XmlDom4JHelper.getDocFromString("<diagnostic></diagnostic>", null);
		} catch (XmlParseException e) {
			e.printStackTrace();
		}
		return toXml(root.getRootElement());
	}

	/**
	 * getName fills three places: the display text, the jmxName attribute and the name child. A
	 * null description becomes empty text.
	 */
	public Element toXml(Element rootElement) {
		Element serviceElement = rootElement.addElement("service");
		Element displayElement = serviceElement.addElement("display");
		displayElement.setText(getName());

		Element jmxElement = serviceElement.addElement("jmxxml");
		jmxElement.addAttribute("jmxName", getName());
		jmxElement.addAttribute("id", getId());

		jmxElement.addElement("name").setText(getName());
		jmxElement.addElement("description").setText(emptyIfNull(getDescription()));
		// A test that cannot run is not run, so the service element has no attribute children.
		if (getCanRunDiagnostic() != CanRunStatus.OK_TO_RUN_TEST) {
			return serviceElement;
		}
		try {
			List<? extends IDiagnosticDisplay> displayList = performTest();
			for (IDiagnosticDisplay contents : displayList) {
				contents.toXml(jmxElement);
			}
		} catch (DiagnosticException e) {
			// On a DiagnosticException, jmxxml keeps only its name and description children. The
			// stack trace goes to standard error and the service element is still returned.
			e.printStackTrace();
		}
		return serviceElement;
	}

}
