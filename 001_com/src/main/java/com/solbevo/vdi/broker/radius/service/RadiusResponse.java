/*
 * Carries the result of one RADIUS exchange: the response type, how many connection attempts were
 * made, an optional message and custom attribute, and optional state bytes. hasState reports
 * whether any state bytes are present.
 */
package com.solbevo.vdi.broker.radius.service;

/**
 * This class represents a response received from a RADIUS server.
 */
public class RadiusResponse {
   private RadiusResponseType type;
   private int connectionAttempts;
   /**
    * Null means no state was received; hasState reads this field directly.
    */
   private byte[] state = null;
   private String message;
   private String customAttr; 

   public final boolean hasState() {
      return this.state != null;
   }

   public RadiusResponseType getType() {
      return type;
   }

   public void setType(RadiusResponseType type) {
      this.type = type;
   }

   public int getConnectionAttempts() {
      return connectionAttempts;
   }

   public void setConnectionAttempts(int connectionAttempts) {
      this.connectionAttempts = connectionAttempts;
   }

   public byte[] getState() {
      return state;
   }

   /**
    * The incoming array is copied, so later changes to the caller's array do not reach this
    * object. getState returns the stored array without copying it, and a null argument throws
    * NullPointerException.
    */
   public void setState(byte[] state) {
      this.state = new byte[state.length];
      System.arraycopy(state, 0, this.state, 0, state.length);
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public String getCustomAttr() {
      return customAttr;
   }

   public void setCustomAttr(String customAttr) {
      this.customAttr = customAttr;
   }   
   
}
