package com.solbevo.vdi.dal.transform;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;

/**
 * A transform that presents one stored attribute (of type S) as a value of type T: get turns the
 * stored value into the presented one, update turns a presented value back into the value to
 * store, given the value stored before.
 */
public abstract class AbstractSingleAttrTransform<T, S> extends AbstractTransform<T> {

   protected final AttrDefn<S> definition;

   protected AbstractSingleAttrTransform(AttrDefn<S> definition) {
      super(AttrDefn.asList(definition));
      this.definition = definition;
   }

   protected abstract T get(S storedValue);

   protected abstract S update(T attrValue, S storedValue);

   @Override
   public T get(DALObjectStore.DALPartialObject obj) {
      return get(obj.get(definition));
   }

   @Override
   public void set(DALObjectStore.DALPartialObject obj, T value) {
      obj.set(definition, update(value, obj.get(definition)));
   }
}
