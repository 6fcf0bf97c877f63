/*
 * Declares a remote managed interface for adding, reading, removing and listing gateways, together
 * with the data types those calls carry. None of the calls returns a value directly: register,
 * get, unregister and list each hand their result back through the Future passed as the last
 * argument. GatewaySpec is the input to register. GatewayInfo is what get delivers and what list
 * delivers as an array, and it bundles a GatewayId, a nested GeneralData and an optional refId.
 * Each data class keeps public fields that mirror its getters and setters, and its toString
 * renders the inherited dynamic properties followed by its own fields as indented multi-line text.
 */
package com.solbevo.vdi.vlsi.binding.vdi.infrastructure;

import com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.solbevo.vdi.vlsi.binding.vdi.version.version12;
import com.solbevo.vdi.vlsi.binding.vdi.version.version26;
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

/**
 * The inventory object for Gateway registration and
 * unregistration.
 */
@fullyQualifiedVmodlName("vdi.infrastructure.Gateway")
@managed
@versionClass(version12.class)
@wsdlName("Gateway")
public interface Gateway
   extends ManagedObject {
   /**
    * Register a Gateway into the inventory; the result is the id
    * of the registered Gateway.
    */
   @versionClass(version12.class)
   @wsdlName("Gateway_Register")
   void register(
      @name("spec")
      @versionClass(version12.class)
      GatewaySpec spec,
      Future<GatewayId> _returnval
   );
   /**
    * Get general information about a Gateway
    */
   @versionClass(version12.class)
   @wsdlName("Gateway_Get")
   void get(
      @name("id")
      @versionClass(version12.class)
      GatewayId id,
      Future<GatewayInfo> _returnval
   );
   /**
    * Unregister a Gateway
    */
   @versionClass(version12.class)
   @wsdlName("Gateway_Unregister")
   void unregister(
      @name("id")
      @versionClass(version12.class)
      GatewayId id,
      Future<Void> _returnval
   );
   /**
    * List the registered Gateways
    */
   @versionClass(version12.class)
   @wsdlName("Gateway_List")
   @list
   void list(
      @optional
      @list
      Future<GatewayInfo[]> _returnval
   );
   /**
    * Input to register, with a single property, gatewayName. It is tagged with version1, while the
    * interface and its operations are tagged with version12.
    */
   @versionClass(version1.class)
   @wsdlName("GatewaySpec")
   @data
   @propertyOrder("gatewayName")
   public static class GatewaySpec extends DynamicDataImpl {
      /**
       * A fixed serialVersionUID stops Java serialization from deriving one from the class shape.
       */
      private static final long serialVersionUID = 1L;
      /**
       * The field is public, so callers can write it directly or through setGatewayName; neither
       * path validates the value, and null is accepted and printed by toString as "null".
       */
      public String gatewayName;
      /**
       * Leaves gatewayName null until the setter or the field is assigned.
       */
      public GatewaySpec() {
      }
      public GatewaySpec(String gatewayName) {
         this.gatewayName = gatewayName;
      }
      @versionClass(version1.class)
      public String getGatewayName() {
         return this.gatewayName;
      }
      @versionClass(version1.class)
      public void setGatewayName( String val) {
         this.gatewayName = val;
      }
      @Override
      public String toString() {
         // Loop index over the dynamic-property array; it is declared here so the loop below can
         // reuse it.
         int __val0;
         // 120 is only the starting capacity; the builder grows as text is appended, so longer
         // output is never cut off.
         StringBuilder __sb = new StringBuilder(120);
         __sb.append("(vdi.infrastructure.GatewaySpec) {\n");
         __sb.append("   ");
         __sb.append("dynamicType = ");
         __sb.append(this.getDynamicType());
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("dynamicProperty = ");
         // A null array prints as the word null. An empty, non-null array prints an opening
         // bracket line and then the closing bracket with no entries.
         if (this.getDynamicProperty() == null) {
            __sb.append("null");
         }
         else {
            __sb.append("(vmodl.DynamicProperty) [\n");
            // getDynamicProperty() is called again on each pass. Example: with two properties,
            // entry 0 gets a trailing comma and entry 1 does not, and each entry sits on its own
            // line after six spaces.
            for(__val0 = 0; __val0 < this.getDynamicProperty().length; ++__val0) {
               __sb.append("      ");
               // Concatenating with "" turns a null element into the text "null" rather than
               // passing null to StringUtil.indent.
               __sb.append(StringUtil.indent(
                  "" + this.getDynamicProperty()[__val0], true
               ));
               if (__val0 < this.getDynamicProperty().length-1) {
                  __sb.append(",");
               }
               __sb.append("\n");
            }
            __sb.append("   ");
            __sb.append("]");
         }
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("gatewayName = ");
         // StringBuilder.append(String) writes "null" for a null name, so no null check is needed
         // here, unlike the nested objects in GatewayInfo.toString.
         __sb.append(this.getGatewayName());
         __sb.append("\n");
         __sb.append("}");
         return __sb.toString();
      }
   }
   @versionClass(version1.class)
   @wsdlName("GatewayGeneralData")
   @data
   @propertyOrder({"name", "address", "gatewayZoneInternal", "version", "type"})
   public static class GeneralData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
      public String name;
      public String address;
      // This is a primitive boolean, unlike the four String fields, so it defaults to false and
      // can never be null; for that reason its getter uses the is prefix.
      public boolean gatewayZoneInternal;
      public String version;
      public String type;
      public GeneralData() {
      }
      // Four of the five parameters are Strings, so swapping two of them (for example name and
      // address) still compiles. Keep the argument order matched to @propertyOrder.
      public GeneralData(String name,
                          String address,
                          boolean gatewayZoneInternal,
                          String version,
                          String type) {
         this.name = name;
         this.address = address;
         this.gatewayZoneInternal = gatewayZoneInternal;
         this.version = version;
         this.type = type;
      }
      @versionClass(version1.class)
      public String getName() {
         return this.name;
      }
      @versionClass(version1.class)
      public void setName( String val) {
         this.name = val;
      }
      @versionClass(version1.class)
      public String getAddress() {
         return this.address;
      }
      @versionClass(version1.class)
      public void setAddress( String val) {
         this.address = val;
      }
      @versionClass(version1.class)
      public boolean isGatewayZoneInternal() {
         return this.gatewayZoneInternal;
      }
      @versionClass(version1.class)
      public void setGatewayZoneInternal( boolean val) {
         this.gatewayZoneInternal = val;
      }
      @versionClass(version1.class)
      public String getVersion() {
         return this.version;
      }
      @versionClass(version1.class)
      public void setVersion( String val) {
         this.version = val;
      }
      @versionClass(version1.class)
      public String getType() {
         return this.type;
      }
      @versionClass(version1.class)
      public void setType( String val) {
         this.type = val;
      }
      @Override
      public String toString() {
         int __val0;
         // This starting capacity is larger than GatewaySpec's because five fields are printed; it
         // only affects the initial allocation.
         StringBuilder __sb = new StringBuilder(280);
         __sb.append("(vdi.infrastructure.GeneralData) {\n");
         __sb.append("   ");
         __sb.append("dynamicType = ");
         __sb.append(this.getDynamicType());
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("dynamicProperty = ");
         if (this.getDynamicProperty() == null) {
            __sb.append("null");
         }
         else {
            __sb.append("(vmodl.DynamicProperty) [\n");
            for(__val0 = 0; __val0 < this.getDynamicProperty().length; ++__val0) {
               __sb.append("      ");
               __sb.append(StringUtil.indent(
                  "" + this.getDynamicProperty()[__val0], true
               ));
               if (__val0 < this.getDynamicProperty().length-1) {
                  __sb.append(",");
               }
               __sb.append("\n");
            }
            __sb.append("   ");
            __sb.append("]");
         }
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("name = ");
         __sb.append(this.getName());
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("address = ");
         __sb.append(this.getAddress());
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("gatewayZoneInternal = ");
         // The boolean is appended as true or false and never needs a null check.
         __sb.append(this.isGatewayZoneInternal());
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("version = ");
         __sb.append(this.getVersion());
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("type = ");
         __sb.append(this.getType());
         __sb.append("\n");
         __sb.append("}");
         return __sb.toString();
      }
   }
   /**
    * The result type of get and the element type of list. It pairs the gateway's identifier with
    * its GeneralData and an optional refId.
    */
   @versionClass(version12.class)
   @wsdlName("GatewayInfo")
   @data
   @propertyOrder({"id", "generalData", "refId"})
   public static class GatewayInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
      // Both id and generalData are nested objects; toString checks them for null before expanding
      // them.
      public GatewayId id;
      public Gateway.GeneralData generalData;
      // Tagged with version26 on its accessors, later than the rest of the class, and marked
      // @optional, so it may be absent and left null.
      public String refId;
      public GatewayInfo() {
      }
      // Stores the given references as they are; the nested GeneralData is shared with the caller,
      // not duplicated.
      public GatewayInfo(GatewayId id,
                          Gateway.GeneralData generalData,
                          String refId) {
         this.id = id;
         this.generalData = generalData;
         this.refId = refId;
      }
      @versionClass(version12.class)
      public GatewayId getId() {
         return this.id;
      }
      @versionClass(version12.class)
      public void setId( GatewayId val) {
         this.id = val;
      }
      @versionClass(version12.class)
      public Gateway.GeneralData getGeneralData() {
         return this.generalData;
      }
      @versionClass(version12.class)
      public void setGeneralData( Gateway.GeneralData val) {
         this.generalData = val;
      }
      // @optional on both accessors lets a GatewayInfo carry no refId.
      @optional
      @versionClass(version26.class)
      public String getRefId() {
         return this.refId;
      }
      @optional
      @versionClass(version26.class)
      public void setRefId( String val) {
         this.refId = val;
      }
      @Override
      public String toString() {
         int __val0;
         // 200 is only an initial capacity. Nested id and generalData text can be longer, and the
         // builder simply grows.
         StringBuilder __sb = new StringBuilder(200);
         __sb.append("(vdi.infrastructure.GatewayInfo) {\n");
         __sb.append("   ");
         __sb.append("dynamicType = ");
         __sb.append(this.getDynamicType());
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("dynamicProperty = ");
         if (this.getDynamicProperty() == null) {
            __sb.append("null");
         }
         else {
            __sb.append("(vmodl.DynamicProperty) [\n");
            for(__val0 = 0; __val0 < this.getDynamicProperty().length; ++__val0) {
               __sb.append("      ");
               __sb.append(StringUtil.indent(
                  "" + this.getDynamicProperty()[__val0], true
               ));
               if (__val0 < this.getDynamicProperty().length-1) {
                  __sb.append(",");
               }
               __sb.append("\n");
            }
            __sb.append("   ");
            __sb.append("]");
         }
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("id = ");
         // An explicit null check is needed here because a non-null id is expanded into its own
         // toString text and passed through StringUtil.indent.
         if (this.getId() == null) {
            __sb.append("null");
         }
         else {
            // The nested text is passed to StringUtil.indent with false, whereas the
            // dynamic-property entries above use true; the text starts on the same line as "id =
            // ".
            __sb.append(StringUtil.indent(
               "" + this.getId(), false
            ));
         }
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("generalData = ");
         // Handled the same way as id: a null generalData prints null, otherwise its multi-line
         // form is embedded.
         if (this.getGeneralData() == null) {
            __sb.append("null");
         }
         else {
            __sb.append(StringUtil.indent(
               "" + this.getGeneralData(), false
            ));
         }
         __sb.append(",\n");
         __sb.append("   ");
         __sb.append("refId = ");
         // refId is a plain String, so a missing value prints as "null" through
         // StringBuilder.append without a check.
         __sb.append(this.getRefId());
         __sb.append("\n");
         __sb.append("}");
         return __sb.toString();
      }
   }
}
