/* Stand-in for the BI host platform's XML component (no member is called). */
package org.pentaho.platform.uifoundation.component.xml;

public abstract class XmlComponent {
}
