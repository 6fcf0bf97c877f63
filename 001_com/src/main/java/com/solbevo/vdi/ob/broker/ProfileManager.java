package com.solbevo.vdi.ob.broker;

import javax.naming.NamingException;

import net.calvero.pae.profile.model.PAEContext;

/**
 * Loads user contexts from their profiles.
 */
public class ProfileManager {

    ProfileManager() {
    }

    /**
     * @return the context completed from the user's profile and registered
     */
    public PAEContext loadContext(PAEContext context) throws NamingException {
        return ProfileAndContextServiceFactory.getService().loadProfileAndContext(context);
    }
}
