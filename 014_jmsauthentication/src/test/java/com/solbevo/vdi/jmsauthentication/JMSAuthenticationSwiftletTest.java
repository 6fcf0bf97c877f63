package com.solbevo.vdi.jmsauthentication;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;
import com.swiftmq.swiftlet.auth.AuthenticationException;

import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

/**
 * The router's authentication swiftlet: a login over SSL must present the certificate of the
 * user it claims to be, queues are refused, and topics need a grant for the user's identity type.
 */
class JMSAuthenticationSwiftletTest {

    @Test
    void loginNeedsTheUsersCertificateAndTopicsNeedGrants() throws Exception {
        JMSAuthenticationSwiftlet swiftlet = new JMSAuthenticationSwiftlet();
        FileBasedCertificateManager certificates = FileBasedCertificateManager.getInstance();
        certificates.freshenCertificates("agent/desk1");
        Certificate[] chain = {certificates.getActiveCertificate("agent/desk1")};

        swiftlet.verifyHostLogin("agent/desk1", "desk1", chain);
        assertThrows(AuthenticationException.class, () -> swiftlet.verifyHostLogin("agent/desk2", "desk2", chain));
        assertThrows(AuthenticationException.class, () -> swiftlet.verifyHostLogin(null, "desk1", chain));

        Object agent = swiftlet.createLoginId("agent/desk1");
        assertThrows(QueueOperationNotSupportedException.class, () -> swiftlet.verifyQueueCreation(agent));
        assertThrows(QueueOperationNotSupportedException.class,
                () -> swiftlet.verifyQueueSenderSubscription("queue1", agent));
        // grants come from the directory at startup; before that nothing is granted
        assertThrows(AuthenticationException.class, () -> swiftlet.verifyTopicSenderSubscription("desktopcontrol", agent));
        // routers have no grants at all
        assertThrows(AuthenticationException.class,
                () -> swiftlet.verifyTopicReceiverSubscription("wtsTopic", swiftlet.createLoginId("router/r1")));
        assertThrows(AuthenticationException.class, () -> swiftlet.verifyTopicReceiverSubscription("wtsTopic", "not a login"));
    }
}
