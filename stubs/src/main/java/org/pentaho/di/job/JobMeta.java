/* Stand-in for the ETL server's job definition: read from its .kjb file; a missing or unreadable file is kept as the job's
   load error. */
package org.pentaho.di.job;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Document;

public class JobMeta {

  private final String filename;
  private String name;
  private KettleException loadError;

  public JobMeta(String filename, Object repository) {
    this.filename = filename;
    try {
      Document doc = XMLHandler.loadXMLFile(filename);
      if (!"job".equals(doc.getDocumentElement().getNodeName())) {
        throw new KettleException("Not a job definition: " + filename);
      }
      name = XMLHandler.getNodes(doc.getDocumentElement(), "name").isEmpty() ? filename
          : XMLHandler.getNodeValue(XMLHandler.getNodes(doc.getDocumentElement(), "name").get(0));
    } catch (KettleException e) {
      // Kept instead of thrown, unlike the real JobMeta constructor, which throws on a bad file.
      loadError = e;
    }
  }

  public String getFilename() {
    return filename;
  }

  public String getName() {
    return name;
  }

  public KettleException getLoadError() {
    return loadError;
  }
}
