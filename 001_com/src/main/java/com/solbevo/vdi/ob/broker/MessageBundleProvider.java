package com.solbevo.vdi.ob.broker;

import jakarta.servlet.http.HttpServletRequest;
import net.calvero.portal.MessageBundle;

/**
 * Gives the message bundles of requests.
 */
public final class MessageBundleProvider {

    private MessageBundleProvider() {
    }

    public static MessageBundle getMessageBundle(HttpServletRequest request, String name) {
        return LocalizedMessageSource.getBundle(request, name);
    }
}
