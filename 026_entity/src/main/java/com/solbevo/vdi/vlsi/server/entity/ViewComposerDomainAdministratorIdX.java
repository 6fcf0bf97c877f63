/*
 * Identifies a composer domain administrator under one virtual center and keeps the parsed virtual
 * center id beside the base id data.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ViewComposerDomainAdministratorId;

import java.util.Arrays;
import java.util.List;

/**
 * Id of a domain administrator of one virtual center's composer; the hierarchy holds the virtual
 * center's internal id.
 */
public class ViewComposerDomainAdministratorIdX extends LocalEntityIdX implements ViewComposerDomainAdministratorId {
   private static final long serialVersionUID = 1L;

   /**
    * Not final, because parseEntityTypeHierarchy assigns it as well as the constructor.
    */
   private VirtualCenterIdX vcId;

   @Override
   protected String getEntityType() {
      return "ViewComposerDomainAdministrator";
   }

   public ViewComposerDomainAdministratorIdX(VirtualCenterIdX vcId, String internalId) {
      // The hierarchy gets exactly one element, the virtual center's internal id, which is what
      // parsing expects back.
      super(Arrays.asList(vcId.getInternalId()), internalId);
      this.vcId = vcId;
   }

   public ViewComposerDomainAdministratorIdX(ViewComposerDomainAdministratorId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Any other size, such as an empty or a two-element hierarchy, is rejected.
      if (typeHierarchy.size() != 1) {
         throw new IllegalArgumentException("Malformed id: " + typeHierarchy);
      }
      vcId = new VirtualCenterIdX(typeHierarchy.get(0));
   }

   public VirtualCenterIdX getVcId() {
      return vcId;
   }
}
