package com.solbevo.vdi.ceip.collector;

import java.util.Map;

/**
 * Maps an object of type T to named values for storage. A null object gives null.
 */
public interface IScrubbedProperty<T> {
   /**
    * Get a map of scrubbed name to scrubbed prop to be stored into the databases.
    *
    * @param object - object that we may want properties from.
    * @return       - map of properties or <b>null</b> if the object is <b>null</b> or
    *               properties cannot be extracted.
    */
   public Map<String, Object> getProps(T object);
}
