/*
 * Builds the PostgreSQL JDBC URL and driver class name; when SSL is on, building the URL also
 * registers the host and port with a certificate context tied to one shared static SSL factory, so
 * getConnectionString has a side effect beyond returning text.
 */
package com.solbevo.vdi.dbwrapper.servers.postgresql;

import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.dbwrapper.connector.AbstractJDBCConnectionFactory;
import com.solbevo.vdi.dbwrapper.servers.DatabaseCertificateContext;

/**
 * The Class PostgresqlJDBCConnectionFactory.
 */
public class PostgresqlJDBCConnectionFactory extends AbstractJDBCConnectionFactory {
    private final static int DEFAULT_PORT = 5432;

    /**
     * Asks the driver to verify the server certificate chain and to create its sockets through the
     * named factory class.
     */
    public final static String JDBC_SSL_PARAMS =
        "sslmode=verify-ca&sslfactory=com.solbevo.vdi.dbwrapper.servers.postgresql.PostgresqlSSLFactory";

    public final static PostgresqlSSLFactory POSTGRESQL_SSL_FACTORY = new PostgresqlSSLFactory(null);

    /**
     * Gets the port.
     *
     * @return the port
     */
    private Integer getPort() {
        // A configured port of zero or below falls back to 5432.
        return config.getPort() > 0 ? config.getPort() : DEFAULT_PORT;
    }

    /**
     * Gets the connection string.
     *
     * @return the connection string
     */
    @Override
    protected String getConnectionString() {
        StringBuilder sb = new StringBuilder("jdbc:postgresql://")
            .append(NetworkAddressUtil.buildSocketAddressString(config.getHostname(), getPort()))
            .append('/')
            .append(config.getDatabaseName());

        if (isSslEnabled()) {
            sb.append('?')
                .append(JDBC_SSL_PARAMS);
            // Runs on every SSL URL build, before the URL is returned to be used for a connection.
            DatabaseCertificateContext.setupContext(config.getHostname(), getPort(), POSTGRESQL_SSL_FACTORY);
        }

        return sb.toString();
    }

    /**
     * Get driver name.
     *
     * @return drivername
     */
    @Override
    protected String getDriverName() {
        return "org.postgresql.Driver";
    }

}
