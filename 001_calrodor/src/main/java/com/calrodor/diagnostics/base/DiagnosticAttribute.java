/*
 * Bean for one diagnostic row with an id, name, description and value, set through the constructor
 * or the setters. toXml renders the row as an attribute element, and BaseDiagnosticTest.toXml
 * appends each such row a test returns under its jmxxml element.
 */
package com.calrodor.diagnostics.base;

import com.calrodor.diagnostics.api.IDiagnosticDisplay;

import java.io.Serializable;

import org.dom4j.Element;

public class DiagnosticAttribute implements IDiagnosticDisplay, Serializable {

	private static final long serialVersionUID = 8440170563701416069L;

	private String description;
	private String id;
	private String name;
	private String value;

	public DiagnosticAttribute() {
		super();
	}

	public DiagnosticAttribute(String id, String name, String description, String value, String cclp) {

		this.id = id;
		this.name = name;
		this.description = description;
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Child order is name, then description, then value. A null description or value becomes empty
	 * text. The value is read through getValue, so a subclass that overrides getValue changes the
	 * output, while the description is read straight from the field.
	 */
	public Element toXml(Element rootElement) {
		Element attributeElement = rootElement.addElement("attribute");
		attributeElement.addAttribute("id", id);

		// Name is not passed through emptyIfNull, unlike the next two elements.
		attributeElement.addElement("name").setText(name);
		attributeElement.addElement("description").setText(emptyIfNull(description));
		attributeElement.addElement("value").setText(emptyIfNull(getValue()));
		return attributeElement;
	}

	private String emptyIfNull(String s) {
		if (s == null) {
			return "";
		}
		return s;
	}
}
