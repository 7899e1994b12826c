/*
 * Holds one audited execution as a serializable bean: a start time, several string identifiers, a
 * duration, status, message and user, calendar parts stored apart from the start time, and a long
 * row id. Setters store values exactly as given, so every object field may be null. equals and
 * hashCode read the same fifteen object fields through the getters and skip the row id, so two
 * beans with different ids but matching data are equal and hash alike.
 */
package com.calrodor.repository.audit;

import java.io.Serializable;
import java.util.Date;

public class Instances implements Serializable {

	/**
	 * Fixed serialization version; changing it makes streams written with the old value fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -4304198264917652123L;

	/**
	 * Row key read and written only through getId and setId; it defaults to 0 and takes no part in
	 * equals or hashCode.
	 */
	private long auditId;

	/**
	 * The getter and setter hand over this same Date reference, so mutating a returned Date
	 * changes this bean's equality and hash code.
	 */
	private Date start;
	
	private String contentId;

	/**
	 * dayOfMonth, dayOfWeek, hour, month and year are set one by one; nothing here derives them
	 * from start or checks their ranges.
	 */
	private Integer dayOfMonth;

	private Integer dayOfWeek;

	/**
	 * Compared with Double.equals, so two NaN durations match while 0.0 and -0.0 do not.
	 */
	private Double duration;

	private String engineId;

	private Integer hour;

	private String instanceId;

	private String message;

	private Integer month;

	private String serviceId;

	private String sessionId;

	private String status;

	private String user;

	private Integer year;

	public boolean equals(Object that) {
		// Same reference returns at once without reading any field.
		if (this == that) {
			return true;
		}

		if (null == that) {
			return false;
		}

		// instanceof also accepts subclasses.
		if (that instanceof Instances) {
			Instances other = (Instances) that;
			// Each field matches when both sides are the same reference, which covers both null,
			// or both are non-null and equals agrees; one null against one non-null fails the
			// whole comparison. All fifteen fields must match, and the && chain stops at the first
			// mismatch.
			return (getStart() == other.getStart() || (this.getStart() != null
					&& other.getStart() != null && this.getStart().equals(other
					.getStart())))
					&& (getServiceId() == other.getServiceId() || (this
							.getServiceId() != null
							&& other.getServiceId() != null && this
							.getServiceId().equals(other.getServiceId())))
					&& (getSessionId() == other.getSessionId() || (this
							.getSessionId() != null
							&& other.getSessionId() != null && this
							.getSessionId().equals(other.getSessionId())))
					&& (getContentId() == other.getContentId() || (this
							.getContentId() != null
							&& other.getContentId() != null && this
							.getContentId().equals(other.getContentId())))
					&& (getEngineId() == other.getEngineId() || (this
							.getEngineId() != null
							&& other.getEngineId() != null && this
							.getEngineId().equals(other.getEngineId())))
					&& (getUser() == other.getUser() || (this.getUser() != null
							&& other.getUser() != null && this.getUser()
							.equals(other.getUser())))
					&& (getInstanceId() == other.getInstanceId() || (this
							.getInstanceId() != null
							&& other.getInstanceId() != null && this
							.getInstanceId().equals(other.getInstanceId())))
					&& (getDuration() == other.getDuration() || (this
							.getDuration() != null
							&& other.getDuration() != null && this
							.getDuration().equals(other.getDuration())))
					&& (getStatus() == other.getStatus() || (this.getStatus() != null
							&& other.getStatus() != null && this.getStatus()
							.equals(other.getStatus())))
					&& (getHour() == other.getHour() || (this.getHour() != null
							&& other.getHour() != null && this.getHour()
							.equals(other.getHour())))
					&& (getDayOfWeek() == other.getDayOfWeek() || (this
							.getDayOfWeek() != null
							&& other.getDayOfWeek() != null && this
							.getDayOfWeek().equals(other.getDayOfWeek())))
					&& (getMessage() == other.getMessage() || (this
							.getMessage() != null
							&& other.getMessage() != null && this
							.getMessage().equals(other.getMessage())))
					&& (getDayOfMonth() == other.getDayOfMonth() || (this
							.getDayOfMonth() != null
							&& other.getDayOfMonth() != null && this
							.getDayOfMonth().equals(other.getDayOfMonth())))
					&& (getYear() == other.getYear() || (this.getYear() != null
							&& other.getYear() != null && this.getYear()
							.equals(other.getYear())))
					&& (getMonth() == other.getMonth() || (this.getMonth() != null
							&& other.getMonth() != null && this.getMonth()
							.equals(other.getMonth())));
		} else {
			// Any object that is not an Instances, or a subclass of it, is unequal.
			return false;
		}

	}

