/*
 * Runs the authentication swiftlet behind a JMS broker started by Hosts and checks its decisions
 * through real ActiveMQ connections, which see a refusal as JMSSecurityException. Both tests first
 * install an LdapContextManager in instance. In the first it serves the directory loaded from the
 * stub LDIF. In the second every context request fails, and an agent's start must then be refused
 * within 30 seconds.
 */
package com.solbevo.vdi.jmsauthentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.solbevo.vdi.ldapcontextpool.LdapContextManager;

import java.time.Duration;
import java.util.Hashtable;

import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

import standin.Hosts;

/**
 * The launcher's JMS bus as the message router: the authentication swiftlet it loads decides who
 * may subscribe and publish where, and a topic named after a DN is one topic.
 */
class RouterBusJobTest {

    @Test
    void swiftletGrantsTopicsOnTheBusAndDnTopicsAreOne() throws Exception {
        Hosts hosts = Hosts.start("--ldap-port", "0", "--ldif", "stubs/directory/adam.ldif",
                "--accounts", "stubs/directory/accounts.txt");
        // the directory pools the swiftlet reads, on this directory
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
        // The broker is started first; the connection URL is read from the
        // solbevo.jms.connectionFactoryUrl property only after that.
        BrokerService broker = Hosts.startJms(0);
        ActiveMQConnectionFactory bus = new ActiveMQConnectionFactory(System.getProperty("solbevo.jms.connectionFactoryUrl"));
        String topic = "cmsAgent.cn=desk1,ou=Servers," + Hosts.BASE;
        // Each connection logs in with a user name and no password; try-with-resources closes all
        // three before the finally block stops the broker.
        try (TopicConnection agent = bus.createTopicConnection("agent/desk1", null);
                TopicConnection csms = bus.createTopicConnection("csms/c1", null);
                TopicConnection router = bus.createTopicConnection("router/r1", null)) {
            // Only the agent connection is started, since only it receives; the others need no
            // start to create producers or consumers.
            agent.start();
            Session agentSession = agent.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The consumer is created before csms publishes, because a non-durable topic
            // subscriber only gets messages sent after it subscribes.
            MessageConsumer requests = agentSession.createConsumer(agentSession.createTopic(topic));
            Session csmsSession = csms.createSession(false, Session.AUTO_ACKNOWLEDGE);
            csmsSession.createProducer(csmsSession.createTopic(topic)).send(csmsSession.createTextMessage("ListSessions"));

            TextMessage request = (TextMessage) requests.receive(10_000);
            assertNotNull(request);
            assertEquals("ListSessions", request.getText());
            // A second receive within one second must find nothing, so the DN topic delivered the
            // message once.
            assertNull(requests.receive(1_000), "one topic, one delivery");

            // another partition's agent topic, an agent publishing to agents, a router receiving
            assertThrows(JMSSecurityException.class, () -> agentSession.createConsumer(
                    agentSession.createTopic("cmsAgent.cn=desk2,ou=Servers,dc=vdi,dc=elsewhere,dc=int")));
            // An agent may not publish on its own agent topic.
            assertThrows(JMSSecurityException.class, () -> agentSession.createProducer(agentSession.createTopic(topic)));
            Session routerSession = router.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // A router is refused as a receiver.
            assertThrows(JMSSecurityException.class, () -> routerSession.createConsumer(routerSession.createTopic("wtsTopic")));
            // a router publishes on the session topic
            routerSession.createProducer(routerSession.createTopic("sessiontopic"));
        } finally {
            broker.stop();
        }
    }

    @Test
    void loginIsRefusedWhileTheSwiftletWaitsForTheDirectory() throws Exception {
        // Only an LDAP port is opened, with no directory entries loaded.
        Hosts.start("--ldap-port", "0");
        // the directory the swiftlet reads is down
        new LdapContextManager() {
            {
                instance = this;
            }

            @Override
            protected void init() {
            }

            @Override
            public LdapContext getLdapContext() throws NamingException {
                // Every request for a directory context fails as if the directory were
                // unreachable.
                throw new CommunicationException("directory down");
            }
        };
        BrokerService broker = Hosts.startJms(0);
        try (TopicConnection agent = new ActiveMQConnectionFactory(System.getProperty("solbevo.jms.connectionFactoryUrl"))
                .createTopicConnection("agent/desk1", null)) {
            // The refusal must come from start, and assertTimeoutPreemptively aborts it after 30
            // seconds, so a login that waits forever fails the test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(JMSSecurityException.class, agent::start));
        } finally {
            broker.stop();
        }
    }
}
