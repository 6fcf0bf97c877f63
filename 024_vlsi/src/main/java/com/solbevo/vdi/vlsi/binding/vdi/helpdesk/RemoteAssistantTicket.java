/*
 * Declares the remote-assistant managed object, whose get method takes a SessionId and delivers a
 * RemoteAssistantTicketInfo through its Future argument instead of returning it. That info class
 * wraps a single string field, ticket. The field can be reached directly or through getTicket and
 * setTicket. Its toString uses the same layout as the other helpdesk data types.
 */
package com.solbevo.vdi.vlsi.binding.vdi.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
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
 * Represents a Remote Assistant Ticket <p>
 */
@fullyQualifiedVmodlName("vdi.helpdesk.RemoteAssistantTicket")
@managed
@versionClass(version7.class)
@wsdlName("RemoteAssistantTicket")
public interface RemoteAssistantTicket extends ManagedObject
{
   /**
    * Get called on a RemoteAssistantTicket managed object returns a RemoteAssistantTicketInfo object.
    * <p>
    *
    * @param _id
    * @param _returnval
    */
   @wsdlName("RemoteAssistantTicket_Get")
   @versionClass(version7.class)
   void get(
         @name("id") @versionClass(version7.class) SessionId _id,
         Future<RemoteAssistantTicketInfo> _returnval);

   /**
    * Result type of get. The field is public, so code that bypasses the accessors reads and writes
    * the same value they do.
    */
   @wsdlName("RemoteAssistantTicketInfo")
   @versionClass(version7.class)
   @data
   @propertyOrder(
      {
         "ticket",
      })
   public static class RemoteAssistantTicketInfo extends DynamicDataImpl {

      // Serialization version stamp kept at 1 so that instances serialized earlier still
      // deserialize.
      private static final long serialVersionUID = 1L;

      public String ticket;

      // The no-arg form leaves ticket null.
      public RemoteAssistantTicketInfo()
      {
      }

      public RemoteAssistantTicketInfo(
            String _ticket)
      {
         this.ticket = _ticket;
      }

      @versionClass(version7.class)
      public String getTicket()
      {
         return ticket;
      }

      @versionClass(version7.class)
      public void setTicket(
            String _value)
      {
         ticket = _value;
      }

      @Override
      public String toString()
      {
         StringBuilder s;

         // 120 is only a starting capacity; the builder grows when the dynamic property list is
         // long.
         s = new StringBuilder(120);
         s.append("(vdi.helpdesk.RemoteAssistantTicketInfo) {\n");
         s.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");
         s.append("   ").append("dynamicProperty = ");
         if (getDynamicProperty() == null) {
            s.append("null");
         } else {
            s.append("(vmodl.DynamicProperty) [\n");
            for (int _i = 0; _i < getDynamicProperty().length; _i++) {
               // Each element is turned into text with + "", so a null entry in the array prints
               // as null instead of throwing.
               s.append("      ").append(StringUtil.indent(getDynamicProperty()[_i] + "", true));
               if (_i < (getDynamicProperty().length - 1)) {
                  s.append(",");
               }
               s.append("\n");
            }
            s.append("   ").append("]");
         }
         s.append(",\n");
         // Ticket is printed last, with no trailing comma, just before the closing brace.
         s.append("   ").append("ticket = ").append(getTicket()).append("\n");
         s.append("}");
         return s.toString();
      }
   }
}
