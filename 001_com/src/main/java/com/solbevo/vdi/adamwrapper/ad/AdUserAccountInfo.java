package com.solbevo.vdi.adamwrapper.ad;

import java.util.Set;

/**
 * The account of a user in Active Directory: names, SIDs and the account state.
 */
public interface AdUserAccountInfo {

    /**
     * Reads the account of the user with the SID through the adapter serving its domain.
     *
     * @param userCtxToken the user context to read as, null for this server's
     * @return the account, null when there is no such user
     */
    static AdUserAccountInfo getUserInformationFromSid(String sid, String userCtxToken) throws Exception {
        return AdAdapter.getAdAdapterBySid(sid).getUserInformationFromSid(sid, userCtxToken);
    }

    String getUserName();

    String getUserDomain();

    String getUpn();

    String getCn();

    String getSn();

    String getGivenName();

    String getEmail();

    Set<String> getUserSids() throws Exception;

    String getUserSid() throws Exception;

    boolean isDisabled();

    boolean isLockedOut();

    boolean isExpired();

    boolean isOutsideLogonHours();
}
