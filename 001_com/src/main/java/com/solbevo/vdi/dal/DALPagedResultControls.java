/*
 * Mutable options for a list or filter call: starting offset, limit, sort attribute with optional
 * comparator and direction, and which attributes to load. A null offset or limit means unset, and
 * the setters reject negative values.
 */
package com.solbevo.vdi.dal;

import java.util.Collection;
import java.util.Comparator;

public class DALPagedResultControls {
    private Integer startingOffset;
    private Integer limit;
    private AttrDefn<?> sortAttribute;
    private Comparator<?> attrComparator;
    private boolean sortDescending;
    private Collection<AttrDefn<?>> attrDefns;

    public Integer getStartingOffset() {
        return startingOffset;
    }

    public void setStartingOffset(Integer startingOffset) {
        // Null clears the offset and zero is accepted, while -1 throws IllegalArgumentException.
        if (startingOffset != null && startingOffset < 0) {
            throw new IllegalArgumentException("Invalid starting offset");
        }
        this.startingOffset = startingOffset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        if (limit != null && limit < 0) {
            throw new IllegalArgumentException("Invalid limit");
        }
        this.limit = limit;
    }

    public AttrDefn<?> getSortAttribute() {
        return sortAttribute;
    }

    public Comparator<?> getAttrComparator() {
        return attrComparator;
    }

    /**
     * This form leaves any comparator set earlier in place, so a later sort still uses that old
     * comparator.
     */
    public void setSortAttribute(AttrDefn<?> sortAttribute) {
        this.sortAttribute = sortAttribute;
    }

    /**
     * The type parameter ties the comparator to the attribute's value type, which the stored
     * Comparator<?> field no longer records.
     */
    public <T> void setSortAttribute(AttrDefn<T> sortAttribute, Comparator<? super T> attrComparator) {
        this.sortAttribute = sortAttribute;
        this.attrComparator = attrComparator;
    }

    public boolean getSortDescending() {
        return sortDescending;
    }

    public void setSortDescending(boolean sortDescending) {
        this.sortDescending = sortDescending;
    }

    public Collection<AttrDefn<?>> getAttrDefns() {
        return attrDefns;
    }

    /**
     * The collection is stored as given. In DTLiveObjectStore, null means the store's default
     * attributes, while an empty set loads only what the filter reads.
     */
    public void setAttrDefns(Collection<AttrDefn<?>> attrDefns) {
        this.attrDefns = attrDefns;
    }
}
