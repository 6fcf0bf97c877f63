/*
 * Static registry of key pair services keyed by service name; registering a second service with
 * the same name replaces the first. Every method locks on the class, and getAllKeyPairServices
 * returns a new list, so later registrations do not alter it.
 */
package com.solbevo.vdi.sharedkeypairman;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class KeyPairServiceFactory
{
   private static Map<String, KeyPairService<KeyPairLdapHandler, KeyPairKeyVaultHandler>> services = new HashMap<>();

   /**
    * The raw parameter accepts a service with any handler types and stores it under the base
    * handler types.
    */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public static synchronized void registerService(KeyPairService service)
   {
      services.put(service.getServiceName(), service);
   }

   public static synchronized KeyPairService<KeyPairLdapHandler, KeyPairKeyVaultHandler> getKeyPairService(String serviceName)
   {
      return services.get(serviceName);
   }

   public static synchronized List<KeyPairService<KeyPairLdapHandler, KeyPairKeyVaultHandler>> getAllKeyPairServices() {
      return services.values().stream().collect(Collectors.toList());
   }
}
