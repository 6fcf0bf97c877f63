package com.solbevo.vdi.vcsupport25;

/**
 * Told by ServiceConnection25 whenever a virtual center service is found up or down.
 */
public interface ServiceStatusListener {

   enum Status {
      STATUS_UNKNOWN, STATUS_UP, STATUS_DOWN
   }

   /**
    * @param serviceUrl the URL of the service whose status is reported
    * @param status its status now
    * @param description why, for the log
    * @param context the connection that saw the change
    */
   void setStatus(String serviceUrl, Status status, String description, Object context);
}
