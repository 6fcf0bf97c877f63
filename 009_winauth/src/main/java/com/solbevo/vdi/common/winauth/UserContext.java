package com.solbevo.vdi.common.winauth;

import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Set;

/**
 * A signed-in Windows user: who the user is and the groups the user is in, with the means to
 * authenticate as the user to other services (SASL). Closing the context releases it.
 */
public abstract class UserContext implements AutoCloseable {

    private static volatile Boolean enableKerberosRealmAuth;

    /**
     * Lets users of trusted Kerberos realms sign in (null for the service's default).
     */
    public static void setEnableKerberosRealmAuth(Boolean enable) {
        enableKerberosRealmAuth = enable;
        PropertyBag req = new PropertyBag();
        if (enable != null) {
            req.addBool("enable", enable);
        }
        WinAuthUtils.SendWinAuthMsg("setKerberosRealmAuth", req, new PropertyBag());
    }

    public static Boolean getEnableKerberosRealmAuth() {
        return enableKerberosRealmAuth;
    }

    /**
     * Changes the password of a domain user.
     *
     * @param oldPassword the old password as a cipher string
     * @param newPassword the new password as a cipher string
     */
    public static void changePassword(String userName, String domain, String oldPassword, String newPassword)
            throws WinAuthException {
        PropertyBag req = new PropertyBag();
        req.add("userName", userName);
        req.add("domain", domain);
        req.add("oldPassword", oldPassword);
        req.add("newPassword", newPassword);
        PropertyBag resp = new PropertyBag();
        int rc = WinAuthUtils.SendWinAuthMsg("changePassword", req, resp);
        if (rc != 0) {
            WinAuthCodifiedException e = WinAuthCodifiedException.fromResponse(resp, "Password change failed");
            throw new WinAuthChangePasswordException(e.getCode(), e.getMessage());
        }
    }

    public abstract void changePassword(String oldPassword, String newPassword) throws WinAuthException;

    /**
     * @return days until the password expires; Integer.MAX_VALUE when it does not
     */
    public abstract int getDaysToPasswordExpiry() throws WinAuthException;

    public abstract String getUPN();

    /**
     * @return the UPN the directory resolved for the user; the sign-in UPN unless overridden
     */
    public String getResolvedUPN() {
        return getUPN();
    }

    /**
     * @return a token naming this context to the WinAuth service, or null when it has none
     */
    public abstract String getUserCtxCopy();

    public abstract String getUserDisplayName();

    public abstract String getUserDomain();

    public abstract String getUserName();

    public abstract String getUserSID() throws WinAuthException;

    /**
     * @return the user's SID and those of the user's groups
     */
    public abstract Set<String> getUserSIDs() throws WinAuthException;

    public abstract SASLAuthContext initiateSASLAuthentication(PropertyBag params) throws WinAuthException;

    public abstract SASLAuthContext initiateSASLAuthentication(PropertyBag params, boolean serverMode)
            throws WinAuthException;

    /**
     * Starts authenticating as the user to the service with this principal name.
     */
    public abstract SASLAuthContext initiateSASLAuthentication(String spn)
            throws WinAuthException, WinAuthCodifiedException;

    /**
     * Frees the context.
     */
    public abstract void release();

    @Override
    public void close() {
        release();
    }
}
