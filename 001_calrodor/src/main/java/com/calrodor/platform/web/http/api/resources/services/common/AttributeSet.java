/*
 * Wraps a set of Attribute objects as a JAXB root element, exposed through a getter and a setter.
 */
package com.calrodor.platform.web.http.api.resources.services.common;

import java.io.Serializable;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An instance of this class represents a set of attributes.
 */

@XmlRootElement( name = "AttributeSet" )
public class AttributeSet implements Serializable {

  private static final long serialVersionUID = -4255971947475014944L;
  /**
   * Holds the set exactly as passed, with no copy, so later changes to the caller's set show here.
   * It is null after the no-argument constructor.
   */
  private Set<Attribute> attributes;

  public AttributeSet() {
    super();
  }

  public AttributeSet( Set<Attribute> attributes ) {
    this.attributes = attributes;
  }

  public Set<Attribute> getAttributes() {
    return attributes;
  }

  public void setAttributes( Set<Attribute> attributes ) {
    this.attributes = attributes;
  }

}
