package com.solbevo.vdi.vlsi.server.util;

import com.solbevo.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.solbevo.vdi.vlsi.binding.vdi.fault.InvalidType;

/**
 * Adds the argument faults raised while data objects are set or queried member by member.
 */
public class FaultUtil extends FaultUtilBase {

   public static InvalidArgument createInvalidArgument(String argument, String message) {
      return new InvalidArgument(message, argument);
   }

   /**
    * expectedType is reported by its Java name, e.g. "java.lang.Integer".
    */
   public static InvalidType createInvalidType(String argument, Class<?> expectedType, String message) {
      return new InvalidType(message, argument, expectedType.getName());
   }
}
