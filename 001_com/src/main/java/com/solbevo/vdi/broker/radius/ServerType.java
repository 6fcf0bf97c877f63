package com.solbevo.vdi.broker.radius;

/**
 * This enum defines the types of RADIUS server.<br>
 * <ul>
 * <li>PRIMARY - the server that will be contacted first when authenticating a user.<br>
 * <li>SECONDARY - the server that will be contacted when authenticating if the primary server is unavailable.
 * </ul>
 */
public enum ServerType {

   /**
    * This is the primary RADIUS server. It will be contacted first when authenticating a user.
    */
   PRIMARY(1),

   /**
    * This is the secondary or failover RADIUS server. It will be contacted when authenticating if the primary server is
    * unavailable.
    */
   SECONDARY(2);

   /**
    * This number is substituted into the directory attribute names, e.g. 1 gives
    * "pae-RADIUSServer1Name". Changing it changes which attributes are read.
    */
   private final int number;

   private ServerType(int number) {
      this.number = number;
   }

   public final int getNumber() {
      return number;
   }

}