	public int hashCode() {
		// Seed 17, then each field multiplies the running value by 37 and adds its own hash, in
		// the same field order as equals. Equal beans therefore always get equal hashes.
		int result = 17;
		// A null field adds 0; e.g. with start null the first step gives 37 * 17 + 0 = 629.
		result = 37 * result
				+ (getStart() == null ? 0 : this.getStart().hashCode());
		result = 37 * result
				+ (getServiceId() == null ? 0 : this.getServiceId().hashCode());
		result = 37 * result
				+ (getSessionId() == null ? 0 : this.getSessionId().hashCode());
		result = 37 * result
				+ (getContentId() == null ? 0 : this.getContentId().hashCode());
		result = 37 * result
				+ (getEngineId() == null ? 0 : this.getEngineId().hashCode());
		result = 37 * result
				+ (getUser() == null ? 0 : this.getUser().hashCode());
		// int overflow wraps silently across the fifteen steps; the result stays deterministic,
		// which is all hashing needs.
		result = 37
				* result
				+ (getInstanceId() == null ? 0 : this.getInstanceId()
						.hashCode());
		result = 37 * result
				+ (getDuration() == null ? 0 : this.getDuration().hashCode());
		result = 37 * result
				+ (getStatus() == null ? 0 : this.getStatus().hashCode());
		result = 37 * result
				+ (getHour() == null ? 0 : this.getHour().hashCode());
		result = 37
				* result
				+ (getDayOfWeek() == null ? 0 : this.getDayOfWeek().hashCode());
		result = 37 * result
				+ (getMessage() == null ? 0 : this.getMessage().hashCode());
		result = 37
				* result
				+ (getDayOfMonth() == null ? 0 : this.getDayOfMonth()
						.hashCode());
		result = 37 * result
				+ (getYear() == null ? 0 : this.getYear().hashCode());
		result = 37 * result
				+ (getMonth() == null ? 0 : this.getMonth().hashCode());
		// The id is never folded in, so calling setId on a bean already held in a hash set does
		// not move its bucket.
		return result;
	}

	/**
	 * Method 'getContentId'
	 * 
	 * @return String
	 */
	public String getContentId() {
		return contentId;
	}

	/**
	 * Method 'setContentId'
	 * 
	 */
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	/**
	 * Method 'getDayOfMonth'
	 * 
	 * @return Integer
	 */
	public Integer getDayOfMonth() {
		return dayOfMonth;
	}

	/**
	 * Method 'setDayOfMonth'
	 * 
	 */
	public void setDayOfMonth(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	/**
	 * Method 'getDayOfWeek'
	 * 
	 * @return Integer
	 */
	public Integer getDayOfWeek() {
		return dayOfWeek;
	}

	/**
	 * Method 'setDayOfWeek'
	 * 
	 */
	public void setDayOfWeek(Integer dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	/**
	 * Method 'getDuration'
	 * 
	 * @return Double
	 */
	public Double getDuration() {
		return duration;
	}

	/**
	 * Method 'setDuration'
	 * 
	 */
	public void setDuration(Double duration) {
		this.duration = duration;
	}

	/**
	 * Method 'getEngineId'
	 * 
	 * @return String
	 */
	public String getEngineId() {
		return engineId;
	}

	/**
	 * Method 'setEngineId'
	 * 
	 */
	public void setEngineId(String engineId) {
		this.engineId = engineId;
	}

	/**
	 * Method 'getHour'
	 * 
	 * @return Integer
	 */
	public Integer getHour() {
		return hour;
	}

	/**
	 * Method 'setHour'
	 * 
	 */
	public void setHour(Integer hour) {
		this.hour = hour;
	}

	/**
	 * Method 'getInstanceId'
	 * 
	 * @return String
	 */
	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * Method 'setInstanceId'
	 * 
	 */
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * Method 'getMessage'
	 * 
	 * @return String
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Method 'setMessage'
	 * 
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Method 'getMonth'
	 * 
	 * @return Integer
	 */
	public Integer getMonth() {
		return month;
	}

	/**
	 * Method 'setMonth'
	 * 
	 */
	public void setMonth(Integer month) {
		this.month = month;
	}

	/**
	 * Method 'getServiceId'
	 * 
	 * @return String
	 */
	public String getServiceId() {
		return serviceId;
	}

	/**
	 * Method 'setServiceId'
	 * 
	 */
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	/**
	 * Method 'getSessionId'
	 * 
	 * @return String
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Method 'setSessionId'
	 * 
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Method 'getStart'
	 * 
	 * @return Date
	 */
	public Date getStart() {
		return start;
	}

	/**
	 * Method 'setStart'
	 * 
	 */
	public void setStart(Date start) {
		this.start = start;
	}

	/**
	 * Method 'getStatus'
	 * 
	 * @return String
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * Method 'setStatus'
	 * 
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Method 'getUser'
	 * 
	 * @return String
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Method 'setUser'
	 * 
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Method 'getYear'
	 * 
	 * @return Integer
	 */
	public Integer getYear() {
		return year;
	}

	/**
	 * Method 'setYear'
	 * 
	 */
	public void setYear(Integer year) {
		this.year = year;
	}

	/**
	 * Exposes auditId under the name id.
	 */
	public long getId() {
		return this.auditId;
	}

	public void setId(long id) {
		// Unlike every other setter, this one cannot change equality or the hash.
		this.auditId = id;
	}

}
