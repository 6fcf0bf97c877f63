/*
 * Defines the managed VirtualDisk object and the data types it exchanges. Two list operations
 * return VirtualDiskInfo arrays through a Future, and each info pairs a VirtualDiskId with a
 * VirtualDiskData record of name, path, datastore, attachment and compatibility. list takes the
 * vCenter and an optional datastore as separate arguments, while listAllDisks, from version13,
 * carries the same two values inside a VirtualDiskListSpec. All three data classes extend
 * DynamicDataImpl, expose public fields next to their getters and setters, and print as indented
 * multi-line text, with @propertyOrder fixing the order of their properties.
 */
package com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualDiskId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.solbevo.vdi.vlsi.binding.vdi.version.version13;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.list;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.propertyOrder;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.util.StringUtil;

@versionClass(version1.class)
@managed
@wsdlName("VirtualDisk")
@fullyQualifiedVmodlName("vdi.utils.virtualcenter.VirtualDisk")
public interface VirtualDisk extends ManagedObject
{
   @list
   @versionClass(version1.class)
   @wsdlName("VirtualDisk_List")
   void list(
      @name("virtualCenter")
      @versionClass(version1.class)
      VirtualCenterId virtualCenter,
      @name("datastore")
      @optional
      @versionClass(version1.class)
      DatastoreId datastore,
      @list
      @optional
      Future<VirtualDiskInfo[]> _returnval
   );
   @list
   @versionClass(version13.class)
   @wsdlName("VirtualDisk_ListAllDisks")
   void listAllDisks(
      @name("virtualDiskListSpec")
      @versionClass(version13.class)
      VirtualDiskListSpec virtualDiskListSpec,
      @list
      Future<VirtualDiskInfo[]> _returnval
   );

   /**
    * Describe the state of a virtual disk
    */
   @data
   @versionClass(version1.class)
   @wsdlName("VirtualDiskData")
   @propertyOrder({
         "name",
         "path",
         "datastore",
         "attached",
         "compatible",
         "incompatibleReason"
   })
   public static class VirtualDiskData extends DynamicDataImpl
   {
      // No-argument constructor that leaves every field at its Java default: null references, and
      // attached set to false.
      public VirtualDiskData()
      {
      }

      // compatible is a boxed Boolean, so callers can pass null for unknown. attached is a
      // primitive and must always be given a concrete value.
      public VirtualDiskData(
         String name,
         String path,
         DatastoreId datastore,
         boolean attached,
         Boolean compatible,
         String incompatibleReason
      )
      {
         this.name = name;
         this.path = path;
         this.datastore = datastore;
         this.attached = attached;
         this.compatible = compatible;
         this.incompatibleReason = incompatibleReason;
      }

      /**
       * Name of the virtual disk
       */
      @versionClass(version1.class)
      public String getName()
      {
         return this.name;
      }
      @versionClass(version1.class)
      public void setName(String name)
      {
         this.name = name;
      }

      /**
       * Logical path to the virtual disk
       */
      @versionClass(version1.class)
      public String getPath()
      {
         return this.path;
      }
      @versionClass(version1.class)
      public void setPath(String path)
      {
         this.path = path;
      }

      /**
       * Datastore containing the virtual disk
       */
      @versionClass(version1.class)
      public DatastoreId getDatastore()
      {
         return this.datastore;
      }
      @versionClass(version1.class)
      public void setDatastore(DatastoreId datastore)
      {
         this.datastore = datastore;
      }

      /**
       * Is this virtual disk attached to a virtual machine?
       */
      @versionClass(version1.class)
      public boolean isAttached()
      {
         return this.attached;
      }
      @versionClass(version1.class)
      public void setAttached(boolean attached)
      {
         this.attached = attached;
      }

      /**
       * Is this virtual disk compatible? A value of null means it is not known.
       */
      @Deprecated
      @optional
      @versionClass(version13.class)
      public Boolean isCompatible()
      {
         return this.compatible;
      }
      @optional
      @versionClass(version13.class)
      public Boolean getCompatible()
      {
         return this.compatible;
      }
      @optional
      @versionClass(version13.class)
      public void setCompatible(Boolean compatible)
      {
         this.compatible = compatible;
      }

