package com.raltarel.qp.core.aaa;

import com.raltarel.qp.core.aaa.dto.Account;

/**
 * Implementation of this interface should provide with the Account
 * if it finds user successfully.
 * 
 */
public interface ExternalUserManager {

    /**
     * Returns Account (can be null if not found).
     * 
     * @param userName - target user name
     * @return Account foound
     * @throws Exception thrown if unexpected error occurs during processing
     */
    public Account getAccount(String userName) throws Exception;
}
