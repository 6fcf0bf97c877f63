package com.solbevo.vdi.vlsi.server.util;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.solbevo.vdi.vlsi.binding.vdi.fault.InvalidRequest;
import com.solbevo.vdi.vlsi.binding.vdi.fault.UnexpectedFault;

/**
 * Builds the API faults that the entity ids raise. The faults are unchecked, so callers throw
 * what these return.
 */
public class FaultUtilBase {

   private static final Logger log = Logger.getLogger(FaultUtilBase.class);

   public static EntityNotFound createEntityNotFound(EntityId id, String message) {
      return new EntityNotFound(message, id == null ? null : id.getId());
   }

   public static InvalidRequest createInvalidRequest(String message) {
      return new InvalidRequest(message);
   }

   /**
    * The cause is logged here; the fault carries its stack trace as text.
    */
   public static UnexpectedFault createUnexpectedFault(Throwable cause, String message) {
      log.error(message, cause);
      return new UnexpectedFault(message, cause);
   }
}
