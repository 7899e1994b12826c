/*
 * At system startup, makes sure a tracker row keyed AUDIT_TRACKER_KEY exists, creating one with
 * minimum and maximum audit ids of 0 when it is missing, inside one Hibernate transaction. Lookup
 * and commit failures are swallowed, other exceptions are logged, and the method returns true
 * whenever it completes.
 */
package com.calrodor.repository.audit;

import java.io.Serializable;

import org.hibernate.Session;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPentahoSystemListener;
import org.pentaho.platform.repository.hibernate.HibernateUtil;
import org.pentaho.platform.util.logging.Logger;

public class AuditReportingSystemListener implements Serializable, IPentahoSystemListener {

  private static final long serialVersionUID = -6222953136541146394L;

  private static final String TRACKER_KEY = "AUDIT_TRACKER_KEY";

  public boolean startup(IPentahoSession session) {

    Session ses = HibernateUtil.getSession();
    try {
      HibernateUtil.beginTransaction();
      try {

        ProAuditTransformTracker trk = null;
        try {
          // A failed lookup is treated the same as a missing row, so a new tracker is created.
          trk =  (ProAuditTransformTracker) ses.get(ProAuditTransformTracker.class, TRACKER_KEY);
        }
        catch (Exception e) {
        }

        if (trk == null) {

          trk = new ProAuditTransformTracker();
          trk.setTrackerId(TRACKER_KEY);
          trk.setMinAuditId(new Long(0));
          trk.setMaxAuditId(new Long(0));

          ses.save(trk);
        }

        try {
          // Commit errors are ignored; the session is still flushed and then closed in the finally
          // block.
          HibernateUtil.commitTransaction();
        }
        catch (Throwable t) {
        }

        HibernateUtil.flushSession();

      } finally {
        HibernateUtil.closeSession();
      }

    }
    catch (Exception e) {
      Logger.error(ses, e.getMessage());
    }

    return true;
  }

  public void shutdown() {

  }
}
