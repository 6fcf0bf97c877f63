/*
 * Declares the remote logon-timing managed object and its one data type. Callers invoke
 * getClientLogonTimingData or getLogonSegment with a SessionId and receive the answer through the
 * Future argument instead of a return value: a plain String for the first, a LogonSegmentRecord
 * for the second. The record carries a single string field and is the only structure defined here.
 * The version annotations mark getLogonSegment as available from a later version than the
 * interface itself.
 */
package com.solbevo.vdi.vlsi.binding.vdi.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.solbevo.vdi.vlsi.binding.vdi.version.version19;
import com.solbevo.vdi.vlsi.binding.vdi.version.version7;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.propertyOrder;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Provides logon timing data of a session <p>
 */
@fullyQualifiedVmodlName("vdi.helpdesk.LogonTiming")
@managed
@versionClass(version7.class)
@wsdlName("LogonTiming")
public interface LogonTiming extends ManagedObject
{
   /**
    * Gets logon timing data<p>
    *
    * @param _id session ID
    * @param _returnval
    */
   @wsdlName("LogonTiming_GetClientLogonTimingData")
   @versionClass(version7.class)
   void getClientLogonTimingData(
         @name("id") @versionClass(version7.class) SessionId _id,
         Future<String> _returnval);

   /**
    * Gets logon segment<p>
    *
    * @param _sessionId the session id
    * @param _returnval
    */
   @wsdlName("LogonTiming_GetLogonSegment")
   @versionClass(version19.class)
   void getLogonSegment(
         @name("sessionId") @versionClass(version19.class) SessionId _sessionId,
         Future<LogonSegmentRecord> _returnval);

   @wsdlName("LogonSegmentRecord")
   @versionClass(version1.class)
   @data
   @propertyOrder(
      {
         "logonSegmentData",
      })
   public static class LogonSegmentRecord extends DynamicDataImpl {
      // Java serialization version stamp, fixed at 1. Changing it makes earlier serialized
      // instances incompatible with this class.
      private static final long serialVersionUID = 1L;

      public String logonSegmentData;

      // Leaves logonSegmentData null until the setter or the field is assigned.
      public LogonSegmentRecord()
      {
      }

      public LogonSegmentRecord(
            String _logonSegmentData)
      {
         this.logonSegmentData = _logonSegmentData;
      }

      @versionClass(version1.class)
      public String getLogonSegmentData()
      {
         return logonSegmentData;
      }

      @versionClass(version1.class)
      public void setLogonSegmentData(
            String _value)
      {
         logonSegmentData = _value;
      }

      @Override
      public String toString()
      {
         // Prints the inherited dynamicType and dynamicProperty before this class's own field. A
         // null property array prints as the word null, while an empty array prints as an empty
         // bracket pair.
         StringBuilder s;

         s = new StringBuilder(120);
         s.append("(vdi.helpdesk.LogonSegmentRecord) {\n");
         s.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");
         s.append("   ").append("dynamicProperty = ");
         if (getDynamicProperty() == null) {
            s.append("null");
         } else {
            s.append("(vmodl.DynamicProperty) [\n");
            // Puts a comma after every element except the last. With two properties, index 0 gets
            // one; index 1 does not, because 1 < 1 is false.
            for (int _i = 0; _i < getDynamicProperty().length; _i++) {
               s.append("      ").append(StringUtil.indent(getDynamicProperty()[_i] + "", true));
               if (_i < (getDynamicProperty().length - 1)) {
                  s.append(",");
               }
               s.append("\n");
            }
            s.append("   ").append("]");
         }
         s.append(",\n");
         // A null logonSegmentData prints as the text null, since StringBuilder.append writes that
         // for a null String.
         s.append("   ").append("logonSegmentData = ").append(getLogonSegmentData()).append("\n");
         s.append("}");
         return s.toString();
      }
   }
}
