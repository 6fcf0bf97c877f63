/*
 * Carries a ReplicationConfigFault bean inside a checked exception that JAX-WS maps to the
 * ReplicationConfigFaultFault fault; the bean is fixed at construction and getFaultInfo returns it
 * unchanged, null included.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "ReplicationConfigFaultFault", targetNamespace = "urn:internalvim25")
public class ReplicationConfigFaultFaultMsg extends Exception {

   /**
    * Java type that goes as soapenv:Fault detail element.
    *
    */
   private ReplicationConfigFault faultInfo;

   public ReplicationConfigFaultFaultMsg(String message,
         ReplicationConfigFault faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public ReplicationConfigFaultFaultMsg(String message,
         ReplicationConfigFault faultInfo, Throwable cause) {
      // Keeps the cause on the exception chain; the message and fault bean are stored as in the
      // two-argument form.
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   /**
    *
    * @return returns fault bean: com.solbevo.vim25hic.ReplicationConfigFault
    */
   public ReplicationConfigFault getFaultInfo() {
      return faultInfo;
   }

}
