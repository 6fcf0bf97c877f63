package com.solbevo.vdi.dal.util;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrTransform;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALPagedResultControls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers shared by the object stores.
 */
public class DALUtils {

    private DALUtils() {
    }

    /**
     * Replaces each derived attribute by the stored attributes it is computed from (through any
     * number of transforms).
     *
     * @param attrDefns definitions, or null for none
     * @return the stored definitions, each once, in the order first met
     */
    @SuppressWarnings("unchecked")
    public static Set<AttrDefn<?>> getStoredAttrDefns(Collection<AttrDefn<?>> attrDefns) {
        Set<AttrDefn<?>> stored = new LinkedHashSet<AttrDefn<?>>();
        if (attrDefns == null) {
            return stored;
        }
        for (AttrDefn<?> defn : attrDefns) {
            if (defn.isDerived()) {
                stored.addAll(getStoredAttrDefns(((AttrTransform<Object>) defn.getTransform()).getAttrDefns()));
            } else {
                stored.add(defn);
            }
        }
        return stored;
    }

    /**
     * @return an empty collection to gather the objects of a filter in; enforceLimits sorts and
     *         trims it as the controls say
     */
    public static <T extends DALObjectStore.DALPartialObject> Collection<T> createCollection(DALPagedResultControls controls) {
        return new ArrayList<T>();
    }

    /**
     * Applies the controls to the gathered objects: sorts them (lists only) by the sort attribute,
     * null values first, then drops those before the starting offset and those past the limit.
     *
     * @param objects the objects, changed in place
     * @param controls the controls, or null for none
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T extends DALObjectStore.DALPartialObject> void enforceLimits(Collection<T> objects, DALPagedResultControls controls) {
        if (controls == null) {
            return;
        }
        final AttrDefn<?> sortAttribute = controls.getSortAttribute();
        if (sortAttribute != null && objects instanceof List) {
            final Comparator valueComparator = controls.getAttrComparator() != null ? controls.getAttrComparator()
                    : Comparator.naturalOrder();
            Comparator<T> comparator = new Comparator<T>() {
                @Override
                public int compare(T a, T b) {
                    Object va = a.get(sortAttribute);
                    Object vb = b.get(sortAttribute);
                    if (va == null || vb == null) {
                        return va == null ? (vb == null ? 0 : -1) : 1;
                    }
                    return valueComparator.compare(va, vb);
                }
            };
            if (controls.getSortDescending()) {
                comparator = comparator.reversed();
            }
            Collections.sort((List<T>) objects, comparator);
        }
        int offset = controls.getStartingOffset() == null ? 0 : controls.getStartingOffset();
        Integer limit = controls.getLimit();
        int position = 0;
        for (Iterator<T> it = objects.iterator(); it.hasNext(); position++) {
            it.next();
            if (position < offset || (limit != null && position >= offset + limit)) {
                it.remove();
            }
        }
    }
}
