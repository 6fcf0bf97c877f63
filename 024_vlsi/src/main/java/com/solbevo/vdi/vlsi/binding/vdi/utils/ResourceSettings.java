/*
 * Binds a managed object whose single get call delivers a ResourceSettingsInfo through the
 * supplied Future instead of a return value. That info wraps one LogoffSettings holding a
 * forced-logoff timeout in minutes, an optional message and an optional warning flag. Both data
 * classes extend DynamicDataImpl, so each toString prints the inherited dynamicType and
 * dynamicProperty array first and then its own fields. The versionClass annotations place the
 * warning flag in version12, while the operation, the other fields and their accessors sit in
 * version11.
 */
package com.solbevo.vdi.vlsi.binding.vdi.utils;

import com.solbevo.vdi.vlsi.binding.vdi.version.version11;
import com.solbevo.vdi.vlsi.binding.vdi.version.version12;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.propertyOrder;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Provides system level resource settings.
 */
@fullyQualifiedVmodlName("vdi.utils.ResourceSettings")
@managed
@versionClass(version11.class)
@wsdlName("ResourceSettings")
public interface ResourceSettings extends ManagedObject {

   /**
    * Get resource settings
    *
    * @param future
    *    receives the resource settings
    */
   @versionClass(version11.class)
   @wsdlName("ResourceSettings_Get")
   public void get(@optional Future<ResourceSettingsInfo> future);

   /**
    * Resource Settings Information
    */
   @versionClass(version11.class)
   @wsdlName("ResourceSettingsInfo")
   @data
   @propertyOrder("logoffSettings")
   public static class ResourceSettingsInfo extends DynamicDataImpl {

      /**
       * Constant serial version identifier used by Java serialization of this data object.
       */
      private static final long serialVersionUID = 1l;

      /**
       * Public and also reachable through the accessors below; it may be null, which the getter
       * marks optional and toString prints as "null".
       */
      public LogoffSettings logoffSettings;

      /**
       * Leaves logoffSettings null until setLogoffSettings is called or the field is assigned
       * directly.
       */
      public ResourceSettingsInfo() {
      }

      public ResourceSettingsInfo(
         LogoffSettings logoffSettings) {
         this.logoffSettings = logoffSettings;
      }

      @optional
      @versionClass(version11.class)
      public LogoffSettings getLogoffSettings() {
         return this.logoffSettings;
      };

      @optional
      @versionClass(version11.class)
      public void setLogoffSettings(LogoffSettings logoffSettings) {
         this.logoffSettings = logoffSettings;
      };

      @Override
      public String toString() {
         // The capacity of 120 is only a sizing hint; the builder grows when the nested settings
         // make the text longer.
         StringBuilder result = new StringBuilder(120);
         result.append("(vdi.utils.ResourceSettingsInfo) {\n");
         result.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");
         result.append("   ").append("dynamicProperty = ");
         // A null dynamic property array prints as the word null rather than as an empty bracketed
         // list.
         if ((getDynamicProperty() == null)) {
            result.append("null");
         } else {
            result.append("(vmodl.DynamicProperty) [\n");
            // Each entry is indented by StringUtil.indent and followed by a comma unless it is the
            // last one, so three entries give commas after indices 0 and 1 only.
            for(int idx1 = 0; idx1 < getDynamicProperty().length; ++idx1) {
               result.append("      ").append(StringUtil.indent("" + getDynamicProperty()[idx1], true));
               if (idx1 < getDynamicProperty().length - 1)
                  result.append(",");
               result.append("\n");
            }
            result.append("   ").append("]");
         }
         result.append(",\n");
         result.append("   ").append("logoffSettings = ");
         if ((getLogoffSettings() == null)) {
            result.append("null");
         } else {
            // The nested object's own multi-line toString goes through StringUtil.indent so that
            // it lines up under this field.
            result.append(StringUtil.indent("" + getLogoffSettings(), false));
         }
         result.append("\n");
         result.append("}");
         return result.toString();
      }

   }

   /**
    * Logoff settings.
    */
   @versionClass(version11.class)
   @wsdlName("LogoffSettings")
   @data
   @propertyOrder({ "forcedLogoffTimeoutMinutes", "forcedLogoffMessage",
         "displayWarningBeforeForcedLogoff" })
   public static class LogoffSettings extends DynamicDataImpl {

      private static final long serialVersionUID = 1l;

      // A primitive int, so it defaults to 0 when never set, and its getter carries no optional
      // marker, unlike the two nullable fields that follow.
      public int forcedLogoffTimeoutMinutes;      // int

      // Optional message text with no check on length or content, and null when unset.
      public String forcedLogoffMessage; // String

