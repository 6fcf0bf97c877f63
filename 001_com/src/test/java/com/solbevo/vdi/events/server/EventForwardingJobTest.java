/*
 * Two tests against the events database vdi_events_test on a local PostgreSQL server. The first
 * starts the test directory, repoints the LDAP context pools at it, registers an events database
 * entry under the directory's database base DN, starts an in-process JMS broker and installs a
 * broker message-security handler. It then starts the legacy event tasks, publishes one signed and
 * one unsigned copy of a login event on EventTopic, and polls the fwd_event table until the
 * forwarder writes a row. The second test inserts an agent upgrade event directly through an event
 * database connection into tables prefixed aau_ and reads its columns back. Each test drops the
 * tables it used.
 */
package com.solbevo.vdi.events.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.adamwrapper.AdamTestSupport;
import com.solbevo.vdi.adamwrapper.adam.AdamEventsDatabaseManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskmanager.TaskAccess;
import com.solbevo.vdi.dbwrapper.DatabaseAuthMode;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.client.EventLogger;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.events.server.forwarders.database.connectors.EventDBConnection;
import com.solbevo.vdi.events.server.forwarders.legacy.LegacyEventTaskFactory;
import com.solbevo.vdi.events.util.EventJMSUtil;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.messagesecurity.Identity;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityHandler;
import com.solbevo.vdi.messagesecurity.MessageSecurityKeyStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.jupiter.api.Test;

import standin.Hosts;
import standin.securitymanager.SecurityManagerStandIn;

/**
 * A signed event published on the event topic of the launcher's bus is taken by the event receiver
 * (on the bus through the broker's router server, as the router's authentication swiftlet allows),
 * and the database forwarder writes it to the events database the directory names (PostgreSQL on
 * this machine, database vdi_events_test of user vdi_events).
 */
class EventForwardingJobTest {

    /**
     * The VM transport with create=false joins the embedded broker named hosts instead of starting
     * one, so the broker from Hosts.startJms must be running before the publisher connects.
     */
    private static final String BROKER_URL = "vm://hosts?create=false";

    /** This server signs as the broker and knows its own key. */
    private static MessageSecurityHandler brokerHandler() throws Exception {
        // The handler's identity is a broker named cs1, and its own public key is in the store, so
        // signatures it makes can be checked against the same store.
        Identity me = new Identity(Identity.IdentityType.BROKER, "cs1");
        KeyPair keys = JMSMessageSecurity.makeKeyPair();
        MessageSecurityKeyStore store = new MessageSecurityKeyStore();
        store.setMyIdentity(me);
        store.setMyPrivateKey(keys.getPrivate());
        store.addPublicKey(me, keys.getPublic());
        return new MessageSecurityHandler() {
            public MessageSecurityKeyStore getKeyStore() { return store; }
            public MSSecMode getMode() { return MSSecMode.ON; }
            public MSSecLevel getLevel() { return MSSecLevel.NOTSET; }
            public boolean checkIdentity(String sender, String expected) { return sender.equalsIgnoreCase(expected); }
            public Identity lookupIdentity(String address) { return store.lookupIdentity(address); }
            public boolean useSSOKeyForEncryption(Identity identity) { return true; }
            public String getBrokerPublicKeyString() { return null; }
        };
    }

