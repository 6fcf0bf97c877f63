/*
 * Identifies an Active Directory container by a relative name plus one of two parent forms. One
 * form is a view composer domain administrator, stored in the type hierarchy as the virtual center
 * id followed by the administrator id. The other is a domain SID stored alone. Each form fills one
 * field and leaves the other null.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.vlsi.binding.vdi.entity.ADContainerId;

import java.util.Arrays;
import java.util.List;

public class ADContainerIdX extends LocalEntityIdX implements ADContainerId {
   private static final long serialVersionUID = 1L;

   @Override
   protected String getEntityType() {
      return "ADContainer";
   }

   private ViewComposerDomainAdministratorIdX domainAdministrator;

   private String domainSID;

   /**
    * The hierarchy here is [virtual center internal id, administrator internal id], and case 2 of
    * parseEntityTypeHierarchy rebuilds the administrator from exactly that order.
    */
   public ADContainerIdX(ViewComposerDomainAdministratorIdX domainAdministrator, String rdn) {
      super(Arrays.asList(domainAdministrator.getVcId().getInternalId(), domainAdministrator.getInternalId()), rdn);
      this.domainAdministrator = domainAdministrator;
   }

   public ADContainerIdX(String domainSID, String rdn) {
      super(Arrays.asList(domainSID), rdn);
      this.domainSID = domainSID;
   }

   public ADContainerIdX(ADContainerId id) {
      super(id);
   }

   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // The list length alone tells the two forms apart, so a hierarchy of any other length is
      // rejected.
      switch (typeHierarchy.size()) {
         // Domain SID only.
         case 1:
            this.domainSID = typeHierarchy.get(0);
            break;
         // Virtual center id and domain administrator id.
         case 2:
            this.domainAdministrator = new ViewComposerDomainAdministratorIdX(new VirtualCenterIdX(typeHierarchy.get(0)),
                  typeHierarchy.get(1));
            break;
         default:
            throw new IllegalArgumentException("Invalid type hierarchy.");
      }
   }

   public String getDomainSID() {
      return domainSID;
   }

   public ViewComposerDomainAdministratorIdX getDomainAdministrator() {
      return domainAdministrator;
   }
}
