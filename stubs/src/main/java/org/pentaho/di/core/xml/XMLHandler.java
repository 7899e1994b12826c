/* Stand-in for the ETL server's XML helper over the JDK's DOM. */
package org.pentaho.di.core.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.exception.KettleException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLHandler {

  public static Document loadXMLFile(String filename) throws KettleException {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename));
    } catch (Exception e) {
      throw new KettleException("Unable to read file [" + filename + "]", e);
    }
  }

  /**
   * @return the child elements of the node with the tag
   */
  public static List<Node> getNodes(Node node, String tag) {
    List<Node> nodes = new ArrayList<Node>();
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (tag.equals(children.item(i).getNodeName())) {
        nodes.add(children.item(i));
      }
    }
    return nodes;
  }

  /**
   * A null node throws here, while Kettle's getNodeValue returns null for it.
   */
  public static String getNodeValue(Node node) {
    return node.getTextContent().trim();
  }
}
