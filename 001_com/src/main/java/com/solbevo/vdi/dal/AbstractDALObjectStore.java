/*
 * Implements most DALObjectStore operations on top of createPartialObject and filter. get builds a
 * partial object and reads it, and getMultiple loops over get. list passes a null filter, count
 * calls countWithFilter with null, and delete goes through a fresh partial object. Partial objects
 * keep stored attribute values in an insertion-ordered map, plus a set of stored attributes
 * changed since the last read or write. Derived attributes hold no value of their own and go
 * through their transform. Paged results iterate by pulling pages of 100 through next(int). Object
 * GUID operations throw unless a subclass overrides them.
 */
package com.solbevo.vdi.dal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Base for object stores. A store needs only to create partial objects and to filter; reading
 * single objects, listing and counting are built on those.
 */
public abstract class AbstractDALObjectStore implements DALObjectStore {

    /**
     * Base for partial objects: the values read or set, by definition. Derived attributes are
     * computed by their transform from the stored ones; a stored attribute that was not read
     * gives its default value.
     */
    protected abstract static class AbstractDALPartialObject implements DALPartialObject {
        protected String objectId;
        /**
         * Holds stored attributes only, kept in the order they were first put. A key mapped to
         * null differs from an absent key, which get answers with the default.
         */
        protected final Map<AttrDefn<?>, Object> attrs = new LinkedHashMap<AttrDefn<?>, Object>();
        /**
         * Stored attributes set or removed since the object was last read or written.
         */
        protected final Set<AttrDefn<?>> changed = new HashSet<AttrDefn<?>>();

        protected AbstractDALPartialObject(String objectId) {
            this.objectId = objectId;
        }

        /**
         * Copies the given attributes of another object; the copy has no changes.
         */
        protected AbstractDALPartialObject(AbstractDALPartialObject other, Collection<AttrDefn<?>> attrDefns) {
            this(other.objectId);
            setAttrs(other, attrDefns);
        }