      /**
       * If the compatible flag is false, this property will provide a reason why it was not considered compatible
       */
      @optional
      @versionClass(version13.class)
      public String getIncompatibleReason()
      {
         return this.incompatibleReason;
      }
      @optional
      @versionClass(version13.class)
      public void setIncompatibleReason(String incompatibleReason)
      {
         this.incompatibleReason = incompatibleReason;
      }

      // Builds a block that opens with the type name and then prints dynamicType, dynamicProperty
      // and each property, one per line. Nested objects are passed through StringUtil.indent so
      // they nest inside the outer block.
      @Override
      public String toString()
      {
         // 320 is only the initial capacity of the builder; longer output grows it automatically.
         StringBuilder builder = new StringBuilder(320);
         builder.append("(vdi.utils.virtualcenter.VirtualDiskData) {\n");
         builder.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");
         builder.append("   ").append("dynamicProperty = ");
         // A null dynamicProperty array prints as the word null. Otherwise each element is printed
         // inside a bracketed list.
         if (getDynamicProperty() == null)
            builder.append("null");
         else
         {
            builder.append("(vmodl.DynamicProperty) [\n");
            // A comma follows every element except the last. With two properties, i=0 gets a comma
            // because 0 < 1, and i=1 gets none.
            for (int i = 0; i < getDynamicProperty().length; i++)
            {
               builder
                  .append("      ")
                  .append(StringUtil.indent("" + getDynamicProperty()[i], true))
                  .append((i < getDynamicProperty().length - 1) ? "," : "")
                  .append("\n");
            }
            builder.append("   ").append("]");
         }
         builder.append(",\n");
         builder.append("   ").append("name = ").append(getName()).append(",\n");
         builder.append("   ").append("path = ").append(getPath()).append(",\n");
         builder.append("   ").append("datastore = ");
         // The datastore is checked for null first so a missing datastore prints as null.
         // Otherwise its string form goes through StringUtil.indent.
         if (getDatastore() == null)
            builder.append("null");
         else
            builder.append(StringUtil.indent("" + getDatastore(), false));
         builder.append(",\n");
         builder.append("   ").append("attached = ").append(isAttached()).append(",\n");
         // Reads compatible through the deprecated isCompatible, which returns the same field as
         // getCompatible, so null prints as null.
         builder.append("   ").append("compatible = ").append(isCompatible()).append(",\n");
         builder.append("   ").append("incompatibleReason = ").append(getIncompatibleReason()).append("\n");
         builder.append("}");
         return builder.toString();
      }

      // The serialVersionUID is kept fixed so that serialized VirtualDiskData instances remain
      // compatible as long as the value is unchanged.
      private static final long serialVersionUID = 1L;

      // The fields are public and are read and written directly as well as through the accessors,
      // so the two stay consistent only because both touch the same field.
      public String name;
      public String path;
      public DatastoreId datastore;
      public boolean attached;
      // Holds three states: true, false, or null when compatibility is not known.
      // incompatibleReason is meant to be read when this is false.
      public Boolean compatible;
      public String incompatibleReason;
   }

   /**
    * Identifier and state for a virtual disk
    */
   @data
   @versionClass(version1.class)
   @wsdlName("VirtualDiskInfo")
   @propertyOrder({
         "id",
         "data"
   })
   public static class VirtualDiskInfo extends DynamicDataImpl
   {
      // Leaves id and data null until they are set.
      public VirtualDiskInfo()
      {
      }

      // Stores the given id and data references as passed, without copying them.
      public VirtualDiskInfo(
         VirtualDiskId id,
         VirtualDiskData data
      )
      {
         this.id = id;
         this.data = data;
      }

      /**
       * ID of the virtual disk
       */
      @versionClass(version1.class)
      public VirtualDiskId getId()
      {
         return this.id;
      }
      @versionClass(version1.class)
      public void setId(VirtualDiskId id)
      {
         this.id = id;
      }

      /**
       * State of the virtual disk
       */
      @versionClass(version1.class)
      public VirtualDiskData getData()
      {
         return this.data;
      }
      @versionClass(version1.class)
      public void setData(VirtualDiskData data)
      {
         this.data = data;
      }

