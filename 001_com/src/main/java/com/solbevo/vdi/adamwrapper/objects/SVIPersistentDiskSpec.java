package com.solbevo.vdi.adamwrapper.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * The persistent (user data) disk a composer (SVI) pool gives each machine, stored as name-value
 * pairs in one value of pae-SVIVmPersistentDiskSpec. The pairs are kept as read, so a spec
 * written back holds what was stored.
 */
public class SVIPersistentDiskSpec extends NameValuePairAttribute {

    private final Map<String, String> pairs;

    public SVIPersistentDiskSpec(String adamString) {
        HashMap<String, String> parsed = parseAttributeValue(adamString);
        this.pairs = parsed;
    }

    public String getADAMStringRepresentation() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            appendNVP(sb, pair.getKey(), pair.getValue());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getADAMStringRepresentation();
    }
}
