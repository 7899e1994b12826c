/*
 * Value object for one audit row about a component execution: the start time, the service,
 * instance, content and component ids, the user, duration, status, message, session id and type,
 * the instance duration, and a numeric id. equals and hashCode look at the same twelve properties,
 * all except id, and treat two nulls as equal. Rows with the same data therefore compare equal and
 * hash alike whatever their ids.
 */
package com.calrodor.repository.audit;

import java.io.Serializable;
import java.util.Date;

public class Components implements Serializable {

  private static final long serialVersionUID = 5926366781157312054L;
  /**
   * Left out of equals and hashCode; stays 0 until setId is called.
   */
  private long id;
  
  /**
   * Date equality compares milliseconds, so two starts within the same millisecond match.
   */
  private Date start;
  private String serviceId;
  private String instanceId;
  private String contentId;
  private String componentId;
  private String user;
  /**
   * Boxed so a missing value can be null; Double.equals compares bit patterns, so 0.0 and -0.0 are
   * unequal while NaN equals NaN.
   */
  private Double duration;
  private String status;
  private String message;
  private String sessionId;
  private String sessionType;
  /**
   * Stored as Float, a narrower type than duration, and compared with Float.equals.
   */
  private Float instanceDuration;

  @Override
  public boolean equals(Object obj) {

    // The same reference returns true at once, before any field is compared.
    if (obj == this) {
      return true;
    }
    if ((obj == null)) {
      return false;
    }
    // Each property below matches when both references are identical, which includes both being
    // null, or when both are non-null and equals agrees; one null and one set value makes the
    // objects unequal.
    Components input = (Components) obj;
    return 
    (
      ((this.getStart() == input.getStart()) || 
        ( this.getStart() != null && 
            input.getStart() != null && 
            this.getStart().equals(input.getStart()) ) ) 
          && ((this.getServiceId() == input.getServiceId()) || ( this.getServiceId() != null && input.getServiceId() != null && this.getServiceId().equals(input.getServiceId()) ) ) 
          && ((this.getInstanceId() == input.getInstanceId()) || ( this.getInstanceId() != null && input.getInstanceId() != null && this.getInstanceId().equals(input.getInstanceId()) ) ) 
          && ((this.getContentId() == input.getContentId()) || ( this.getContentId() != null && input.getContentId() != null && this.getContentId().equals(input.getContentId()) ) ) 
          && ((this.getComponentId() == input.getComponentId()) || ( this.getComponentId() != null && input.getComponentId() != null && this.getComponentId().equals(input.getComponentId()) ) ) 
          && ((this.getUser() == input.getUser()) || ( this.getUser() != null && input.getUser() != null && this.getUser().equals(input.getUser()) ) ) 
          && ((this.getDuration() == input.getDuration()) || ( this.getDuration() != null && input.getDuration() != null && this.getDuration().equals(input.getDuration()) ) ) 
          && ((this.getStatus() == input.getStatus()) || ( this.getStatus() != null && input.getStatus() != null && this.getStatus().equals(input.getStatus()) ) ) 
          && ((this.getMessage() == input.getMessage()) || ( this.getMessage() != null && input.getMessage() != null && this.getMessage().equals(input.getMessage()) ) ) 
          && ((this.getSessionId() == input.getSessionId()) || ( this.getSessionId() != null && input.getSessionId() != null && this.getSessionId().equals(input.getSessionId()) ) ) 
          && ((this.getSessionType() == input.getSessionType()) || ( this.getSessionType() != null && input.getSessionType() != null && this.getSessionType().equals(input.getSessionType()) ) ) 
          && ((this.getInstanceDuration() == input.getInstanceDuration()) || ( this.getInstanceDuration() != null && input.getInstanceDuration() != null && this.getInstanceDuration().equals(input.getInstanceDuration()) ) )
    );
  }

  @Override
  public int hashCode() {

    // Each step multiplies the running value by 37 and adds the property's hash, or 0 for null.
    // With only start set to a Date hashing to 5, the first step gives 17*37+5 = 634, which is
    // then multiplied by 37 eleven more times, wrapping around on int overflow.
    int hash = 17;
    hash = 37 * hash + ( getStart() == null ? 0 : this.getStart().hashCode() );
    hash = 37 * hash + ( getServiceId() == null ? 0 : this.getServiceId().hashCode() );
    hash = 37 * hash + ( getInstanceId() == null ? 0 : this.getInstanceId().hashCode() );
    hash = 37 * hash + ( getContentId() == null ? 0 : this.getContentId().hashCode() );
    hash = 37 * hash + ( getComponentId() == null ? 0 : this.getComponentId().hashCode() );
    hash = 37 * hash + ( getUser() == null ? 0 : this.getUser().hashCode() );
    hash = 37 * hash + ( getDuration() == null ? 0 : this.getDuration().hashCode() );
    hash = 37 * hash + ( getStatus() == null ? 0 : this.getStatus().hashCode() );
    hash = 37 * hash + ( getMessage() == null ? 0 : this.getMessage().hashCode() );
    hash = 37 * hash + ( getSessionId() == null ? 0 : this.getSessionId().hashCode() );
    hash = 37 * hash + ( getSessionType() == null ? 0 : this.getSessionType().hashCode() );
    hash = 37 * hash + ( getInstanceDuration() == null ? 0 : this.getInstanceDuration().hashCode() );
    return hash;
  }

  public String getComponentId() {
    return componentId;
  }

  public void setComponentId(String componentId) {
    this.componentId = componentId;
  }

  public String getContentId() {
    return contentId;
  }

  public void setContentId(String contentId) {
    this.contentId = contentId;
  }

  public Double getDuration() {
    return duration;
  }

  public void setDuration(Double duration) {
    this.duration = duration;
  }

  public Float getInstanceDuration() {
    return instanceDuration;
  }

  public void setInstanceDuration(Float instanceDuration) {
    this.instanceDuration = instanceDuration;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getServiceId() {
    return serviceId;
  }

  public void setServiceId(String serviceId) {
    this.serviceId = serviceId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionType() {
    return sessionType;
  }

  public void setSessionType(String sessionType) {
    this.sessionType = sessionType;
  }

  public Date getStart() {
    return start;
  }

  public void setStart(Date start) {
    this.start = start;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }
}
