package com.solbevo.vdi.domainauth.winauthutils;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.common.winauth.ad.WinAuthADUtils;
import com.solbevo.vdi.domainauth.DomainAuthOperation;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.ArrayList;
import java.util.List;

// wraps the WinAuth group lookup as a fail fast
// operation that can be tried multiple times

// it gives the groups a user or group is (also nested)
// a member of, as SIDs or as the groups' GUIDs
public class GetEntitlementGroups extends DomainAuthOperation<WinAuthException> {

    // the arguments are kept so that
    // the operation can be re-tried many times.
    private final String sid;
    private final boolean includeThisNode;
    private final boolean isGroup;
    private final boolean returnGuids;

    private String[] results;

    /**
     * @param includeThisNode true to return the principal itself too
     * @param isGroup         true when the SID is a group's: groups have no token, so their
     *                        entitlement groups are read instead of token groups
     * @param returnGuids     true for the groups' objectGUIDs instead of their SIDs
     */
    public GetEntitlementGroups(VDIContext ctx, String sid, boolean includeThisNode, boolean isGroup,
            boolean returnGuids) {
        super(ctx);
        this.sid = sid;
        this.includeThisNode = includeThisNode;
        this.isGroup = isGroup;
        this.returnGuids = returnGuids;
    }

    // main operation of our class
    @Override
    public void doOperation(boolean finalAttempt) throws WinAuthException {
        String[] sids = isGroup ? WinAuthUtils.getEntitlementGroups(sid, includeThisNode)
                : WinAuthUtils.getUserTokenGroups(sid, null, includeThisNode);
        results = returnGuids ? toGuids(sids) : sids;
    }

    /**
     * Looks the groups up in the global catalog by SID; a group not found is left out.
     */
    private String[] toGuids(String[] sids) throws WinAuthException {
        if (sids == null || sids.length == 0) {
            return new String[0];
        }
        StringBuilder filter = new StringBuilder("(|");
        for (String s : sids) {
            filter.append("(objectSid=").append(Utility.convertSidToLdapFilterForm(s)).append(")");
        }
        filter.append(")");
        List<PropertyBag> entries = WinAuthADUtils.baseADQuery(filter.toString(), "GC:",
                new String[] {"objectGUID"}, 0, WinAuthADUtils.SearchScope.SUBTREE, ctx.getUserContextToken(),
                ctx.getSecondaryContextTokens());
        List<String> guids = new ArrayList<String>();
        for (PropertyBag entry : entries) {
            String guid = entry.get("objectGUID", null);
            if (guid != null) {
                guids.add(guid);
            }
        }
        return guids.toArray(new String[0]);
    }

    /**
     * @return the group SIDs or GUIDs; null before the operation has run
     */
    public String[] getResults() {
        return results;
    }
}
