package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The name and namespace bind this exception to the LibraryFaultFault detail element, so both must
 * match.
 */
@WebFault(name = "LibraryFaultFault", targetNamespace = "urn:internalvim25")
public class LibraryFaultFaultMsg extends java.lang.Exception {

   /** Java type that goes as soapenv:Fault detail element. */
   private LibraryFault faultInfo;

   /**
    * @param message
    * @param faultInfo
    */
   public LibraryFaultFaultMsg(java.lang.String message, LibraryFault faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
    }

   /**
    * @param message
    * @param faultInfo
    * @param cause
    */
   public LibraryFaultFaultMsg(
         java.lang.String message, LibraryFault faultInfo, java.lang.Throwable cause) {
      super(message, cause);
      // faultInfo is stored without a check and may be null.
      this.faultInfo = faultInfo;
    }

   /** @return returns fault bean: LibraryFault */
   public LibraryFault getFaultInfo() {
      return faultInfo;
    }
}
