package com.solbevo.vdi.dal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The definition of an attribute of the objects an object store presents: its name and where its
 * value comes from. An attribute is either kept by the store ({@link StoreAttrDefn}, or a store
 * attribute name with the store's transform and a default value) or derived from other
 * attributes by a transform.
 *
 * @param <T> type of the attribute's value
 */
public class AttrDefn<T> {

    /**
     * How a store keeps one attribute; each store kind defines its own.
     */
    public interface StoreAttrDefn<T> {
    }

    private final String name;
    private final StoreAttrDefn<T> storeDefn;
    private final String storeAttrName;
    private final Object storeTransform;
    private final T defaultValue;
    private final Object transform;

    /**
     * An attribute kept by the store as the store definition says.
     */
    public AttrDefn(String name, StoreAttrDefn<T> storeDefn) {
        this(name, storeDefn, null, null, null, null);
    }

    /**
     * An attribute kept by the store under storeAttrName, converted by the store's transform.
     *
     * @param defaultValue the value of an object that lacks the store attribute
     */
    public AttrDefn(String name, String storeAttrName, Object storeTransform, T defaultValue) {
        this(name, null, storeAttrName, storeTransform, defaultValue, null);
    }

    /**
     * An attribute derived by a transform from other attributes.
     */
    public AttrDefn(String name, Object transform) {
        this(name, null, null, null, null, transform);
    }

    private AttrDefn(String name, StoreAttrDefn<T> storeDefn, String storeAttrName, Object storeTransform,
                     T defaultValue, Object transform) {
        if (name == null) {
            throw new IllegalArgumentException("an attribute needs a name");
        }
        this.name = name;
        this.storeDefn = storeDefn;
        this.storeAttrName = storeAttrName;
        this.storeTransform = storeTransform;
        this.defaultValue = defaultValue;
        this.transform = transform;
    }

    /**
     * @return a list of the definitions, for a store to present
     */
    public static List<AttrDefn<?>> asList(AttrDefn<?>... defns) {
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(defns)));
    }

    /**
     * @return no definitions, for a store used only to count or find objects
     */
    public static Collection<AttrDefn<?>> emptyCollection() {
        return Collections.emptyList();
    }

    public String getName() {
        return name;
    }

    /**
     * @return how the store keeps the attribute, or null when given by name or derived
     */
    public StoreAttrDefn<T> getStoreDefn() {
        return storeDefn;
    }

    /**
     * @return the name the store keeps the attribute under, or null
     */
    public String getStoreAttrName() {
        return storeAttrName;
    }

    /**
     * @return the store's conversion of the stored value, or null
     */
    public Object getStoreTransform() {
        return storeTransform;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return the transform deriving the attribute, or null for a stored one
     */
    public Object getTransform() {
        return transform;
    }

    /**
     * @return the desktop tracker definition the store keeps the attribute by, or null when the
     *         attribute is not kept by a desktop tracker store
     */
    public com.solbevo.vdi.dal.desktoptracker.DTAttrDefn<?, ?> getDTAttrDefn() {
        return storeDefn instanceof com.solbevo.vdi.dal.desktoptracker.DTAttrDefn
                ? (com.solbevo.vdi.dal.desktoptracker.DTAttrDefn<?, ?>) storeDefn : null;
    }

    /**
     * @return true when the attribute is derived from others
     */
    public boolean isDerived() {
        return transform != null;
    }

    @Override
    public String toString() {
        return "AttrDefn[" + name + "]";
    }
}
