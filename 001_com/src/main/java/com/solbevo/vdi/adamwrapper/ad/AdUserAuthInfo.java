package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.crypto.DestroyableString;

import java.util.Set;

/**
 * A user signed in to, or found in, Active Directory: names and the SIDs the user holds (the
 * user's own and those of the user's groups).
 */
public interface AdUserAuthInfo {

    /**
     * Signs the user in to the domain through the adapter serving it.
     */
    static AdUserAuthInfo authenticate(String domain, String userName, DestroyableString password) throws Exception {
        return AdAdapter.getAdAdapterByUpnOrDomain(userName, domain).authenticate(domain, userName, password);
    }

    String getUserName();

    String getUserDomain();

    String getUpn();

    /**
     * @return the UPN the directory resolved for the user, which may differ from the one given
     */
    String getResolvedUpn();

    Set<String> getUserSids() throws Exception;

    String getUserSid() throws Exception;

    /**
     * Asks for the user's foreign security principal to be brought up to date.
     */
    void requestFspUpdate();

    /**
     * Frees what the sign-in holds.
     */
    void release();
}
