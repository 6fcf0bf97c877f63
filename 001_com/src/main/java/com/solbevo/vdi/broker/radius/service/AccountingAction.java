/*
 * Pairs each accounting action with the integer code returned by getRadiusCode: 1 for START and 2
 * for STOP.
 */
package com.solbevo.vdi.broker.radius.service;

public enum AccountingAction {

   START(1), STOP(2);

   private final int radiusCode;

   private AccountingAction(int radiusCode) {
      this.radiusCode = radiusCode;
   }

   public final int getRadiusCode() {
      return radiusCode;
   }

}
