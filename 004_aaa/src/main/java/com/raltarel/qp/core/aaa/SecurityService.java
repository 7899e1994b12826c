package com.raltarel.qp.core.aaa;

import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.SessionCheckResult;

/**
 * AAA Api entry point.
 * 
 */
public interface SecurityService {

    /**
     * Find account matching the passed session Id.
     * 
     * @param sessionId session identifier
     * @return Account matching the session or null if session not found
     * @throws Exception thrown if session is found but its associated user 
     * account could not be fetched due to i.e. db connectivity problems
     */
    public Account getSessionAccount(String sessionId) throws Exception;

    /**
     * Authenticate a user, generate new session for the specified user and return associated Account
     * 
     * @param username username of the account
     * @return Account for the user name specified if it exists or null otherwise
     * @throws Exception thrown if authentication method succeeds but there is an issue with storing
     * new session, i.e. lost connectivity with the database.
     */
    public Account login(String username) throws Exception;

    /**
     * Removes specified session.
     * 
     * @param sessionId session to remove
     */    
    public void logout(String sessionId);

    /**
     * Get account for the specified username.
     * 
     * @param userName username of the account to return
     * @return Account for the user name specified if it exists or null otherwise
     * @throws Exception thrown if account lookup logic throws runtime exception for some reason
     */
    public Account getAccount(String userName) throws Exception;

    /**
     * Updates user session expiration time making session invalid
     * after same period of time.
     * 
     * @param sessionId session to touch
     */
    public void touchSession(String sessionId);

    /**
     * Validate the passed session.
     * 
     * @param sessionId session to check
     * @return Result of the session check operation
     */
    public SessionCheckResult checkSession(String sessionId);
}
