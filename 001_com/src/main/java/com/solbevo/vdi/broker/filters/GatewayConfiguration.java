package com.solbevo.vdi.broker.filters;

import java.util.Collections;
import java.util.Map;

/**
 * Gateway Configuration class is used for information storage
 * about gateway servlet initialization parameters.
 */
public class GatewayConfiguration {

   /**
    * Eagerly created singleton; params stays null until setParams is called.
    */
   private static GatewayConfiguration instance = new GatewayConfiguration();

   private Map                         params;

   private GatewayConfiguration() {
   }

   /**
    * @return instance of GatewayConfiguration class
    */
   public static GatewayConfiguration getGatewayConfiguration() {
      return instance;
   }

   public Map getParams() {
      return params;
   }

   /**
    * sets initialization parameters for gateway servlet
    *
    * @param params initialization parameters
    */
   public void setParams(final Map params) {
      // Callers get a read-only view. Because the map is wrapped, not copied, later changes to the
      // passed map still show through.
      this.params = Collections.unmodifiableMap(params);
   }
}
