package com.solbevo.vdi.broker.radius.service;

/**
 * This interface must be implemented by a class that will perform RADIUS authentication and accounting.
 */
public interface RadiusClient {

   /**
    * state is null for a first request. After a CHALLENGE, it carries the previous response's
    * state.
    */
   public RadiusResponse authenticate(String username, String password, byte[] state) throws RadiusException;

   public RadiusResponse sendAccounting(AccountingAction action, String sessionId, Long eventTime, int port);

   public Long nextSessionId();

}
