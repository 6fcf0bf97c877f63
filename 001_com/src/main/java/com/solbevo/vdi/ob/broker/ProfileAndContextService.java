package com.solbevo.vdi.ob.broker;

import com.solbevo.vdi.logger.Logger;
import net.calvero.pae.profile.model.PAEContext;

import java.util.Map;

import javax.naming.NamingException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the profile and context of the users signed in to this broker, by user SID (or name
 * when the SID is not known).
 */
public class ProfileAndContextService {

    private static final Logger log = Logger.getLogger(ProfileAndContextService.class);

    private final Map<String, PAEContext> contexts = new ConcurrentHashMap<>();

    ProfileAndContextService() {
    }

    /**
     * Registers the context, replacing an earlier one of the same user.
     */
    public PAEContext register(PAEContext context) {
        String key = key(context);
        if (key != null) {
            contexts.put(key, context);
            log.debug("Registered context of {}", context.getUserDescription());
        }
        return context;
    }

    /**
     * Completes the context from the user's profile held here (the user's known SIDs) and
     * registers it.
     */
    public PAEContext loadProfileAndContext(PAEContext context) throws NamingException {
        PAEContext known = lookup(key(context));
        if (known != null && context.getUsersSIDs() == null) {
            context.setUsersSIDs(known.getUsersSIDs());
        }
        return register(context);
    }

    /**
     * @return the context registered for the user SID or name, or null
     */
    public PAEContext lookup(String sidOrName) {
        return sidOrName == null ? null : contexts.get(sidOrName.toUpperCase());
    }

    public void unregister(PAEContext context) {
        String key = key(context);
        if (key != null) {
            contexts.remove(key, context);
        }
    }

    private static String key(PAEContext context) {
        String k = context.getUserSID() != null ? context.getUserSID() : context.getUserDescription();
        return k == null ? null : k.toUpperCase();
    }
}
