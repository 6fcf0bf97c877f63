/*
 * Presents stores whose objects can be read but never changed. The partial object subclass and the
 * store's own delete by id each throw UnsupportedOperationException, so every set, remove, create,
 * write or delete fails at once without reaching the store. Reading still goes through the
 * inherited base class. Concrete stores build their objects from this partial object class.
 */
package com.solbevo.vdi.dal;

import java.util.Collection;

/**
 * Base for stores whose objects can be read but not created, changed or deleted.
 */
public abstract class AbstractReadOnlyDALObjectStore extends AbstractDALObjectStore {

    /**
     * A partial object that refuses every change.
     */
    protected abstract static class AbstractReadOnlyDALPartialObject extends AbstractDALPartialObject {

        protected AbstractReadOnlyDALPartialObject(String objectId) {
            super(objectId);
        }

        protected AbstractReadOnlyDALPartialObject(AbstractDALPartialObject other, Collection<AttrDefn<?>> attrDefns) {
            super(other, attrDefns);
        }

        @Override
        public <T> T set(AttrDefn<T> attrDef, T value) {
            throw new UnsupportedOperationException("Read-only object");
        }

        @Override
        public void remove(AttrDefn<?> defn) {
            throw new UnsupportedOperationException("Read-only object");
        }

        @Override
        public void create() {
            throw new UnsupportedOperationException("Read-only object");
        }

        @Override
        public void write() {
            throw new UnsupportedOperationException("Read-only object");
        }

        @Override
        public void delete() {
            throw new UnsupportedOperationException("Read-only object");
        }
    }

    /**
     * Deleting by id is refused as well, so callers cannot get round the read-only objects by
     * going through the store instead.
     */
    @Override
    public void delete(String objectId) {
        throw new UnsupportedOperationException("Read-only store");
    }
}
