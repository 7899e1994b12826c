/* Stand-in for the BI host platform's dom4j helper. */
package org.pentaho.platform.util.xml.dom4j;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.pentaho.platform.api.util.XmlParseException;
import org.xml.sax.EntityResolver;

public class XmlDom4JHelper {

  public static Document getDocFromString(String xml, EntityResolver resolver) throws XmlParseException {
    try {
      SAXReader reader = new SAXReader();
      if (resolver != null) {
        reader.setEntityResolver(resolver);
      }
      return reader.read(new StringReader(xml));
    } catch (Exception e) {
      throw new XmlParseException(e.getMessage(), e);
    }
  }
}
