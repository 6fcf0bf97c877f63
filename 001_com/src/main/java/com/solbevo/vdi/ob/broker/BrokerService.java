package com.solbevo.vdi.ob.broker;

import net.calvero.pae.profile.model.PAEContext;

import javax.naming.NamingException;

/**
 * The broker services the portal uses to sign users in.
 */
public interface BrokerService {

    /**
     * Makes the context of a user who authenticated known to the broker.
     *
     * @return the registered context
     */
    PAEContext registerContext(PAEContext context);

    /**
     * @return true when the user's account is disabled
     */
    boolean isUserDisabled(PAEContext context, String userDn) throws NamingException;
}