      // Uses the same layout as VirtualDiskData.toString. The nested data object is printed
      // through its own toString and indented, giving a two-level block.
      @Override
      public String toString()
      {
         // 160 is the builder's starting capacity; output longer than that simply grows the
         // buffer.
         StringBuilder builder = new StringBuilder(160);
         builder.append("(vdi.utils.virtualcenter.VirtualDiskInfo) {\n");
         builder.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");
         builder.append("   ").append("dynamicProperty = ");
         if (getDynamicProperty() == null)
            builder.append("null");
         else
         {
            builder.append("(vmodl.DynamicProperty) [\n");
            for (int i = 0; i < getDynamicProperty().length; i++)
            {
               builder
                  .append("      ")
                  .append(StringUtil.indent("" + getDynamicProperty()[i], true))
                  .append((i < getDynamicProperty().length - 1) ? "," : "")
                  .append("\n");
            }
            builder.append("   ").append("]");
         }
         builder.append(",\n");
         builder.append("   ").append("id = ");
         if (getId() == null)
            builder.append("null");
         else
            builder.append(StringUtil.indent("" + getId(), false));
         builder.append(",\n");
         builder.append("   ").append("data = ");
         // A null data prints as null instead of being indented. Otherwise the whole
         // VirtualDiskData block is embedded.
         if (getData() == null)
            builder.append("null");
         else
            builder.append(StringUtil.indent("" + getData(), false));
         builder.append("\n");
         builder.append("}");
         return builder.toString();
      }

      private static final long serialVersionUID = 1L;

      public VirtualDiskId id;
      public VirtualDiskData data;
   }

   /**
    * Describe the list request for all VirtualDisks. Can optionally specify a
    * DatastoreId to filter the results
    */
   @data
   @versionClass(version13.class)
   @wsdlName("VirtualDiskListSpec")
   @propertyOrder({
         "virtualCenter",
         "datastore"
   })
   public static class VirtualDiskListSpec extends DynamicDataImpl
   {
      // Leaves both virtualCenter and datastore null; callers must set virtualCenter before use,
      // because only datastore is @optional.
      public VirtualDiskListSpec()
      {
      }

      // Passing null for datastore means the results are not filtered by datastore.
      public VirtualDiskListSpec(
         VirtualCenterId virtualCenter,
         DatastoreId datastore
      )
      {
         this.virtualCenter = virtualCenter;
         this.datastore = datastore;
      }

      /**
       * ID of the VirtualCenter the virtual disks belongs to
       */
      @versionClass(version13.class)
      public VirtualCenterId getVirtualCenter()
      {
         return this.virtualCenter;
      }
      @versionClass(version13.class)
      public void setVirtualCenter(VirtualCenterId virtualCenter)
      {
         this.virtualCenter = virtualCenter;
      }

      /**
       * Optional DatastoreId to filter VirtualDisks. Only the VirtualDisks under the
       * datastore will be returned.
       */
      @optional
      @versionClass(version13.class)
      public DatastoreId getDatastore()
      {
         return this.datastore;
      }
      @optional
      @versionClass(version13.class)
      public void setDatastore(DatastoreId datastore)
      {
         this.datastore = datastore;
      }

      // Prints virtualCenter and datastore in @propertyOrder order, each replaced by null when
      // unset.
      @Override
      public String toString()
      {
         StringBuilder builder = new StringBuilder(160);
         builder.append("(vdi.utils.virtualcenter.VirtualDiskListSpec) {\n");
         builder.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");
         builder.append("   ").append("dynamicProperty = ");
         if (getDynamicProperty() == null)
            builder.append("null");
         else
         {
            builder.append("(vmodl.DynamicProperty) [\n");
            for (int i = 0; i < getDynamicProperty().length; i++)
            {
               builder
                  .append("      ")
                  .append(StringUtil.indent("" + getDynamicProperty()[i], true))
                  .append((i < getDynamicProperty().length - 1) ? "," : "")
                  .append("\n");
            }
            builder.append("   ").append("]");
         }
         builder.append(",\n");
         builder.append("   ").append("virtualCenter = ");
         if (getVirtualCenter() == null)
            builder.append("null");
         else
            builder.append(StringUtil.indent("" + getVirtualCenter(), false));
         builder.append(",\n");
         builder.append("   ").append("datastore = ");
         if (getDatastore() == null)
            builder.append("null");
         else
            builder.append(StringUtil.indent("" + getDatastore(), false));
         builder.append("\n");
         builder.append("}");
         return builder.toString();
      }

      private static final long serialVersionUID = 1L;

      // The fields are public, so the spec can be filled in directly instead of through the
      // setters.
      public VirtualCenterId virtualCenter;
      public DatastoreId datastore;
   }

}
