package com.solbevo.vdi.domainauth.winauthutils;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUserInfo;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.domainauth.DomainAuthOperation;

// wraps the WinAuth user lookup by SID as a fail fast
// operation that can be tried multiple times
public class GetUserInformationFromSid extends DomainAuthOperation<WinAuthException> {

    // the arguments are kept so that
    // the operation can be re-tried many times.
    private final String sid;
    private final boolean includeAttributes;

    private WinAuthUserInfo userInfo;

    /**
     * @param includeAttributes true to read the user's name attributes too
     */
    public GetUserInformationFromSid(VDIContext ctx, String sid, boolean includeAttributes) {
        super(ctx);
        this.sid = sid;
        this.includeAttributes = includeAttributes;
    }

    // main operation of our class
    @Override
    public void doOperation(boolean finalAttempt) throws WinAuthException {
        userInfo = WinAuthUtils.getUserInformationFromSid(sid, null, null, includeAttributes, false);
    }

    /**
     * @return the user found; null before the operation has run
     */
    public WinAuthUserInfo getUserInfo() {
        return userInfo;
    }
}
