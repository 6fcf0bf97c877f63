/*
 * Declares the remote-process managed object and the RemoteProcessBase structure it takes as
 * input. endProcess receives a SessionId plus a RemoteProcessBase holding a process id, a create
 * time and a name, and returns a Boolean through its Future argument. RemoteProcessBase is plain
 * data: three public fields, each with a getter and setter. They are listed in @propertyOrder in
 * the same order that the full constructor takes them and toString prints them.
 */
package com.solbevo.vdi.vlsi.binding.vdi.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SessionId;
import com.solbevo.vdi.vlsi.binding.vdi.version.version8;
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
 * Represents a Remote Process <p>
 */
@fullyQualifiedVmodlName("vdi.helpdesk.RemoteProcess")
@managed
@versionClass(version8.class)
@wsdlName("RemoteProcess")
public interface RemoteProcess extends ManagedObject
{
   /**
    * Causes the agent to terminate the specified process. <p>
    *
    * @param _id session ID
    * @param _process the process to be terminated
    * @param _returnval
    */
   @wsdlName("RemoteProcess_EndProcess")
   @versionClass(version8.class)
   void endProcess(
         @name("id") @versionClass(version8.class) SessionId _id,
         @name("process") @versionClass(version8.class) RemoteProcess.RemoteProcessBase _process,
         Future<Boolean> _returnval);

   /**
    * Argument type for endProcess, which takes this whole object rather than a bare process id.
    */
   @wsdlName("RemoteProcessBase")
   @versionClass(version8.class)
   @data
   @propertyOrder(
      {
         "processId",
         "createTime",
         "name",
      })
   public static class RemoteProcessBase extends DynamicDataImpl {
      // Serialization version stamp; it stays at 1 while the serialized form is meant to remain
      // compatible.
      private static final long serialVersionUID = 1L;

      // processId and createTime are primitives, so the no-arg constructor leaves both at 0 rather
      // than null. Nothing here tells an unset value apart from a real 0.
      public long processId;

      public long createTime;

      public String name;

      public RemoteProcessBase()
      {
      }

      // Parameters follow @propertyOrder: process id, create time, name. Swapping the two long
      // arguments still compiles but stores each value in the other field.
      public RemoteProcessBase(
            long _processId,
            long _createTime,
            String _name)
      {
         this.processId = _processId;
         this.createTime = _createTime;
         this.name = _name;
      }

      @versionClass(version8.class)
      public long getProcessId()
      {
         return processId;
      }

      @versionClass(version8.class)
      public void setProcessId(
            long _value)
      {
         processId = _value;
      }

      @versionClass(version8.class)
      public long getCreateTime()
      {
         return createTime;
      }

      @versionClass(version8.class)
      public void setCreateTime(
            long _value)
      {
         createTime = _value;
      }

      @versionClass(version8.class)
      public String getName()
      {
         return name;
      }

      @versionClass(version8.class)
      public void setName(
            String _value)
      {
         name = _value;
      }

      @Override
      public String toString()
      {
         StringBuilder s;

         // Starts at 200 characters, more than the single-field types use, because three fields
         // are printed.
         s = new StringBuilder(200);
         s.append("(vdi.helpdesk.RemoteProcessBase) {\n");
         s.append("   ").append("dynamicType = ").append(getDynamicType()).append(",\n");
         s.append("   ").append("dynamicProperty = ");
         if (getDynamicProperty() == null) {
            s.append("null");
         } else {
            s.append("(vmodl.DynamicProperty) [\n");
            // Same joining rule as the other data types: elements separated by commas, none after
            // the last, each passed through StringUtil.indent.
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
         // Fields print in @propertyOrder order, with a comma after each one except name, the
         // last.
         s.append("   ").append("processId = ").append(getProcessId()).append(",\n");
         s.append("   ").append("createTime = ").append(getCreateTime()).append(",\n");
         s.append("   ").append("name = ").append(getName()).append("\n");
         s.append("}");
         return s.toString();
      }
   }
}
