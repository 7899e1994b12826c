/* Stand-in for the BI host platform's job filter. */
package org.pentaho.platform.api.scheduler2;

public interface IJobFilter {

  boolean accept(Job job);
}
