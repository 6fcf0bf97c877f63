/*
 * Checked exception that JAX-WS maps to the ShrinkDiskFaultFault SOAP fault. It carries a
 * ShrinkDiskFault bean, set once by either constructor and returned by getFaultInfo, together with
 * the message and an optional cause.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(
   name = "ShrinkDiskFaultFault",
   targetNamespace = "urn:internalvim25"
)
public class ShrinkDiskFaultFaultMsg extends Exception {
   private ShrinkDiskFault faultInfo;

   public ShrinkDiskFaultFaultMsg(String message, ShrinkDiskFault faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public ShrinkDiskFaultFaultMsg(String message, ShrinkDiskFault faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public ShrinkDiskFault getFaultInfo() {
      return this.faultInfo;
   }
}
