/*
 * Calls the authentication swiftlet directly. The first test needs no directory: it checks SSL
 * logins, queue refusals and the empty grant set before startup. The second installs an
 * LdapContextManager on the directory Hosts serves, starts the swiftlet so it loads its grants,
 * and checks which topics an agent login and a csms login may use.
 */
package com.solbevo.vdi.jmsauthentication;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.messagesecurity.swiftmq.FileBasedCertificateManager;
import com.swiftmq.swiftlet.auth.AuthenticationException;

import java.security.cert.Certificate;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.Test;

import standin.Hosts;

/**
 * The router's authentication swiftlet: a login over SSL must present the certificate of the
 * user it claims to be, queues are refused, and topics need a grant for the user's identity type.
 */
class JMSAuthenticationSwiftletTest {

    @Test
    void loginNeedsTheUsersCertificateAndTopicsNeedGrants() throws Exception {
        JMSAuthenticationSwiftlet swiftlet = new JMSAuthenticationSwiftlet();
        FileBasedCertificateManager certificates = FileBasedCertificateManager.getInstance();
        // Freshens the certificate of agent/desk1 and uses its active certificate as a one-element
        // chain.
        certificates.freshenCertificates("agent/desk1");
        Certificate[] chain = {certificates.getActiveCertificate("agent/desk1")};

        swiftlet.verifyHostLogin("agent/desk1", "desk1", chain);
        // The same chain claimed for another user is refused, as is a null user name.
        assertThrows(AuthenticationException.class, () -> swiftlet.verifyHostLogin("agent/desk2", "desk2", chain));
        assertThrows(AuthenticationException.class, () -> swiftlet.verifyHostLogin(null, "desk1", chain));

        // createLoginId returns an opaque object that the verify calls take back.
        Object agent = swiftlet.createLoginId("agent/desk1");
        assertThrows(QueueOperationNotSupportedException.class, () -> swiftlet.verifyQueueCreation(agent));
        assertThrows(QueueOperationNotSupportedException.class,
                () -> swiftlet.verifyQueueSenderSubscription("queue1", agent));
        // grants come from the directory at startup; before that nothing is granted
        assertThrows(AuthenticationException.class, () -> swiftlet.verifyTopicSenderSubscription("desktopcontrol", agent));
        // routers have no receiver grants
        assertThrows(AuthenticationException.class,
                () -> swiftlet.verifyTopicReceiverSubscription("wtsTopic", swiftlet.createLoginId("router/r1")));
        // An object that did not come from createLoginId is refused as well.
        assertThrows(AuthenticationException.class, () -> swiftlet.verifyTopicReceiverSubscription("wtsTopic", "not a login"));
    }

    @Test
    void agentsReceiveOnTheirTopicsOfTheDirectorysPartitions() throws Exception {
        // the directory and the partition manager, as the launcher serves them to the router
        Hosts hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif",
                "--accounts", "stubs/directory/accounts.txt");
        // The anonymous subclass stores itself in instance from its initializer, so the manager in
        // use is this one. init is left empty, and each getLdapContext opens a new context on the
        // LDAP URL of Hosts below BASE.
        new LdapContextManager() {
            {
                instance = this;
            }

            @Override
            protected void init() {
            }

            @Override
            public LdapContext getLdapContext() throws NamingException {
                Hashtable<String, Object> env = new Hashtable<>();
                env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                env.put(Context.PROVIDER_URL, hosts.ldapUrl() + "/" + Hosts.BASE);
                return new InitialLdapContext(env, null);
            }
        };
        JMSAuthenticationSwiftlet swiftlet = new JMSAuthenticationSwiftlet();
        swiftlet.startup(null);
        // The receive topic of the agent desk1, named after its DN inside BASE.
        String topic = "cmsAgent.cn=desk1,ou=Servers," + Hosts.BASE;

        swiftlet.verifyTopicReceiverSubscription(topic, swiftlet.createLoginId("agent/desk1"));
        swiftlet.verifyTopicSenderSubscription(topic, swiftlet.createLoginId("csms/c1"));
        // The same agent's topic in a partition outside BASE is refused, and an agent may not
        // publish on agent topics.
        assertThrows(AuthenticationException.class, () -> swiftlet.verifyTopicReceiverSubscription(
                "cmsAgent.cn=desk2,ou=Servers,dc=vdi,dc=elsewhere,dc=int", swiftlet.createLoginId("agent/desk1")));
        assertThrows(AuthenticationException.class,
                () -> swiftlet.verifyTopicSenderSubscription(topic, swiftlet.createLoginId("agent/desk1")));
        swiftlet.shutdown();
    }
}
