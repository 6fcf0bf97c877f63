/*
 * Tests the events database against PostgreSQL on localhost:5432. Each database test opens one
 * JDBC connection and builds a writer and a reader from a DatabaseConfig whose prefix is put in
 * front of table names, drops any table left from an earlier run, creates and fills it, commits,
 * queries through the reader, and drops it again. The last test needs no server: it checks that
 * recovering a connection on an interrupted thread does not report success.
 */
package com.solbevo.vdi.dbwrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.reader.AbstractDBReaderFactory;
import com.solbevo.vdi.dbwrapper.reader.DBReader;
import com.solbevo.vdi.dbwrapper.structure.Column;
import com.solbevo.vdi.dbwrapper.structure.Column.DataType;
import com.solbevo.vdi.dbwrapper.vlsi.VlsiDBReader;
import com.solbevo.vdi.dbwrapper.writer.AbstractDBWriterFactory;
import com.solbevo.vdi.dbwrapper.writer.DBWriter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * An event written to the events database (PostgreSQL on this machine, database vdi_events_test
 * of user vdi_events) and read back as the vLSI reader reports it.
 */
class EventsDatabaseTest {

    /**
     * EventID is not listed because its value comes from the database and is read back after the
     * insert.
     */
    private static final String[] EVENT_COLUMNS = { "EventType", "Severity", "Time", "Module", "ModuleAndEventText",
        "Node", "UserSID", "DesktopId", "UserDiskPathId", "ApplicationId", "MachineId", "ThinAppId", "SessionId" };