      // Boxed Boolean, so null means the flag was never set; it is distinct from an explicit
      // false.
      public Boolean displayWarningBeforeForcedLogoff; // Boolean

      public LogoffSettings() {
      }

      public LogoffSettings(
         int forcedLogoffTimeoutMinutes,
         String forcedLogoffMessage,
         Boolean displayWarningBeforeForcedLogoff) {

         this.forcedLogoffTimeoutMinutes = forcedLogoffTimeoutMinutes;
         this.forcedLogoffMessage = forcedLogoffMessage;
         this.displayWarningBeforeForcedLogoff = displayWarningBeforeForcedLogoff;
      }

      /**
       * Get forcedLogoffTimeoutMinutes.
       *
       * @return forcedLogoffTimeoutMinutes
       */
      @versionClass(version11.class)
      public int getForcedLogoffTimeoutMinutes() {
         return this.forcedLogoffTimeoutMinutes;
      };

      /**
       * Set forcedLogoffTimeoutMinutes.
       *
       * @param forcedLogoffTimeoutMinutes
       *    int
       */
      @versionClass(version11.class)
      public void setForcedLogoffTimeoutMinutes(int forcedLogoffTimeoutMinutes) {
         this.forcedLogoffTimeoutMinutes = forcedLogoffTimeoutMinutes;
      };

      /**
       * Get forcedLogoffMessage.
       *
       * @return forcedLogoffMessage
       */
      @optional
      @versionClass(version11.class)
      public String getForcedLogoffMessage() {
         return this.forcedLogoffMessage;
      };

      /**
       * Set forcedLogoffMessage.
       *
       * @param forcedLogoffMessage
       *    String
       */
      @optional
      @versionClass(version11.class)
      public void setForcedLogoffMessage(String forcedLogoffMessage) {
         this.forcedLogoffMessage = forcedLogoffMessage;
      };


      /**
       * Get displayWarningBeforeForcedLogoff.
       * Deprecated, use getDisplayWarningBeforeForcedLogoff.
       *
       * @return displayWarningBeforeForcedLogoff
       */
      @optional
      @versionClass(version12.class)
      @Deprecated
      public Boolean isDisplayWarningBeforeForcedLogoff() {
         // Reads the same field as getDisplayWarningBeforeForcedLogoff, so both accessors always
         // return the same value, including null.
         return this.displayWarningBeforeForcedLogoff;
      };

      /**
       * Get displayWarningBeforeForcedLogoff.
       *
       * @return displayWarningBeforeForcedLogoff
       */
      @optional
      @versionClass(version12.class)
      public Boolean getDisplayWarningBeforeForcedLogoff() {
         return this.displayWarningBeforeForcedLogoff;
      };

      /**
       * Set displayWarningBeforeForcedLogoff.
       *
       * @param displayWarningBeforeForcedLogoff
       *    Boolean
       */
      @optional
      @versionClass(version12.class)
      public void setDisplayWarningBeforeForcedLogoff(
            Boolean displayWarningBeforeForcedLogoff) {
         this.displayWarningBeforeForcedLogoff = displayWarningBeforeForcedLogoff;
      };

      @Override
      public String toString() {
         // The capacity of 200 is a hint sized for three fields; a long logoff message simply
         // grows the builder.
         StringBuilder result = new StringBuilder(200);
         result.append("(vdi.utils.LogoffSettings) {\n");
         result.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");
         result.append("   ").append("dynamicProperty = ");
         if ((getDynamicProperty() == null)) {
            result.append("null");
         } else {
            result.append("(vmodl.DynamicProperty) [\n");
            for(int idx1 = 0; idx1 < getDynamicProperty().length; ++idx1) {
               result.append("      ").append(StringUtil.indent("" + getDynamicProperty()[idx1], true));
               if (idx1 < getDynamicProperty().length - 1)
                  result.append(",");
               result.append("\n");
            }
            result.append("   ").append("]");
         }
         result.append(",\n");
         // The timeout is always printed as a number and shows 0 when it was never set.
         result.append("   ").append("forcedLogoffTimeoutMinutes = ").append(getForcedLogoffTimeoutMinutes()).append(",\n");
         // A null message is printed as the text null, because StringBuilder appends null
         // references that way.
         result.append("   ").append("forcedLogoffMessage = ").append(getForcedLogoffMessage()).append(",\n");
         // Uses the deprecated is-accessor, which returns the same field, and a null flag prints
         // as null.
         result.append("   ").append("displayWarningBeforeForcedLogoff = ").append(isDisplayWarningBeforeForcedLogoff()).append("\n");
         result.append("}");
         return result.toString();
      }
   }

}
