package com.raltarel.qp.core.aaa.dto;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to a session check: whether the session is still valid.
 */
@XmlRootElement
public class SessionCheckResult {

    /**
     * Defaults to false, so a result nobody sets reports the session as not valid.
     */
    private boolean valid;

    public SessionCheckResult() {
    }

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
