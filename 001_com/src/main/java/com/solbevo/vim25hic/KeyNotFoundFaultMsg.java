package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The name and namespace tie this exception to the KeyNotFoundFault detail element, so both must
 * match the fault element.
 */
@WebFault(name = "KeyNotFoundFault", targetNamespace = "urn:internalvim25")
public class KeyNotFoundFaultMsg extends java.lang.Exception {

   /** Java type that goes as soapenv:Fault detail element. */
   private KeyNotFound faultInfo;

   /**
    * @param message
    * @param faultInfo
    */
   public KeyNotFoundFaultMsg(java.lang.String message, KeyNotFound faultInfo) {
      super(message);
      // Not checked, so getFaultInfo returns null if null was passed.
      this.faultInfo = faultInfo;
    }

   /**
    * @param message
    * @param faultInfo
    * @param cause
    */
   public KeyNotFoundFaultMsg(
         java.lang.String message, KeyNotFound faultInfo, java.lang.Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
    }

   /** @return returns fault bean: KeyNotFound */
   public KeyNotFound getFaultInfo() {
      return faultInfo;
    }
}
