package com.solbevo.vdi.jmsauthentication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The topics one kind of user may publish to, subscribe to and hold durable subscriptions on.
 * Each grant is a regular expression that must match the whole topic name (case is ignored).
 */
class UserGrants {

    private final List<Pattern> senderGrants = new CopyOnWriteArrayList<>();
    private final List<Pattern> receiverGrants = new CopyOnWriteArrayList<>();
    private final List<Pattern> createDurableGrants = new CopyOnWriteArrayList<>();

    void addSenderGrant(String topicPattern) {
        senderGrants.add(compile(topicPattern));
    }

    void addReceiverGrant(String topicPattern) {
        receiverGrants.add(compile(topicPattern));
    }

    void addCreateDurableGrant(String topicPattern) {
        createDurableGrants.add(compile(topicPattern));
    }

    boolean checkSenderTopic(String topicName) {
        return matches(senderGrants, topicName);
    }

    boolean checkReceiverTopic(String topicName) {
        return matches(receiverGrants, topicName);
    }

    boolean checkCreateDurableTopic(String topicName) {
        return matches(createDurableGrants, topicName);
    }

    private static Pattern compile(String topicPattern) {
        return Pattern.compile(topicPattern, Pattern.CASE_INSENSITIVE);
    }

    private static boolean matches(List<Pattern> grants, String topicName) {
        if (topicName == null) {
            return false;
        }
        for (Pattern grant : grants) {
            if (grant.matcher(topicName).matches()) {
                return true;
            }
        }
        return false;
    }
}
