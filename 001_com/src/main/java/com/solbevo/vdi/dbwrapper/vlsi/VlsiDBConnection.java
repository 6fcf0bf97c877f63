/*
 * Opens a connection whose reader is a VlsiDBReader and whose writer comes from
 * AbstractDBWriterFactory.
 */
package com.solbevo.vdi.dbwrapper.vlsi;

import com.solbevo.vdi.dbwrapper.DBConnection;
import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.connector.JDBCConnector;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.writer.AbstractDBWriterFactory;

public class VlsiDBConnection extends DBConnection {
    public VlsiDBConnection(DatabaseConfig config) {
        super(config);
    }

    @Override
    protected void doConnect() throws DBConnectionException {
        // Earlier resources are closed before reconnecting. A read-only connection gets no new
        // writer, and the shutdown flag is cleared last.
        closePreviousResourcesQuietly();
        conn = JDBCConnector.getConnection(config);
        reader = new VlsiDBReader(conn, config);
        if (!isReadOnly()) {
            writer = AbstractDBWriterFactory.createWriter(conn, config);
        }
        isShuttingDown = false;
    }
}
