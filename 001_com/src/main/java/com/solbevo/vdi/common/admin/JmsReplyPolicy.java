package com.solbevo.vdi.common.admin;

import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;

/**
 * Central policy gate for ObjectMessage replies received over JMS in admin scenarios.
 */
public final class JmsReplyPolicy {

    private JmsReplyPolicy() {
    }

    /**
     * @return true if ObjectMessage-based JMS replies are disallowed by the common configuration.
     */
    public static boolean objectMessageRepliesDisallowed() {
        // Read on every call, so the answer follows the currently cached common configuration.
        return CommonConfigCache.getInstance().isDisallowObjectMessageReplies();
    }
}
