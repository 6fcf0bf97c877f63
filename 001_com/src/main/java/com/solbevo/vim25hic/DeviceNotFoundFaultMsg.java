/*
 * Checked exception that JAX-WS maps to the DeviceNotFoundFault element in the urn:internalvim25
 * namespace, carrying a DeviceNotFound bean with the fault details.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(
   name = "DeviceNotFoundFault",
   targetNamespace = "urn:internalvim25"
)
public class DeviceNotFoundFaultMsg extends Exception {
   /**
    * Set only by the constructors and never changed afterwards; it may be null.
    */
   private DeviceNotFound faultInfo;

   public DeviceNotFoundFaultMsg(String message, DeviceNotFound faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public DeviceNotFoundFaultMsg(String message, DeviceNotFound faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public DeviceNotFound getFaultInfo() {
      return this.faultInfo;
   }
}
