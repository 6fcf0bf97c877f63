package com.solbevo.vdi.domainauth.winauthutils;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.ad.WinAuthADUtils;
import com.solbevo.vdi.common.winauth.ad.WinAuthADUtils.SearchScope;
import com.solbevo.vdi.domainauth.DomainAuthOperation;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.PropertyItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// wraps the WinAuth directory search as a fail fast
// operation that can be tried multiple times

// it searches as the user of the context, with the
// secondary contexts the retries add for other domains
public class BaseADQuery extends DomainAuthOperation<WinAuthException> {

    // the arguments are kept so that
    // the operation can be re-tried many times.
    private final String filter;
    private final String baseDn;
    private final String[] attributes;
    private final int maxResults;
    private final SearchScope scope;

    private List<Map<String, List<String>>> result;

    /**
     * @param baseDn     base of the search, "GC://..." or "LDAP://..."
     * @param maxResults most entries kept, 0 for all
     */
    public BaseADQuery(VDIContext ctx, String filter, String baseDn, String[] attributes, int maxResults,
            SearchScope scope) {
        super(ctx);
        this.filter = filter;
        this.baseDn = baseDn;
        this.attributes = attributes;
        this.maxResults = maxResults;
        this.scope = scope;
    }

    // main operation of our class
    @Override
    public void doOperation(boolean finalAttempt) throws WinAuthException {
        List<PropertyBag> entries = WinAuthADUtils.baseADQuery(filter, baseDn, attributes, 0, scope,
                ctx.getUserContextToken(), ctx.getSecondaryContextTokens());
        List<Map<String, List<String>>> entryMaps = new ArrayList<Map<String, List<String>>>();
        for (PropertyBag entry : entries) {
            if (maxResults > 0 && entryMaps.size() >= maxResults) {
                break;
            }
            entryMaps.add(toMap(entry));
        }
        result = entryMaps;
    }

    /**
     * Each element of the bag is one value of the attribute it is named after; binary values
     * are given in hex.
     */
    private static Map<String, List<String>> toMap(PropertyBag entry) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        for (PropertyItem item : entry.getElements()) {
            String value;
            if (item.isText()) {
                value = item.getText();
            } else if (item.isBinary()) {
                StringBuilder hex = new StringBuilder();
                for (byte b : item.getBinaryByteArray()) {
                    hex.append(String.format("%02x", b & 0xff));
                }
                value = hex.toString();
            } else {
                continue;
            }
            map.computeIfAbsent(item.getName(), k -> new ArrayList<String>()).add(value);
        }
        return map;
    }

    /**
     * @return the entries found, one map of attribute values each; null before the operation
     *         has run
     */
    public List<Map<String, List<String>>> getResult() {
        return result;
    }
}
