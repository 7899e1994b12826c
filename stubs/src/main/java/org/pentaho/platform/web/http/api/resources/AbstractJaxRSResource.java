/* Stand-in for the BI host platform's base of the REST resources (no member is called). */
package org.pentaho.platform.web.http.api.resources;

public abstract class AbstractJaxRSResource {
}
