/*
 * Value object for the end of an instance run: its instance id, duration and status, plus a
 * numeric id. equals accepts only another InstanceEnd and compares the three data properties with
 * null-safe equality. hashCode combines the same three with the 17/37 scheme, so id is left out of
 * both.
 */
package com.calrodor.repository.audit;

import java.io.Serializable;

public class InstanceEnd implements Serializable {
  
  private static final long serialVersionUID = 8744240351309199583L;
  
  /**
   * Not part of equals or hashCode, so two rows with the same instance data compare equal
   * regardless of id.
   */
  private long id;
  private String instanceId;
  private Double duration;
  private String status;

  public Double getDuration() {
    return duration;
  }

  public void setDuration(Double duration) {
    this.duration = duration;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  @Override
  public boolean equals(Object obj) {

    if (obj == this) {
      return true;
    }
    if ((obj == null)) {
      return false;
    }
    // Objects of other types return false here, before the cast below is reached.
    if (!(obj instanceof InstanceEnd)) {
      return false;
    }
    InstanceEnd input = (InstanceEnd) obj;
    return ((this.getInstanceId() == input.getInstanceId()) || (this.getInstanceId() != null && input.getInstanceId() != null && this.getInstanceId().equals(input.getInstanceId()))) && ((this.getDuration() == input.getDuration()) || (this.getDuration() != null && input.getDuration() != null && this.getDuration().equals(input.getDuration()))) && ((this.getStatus() == input.getStatus()) || (this.getStatus() != null && input.getStatus() != null && this.getStatus().equals(input.getStatus())));
  }

  @Override
  public int hashCode() {

    int hash = 17;
    // With all three properties null, the hash steps are 17, 629, 23273 and finally 861101.
    hash = 37 * hash + (getInstanceId() == null ? 0 : this.getInstanceId().hashCode());
    hash = 37 * hash + (getDuration() == null ? 0 : this.getDuration().hashCode());
    hash = 37 * hash + (getStatus() == null ? 0 : this.getStatus().hashCode());
    return hash;
  }
  public long getId() {
    return id;
  }
  public void setId(long id) {
    this.id = id;
  }
}
