/*
 * Mutable record of one audit message: the job, instance and object it concerns, the actor, the
 * message type, name, text and numeric value, and the duration, plus an id and a timestamp. It has
 * a no-argument constructor and setters for every field. Its two full constructors differ only in
 * whether auditTime is passed in or taken from the clock.
 */
package com.calrodor.repository.audit;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class AuditLogEntry implements Serializable {
  
  private static final long serialVersionUID = 1778783132913197220L;
  /**
   * Neither constructor sets this, so it stays 0 until setId assigns it; AuditLogDAO hands entries
   * to HibernateUtil with it unset.
   */
  private long id;
  
  private String jobId;
  private String instId;
  private String objId;
  private String objType;
  private String actor;
  private String messageType;
  private String messageName;
  private String messageTxtValue;
  /**
   * BigDecimal keeps decimal values exact; the field holds null when a caller passes null.
   */
  private BigDecimal messageNumValue;
  private BigDecimal duration;
  
  /**
   * The ten-argument constructor, which AuditLogDAO uses, sets this to the moment of construction.
   */
  private Date auditTime;

  public AuditLogEntry() {
  }
  
  /**
   * Keeps the timestamp as given, including null, for entries whose time is already known.
   */
  public AuditLogEntry(String jobId, String instId, String objId, String objType, String actor, String messageType, String messageName, String messageTxtValue, BigDecimal messageNumValue, BigDecimal duration, Date auditTime) {
    super();
    this.jobId = jobId;
    this.instId = instId;
    this.objId = objId;
    this.objType = objType;
    this.actor = actor;
    this.messageType = messageType;
    this.messageName = messageName;
    this.messageTxtValue = messageTxtValue;
    this.messageNumValue = messageNumValue;
    this.duration = duration;
    this.auditTime = auditTime;
  }
  
  public AuditLogEntry(String jobId, String instId, String objId, String objType, String actor, String messageType, String messageName, String messageTxtValue, BigDecimal messageNumValue, BigDecimal duration) {
    super();
    this.jobId = jobId;
    this.instId = instId;
    this.objId = objId;
    this.objType = objType;
    this.actor = actor;
    this.messageType = messageType;
    this.messageName = messageName;
    this.messageTxtValue = messageTxtValue;
    this.messageNumValue = messageNumValue;
    this.duration = duration;
    // The creation time is fixed here and changes only if setAuditTime is called later.
    this.auditTime = new Date();
  }
  
  public String getActor() {
    return actor;
  }
  public void setActor(String actor) {
    this.actor = actor;
  }
  
  public Date getAuditTime() {
    return auditTime;
  }
  public void setAuditTime(Date auditTime) {
    this.auditTime = auditTime;
  }
  
  public BigDecimal getDuration() {
    return duration;
  }
  public void setDuration(BigDecimal duration) {
    this.duration = duration;
  }
  
  public String getInstId() {
    return instId;
  }
  public void setInstId(String instId) {
    this.instId = instId;
  }
  
  public String getJobId() {
    return jobId;
  }
  public void setJobId(String jobId) {
    this.jobId = jobId;
  }
  
  public String getMessageName() {
    return messageName;
  }
  public void setMessageName(String messageName) {
    this.messageName = messageName;
  }
  
  public BigDecimal getMessageNumValue() {
    return messageNumValue;
  }
  public void setMessageNumValue(BigDecimal messageNumValue) {
    this.messageNumValue = messageNumValue;
  }
  
  public String getMessageTxtValue() {
    return messageTxtValue;
  }
  public void setMessageTxtValue(String messageTxtValue) {
    this.messageTxtValue = messageTxtValue;
  }
  
  public String getMessageType() {
    return messageType;
  }
  public void setMessageType(String messageType) {
    this.messageType = messageType;
  }
  
  public String getObjId() {
    return objId;
  }
  public void setObjId(String objId) {
    this.objId = objId;
  }
  public String getObjType() {
    return objType;
  }
  public void setObjType(String objType) {
    this.objType = objType;
  }
  public long getId() {
    return id;
  }
  public void setId(long id) {
    this.id = id;
  }

}
