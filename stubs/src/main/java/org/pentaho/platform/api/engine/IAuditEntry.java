/* Stand-in for the BI host platform's audit entry writer interface. */
package org.pentaho.platform.api.engine;

import java.math.BigDecimal;

public interface IAuditEntry {

  void auditAll(String jobId, String instId, String objId, String objType, String actor, String messageType,
      String messageName, String messageTxtValue, BigDecimal messageNumValue, double duration) throws AuditException;
}
