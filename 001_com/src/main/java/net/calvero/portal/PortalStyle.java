package net.calvero.portal;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * A look of the portal and the groups allowed to use it (all when none are named).
 */
public class PortalStyle {

    /** Name of the style. */
    public final String id;
    private final Set<String> groups;

    /**
     * @param groups the SIDs or DNs of the groups allowed, compared ignoring case
     */
    public PortalStyle(String id, Collection<String> groups) {
        this.id = id;
        Set<String> g = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (groups != null) {
            g.addAll(groups);
        }
        this.groups = Collections.unmodifiableSet(g);
    }

    /**
     * @param userGroups the groups of the user
     * @return true when the style is open to all or to one of the user's groups
     */
    public boolean isAllowedFor(Collection<?> userGroups) {
        if (groups.isEmpty()) {
            return true;
        }
        if (userGroups != null) {
            for (Object g : userGroups) {
                if (g != null && groups.contains(g.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "PortalStyle[" + id + "]";
    }
}
