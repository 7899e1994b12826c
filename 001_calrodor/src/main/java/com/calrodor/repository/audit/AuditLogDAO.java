/*
 * Writes one audit record per auditAll call: it builds an AuditLogEntry stamped with the current
 * time and persists it through HibernateUtil.
 */
package com.calrodor.repository.audit;

import java.io.Serializable;
import java.math.BigDecimal;

import org.pentaho.platform.api.engine.AuditException;
import org.pentaho.platform.api.engine.IAuditEntry;
import org.pentaho.platform.repository.hibernate.HibernateUtil;

public class AuditLogDAO implements Serializable, IAuditEntry {

  private static final long serialVersionUID = 3572674483371776568L;

  public AuditLogDAO() {
  }

  public void auditAll(String jobId, String instId,
      String objId, String objType, String actor, String messageType,
      String messageName, String messageTxtValue, BigDecimal messageNumValue,
      double duration) throws AuditException
      {

    // Passing duration through Double.toString gives the BigDecimal the short decimal form, e.g.
    // 0.1 stays 0.1 instead of the long binary expansion that new BigDecimal(0.1) produces.
    AuditLogEntry log = 
      new AuditLogEntry(jobId, instId, objId, objType, actor,
          messageType, messageName, messageTxtValue, messageNumValue,
          new BigDecimal(Double.toString(duration)));

    HibernateUtil.makePersistent(log);
    // Evicting right after saving keeps the written entry out of the session cache.
    HibernateUtil.evict(log);

      }
}
