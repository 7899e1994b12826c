/*
 * JAXB root "licensesummary" that wraps a mutable list of license objects, each serialized as a
 * repeated "license" element. The list starts empty and can be appended to or replaced wholesale.
 */
package com.calrodor.platform.web.http.api.resources;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "licensesummary")
public class PentahoTLSupSummary implements Serializable {

	private static final long serialVersionUID = 1350750762874714948L;

	private ArrayList<PentahoTLSup> licenses = new ArrayList<PentahoTLSup>();

	@XmlElement(name = "license")
	public ArrayList<PentahoTLSup> getLicenseSummary() {
		return licenses;
	}

	/**
	 * Stores the caller's list by reference, so later additions here also show up in that list;
	 * passing null makes addLicensesToSummary throw NullPointerException.
	 */
	public void setLicenseSummary(ArrayList<PentahoTLSup> summary) {
		this.licenses = summary;
	}
	
	public void addLicensesToSummary(PentahoTLSup l) {
		licenses.add(l);
	}
}
