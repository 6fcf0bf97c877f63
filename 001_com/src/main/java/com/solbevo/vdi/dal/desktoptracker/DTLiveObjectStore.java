/*
 * Read-only object store that fetches raw objects from a DTAccessor on every call instead of
 * caching them. Partial objects are filled by asking each attribute's DTAttrDefn to extract its
 * value from a raw object, and every extraction is bracketed by the processing callbacks. filter
 * lists all raw objects, builds one partial object each with only the attributes the filter and
 * the caller need, keeps the matches, applies limits and returns them as an in-memory paged
 * result. countWithFilter reuses filter and asks for no attributes.
 */
package com.solbevo.vdi.dal.desktoptracker;

import com.solbevo.vdi.dal.AbstractDALObjectStore;
import com.solbevo.vdi.dal.AbstractReadOnlyDALObjectStore;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALPagedResultControls;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.util.DALUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This is an object store that depends on a live datastore (as opposed to the DTCacheObjectStore which caches a snapshot of the live object data).
 *
 * The store is read-only.
 *
 * Note that read and filter operations go directly to the 'accessor', without any caching.
 */
public class DTLiveObjectStore<D> extends AbstractReadOnlyDALObjectStore {
    private class LivePartialObject extends AbstractReadOnlyDALPartialObject {

        private LivePartialObject(String objectId) {
            super(objectId);
        }

        /**
         * The ID comes from idAttr rather than from attrDefns, so the ID attribute does not need
         * to be listed.
         */
        private LivePartialObject(D obj, Collection<AttrDefn<?>> attrDefns) {
            super(idAttr.getFromObject(obj));
            populateAttrs(obj, attrDefns);
        }

        private void populateAttrs(D obj, Collection<AttrDefn<?>> attrDefns) {
            // Null falls back to the stored definitions from the constructor. Otherwise the
            // caller's list is first narrowed by DALUtils.getStoredAttrDefns. Each definition must
            // carry a DTAttrDefn, or toDTAttrDefn throws IllegalArgumentException.
            final Collection<AttrDefn<?>> fields = attrDefns == null ? DTLiveObjectStore.this.attrDefns : DALUtils.getStoredAttrDefns(attrDefns);
            for (AttrDefn<?> defn : fields) {
                DTAttrDefn<?, D> dtDefn = toDTAttrDefn(defn);
                attrs.put(defn, dtDefn.getFromObject(obj));
            }
        }

        @Override
        public void read(Collection<AttrDefn<?>> attrDefns) {
            // When the accessor returns null, ObjectNotFound is thrown and the values already held
            // are left as they were.
            D obj = accessor.get(objectId);
            if (obj == null) {
                throw new ObjectNotFound("Object not found");
            } else {
                callbacks.beginProcessing(obj);
                // endProcessing runs in finally so that begin and end stay paired even when an
                // extraction throws.
                try {
                    populateAttrs(obj, attrDefns);
                } finally {
                    callbacks.endProcessing(obj);
                }
            }
        }
    }

    /**
     * Used when no callbacks are given, so the rest of the class calls callbacks without null
     * checks.
     */
    private static final DTObjectStore.DTProcessingCallbacks<Object> NO_OP_CALLBACKS = new DTObjectStore.DTProcessingCallbacks<Object>() {
        @Override
        public void beginProcessing(Object obj) {
        }

        @Override
        public void endProcessing(Object obj) {
        }
    };
    private final DTAttrDefn<String, D> idAttr;
    private final DTObjectStore.DTAccessor<D> accessor;
    private final DTObjectStore.DTProcessingCallbacks<? super D> callbacks;
    private final Collection<AttrDefn<?>> attrDefns;

    public DTLiveObjectStore(AttrDefn<String> idAttr, DTObjectStore.DTAccessor<D> accessor, Collection<AttrDefn<?>> attrDefns) {
        this(idAttr, accessor, null, attrDefns);
    }

    public DTLiveObjectStore(
        AttrDefn<String> idAttr,
        DTObjectStore.DTAccessor<D> accessor,
        DTObjectStore.DTProcessingCallbacks<? super D> callbacks,
        Collection<AttrDefn<?>> attrDefns) {
        this.idAttr = toDTAttrDefn(idAttr);
        this.accessor = accessor;
        this.attrDefns = DALUtils.getStoredAttrDefns(attrDefns);
        if (callbacks == null) {
            this.callbacks = NO_OP_CALLBACKS;
        } else {
            this.callbacks = callbacks;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DTAttrDefn<T, D> toDTAttrDefn(AttrDefn<T> defn) {
        DTAttrDefn<?, ?> dtDefn = defn.getDTAttrDefn();
        if (dtDefn == null) {
            throw new IllegalArgumentException("Defn is not a desktop tracker definition");
        }
        return (DTAttrDefn<T, D>)dtDefn;
    }

    @Override
    public DALPagedResult filter(AttrFilter filter, DALPagedResultControls controls) {
        final Collection<DALPartialObject> filtered;
        // When controls exist but name no sort attribute, a HashSet collects the matches, so their
        // order is undefined. With no controls, or with a sort attribute set,
        // DALUtils.createCollection picks the collection.
        if (controls != null && controls.getSortAttribute() == null) {
            filtered = new HashSet<>();
        } else {
            filtered = DALUtils.createCollection(controls);
        }
        final Collection<AttrDefn<?>> pagedAttrDefns = controls == null ? null : controls.getAttrDefns();
        // Attributes the filter reads are loaded together with the requested ones, so evaluate can
        // see them. For example, a filter on one attribute with an empty requested set loads just
        // that attribute.
        final Set<AttrDefn<?>> requiredAttrDefns = AttrFilter.getAttrDefns(filter);
        requiredAttrDefns.addAll(pagedAttrDefns == null ? attrDefns : pagedAttrDefns);

        // Every raw object is converted before it is tested, so the cost grows with the whole data
        // set rather than with the number of matches.
        for (D obj : accessor.list()) {
            callbacks.beginProcessing(obj);
            DALPartialObject partial;
            try {
                partial = new LivePartialObject(obj, requiredAttrDefns);
            } finally {
                callbacks.endProcessing(obj);
            }
            if (filter == null || filter.evaluate(partial)) {
                filtered.add(partial);
            }
        }
        DALUtils.enforceLimits(filtered, controls);

        return new SimpleDALPagedResult(filtered);
    }

    @Override
    public int countWithFilter(AttrFilter filter) {
        // An empty attribute set limits loading to what the filter itself reads, since no values
        // reach the caller.
        final DALPagedResultControls controls = new DALPagedResultControls();
        controls.setAttrDefns(Collections.<AttrDefn<?>>emptySet());
        try (final DALPagedResult result = filter(filter, controls)) {
            return result.remainingCount();
        }
    }

    @Override
    public DALPartialObject createPartialObject(String objectId) {
        // No data is loaded here; attributes arrive when read(...) is called.
        return new LivePartialObject(objectId);
    }
}
