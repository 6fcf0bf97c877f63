package com.solbevo.vdi.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.adamwrapper.adam.AdamEventsDatabaseManager;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.dbwrapper.DatabaseAuthMode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import standin.Hosts;

/**
 * The broker as the start command runs it (BrokerTestSupport) on the launcher's JMS bus, with an
 * events database in the directory (PostgreSQL on this machine, database vdi_events_test of user
 * vdi_events): alice's sign-in, her logout and a wrong password go out as events through the
 * broker's router server and come back as rows of the events table.
 */
class EventsDatabaseJobTest {

    private static final String DB = "jdbc:postgresql://localhost:5432/vdi_events_test";

    @AfterAll
    static void release() throws Exception {
        BrokerTestSupport.release();
    }

    @Test
    void signInLogoutAndWrongPasswordAreWrittenToTheEventsDatabase() throws Exception {
        // the tables of an earlier run (the broker's forwarder keeps a transaction open on them while it runs)
        try (Connection db = DriverManager.getConnection(DB, "vdi_events", "vdi_events")) {
            db.createStatement().execute("DROP TABLE IF EXISTS bjt_event_data, bjt_event, bjt_event_data_historical,"
                    + " bjt_event_historical, bjt_props, bjt_timing_profiler, bjt_agent_upgrade CASCADE");
        }
        BrokerTestSupport.directory(); // before the bus, whose swiftlet reads it as the bus starts
        BrokerService bus = Hosts.startJms(0);
        try {
            BrokerTestSupport.directory();
            BrokerTestSupport.add("dn: OU=ADDomain,OU=Properties," + BrokerTestSupport.BASE, "objectClass: organizationalUnit");
            BrokerTestSupport.add("dn: CN=NOTRUST,OU=ADDomain,OU=Properties," + BrokerTestSupport.BASE,
                    "objectClass: pae-ADDomain", "pae-AdDomainFQDN: notrust.invalid");
            // a pool entitled to alice: a user with no desktop is refused
            String pool = "CN=pool1,OU=Server Groups," + BrokerTestSupport.BASE;
            BrokerTestSupport.add("dn: " + pool, "objectClass: pae-ServerPool", "pae-DisplayName: Pool One");
            BrokerTestSupport.add("dn: CN=pool1,OU=Applications," + BrokerTestSupport.BASE, "objectClass: pae-ThinWinApp",
                    "objectClass: pae-DesktopApplication", "pae-DisplayName: Pool One", "pae-Servers: " + pool,
                    "member: CN=S-1-5-21-1-2-3-1301,CN=ForeignSecurityPrincipals," + BrokerTestSupport.BASE);
            try (VDIContext ctx = VDIContextFactory.defaultVDIContext()) {
                BrokerTestSupport.add("dn: " + ctx.getDatabaseBaseDN(), "objectClass: organizationalUnit");
                AdamEventsDatabaseManager.getInstance().create(ctx, new EventsDatabase("events", "Events", null,
                        "localhost", 5432, EventsDatabase.DatabaseType.POSTGRESQL, "vdi_events_test", "vdi_events",
                        DestroyableString.from("vdi_events".toCharArray()), "bjt_", EventsDatabase.EventLongevity.ONE_WEEK,
                        30, 7, DatabaseAuthMode.SQL_USER_AUTH));
            }
            BrokerTestSupport.start();
            BrokerTestSupport.licensed();

            BrokerTestSupport.XmlClient alice = new BrokerTestSupport.XmlClient(null);
            alice.configuration();
            String ok = alice.submit("windows-password", "username", "alice", "domain", "CORP", "password", "pw-alice");
            assertTrue(ok.contains("<result>ok</result>"), ok);
            String logout = alice.post("<do-logout/>");
            assertTrue(logout.contains("<result>ok</result>"), logout);
            BrokerTestSupport.XmlClient wrong = new BrokerTestSupport.XmlClient(null);
            wrong.configuration();
            String refused = wrong.submit("windows-password", "username", "alice", "domain", "CORP", "password", "wrong");
            assertTrue(refused.contains("filters.auth.win.error.bad.username.password"), refused);

            // the receivers hand their batches on every ten seconds
            Map<String, String> rows = new TreeMap<>();
            try (Connection db = DriverManager.getConnection(DB, "vdi_events", "vdi_events")) {
                for (int i = 0; i < 60 && rows.size() < 3; i++) {
                    Thread.sleep(500);
                    try (ResultSet rs = db.createStatement().executeQuery("SELECT type, eventtext FROM bjt_event WHERE type IN"
                            + " ('BROKER_USERLOGGEDIN', 'BROKER_USERLOGGEDOUT', 'BROKER_USER_AUTHFAILED_BAD_USER_PASSWORD')")) {
                        while (rs.next()) {
                            rows.put(rs.getString(1), rs.getString(2));
                        }
                    } catch (SQLException tableNotYetCreated) {
                        rows.clear();
                    }
                }
            }
            assertEquals(3, rows.size(), rows.toString());
            rows.values().forEach(text -> assertTrue(text.contains("alice"), text));
        } finally {
            bus.stop();
        }
    }
}
