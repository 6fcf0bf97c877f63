// Stand-in for the SwiftMQ router's com.swiftmq.swiftlet.auth.ExtendedAuthenticationSwiftlet,
// which the swiftmq-client artifact does not ship: the authentication swiftlet base that also
// sees the peer certificates, the socket factory of a connection and the message being sent.
// Only the members the project's swiftlet uses are declared.
package com.swiftmq.swiftlet.auth;

import com.swiftmq.jms.MessageImpl;

import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ExtendedAuthenticationSwiftlet extends AuthenticationSwiftlet {

    private final List<AuthenticationDelegate> topicDelegates = new CopyOnWriteArrayList<>();

    /**
     * Verifies a login from the host, with the certificate chain the peer presented over SSL
     * (null on a plain connection).
     */
    public abstract void verifyHostLogin(String userName, String hostname, Certificate[] peerCertificateChain)
            throws AuthenticationException, ResourceLimitException;

    /**
     * Verifies the creation of a publisher on the topic over a connection made with the socket
     * factory class.
     */
    public abstract void verifyTopicPublisherCreation(String topicName, String connectionSocketFactoryClass,
            Object loginId) throws AuthenticationException;

    /**
     * Verifies that the message may be sent to the topic over a connection made with the socket
     * factory class.
     */
    public abstract void verifyTopicSenderSubscription(String topicName, MessageImpl message,
            String connectionSocketFactoryClass, Object loginId) throws AuthenticationException;

    @Override
    public void addTopicAuthenticationDelegate(AuthenticationDelegate delegate) {
        topicDelegates.add(delegate);
    }

    @Override
    public void removeTopicAuthenticationDelegate(AuthenticationDelegate delegate) {
        topicDelegates.remove(delegate);
    }
}
