package com.solbevo.vdi.policylib;

/**
 * Builds policy links.
 */
public final class PolicyUtil {

    private PolicyUtil() {
    }

    /**
     * @return a link of two items; the order does not matter, the link orders them itself
     */
    public static PolicyLink makeDoubleLink(PolicyLinkItemType type1, String id1, PolicyLinkItemType type2, String id2) {
        PolicyLink link = new PolicyLink();
        if (type1 == PolicyLinkItemType.USER && type2 != PolicyLinkItemType.USER) {
            link.add(type2, id2);
            link.add(type1, id1);
        } else {
            link.add(type1, id1);
            link.add(type2, id2);
        }
        return link;
    }
}
