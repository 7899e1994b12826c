/*
 * Serializable bean carrying a tracker id and an optional pair of minimum and maximum audit ids.
 * Equality and hashing use only the two bounds. Equality also depends on a content lookup that
 * runs on every equals call.
 */
package com.calrodor.repository.audit;

import com.calrodor.commons.dsc.DscContentProvider;
import com.calrodor.commons.dsc.PentahoDscContent;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;

import java.io.Serializable;

public class ProAuditTransformTracker implements Serializable {

	private static final long serialVersionUID = -5017250614088964966L;

	/**
	 * Either bound may be null; equals treats two nulls as matching.
	 */
	private Long minAuditId;
	
	private Long maxAuditId;
	
	/**
	 * Not part of equals or hashCode.
	 */
	private String trackerId;

	/**
	 * Method 'getMinAuditId'
	 * 
	 * @return Long
	 */
	public Long getMinAuditId() {
		return minAuditId;
	}

	/**
	 * Method 'setMinAuditId'
	 * 
	 */
	public void setMinAuditId(Long minAuditId) {
		this.minAuditId = minAuditId;
	}

	/**
	 * Method 'getMaxAuditId'
	 * 
	 * @return Long
	 */
	public Long getMaxAuditId() {
		return maxAuditId;
	}

	/**
	 * Method 'setMaxAuditId'
	 * 
	 */
	public void setMaxAuditId(Long maxAuditId) {
		this.maxAuditId = maxAuditId;
	}

	public boolean equals(Object that) {
		// The lookup runs first on every call. A null result returns false before the identity
		// check below is reached.
		PentahoDscContent c = DscContentProvider.getContent(new PParam(ProMessages.BUNDLE_REF_NAME));
		if(c == null) {
			return false;
		}
		if (this == that) {
			return true;
		}

		if (null == that) {
			return false;
		}

		if (that instanceof ProAuditTransformTracker) {
			ProAuditTransformTracker other = (ProAuditTransformTracker) that;
			// A content with a null holder also yields false, after the type check.
			if(c.getHolder() == null) {
				return false;
			}
			// Each bound matches on the same reference or on Long.equals between two non-null
			// values.
			return 
			(getMinAuditId() == other.getMinAuditId() ||
			(this.getMinAuditId() != null && other.getMinAuditId() != null &&
			this.getMinAuditId().equals(other.getMinAuditId())))
			
			&&
			(getMaxAuditId() == other.getMaxAuditId() ||
			(this.getMaxAuditId() != null && other.getMaxAuditId() != null &&
			this.getMaxAuditId().equals(other.getMaxAuditId())))
			 ;
		}
		else {
			return false;
		}

	}

	public int hashCode() {
		// Worked values: both bounds null gives 17 * 37 * 37 = 23273. With min = 1L and max null
		// the result is (629 + 1) * 37 = 23310, since Long.hashCode(1) is 1.
		int result = 17;
		result = 37 * result + (getMinAuditId() == null ? 0 : this.getMinAuditId().hashCode()); 
		result = 37 * result + (getMaxAuditId() == null ? 0 : this.getMaxAuditId().hashCode()); 
		return result;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
	}

}
