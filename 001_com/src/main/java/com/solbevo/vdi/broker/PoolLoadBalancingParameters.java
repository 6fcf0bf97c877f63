package com.solbevo.vdi.broker;

/**
 * Only the constructor writes the two counts and sets both to zero, so every instance reports zero
 * current sessions and a zero maximum.
 */
public class PoolLoadBalancingParameters {
   private int currentSessionCount;
   private int maxSessionSupported;
    
   public PoolLoadBalancingParameters() {
      this.currentSessionCount = 0;
      this.maxSessionSupported = 0;
   }
    
   public int getCurrentSessionCount() {
      return this.currentSessionCount;
   }
    
   public int getMaxSessionSupported() {
      return this.maxSessionSupported;
   }
}