        /**
         * Takes the values of the given attributes (their stored attributes, for derived ones)
         * from another object, replacing those held.
         */
        protected void setAttrs(AbstractDALPartialObject other, Collection<AttrDefn<?>> attrDefns) {
            // With a null list, every key the other object holds is taken.
            Collection<AttrDefn<?>> stored = attrDefns == null ? other.attrs.keySet()
                    : com.solbevo.vdi.dal.util.DALUtils.getStoredAttrDefns(attrDefns);
            for (AttrDefn<?> defn : stored) {
                if (other.attrs.containsKey(defn)) {
                    attrs.put(defn, other.attrs.get(defn));
                } else {
                    // An attribute the other object lacks is dropped here, so a later get returns
                    // its default rather than an old value.
                    attrs.remove(defn);
                }
                // Taken values count as freshly read, so any earlier change flag on them is
                // cleared.
                changed.remove(defn);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(AttrDefn<T> attrDef) {
            // Derived attributes never live in attrs; their transform computes the value from this
            // object.
            if (attrDef.isDerived()) {
                return ((AttrTransform<T>) attrDef.getTransform()).get(this);
            }
            // Uses containsKey rather than a null check, so a stored null stays null instead of
            // falling back to the default.
            if (attrs.containsKey(attrDef)) {
                return (T) attrs.get(attrDef);
            }
            return attrDef.getDefaultValue();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T set(AttrDefn<T> attrDef, T value) {
            // Read before the write, so for an unread stored attribute the returned previous value
            // is its default.
            T previous = get(attrDef);
            // Only stored attributes are marked changed here; a derived set is left entirely to
            // its transform.
            if (attrDef.isDerived()) {
                ((AttrTransform<T>) attrDef.getTransform()).set(this, value);
            } else {
                attrs.put(attrDef, value);
                changed.add(attrDef);
            }
            return previous;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void remove(AttrDefn<?> defn) {
            // Removing a derived attribute removes each stored attribute its transform names, one
            // by one through this method.
            if (defn.isDerived()) {
                for (AttrDefn<?> stored : ((AttrTransform<Object>) defn.getTransform()).getAttrDefns()) {
                    remove(stored);
                }
            } else {
                attrs.remove(defn);
                // A removal is recorded in changed just like a set.
                changed.add(defn);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean contains(AttrDefn<?> defn) {
            // A derived attribute counts as present only when every stored attribute behind it is
            // present. A transform naming no attributes gives true.
            if (defn.isDerived()) {
                for (AttrDefn<?> stored : ((AttrTransform<Object>) defn.getTransform()).getAttrDefns()) {
                    if (!contains(stored)) {
                        return false;
                    }
                }
                return true;
            }
            return attrs.containsKey(defn);
        }

        @Override
        public Set<AttrDefn<?>> getAttrDefns() {
            // This is a read-only view: it reflects later sets and removes, but callers cannot add
            // or drop keys through it.
            return Collections.unmodifiableSet(attrs.keySet());
        }

        @Override
        public Set<Map.Entry<AttrDefn<?>, Object>> entrySet() {
            return Collections.unmodifiableMap(attrs).entrySet();
        }

        @Override
        public int size() {
            return attrs.size();
        }

        @Override
        public String getObjectId() {
            return objectId;
        }

        /**
         * Reads every attribute of the store.
         */
        @Override
        public void read() {
            read(null);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + objectId + ", " + attrs.size() + " attributes]";
        }
    }

    /**
     * Base for paged results: iteration walks the remaining pages.
     */
    protected abstract static class AbstractDALPagedResult implements DALPagedResult {
        /**
         * Used only by the iterator; direct callers of next(int) choose their own page size.
         */
        private static final int ITERATION_PAGE_SIZE = 100;

        @Override
        public Iterator<DALPartialObject> iterator() {
            return new Iterator<DALPartialObject>() {
                // Starts empty, so the first hasNext call fetches the first page.
                private Iterator<DALPartialObject> page = Collections.<DALPartialObject>emptyList().iterator();

                @Override
                public boolean hasNext() {
                    // Fetches pages until one has an element. The loop stops when hasMore is false
                    // or a page comes back empty, so a result that keeps claiming more but returns
                    // nothing cannot spin forever.
                    while (!page.hasNext()) {
                        if (!hasMore()) {
                            return false;
                        }
                        List<DALPartialObject> next = AbstractDALPagedResult.this.next(ITERATION_PAGE_SIZE);
                        if (next.isEmpty()) {
                            return false;
                        }
                        page = next.iterator();
                    }
                    return true;
                }

                @Override
                public DALPartialObject next() {
                    // Calling hasNext here may fetch the next page, so next works without a prior
                    // hasNext call.
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    return page.next();
                }
            };
        }
    }

    /**
     * A paged result over objects already in memory.
     */
    protected static class SimpleDALPagedResult extends AbstractDALPagedResult {
        private final Iterator<? extends DALPartialObject> remaining;
        private int count;

        public SimpleDALPagedResult(Collection<? extends DALPartialObject> objects) {
            // The objects are copied into a new list up front, so later changes to the passed
            // collection do not affect this result.
            this.remaining = new ArrayList<DALPartialObject>(objects).iterator();
            this.count = objects.size();
        }

        @Override
        public Integer remainingCount() {
            return count;
        }

        @Override
        public boolean hasMore() {
            return count > 0;
        }

        @Override
        public List<DALPartialObject> next(int max) {
            List<DALPartialObject> page = new ArrayList<DALPartialObject>();
            while (page.size() < max && remaining.hasNext()) {
                page.add(remaining.next());
                // count drops with each object handed out, so remainingCount is the number not yet
                // returned. For example, 250 objects paged by 100 give counts of 150, then 50,
                // then 0.
                count--;
            }
            return page;
        }

        @Override
        public void close() {
            // Zeroing count makes hasMore false, which ends iteration.
            count = 0;
        }
    }

    @Override
    public DALPartialObject get(String objectId) {
        return get(objectId, null);
    }

    /**
     * @throws com.solbevo.vdi.dal.exception.ObjectNotFound when there is no such object
     */
    @Override
    public DALPartialObject get(String objectId, Collection<AttrDefn<?>> attrDefns) {
        // A new partial object is made on each call. It reads only the listed attributes, or all
        // of them when the list is null.
        DALPartialObject obj = createPartialObject(objectId);
        obj.read(attrDefns);
        return obj;
    }

    /**
     * Objects that do not exist are left out of the result.
     */
    @Override
    public Map<String, DALPartialObject> getMultiple(Collection<String> objectIds) {
        return getMultiple(objectIds, null);
    }

    @Override
    public Map<String, DALPartialObject> getMultiple(Collection<String> objectIds, Collection<AttrDefn<?>> attrDefns) {
        Map<String, DALPartialObject> result = new LinkedHashMap<String, DALPartialObject>();
        for (String objectId : objectIds) {
            // Only ObjectNotFound is caught, and any other failure ends the whole call. The result
            // keeps input order, and a duplicate id is read again but keeps a single entry.
            try {
                result.put(objectId, get(objectId, attrDefns));
            } catch (com.solbevo.vdi.dal.exception.ObjectNotFound e) {
                // Missing objects are simply not returned.
            }
        }
        return result;
    }

    @Override
    public void delete(String objectId) {
        // Deletion goes through a new partial object, without reading it first.
        createPartialObject(objectId).delete();
    }

    @Override
    public DALPagedResult list() {
        // A null filter with null controls lists every object.
        return filter(null, null);
    }

    @Override
    public DALPagedResult list(DALPagedResultControls controls) {
        return filter(null, controls);
    }

    @Override
    public int count() {
        return countWithFilter(null);
    }

    @Override
    public DALPagedResult filter(AttrFilter filter) {
        return filter(filter, null);
    }

    /**
     * Stores without object GUIDs do not support this.
     */
    @Override
    public String createAndGetObjectGUID(DALPartialObject obj) {
        // Subclasses that keep object GUIDs override this and the two methods below.
        throw new UnsupportedOperationException("Object GUIDs are not supported by " + getClass().getSimpleName());
    }

    @Override
    public DALPartialObject getByObjectGUID(String objectGuid) {
        throw new UnsupportedOperationException("Object GUIDs are not supported by " + getClass().getSimpleName());
    }

    @Override
    public void deleteByObjectGUID(String objectGuid) {
        throw new UnsupportedOperationException("Object GUIDs are not supported by " + getClass().getSimpleName());
    }
}
