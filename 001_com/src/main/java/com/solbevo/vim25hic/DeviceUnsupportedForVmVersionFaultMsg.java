/*
 * Checked exception mapped by JAX-WS to the DeviceUnsupportedForVmVersionFault element in the
 * urn:internalvim25 namespace. Its DeviceUnsupportedForVmVersion bean is fixed at construction and
 * returned by getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(
   name = "DeviceUnsupportedForVmVersionFault",
   targetNamespace = "urn:internalvim25"
)
public class DeviceUnsupportedForVmVersionFaultMsg extends Exception {
   /**
    * No setter exists, so the bean passed to a constructor stays for the exception's lifetime.
    */
   private DeviceUnsupportedForVmVersion faultInfo;

   public DeviceUnsupportedForVmVersionFaultMsg(String message, DeviceUnsupportedForVmVersion faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public DeviceUnsupportedForVmVersionFaultMsg(String message, DeviceUnsupportedForVmVersion faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public DeviceUnsupportedForVmVersion getFaultInfo() {
      return this.faultInfo;
   }
}
