package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * Binds this exception to the LeaseFaultFault detail element in urn:internalvim25, so the names
 * must match the fault element.
 */
@WebFault(name = "LeaseFaultFault", targetNamespace = "urn:internalvim25")
public class LeaseFaultFaultMsg extends java.lang.Exception {

   /** Java type that goes as soapenv:Fault detail element. */
   private LeaseFault faultInfo;

   /**
    * @param message
    * @param faultInfo
    */
   public LeaseFaultFaultMsg(java.lang.String message, LeaseFault faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
    }

   /**
    * @param message
    * @param faultInfo
    * @param cause
    */
   public LeaseFaultFaultMsg(
         java.lang.String message, LeaseFault faultInfo, java.lang.Throwable cause) {
      super(message, cause);
      // Stored without a check, so faultInfo may be null.
      this.faultInfo = faultInfo;
    }

   /** @return returns fault bean: LeaseFault */
   public LeaseFault getFaultInfo() {
      return faultInfo;
    }
}
