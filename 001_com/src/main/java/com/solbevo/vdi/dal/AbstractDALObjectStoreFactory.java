package com.solbevo.vdi.dal;

import java.util.Arrays;

/**
 * Base for factories: the varargs form creates the store from the list of definitions.
 */
public abstract class AbstractDALObjectStoreFactory implements DALObjectStoreFactory {

    @Override
    public DALObjectStore createObjectStore(DALContext context, AttrDefn<?>... attrDefns) {
        return createObjectStore(context, Arrays.asList(attrDefns));
    }
}
