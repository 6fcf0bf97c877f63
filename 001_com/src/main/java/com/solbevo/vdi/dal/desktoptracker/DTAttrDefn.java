package com.solbevo.vdi.dal.desktoptracker;

import com.solbevo.vdi.dal.AttrDefn;

/**
 * An AttrDefn that can be populated by the refresh function of a DTCacheObjectStore, or populated
 * on demand by getting it from the object in the object store.
 * The getFromObject() method extracts the attribute from the object.
 */
public interface DTAttrDefn<T, D> extends AttrDefn.StoreAttrDefn<T> {
    /**
     * Used by both the cache and live stores to pull one attribute value out of a raw object.
     */
    T getFromObject(D obj);
}
