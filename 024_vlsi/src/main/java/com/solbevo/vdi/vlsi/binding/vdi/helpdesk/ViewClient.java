/*
 * Declares the vdi.helpdesk.ViewClient managed type; unlike the other bindings here, its nested
 * data classes have typed public fields. ViewClientInfo holds client strings plus an array of
 * DisplayTopology records, each with boxed integer members and one string. The fields are plain
 * mutable members with no checks, so any value, null included, may be stored.
 */
package com.solbevo.vdi.vlsi.binding.vdi.helpdesk;

import com.solbevo.vdi.vlsi.binding.vdi.version.version1;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The ViewClient managed object of the vdi.helpdesk API.
 */
@fullyQualifiedVmodlName("vdi.helpdesk.ViewClient")
@managed
@versionClass(version1.class)
@wsdlName("ViewClient")
public interface ViewClient extends ManagedObject {

   /**
   * The full record of one ViewClient.
   */
   @versionClass(version1.class)
   @wsdlName("ViewClientInfo")
   @data
   class ViewClientInfo extends DynamicDataImpl {
      /**
       * Keeping 1L while fields are added lets Java serialization still read older streams,
       * leaving the new fields null.
       */
      private static final long serialVersionUID = 1L;
      public String remoteIpAddress;
      public String ipAddress;
      public String loggedOnDomainName;
      public String loggedOnUserName;
      public String macAddress;
      public String domainName;
      public String machineName;
      public String type;
      public String brokerDnsName;
      public String version;
      /**
       * May be null or empty; nothing here sizes it, so check before indexing.
       */
      public DisplayTopology[] displayTopologies;
   }

   /**
   * A DisplayTopology value.
   */
   @versionClass(version1.class)
   @wsdlName("DisplayTopology")
   @data
   class DisplayTopology extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
      /**
       * Integer rather than int, so this and the members below can be null; unboxing a null throws
       * NullPointerException.
       */
      public Integer width;
      public Integer height;
      public Integer xCoordinate;
      public Integer yCoordinate;
      public Integer refreshRate;
      public Integer dpiValue;
      public String hdrValue;
   }
}
