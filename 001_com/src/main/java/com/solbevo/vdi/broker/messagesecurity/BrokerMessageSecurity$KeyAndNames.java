package com.solbevo.vdi.broker.messagesecurity;

import java.security.PublicKey;
import java.util.Set;

/**
 * Pairs a tunnel's parsed public key with the names checkIdentity accepts.
 */
public class BrokerMessageSecurity$KeyAndNames {
    public PublicKey key;
    public Set alternativeNames;
    
    public BrokerMessageSecurity$KeyAndNames(PublicKey key, Set alternativeNames) {
        this.key = key;
        this.alternativeNames = alternativeNames;
    }
}