    @Test
    void eventIsWrittenAndReadBack() throws Exception {
        // "test_" is the table prefix, so the table named "event" becomes test_event.
        DatabaseConfig config = new DatabaseConfig("localhost", 5432, DatabaseConfig.DatabaseType.POSTGRESQL,
                "vdi_events_test", "vdi_events", null, "test_", 30, DatabaseAuthMode.SQL_USER_AUTH);
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/vdi_events_test",
                "vdi_events", "vdi_events")) {
            DBWriter writer = AbstractDBWriterFactory.createWriter(conn, config);
            VlsiDBReader reader = new VlsiDBReader(conn, config);
            // DBConnectionException signals that no table was left over. The rollback matters
            // because PostgreSQL refuses every later statement in a transaction after an error
            // until it is rolled back.
            try {
                writer.dropTable("event");
                writer.commit();
            } catch (DBConnectionException leftOverAbsent) {
                writer.rollback();
            }
            // One more slot than names, because EventID goes first: 13 event columns give 14.
            Column[] columns = new Column[EVENT_COLUMNS.length + 1];
            columns[0] = new Column("EventID", DataType.INTEGER, true);
            for (int i = 0; i < EVENT_COLUMNS.length; i++) {
                // Only Time is a DATE; every other column is TEXT.
                columns[i + 1] = new Column(EVENT_COLUMNS[i], "Time".equals(EVENT_COLUMNS[i]) ? DataType.DATE : DataType.TEXT);
            }
            writer.createTable("event", columns);

            PreparedStatement insert = writer.prepareInsertStatement("event", EVENT_COLUMNS);
            // The values follow the order of EVENT_COLUMNS, with null for the ids this event
            // lacks.
            writer.populatePreparedStatement(insert, new Object[] { "BROKER_USERLOGGEDIN", "AUDIT_SUCCESS", new Date(),
                "Broker", "User TEST\\alice has logged in", "cs1", "S-1-5-21-9", null, null, null, null, null, "s1" }, 512);
            // Returns the EventID the database assigned, which is then expected to be positive.
            int eventId = writer.executeAndGetIndex(insert, "event", "EventID");
            writer.commit();
            assertTrue(eventId > 0);

            // The condition is a WHERE fragment whose ? placeholders are bound from the list; the
            // result is one row holding the count.
            ResultSet count = reader.findEventCount("Severity = ?", Arrays.<Object>asList("AUDIT_SUCCESS"), "event");
            assertTrue(count.next());
            assertEquals(1, count.getInt(1));
            // A condition that matches nothing still yields one row, with a count of 0.
            ResultSet none = reader.findEventCount("Severity = ?", Arrays.<Object>asList("AUDIT_FAIL"), "event");
            assertTrue(none.next());
            assertEquals(0, none.getInt(1));

            // Asks for the first 10 rows sorted by Time and filtered by UserSID; exactly one row
            // must come back.
            ResultSet events = reader.findHelpdeskActivityView(0, 10, "Time", true, "UserSID = ?",
                    Collections.<Object>singletonList("S-1-5-21-9")).getResultSet();
            assertTrue(events.next());
            assertEquals(eventId, events.getInt("EventID"));
            assertEquals("User TEST\\alice has logged in", events.getString("ModuleAndEventText"));
            assertFalse(events.next());

            writer.dropTable("event");
            writer.commit();
        }
    }

    @Test
    void rowsAreSelectedByDateRangeAndOnlyExactTablesExist() throws Exception {
        DatabaseConfig config = new DatabaseConfig("localhost", 5432, DatabaseConfig.DatabaseType.POSTGRESQL,
                "vdi_events_test", "vdi_events", null, "test_", 30, DatabaseAuthMode.SQL_USER_AUTH);
        // "testx" differs from "test_" only in its last character. Read as a LIKE pattern,
        // "test_range" would match testxrange, because "_" matches any one character.
        DatabaseConfig otherConfig = new DatabaseConfig("localhost", 5432, DatabaseConfig.DatabaseType.POSTGRESQL,
                "vdi_events_test", "vdi_events", null, "testx", 30, DatabaseAuthMode.SQL_USER_AUTH);
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/vdi_events_test",
                "vdi_events", "vdi_events")) {
            DBWriter writer = AbstractDBWriterFactory.createWriter(conn, config);
            DBWriter otherWriter = AbstractDBWriterFactory.createWriter(conn, otherConfig);
            DBReader reader = AbstractDBReaderFactory.createReader(conn, config);
            // Both prefixes are cleared, since an earlier run may have left either table.
            for (DBWriter w : Arrays.asList(writer, otherWriter)) {
                try {
                    w.dropTable("range");
                    w.commit();
                } catch (DBConnectionException leftOverAbsent) {
                    w.rollback();
                }
            }
            Column[] columns = { new Column("EventID", DataType.INTEGER, true), new Column("Created", DataType.DATE) };

            // Only testxrange exists, which test_range does not name.
            otherWriter.createTable("range", columns);
            otherWriter.commit();
            // Only testxrange exists at this point, so tableExists has to match the name exactly.
            assertFalse(reader.tableExists("range"));

            writer.createTable("range", columns);
            // Only Created is given; the database supplies EventID.
            PreparedStatement insert = writer.prepareInsertStatement("range", new String[] { "Created" });
            writer.populatePreparedStatement(insert, new Object[] { new Date() }, 512);
            insert.executeUpdate();
            writer.commit();
            assertTrue(reader.tableExists("range"));

            // With no start and no end date, every row is selected; there is one.
            ResultSet rows = reader.selectAllByDateRange("range", "Created", null, null).executeQuery();
            assertTrue(rows.next());
            assertFalse(rows.next());

            writer.dropTable("range");
            otherWriter.dropTable("range");
            // Both writers share the connection, so one commit covers both drops.
            writer.commit();
        }
    }

    @Test
    void interruptedRecoveryIsNoSuccess() throws Exception {
        // nothing listens on port 1, so every attempt fails
        DatabaseConfig config = new DatabaseConfig("localhost", 1, DatabaseConfig.DatabaseType.POSTGRESQL,
                "vdi_events_test", "vdi_events", null, "test_", 30, DatabaseAuthMode.SQL_USER_AUTH);
        // The empty anonymous subclass gives a DBConnection instance with nothing added.
        DBConnection connection = new DBConnection(config) {
        };
        // The interrupt flag is set before recovery starts, so its retries see an interrupted
        // thread.
        Thread.currentThread().interrupt();
        try {
            assertFalse(connection.recoverConnection());
        } finally {
            // Clears the flag so it does not carry over to later tests on this thread.
            Thread.interrupted();
        }
    }
}