    @Test
    void receivedEventIsWrittenToTheEventsDatabase() throws Exception {
        AdamTestSupport.start();
        // the router's authentication swiftlet reads the directory through the pools, as the broker's do
        Path principal = Paths.get(EventForwardingJobTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("pae_ldap_principal.properties");
        // Both provider URLs written below point at this one URL: the directory URL from the
        // ADAM_URL property joined with the test base DN.
        String url = System.getProperty("ADAM_URL") + "/" + AdamTestSupport.BASE;
        Files.write(principal, ("ldap_provider_url=" + url + "\nldap_provider_global_url=" + url + "\n").getBytes());
        principal.toFile().deleteOnExit();
        // The current manager is released and a new one made whose instance initializer sets the
        // shared instance field, so later lookups use a manager built after the properties file
        // was written.
        LdapContextManager.release();
        new LdapContextManager() {
            {
                instance = this;
            }
        };
        try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
            // The database base DN entry is added first so the events database entry can be
            // created under it.
            AdamTestSupport.addDomainEntry("dn: " + ctx.getDatabaseBaseDN(), "objectClass: organizationalUnit");
            // The table prefix fwd_ given here is the one the select and the cleanup below use.
            AdamEventsDatabaseManager.getInstance().create(ctx, new EventsDatabase("events", "Events", null, "localhost",
                    5432, EventsDatabase.DatabaseType.POSTGRESQL, "vdi_events_test", "vdi_events",
                    DestroyableString.from("vdi_events".toCharArray()), "fwd_", EventsDatabase.EventLongevity.ONE_WEEK,
                    30, 7, DatabaseAuthMode.SQL_USER_AUTH));
        }
        BrokerService broker = Hosts.startJms(0);
        // The message-security handler is process-wide, so the previous one is saved and put back
        // in the finally block.
        MessageSecurityHandler previous = JMSMessageSecurity.getHandler();
        JMSMessageSecurity.setHandler(brokerHandler());
        TopicConnection publisher = new ActiveMQConnectionFactory(BROKER_URL).createTopicConnection();
        TaskController controller = TaskAccess.getTaskController();
        try {
            LegacyEventTaskFactory.registerAndStart();
            Destination events = broker.getDestination(new ActiveMQTopic("EventTopic"));
            // Waits up to 100 times 100 ms, 10 seconds, for at least two consumers on EventTopic,
            // and goes on regardless once that time is up.
            for (int i = 0; i < 100 && events.getConsumers().size() < 2; i++) {
                Thread.sleep(100);
            }

            Event event = new EventLogger().create(EventType.BROKER_USERLOGGEDIN);
            event.put(EventAttribute.PROP_USER_DISPLAY, "CORP\\alice");
            // as the event logger sends it
            event.put(EventAttribute.PROP_EVENT_TEXT, event.renderDefaultMessage());
            TopicSession session = publisher.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            MapMessage signed = EventJMSUtil.writeToJMSMessage(event, session.createMapMessage());
            // Signed with the handler installed above, as the receiver accepts only signed events.
            JMSMessageSecurity.signWithDefaultHandler(signed);
            session.createPublisher(session.createTopic("EventTopic")).publish(signed);
            // an unsigned event is dropped
            session.createPublisher(session.createTopic("EventTopic"))
                    .publish(EventJMSUtil.writeToJMSMessage(event, session.createMapMessage()));

            // the receiver hands its batch on within ten seconds
            List<String> texts = new ArrayList<>();
            try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/vdi_events_test",
                    "vdi_events", "vdi_events")) {
                PreparedStatement select = db.prepareStatement("SELECT eventtext FROM fwd_event WHERE type = ?");
                select.setString(1, "BROKER_USERLOGGEDIN");
                // Polls up to 300 times at 100 ms, 30 seconds, stopping at the first read that
                // returns rows; a failed query, such as before the table exists, clears any
                // partial result and keeps polling.
                for (int i = 0; i < 300 && texts.isEmpty(); i++) {
                    Thread.sleep(100);
                    try (ResultSet rs = select.executeQuery()) {
                        while (rs.next()) {
                            texts.add(rs.getString(1));
                        }
                    } catch (SQLException tableNotYetCreated) {
                        texts.clear();
                    }
                }
                // CASCADE drops objects that depend on these tables, so the next run starts with
                // none of them.
                db.createStatement().execute("DROP TABLE IF EXISTS fwd_event_data, fwd_event, fwd_event_data_historical,"
                        + " fwd_event_historical, fwd_props, fwd_timing_profiler, fwd_agent_upgrade CASCADE");
            }
            // Exactly one row: the signed event was written and the unsigned copy was not.
            assertEquals(1, texts.size());
            assertTrue(texts.get(0).contains("CORP\\alice"), texts.get(0));
        } finally {
            // Stops the forwarder task, the publisher, the swapped handler and the broker even
            // when an assertion fails.
            controller.lookup("EventForwarderHandler").cancel();
            publisher.close();
            JMSMessageSecurity.setHandler(previous);
            broker.stop();
        }
    }

    @Test
    void agentUpgradeEventIsWrittenToItsColumns() throws Exception {
        AdamTestSupport.start();
        EventDBConnection connection = new EventDBConnection(new EventsDatabase("events", "Events", null, "localhost",
                5432, EventsDatabase.DatabaseType.POSTGRESQL, "vdi_events_test", "vdi_events",
                DestroyableString.fromCipherString(SecurityManagerStandIn.encryptText("vdi_events"), true), "aau_",
                EventsDatabase.EventLongevity.ONE_WEEK, 30, 7, DatabaseAuthMode.SQL_USER_AUTH));
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/vdi_events_test",
                "vdi_events", "vdi_events")) {
            try {
                // init runs before the insert; the aau_agent_upgrade table read below must exist
                // by the time the event is written.
                connection.init();
                // as the agent upgrade task sends it: no AAUStats attribute
                Event event = new EventLogger().create(EventType.AGENT_AUTO_UPGRADE_COMPLETED);
                event.put(EventAttribute.PROP_AAU_TASK_ID, "task-1");
                connection.insertEvent(event, true);
                try (ResultSet rs = db.createStatement().executeQuery("SELECT AAUTaskId, AAUStats FROM aau_agent_upgrade")) {
                    assertTrue(rs.next());
                    assertEquals("task-1", rs.getString(1));
                    // AAUStats is null because the event carried no stats attribute.
                    assertNull(rs.getString(2));
                }
            } finally {
                // The connection is closed and the aau_ tables dropped in finally, so a failed
                // assertion still leaves no tables behind.
                connection.close();
                db.createStatement().execute("DROP TABLE IF EXISTS aau_event_data, aau_event, aau_event_data_historical,"
                        + " aau_event_historical, aau_props, aau_timing_profiler, aau_agent_upgrade CASCADE");
            }
        }
    }
}
