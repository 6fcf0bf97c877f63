/*
 * An AuthenticationException that keeps the refused queue name and the caller's login object for
 * whoever catches it.
 */
package com.solbevo.vdi.jmsauthentication;

import com.swiftmq.swiftlet.auth.AuthenticationException;

/**
 * Refuses a queue operation: the message bus only authorises topics.
 */
class QueueOperationNotSupportedException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    private final String queueName;
    /**
     * Transient, so the login is not serialized and reads back as null after deserialization.
     */
    private final transient Object loginId;

    QueueOperationNotSupportedException(String queueName, Object loginId, String message) {
        super(message);
        this.queueName = queueName;
        this.loginId = loginId;
    }

    String getQueueName() {
        return queueName;
    }

    Object getLoginId() {
        return loginId;
    }
}
