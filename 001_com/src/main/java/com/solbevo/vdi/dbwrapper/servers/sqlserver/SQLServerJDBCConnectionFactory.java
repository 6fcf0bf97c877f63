package com.solbevo.vdi.dbwrapper.servers.sqlserver;

import com.solbevo.vdi.commonutils.JCA;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.dbwrapper.DatabaseAuthMode;
import com.solbevo.vdi.dbwrapper.connector.AbstractJDBCConnectionFactory;
import com.solbevo.vdi.dbwrapper.servers.DatabaseCertificateContext;
import com.solbevo.vdi.logger.Logger;

import javax.net.ssl.HttpsURLConnection;

public class SQLServerJDBCConnectionFactory extends AbstractJDBCConnectionFactory {
    /**
     * Default port
     */
    private static final int DEFAULT_PORT_NUMBER = 1433;

    private static final Logger LOGGER = Logger.getLogger(SQLServerJDBCConnectionFactory.class);

    /**
     * Non-strict TLS. The driver validates the server certificate through SQLServerTrustManager,
     * which it creates by class name.
     */
    public static final String JDBC_SSL_PARAMS =
            "authentication=SqlPassword" +
            ";trustServerCertificate=false" +
            ";trustManagerClass=" + SQLServerTrustManager.class.getName() +
            ";encrypt=true";

    /**
     * Strict encryption. The certificate path is appended separately as serverCertificate.
     */
    public static final String JDBC_ENCRYPT_STRICT_PARAMS =
            "trustServerCertificate=false" +
            ";encrypt=strict";

    public static final SQLServerSSLFactory SQL_SERVER_SSL_FACTORY = new SQLServerSSLFactory();

    /**
     * Whether the SQL server SSL socket factory has been installed as the default HTTPS socket factory.
     */
    private static volatile boolean sslSocketFactorySet = false;

    /**
     * A configured port of zero or below selects 1433.
     */
    private Integer getPort() {
        if (config.getPort() > 0) {
            return config.getPort();
        }
        return DEFAULT_PORT_NUMBER;
    }

    /**
     * Get sql server connection string
     * <p>
     * If SSL is not enabled, encryption is turned off in the connection string.
     *
     * If SSL is enabled without forced strict encryption, the connection uses the
     * {@link SQLServerTrustManager} (plus FIPS mode when active) and the certificate context is set up
     * for the host and port.
     *
     * If strict encryption is forced, the configured database server certificate path is passed to the
     * driver; without a configured path no encryption parameters are added.
     *
     * @return String connectionString
     */
    @Override
    protected String getConnectionString() {
        String host = config.getHostname();
        int port = getPort();
        DatabaseAuthMode authMode = config.getDatabaseAuthMode();

        StringBuilder sb = new StringBuilder("jdbc:sqlserver://")
                .append(host).append(":").append(port)
                .append(";databaseName=")
                .append(config.getDatabaseName());

        appendEncryptionParams(sb, host, port, authMode);
        appendIpPreference(sb);

        return sb.toString();
    }

    private void appendEncryptionParams(StringBuilder sb, String host, int port, DatabaseAuthMode authMode) {
        if (!isSslEnabled()) {
            sb.append(";encrypt=false");
            return;
        }

        // The socket factory must be installed before the certificate context is set up for this
        // host and port.
        ensureSqlServerSslSocketFactoryIsSet();

        if (!isDbForceStrictEncrypt()) {
            appendNonStrictTlsParams(sb, authMode);
            DatabaseCertificateContext.setupContext(host, port, SQL_SERVER_SSL_FACTORY);
        } else {
            appendStrictEncryptParams(sb);
        }
    }

    /**
     * Double-checked locking on a volatile flag, so the default is replaced at most once and later
     * calls return without locking. This changes the default factory for every HttpsURLConnection
     * in the JVM, not just database connections.
     */
    private void ensureSqlServerSslSocketFactoryIsSet() {
        if (sslSocketFactorySet) {
            return;
        }

        synchronized (SQLServerJDBCConnectionFactory.class) {
            if (sslSocketFactorySet) {
                return;
            }

            // The identity check avoids replacing a factory that is already
            // SQL_SERVER_SSL_FACTORY.
            if (javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory() != SQL_SERVER_SSL_FACTORY) {
                javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(SQL_SERVER_SSL_FACTORY);
            }

            sslSocketFactorySet = true;
        }
    }

    private void appendNonStrictTlsParams(StringBuilder sb, DatabaseAuthMode authMode) {
        sb.append(";").append(JDBC_SSL_PARAMS);
        // The FIPS option is only ever added on the non-strict TLS path.
        if (JCA.isFips()) {
            sb.append(";fips=true");
        }
    }

    private void appendStrictEncryptParams(StringBuilder sb) {
        String dbServerCertificatePath = getDbServerCertificatePath();

        if (dbServerCertificatePath == null) {
            LOGGER.debug("If the pae-enableDbForceStrictEncrypt is set to true, the pae-enableDbServerCertificatePath should be configured with the valid path to the database server certificate");
            return;
        }

        sb.append(";")
            .append(JDBC_ENCRYPT_STRICT_PARAMS)
            .append(";serverCertificate=")
            .append(dbServerCertificatePath);
    }

    private void appendIpPreference(StringBuilder sb) {
        // Uses IPv6 first when the host is IPv6-only or prefers IPv6, and IPv4 first in every
        // other case.
        if (NetworkAddressUtil.isIPv6Only() || NetworkAddressUtil.isIPv6Preferred()) {
            sb.append(";ipaddresspreference=IPV6First");
        } else {
            sb.append(";ipaddresspreference=IPV4First");
        }
    }

    @Override
    protected String getDriverName() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    public static int getDefaultPortNumber() {
        return DEFAULT_PORT_NUMBER;
    }
}
