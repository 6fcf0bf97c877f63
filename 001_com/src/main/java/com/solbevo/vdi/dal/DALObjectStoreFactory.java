/*
 * Creates DALObjectStore instances for a DALContext and a set of attribute definitions, given as a
 * collection or as varargs.
 */
package com.solbevo.vdi.dal;

import java.util.Collection;

public interface DALObjectStoreFactory {

    DALObjectStore createObjectStore(DALContext context, Collection<AttrDefn<?>> attrDefns);

    DALObjectStore createObjectStore(DALContext context, AttrDefn<?>... attrDefns);
}
