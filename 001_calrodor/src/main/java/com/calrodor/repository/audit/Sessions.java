/*
 * Serializable bean for one session row: a long row id plus start time, session id, session type
 * and user id. equals and hashCode both cover the four object fields and leave the row id out.
 */
package com.calrodor.repository.audit;

import java.io.Serializable;
import java.util.Date;

public class Sessions implements Serializable {

	private static final long serialVersionUID = 3170810390925621571L;

	/**
	 * Row key behind getId and setId; defaults to 0 and never affects equality or hashing.
	 */
	private long sessionRowId;

	/**
	 * The getter and setter hand over this same Date reference, so later changes to it alter this
	 * bean's hash code.
	 */
	private Date start;

	private String sessionId;

	private String sessionType;

	private String userId;

	/**
	 * Method 'getId'
	 * 
	 * @return long
	 */
	public long getId() {
		return sessionRowId;
	}

	/**
	 * Method 'setId'
	 * 
	 * @param id
	 */
	public void setId(long id) {
		// Only this id setter leaves equals and hashCode unchanged.
		this.sessionRowId = id;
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
	 * @param id
	 */
	public void setSessionId(String id) {
		this.sessionId = id;
	}

	/**
	 * Method 'getSessionType'
	 * 
	 * @return String
	 */
	public String getSessionType() {
		return sessionType;
	}

	/**
	 * Method 'setSessionType'
	 * 
	 * @param typeId
	 */
	public void setSessionType(String typeId) {
		this.sessionType = typeId;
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
	 * @param timeStamp
	 */
	public void setStart(Date timeStamp) {
		this.start = timeStamp;
	}

	/**
	 * Method 'getUserId'
	 * 
	 * @return String
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Method 'setUserId'
	 * 
	 * @param userId
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}

		if (null == that) {
			return false;
		}

		if (that instanceof Sessions) {
			Sessions other = (Sessions) that;
			// Each field matches when both sides are the same reference (both null included) or
			// both are non-null and equal. All four must match.
			return (getStart() == other.getStart() ||
			(getStart() != null && other.getStart() != null &&
			getStart().equals(other.getStart())))

			&&
			(getSessionId() == other.getSessionId() ||
			(getSessionId() != null && other.getSessionId() != null &&
			getSessionId().equals(other.getSessionId())))

			&&
			(getSessionType() == other.getSessionType() ||
			(getSessionType() != null && other.getSessionType() != null &&
			getSessionType().equals(other.getSessionType())))

			&&
			(getUserId() == other.getUserId() ||
			(getUserId() != null && other.getUserId() != null &&
			getUserId().equals(other.getUserId())));
		}
		else {
			// Anything other than a Sessions, or a subclass of it, is unequal.
			return false;
		}

	}

	public int hashCode() {
		// Worked value: with all four fields null each step adds 0, giving 17 * 37^4 = 31860737.
		int result = 17;
		result = 37 * result + (getStart() == null ? 0 : this.getStart().hashCode()); 
		result = 37 * result + (getSessionId() == null ? 0 : this.getSessionId().hashCode()); 
		result = 37 * result + (getSessionType() == null ? 0 : this.getSessionType().hashCode()); 
		result = 37 * result + (getUserId() == null ? 0 : this.getUserId().hashCode()); 
		return result;
	}

}
