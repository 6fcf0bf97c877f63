package com.solbevo.vdi.common.winauth.ad;

import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.List;

/**
 * Directory searches run by the WinAuth service as a user.
 */
public final class WinAuthADUtils {

    /**
     * How deep a search goes below its base.
     */
    public enum SearchScope {
        BASE, ONELEVEL, SUBTREE
    }

    private WinAuthADUtils() {
    }

    /**
     * Searches the directory.
     *
     * @param baseDN         base of the search ("GC://..." for the global catalog)
     * @param attributes     attributes to return
     * @param timeoutSeconds server time limit, 0 for none
     * @param userContext    token of the user context to search as, or null for this process
     * @param secondaryContexts tokens of further user contexts, or null
     * @return one bag of attributes per entry found
     */
    public static List<PropertyBag> baseADQuery(String filter, String baseDN, String[] attributes, int timeoutSeconds,
                                                SearchScope scope, String userContext, List<String> secondaryContexts)
            throws WinAuthException {
        PropertyBag req = new PropertyBag();
        req.add("filter", filter);
        req.add("base", baseDN);
        if (attributes != null) {
            for (String a : attributes) {
                req.add("attribute", a);
            }
        }
        req.addInt("timeout", timeoutSeconds);
        req.add("scope", scope.name());
        if (userContext != null) {
            req.add("user-context", userContext);
        }
        if (secondaryContexts != null) {
            for (String c : secondaryContexts) {
                req.add("secondary-context", c);
            }
        }
        return WinAuthUtils.call("adQuery", req, "Directory search failed").getBags("entry");
    }
}
