/*
 * Ordered list of search entries that subclasses fill through addEntry.
 */
package com.solbevo.computer.ldap;

import java.util.ArrayList;
import java.util.List;

public abstract class LdapSearchResult {
    private List<LdapSearchResultEntry> entries = new ArrayList<>();

    public int getSize() {
        return entries.size();
    }

    public List<LdapSearchResultEntry> getEntries() {
        // Returns the live list, so changes made by the caller show in getSize and toString.
        return entries;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Example: two entries print Num entries: 2, followed by each entry's text on its own
        // line.
        builder.append("Num entries: " + this.getSize() + "\n");
        for (final LdapSearchResultEntry entry : this.getEntries()) {
            builder.append(entry.toString() + "\n");
        }
        return builder.toString();
    }

    protected void addEntry(LdapSearchResultEntry entry) {
        entries.add(entry);
    }
}
