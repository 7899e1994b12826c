/*
 * JAXB-serializable value object holding one license's code, subject, validity bounds as strings,
 * out-of-bounds flag, version pattern and format number, written as a "pentaholicense" XML
 * element. It is filled only through the all-argument constructor and exposes read-only annotated
 * getters. It also serves as the element type of the license summary list.
 */
package com.calrodor.platform.web.http.api.resources;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pentaholicense")
public class PentahoTLSup implements Serializable {
  
private static final long serialVersionUID = 1350750762874714948L;
	
	private String code;
	private String subject;
	private String notBefore;
	private String notAfter;
	private boolean outOfBounds;
	private String versionPattern;
	private Integer licenseFormat;
	
	/**
	 * JAXB requires a no-argument constructor; objects built this way leave every field null or
	 * false.
	 */
	public PentahoTLSup() {
		
	}
	
	/**
	 * The first argument is stored as code; the rest map one to one onto the same-named fields.
	 */
	public PentahoTLSup(String licCode,
			String subject,
			String notBefore,
			String notAfter,
			boolean outOfBounds,
			String versionPattern, Integer licenseFormat) {
	this.code = licCode;
	this.subject = subject;
	this.notBefore = notBefore;
	this.notAfter = notAfter;
	this.outOfBounds = outOfBounds;
	this.versionPattern = versionPattern;
	this.licenseFormat = licenseFormat;
	}

	@XmlElement(name = "subject")
	public String getSubject() {
		return subject;
	}

	@XmlElement(name = "notBefore")
	public String getNotBefore() {
		return notBefore;
	}

	@XmlElement(name = "notAfter")
	public String getNotAfter() {
		return notAfter;
	}

	/**
	 * Serialized as "outofbounds", lower case, unlike the Java property name.
	 */
	@XmlElement(name = "outofbounds")
	public boolean isOutOfBounds() {
		return outOfBounds;
	}
	
	@XmlElement(name = "pattern")
	public String getVersionPattern() {
		return versionPattern;
	}

	@XmlElement(name = "code")
	public String getCode() {
		return code;
	}

	@XmlElement(name = "format")
	public Integer getLicenseFormat() {
		return licenseFormat;
	}



	@Override
	public String toString() {
		// Only code, subject and the two date strings appear; the flag, pattern and format are
		// left out.
		return "code: " + code + " subject: " + subject + " notBefore: " + notBefore + " notAfter " + notAfter; 
	}
	
	/**
	 * Orders by code in String natural order and throws NullPointerException when either code is
	 * null. The class does not implement Comparable, so sorting APIs need an explicit comparator
	 * to use it.
	 */
	public int compareTo(PentahoTLSup tl) {
		return code.compareTo(tl.code);
	}
}
