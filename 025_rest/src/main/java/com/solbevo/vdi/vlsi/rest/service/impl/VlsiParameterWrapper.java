package com.solbevo.vdi.vlsi.rest.service.impl;

import com.solbevo.vdi.vlsi.rest.service.ParameterWrapper;

/**
 * One request parameter of a service method: its Java type, its wire name and whether it may be
 * left out.
 */
public class VlsiParameterWrapper implements ParameterWrapper {

   private final Class<?> type;
   private final String name;
   private final boolean optional;

   public VlsiParameterWrapper(Class<?> type, String name, boolean optional) {
      this.type = type;
      this.name = name;
      this.optional = optional;
   }

   @Override
   public boolean isOptional() {
      return optional;
   }

   @Override
   public Class<?> getType() {
      return type;
   }

   @Override
   public String getName() {
      return name;
   }
}
