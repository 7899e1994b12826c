/*
 * A JAXB-bound key/value pair. equals and hashCode use both fields, while compareTo orders by key
 * alone.
 */
package com.calrodor.platform.web.http.api.resources.services.common;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An instance of this class holds a key, value pair.
 */
@XmlRootElement(name = "Attribute")
public class Attribute  implements Serializable {

  private static final long serialVersionUID = 1659163915870333787L;

  @XmlElement(name = "key")
  private String key;

  @XmlElement(name = "value")
  private String value;

  /**
   * JAXB needs a no-argument constructor for unmarshalling; it leaves key and value null until the
   * annotated fields are filled.
   */
  public Attribute() {
    super();
  }

  public Attribute(String key, String value) {
    
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if(obj instanceof Attribute){
      Attribute att = (Attribute) obj;
      // Attributes are equal only when both key and value match by String.equals.
      if(key.equals(att.key) && value.equals(att.value)){
        return true;
      }
    }
    return false;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Combines both fields to stay consistent with equals. For key "a" (97) and value "b" (98),
    // the result is 31 * 97 + 98 = 3105.
    int hc = 31 * key.hashCode() + value.hashCode();
    return hc;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ATTRIBUTE KEY = ");
    builder.append(key);
    builder.append(" ATTRIBUTE VALUE =   ");
    builder.append(value);
    return builder.toString();
  }

  
  /**
   * Compares keys only, so two attributes with the same key and different values compare as 0 even
   * though equals is false. The argument must be an Attribute or the cast throws.
   */
  public int compareTo(Object other) {
    
    Attribute tmpAttribute = (Attribute) other;
    return this.key.compareTo(tmpAttribute.key);
  }

  
  
  
}
