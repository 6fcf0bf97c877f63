/*
 * Builds the JDBC URL and driver class name for Oracle thin-driver connections, using the host,
 * port, database name and SSL flag available from the inherited connection factory.
 */
package com.solbevo.vdi.dbwrapper.servers.oracle;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.dbwrapper.connector.AbstractJDBCConnectionFactory;

/**
 * The Class OracleJDBCConnectionFactory.
 */
public class OracleJDBCConnectionFactory extends AbstractJDBCConnectionFactory {

    private static final int DEFAULT_PORT = 1521;

    /**
     * Gets the port.
     *
     * @return the port
     */
    private Integer getPort() {
        // A configured port of zero or below falls back to 1521.
        return config.getPort() > 0 ? config.getPort() : DEFAULT_PORT;
    }

    /**
     * Gets the connection string.
     *
     * @return the connection string
     */
    @Override
    protected String getConnectionString() {
        if (isSslEnabled()) {
            // With SSL the URL is a connect descriptor using tcps; for host db1, port 0 and
            // database ORCL it ends (HOST=db1)(PORT=1521))(CONNECT_DATA=(SID=ORCL))).
            return new StringBuilder("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcps)(HOST=")
                .append(config.getHostname())
                .append(")(PORT=")
                .append(getPort())
                .append("))(CONNECT_DATA=(SID=")
                .append(config.getDatabaseName())
                .append(")))")
                .toString();
        } else {
            // Without SSL the database name is appended after the host-and-port text and a colon,
            // as an SID.
            return new StringBuilder("jdbc:oracle:thin:@")
                .append(NetworkAddressUtil.buildSocketAddressString(config.getHostname(), getPort()))
                .append(':')
                .append(config.getDatabaseName())
                .toString();
        }
    }

    /**
     * Get driver name.
     *
     * @return drivername
     */
    @Override
    protected String getDriverName() {
        return "oracle.jdbc.OracleDriver";
    }
}
