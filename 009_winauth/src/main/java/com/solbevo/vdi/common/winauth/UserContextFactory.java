/*
 * Builds user contexts from WinAuth service answers. Both factory methods send one request through
 * WinAuthUtils.call and wrap the answer in ServiceUserContext, whose constructor reads the user's
 * name, SIDs and password expiry once. After that, the getters return those stored values, while
 * password change, SASL start and release send further requests that name the context by the
 * handle from the first answer. Release sends its request only once per context.
 */
package com.solbevo.vdi.common.winauth;

import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes user contexts through the WinAuth service: that of this process, or one signed in with
 * a user's password.
 */
public final class UserContextFactory {

    private UserContextFactory() {
    }

    /**
     * @return the context of the account this process runs as
     */
    public static UserContext currentContext() {
        // currentContext declares no checked exception, so a failed call comes back as
        // IllegalStateException with the service's message and the original exception as its
        // cause.
        try {
            return new ServiceUserContext(WinAuthUtils.call("currentContext", new PropertyBag(),
                    "Cannot read the current user context"));
        } catch (WinAuthException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Signs the user in.
     *
     * @param password the password as a cipher string
     */
    public static UserContext userContext(String domain, String userName, String password) throws WinAuthException {
        PropertyBag req = new PropertyBag();
        req.add("domain", domain);
        req.add("userName", userName);
        // The password is passed on unchanged; per the javadoc it is already a cipher string.
        req.add("password", password);
        return new ServiceUserContext(WinAuthUtils.call("logonUser", req, "Logon failed for " + domain + "\\" + userName));
    }

    /**
     * A user context held by the WinAuth service under a handle.
     */
    static final class ServiceUserContext extends UserContext {
        /**
         * Null when the answer has no "handle"; then release does nothing and getUserCtxCopy
         * returns null.
         */
        private final String handle;
        private final WinAuthUserInfo info;
        private final Set<String> sids;
        private final int daysToExpiry;
        private volatile boolean released;

        ServiceUserContext(PropertyBag resp) {
            this.handle = resp.get("handle", null);
            this.info = new WinAuthUserInfo(resp);
            // LinkedHashSet puts the user's own SID first, then the groups in answer order, and
            // drops repeats: sid S1 with groups [G1, S1] gives {S1, G1}.
            Set<String> all = new LinkedHashSet<>();
            if (info.getSid() != null) {
                all.add(info.getSid());
            }
            Collections.addAll(all, info.getGroupList());
            // Wrapped read-only so getUserSIDs can return the same set on every call.
            this.sids = Collections.unmodifiableSet(all);
            int days;
            try {
                // An absent value means the password does not expire; a value that is not a number
                // is treated the same way instead of failing the constructor.
                days = resp.getInt("daysToPasswordExpiry", Integer.MAX_VALUE);
            } catch (NumberFormatException e) {
                days = Integer.MAX_VALUE;
            }
            this.daysToExpiry = days;
        }

        @Override
        public void changePassword(String oldPassword, String newPassword) throws WinAuthException {
            // Uses the name and domain read at sign-in, so a failure comes back as
            // WinAuthChangePasswordException from the static method.
            UserContext.changePassword(getUserName(), getUserDomain(), oldPassword, newPassword);
        }

        @Override
        public int getDaysToPasswordExpiry() {
            return daysToExpiry;
        }

        @Override
        public String getUPN() {
            return info.getLogonUpn();
        }

        @Override
        public String getUserCtxCopy() {
            return handle;
        }

        @Override
        public String getUserDisplayName() {
            return info.getDomainName() + "\\" + info.getUserName();
        }

        @Override
        public String getUserDomain() {
            return info.getDomainName();
        }

        @Override
        public String getUserName() {
            return info.getUserName();
        }

        @Override
        public String getUserSID() {
            return info.getSid();
        }

        @Override
        public Set<String> getUserSIDs() {
            return sids;
        }

        @Override
        public SASLAuthContext initiateSASLAuthentication(PropertyBag params) throws WinAuthException {
            // Client mode by default.
            return initiateSASLAuthentication(params, false);
        }

        @Override
        public SASLAuthContext initiateSASLAuthentication(PropertyBag params, boolean serverMode) throws WinAuthException {
            // The caller's parameters are the base of the request; the handle is set, not added,
            // so the request names this context.
            PropertyBag req = params == null ? new PropertyBag() : new PropertyBag(params);
            req.set("handle", handle);
            req.addBool("serverMode", serverMode);
            PropertyBag resp = WinAuthUtils.call("saslStart", req, "Cannot start SASL authentication");
            // A missing "complete" means more token exchanges are needed before wrap and unwrap
            // can be used.
            return new SASLAuthContext(resp.get("saslHandle", null), resp.getBinaryByteArray("token"),
                    resp.getBool("complete", false));
        }

        @Override
        public SASLAuthContext initiateSASLAuthentication(String spn) throws WinAuthException {
            PropertyBag params = new PropertyBag();
            params.add("spn", spn);
            return initiateSASLAuthentication(params, false);
        }

        @Override
        public void release() {
            // Returns early on a second call or when the service gave no handle.
            if (released || handle == null) {
                return;
            }
            released = true;
            PropertyBag req = new PropertyBag();
            req.add("handle", handle);
            WinAuthUtils.SendWinAuthMsg("releaseContext", req, new PropertyBag());
        }

        @Override
        public String toString() {
            return "UserContext(" + info + ")";
        }
    }
}
