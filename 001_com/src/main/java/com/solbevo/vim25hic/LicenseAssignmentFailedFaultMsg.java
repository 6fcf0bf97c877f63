package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * Ties this exception to the LicenseAssignmentFailedFault element in urn:internalvim25; the names
 * must match the fault detail.
 */
@WebFault(name = "LicenseAssignmentFailedFault", targetNamespace = "urn:internalvim25")
public class LicenseAssignmentFailedFaultMsg extends java.lang.Exception {

   /** Java type that goes as soapenv:Fault detail element. */
   private LicenseAssignmentFailed faultInfo;

   /**
    * @param message
    * @param faultInfo
    */
   public LicenseAssignmentFailedFaultMsg(
         java.lang.String message, LicenseAssignmentFailed faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
    }

   /**
    * @param message
    * @param faultInfo
    * @param cause
    */
   public LicenseAssignmentFailedFaultMsg(
         java.lang.String message, LicenseAssignmentFailed faultInfo, java.lang.Throwable cause) {
      super(message, cause);
      // Stored without a check, so getFaultInfo returns null when null was passed.
      this.faultInfo = faultInfo;
    }

   /** @return returns fault bean: LicenseAssignmentFailed */
   public LicenseAssignmentFailed getFaultInfo() {
      return faultInfo;
    }
}
