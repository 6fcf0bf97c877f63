/*
 * Carries a ReplicationDiskConfigFault bean inside a checked exception that JAX-WS maps to the
 * ReplicationDiskConfigFaultFault fault, so a caller who catches it can read the bean's reason,
 * vmRef and key through getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "ReplicationDiskConfigFaultFault", targetNamespace = "urn:internalvim25")
public class ReplicationDiskConfigFaultFaultMsg extends Exception {

   /**
    * Java type that goes as soapenv:Fault detail element.
    *
    */
   private ReplicationDiskConfigFault faultInfo;

   public ReplicationDiskConfigFaultFaultMsg(String message,
         ReplicationDiskConfigFault faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public ReplicationDiskConfigFaultFaultMsg(String message,
         ReplicationDiskConfigFault faultInfo, Throwable cause) {
      // Chains the cause so the underlying error is kept together with the fault bean.
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   /**
    *
    * @return returns fault bean: com.solbevo.vim25hic.ReplicationDiskConfigFault
    */
   public ReplicationDiskConfigFault getFaultInfo() {
      return faultInfo;
   }

}
