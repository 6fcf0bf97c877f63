package com.solbevo.vdi.vlsi.binding.vdi.fault;

/**
 * Fault for an entity id that names no entity (or cannot be parsed); id is the id given.
 */
public class EntityNotFound extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final String id;

   public EntityNotFound(String message, String id) {
      super(message);
      this.id = id;
   }
}
