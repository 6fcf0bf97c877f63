/*
 * Identifies a machine in the local cluster in one of three forms, kept in the type hierarchy list
 * given to the base class. An assigned machine or an unassigned physical machine carries only its
 * type name. An unassigned virtual machine also carries its vCenter id and VM path, with the VM id
 * as the internal id. Constructors build that list and set the matching fields, while
 * parseEntityTypeHierarchy rebuilds the fields from such a list.
 */
package com.solbevo.vdi.vlsi.server.entity;

import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.util.ChangeTrackingSet;
import com.solbevo.vdi.vlsi.binding.vdi.entity.MachineId;
import com.solbevo.vdi.vlsi.server.entity.transforms.EntityIdTransformer;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdCTSetToEntityIdCTSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdSetToEntityIdSetTransform;
import com.solbevo.vdi.vlsi.server.entity.transforms.ObjectIdToEntityIdTransform;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class MachineIdX extends LocalEntityIdX implements MachineId {
   private static final long serialVersionUID = 1L;

   /**
    * A bare string is taken as the id of an assigned machine.
    */
   public MachineIdX(String assignedLdapCnGuid) {
      this(MachineType.AssignedMachine, assignedLdapCnGuid);
   }

   /**
    * Builds the hierarchy [type, vCenter internal id, vmPath] with virtualMachineId as the
    * internal id. The type check can only come after the super call, so a wrong type is rejected
    * after the base constructor has run.
    */
   public MachineIdX(MachineType typeEnum, VirtualCenterIdX vcId, String virtualMachineId, String vmPath) {
      super(Arrays.asList(new String[] { typeEnum.toString(), vcId.getInternalId(), vmPath }), virtualMachineId);
      if (typeEnum != MachineType.UnassignedVirtualMachine) {
         throw new IllegalArgumentException(
               "This MachineIdX constructor can only be used for type " + MachineType.UnassignedVirtualMachine);
      }
      this.machineType = typeEnum;
      this.virtualCenterId = vcId;
      this.vmPath = vmPath;
   }

   /**
    * The hierarchy here is just [type]. The string is the assigned LDAP CN or the physical agent
    * GUID, depending on the type; UnassignedVirtualMachine is rejected.
    */
   public MachineIdX(MachineType typeEnum, String assignedLdapCnOrPhysicalAgentGuid) {
      super(Arrays.asList(new String[] { typeEnum.toString() }), assignedLdapCnOrPhysicalAgentGuid);
      if (typeEnum != MachineType.UnassignedPhysicalMachine && typeEnum != MachineType.AssignedMachine) {
         throw new IllegalArgumentException("This MachineIdX constructor can only be used for types "
               + MachineType.UnassignedPhysicalMachine + " or " + MachineType.AssignedMachine);
      }
      this.machineType = typeEnum;
      this.virtualCenterId = null;
      this.vmPath = null;
   }

   /**
    * Sets none of the three fields itself.
    */
   public MachineIdX(MachineId id) {
      super(id);
   }

   public MachineType getMachineType() {
      return machineType;
   }

   public VirtualCenterIdX getVirtualCenterId() {
      return virtualCenterId;
   }

   public String getVmPath() {
      return vmPath;
   }

   /**
    * Example: [UnassignedVirtualMachine, vc1, /dc/vm7] reads three entries, leaving index 3 equal
    * to the size. [AssignedMachine, x] stops at index 1 of a size-2 list and fails. An unknown
    * type name, a missing entry or a size mismatch all end in one IllegalArgumentException naming
    * the whole list.
    */
   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      try {
         int index = 0;
         // valueOf reverses the toString() used by the constructors, because MachineType does not
         // override toString.
         machineType = MachineType.valueOf(typeHierarchy.get(index++));
         switch (machineType) {
         case AssignedMachine:
            virtualCenterId = null;
            vmPath = null;
            break;
         case UnassignedVirtualMachine:
            virtualCenterId = new VirtualCenterIdX(typeHierarchy.get(index++));
            vmPath = typeHierarchy.get(index++);
            break;
         case UnassignedPhysicalMachine:
            virtualCenterId = null;
            vmPath = null;
            break;
         default:
            break;
         }
         if (typeHierarchy.size() != index) {
            throw new IllegalArgumentException();
         }
      } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      }
   }

   /**
    * Every string becomes an AssignedMachine id. The reverse keeps only getInternalId(), nothing
    * of the type, vCenter id or path.
    */
   private static class AssignedMachineIdTransformer implements EntityIdTransformer<MachineId> {
      @Override
      public MachineIdX fromObjectIdToEntityId(String objectId) {
         return objectId == null ? null : new MachineIdX(objectId);
      }

      @Override
      public String fromEntityIdtoObjectId(MachineId entityId) {
         if (entityId == null) {
            return null;
         }
         MachineIdX idX;
         if (entityId instanceof MachineIdX) {
            idX = (MachineIdX) entityId;
         } else {
            idX = new MachineIdX(entityId);
         }
         return idX.getInternalId();
      }
   }

   public static EntityIdTransformer<MachineId> ASSIGNED_TRANSFORMER = new AssignedMachineIdTransformer();

   public static class AssignedMachineIdTransform extends ObjectIdToEntityIdTransform<MachineId> {
      public AssignedMachineIdTransform(AttrDefn<String> objectIdAttrDefn) {
         super(objectIdAttrDefn, ASSIGNED_TRANSFORMER);
      }
   }

   public static class AssignedMachineIdSetTransform extends ObjectIdSetToEntityIdSetTransform<MachineId> {
      public AssignedMachineIdSetTransform(AttrDefn<Set<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, ASSIGNED_TRANSFORMER);
      }
   }

   public static class AssignedMachineIdCTSetTransform extends ObjectIdCTSetToEntityIdCTSetTransform<MachineId> {
      public AssignedMachineIdCTSetTransform(AttrDefn<ChangeTrackingSet<String>> objectIdAttrDefn) {
         super(objectIdAttrDefn, ASSIGNED_TRANSFORMER);
      }
   }

   public enum MachineType {
      AssignedMachine, UnassignedVirtualMachine, UnassignedPhysicalMachine;
   }
   private MachineType machineType;
   private VirtualCenterIdX virtualCenterId;
   private String vmPath;

   @Override
   protected String getEntityType() {
      return "Machine";
   }
}
