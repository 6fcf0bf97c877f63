package com.solbevo.vdi.vlsi.server;

import com.solbevo.vdi.dal.DALEntityDefinition;
import com.solbevo.vdi.dal.DALObjectStore;

import java.util.List;

/**
 * Server-side helper for one data object class: creates, reads and writes it through the DAL,
 * checks query values and members, validates it and lists the differences between two copies.
 */
public interface ServerUtil<T> {

   Class<T> getDataObjectClass();

   T create();

   void read(T obj, DALEntityDefinition ed, DALObjectStore.DALPartialObject pr);

   void write(T obj, DALEntityDefinition ed, DALObjectStore.DALPartialObject pw);

   Object checkForQuery(String memberName, Object childValue);

   Class<?> getClass(String memberName);

   void validate(T obj);

   List<ChangeDescription> diff(T firstObj, T secondObj);
}
