/*
 * Opens JDBC connections for one configured database, leaving the driver-specific URL to
 * subclasses through getConnectionString. configure must run before getConnection, which reads the
 * stored config to choose between integrated login and username/password, decrypting the password
 * only at connect time. A SQLException whose cause chain holds an InvalidCertificateException
 * becomes a DBConnectionException listing the certificate's failure flags; other SQL failures are
 * wrapped with the driver's message. SSL settings live in static fields shared by every factory in
 * the JVM.
 */
package com.solbevo.vdi.dbwrapper.connector;

import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.dbwrapper.DatabaseAuthMode;
import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.ssl.InvalidCertificateException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public abstract class AbstractJDBCConnectionFactory implements JDBCConnectionFactory {
    protected DatabaseConfig config;
    /**
     * Passed to DriverManager before every connect; since that setting is JVM-wide, it also
     * governs other connections opened through DriverManager.
     */
    private final int DBDRIVER_LOGIN_TIMEOUT_SECONDS = 30;

    // -------------------- SSL & Certificate related items
    private static volatile boolean sslEnabled = false;
    private static volatile boolean dbForceStrictEncrypt = false;
    private static volatile String dbServerCertificatePath = null;

    /**
     * Static and volatile: one write changes the setting for all factories and is visible to other
     * threads without locking, and the other SSL accessors below work the same way.
     */
    public static void setSslEnabled(boolean sslEnabled) {
        AbstractJDBCConnectionFactory.sslEnabled = sslEnabled;
    }

    public static boolean isSslEnabled() {
        return sslEnabled;
    }

    public static boolean isDbForceStrictEncrypt() {
        return dbForceStrictEncrypt;
    }

    public static void setDbForceStrictEncrypt(boolean dbForceStrictEncrypt) {
        AbstractJDBCConnectionFactory.dbForceStrictEncrypt = dbForceStrictEncrypt;
    }

    public static String getDbServerCertificatePath() {
        return dbServerCertificatePath;
    }

    public static void setDbServerCertificatePath(String dbServerCertificatePath) {
        AbstractJDBCConnectionFactory.dbServerCertificatePath = dbServerCertificatePath;
    }

    // -------------------- JDBC driver specific overrides
    protected abstract String getDriverName();

    protected abstract String getConnectionString();

    @Override
    public void configure(DatabaseConfig config) {
        this.config = config;
    }

    @Override
    public Connection getConnection() throws DBConnectionException {
        // Driver Manager has a static global for this,
        // so setting it shouldn't cause any problems.
        DriverManager.setLoginTimeout(DBDRIVER_LOGIN_TIMEOUT_SECONDS);

        boolean winAuth = DatabaseAuthMode.isWindowsAuth(config.getDatabaseAuthMode());
        boolean isSqlServer = config.getServerType() == DatabaseConfig.DatabaseType.SQLSERVER;

        try {
            // Only SQL Server with Windows auth connects without credentials, relying on the URL
            // alone; any other server type sends the username and decrypted password even when the
            // auth mode is Windows.
            if (isSqlServer && winAuth) {
                return DriverManager.getConnection(getConnectionString());
            } else {
                return DriverManager.getConnection(getConnectionString(), config.getUsername(),
                        SecurityManagerUtil.decryptAsText(config.getPassword()));
            }
        } catch (SQLException e) {
            // Searches the whole cause chain, not just the direct cause; the returned position
            // indexes the same list getThrowableList yields, so the cast below always lands on the
            // matched type.
            int i = ExceptionUtils.indexOfThrowable(e,
                    InvalidCertificateException.class);
            if (i != -1) {
                InvalidCertificateException innerEx = (InvalidCertificateException) ExceptionUtils
                        .getThrowableList(e)
                        .get(i);
                throw new DBConnectionException(getCertInvalidReason(innerEx), innerEx);
            } else {
                throw new DBConnectionException("SQL exception when connecting to database: " + e.getMessage());
            }
        }
    }

    /**
     * Builds a space-separated list of flag names, e.g. an expired, untrusted certificate gives
     * "EXPIRED NOT_TRUSTED". The leading space added when NAME_MISMATCH is absent is removed by
     * the final trim, and an exception with no flags set yields an empty string.
     */
    private String getCertInvalidReason(InvalidCertificateException e) {
        StringBuilder returnedReasons = new StringBuilder();
        if (e.isNameMismatch()) {
            returnedReasons.append("NAME_MISMATCH");
        }
        if (e.isRevoked()) {
            returnedReasons.append(' ').append("REVOKED");
        }
        if (e.isExpired()) {
            returnedReasons.append(' ').append("EXPIRED");
        }
        if (e.isNotYetValid()) {
            returnedReasons.append(' ').append("NOT_STARTED");
        }
        if (e.isNotTrusted()) {
            returnedReasons.append(' ').append("NOT_TRUSTED");
        }
        if (e.cantCheckRevoked()) {
            returnedReasons.append(' ').append("CANT_CHECK_REVOKED");
        }
        if (e.isInvalidUsage()) {
            returnedReasons.append(' ').append("INVALID_USAGE");
        }
        String chainInvalidReasons = e.getChainInvalidReasons();
        if (StringUtils.isNotBlank(chainInvalidReasons)) {
            // Chain reasons are upper-cased, split on commas and trimmed, so "foo, bar" appends "
            // CHAIN_REASON_FOO CHAIN_REASON_BAR".
            String[] splittedReasons = chainInvalidReasons.toUpperCase().split(",");
            for (String s : splittedReasons) {
                returnedReasons.append(" CHAIN_REASON_").append(s.trim());
            }
        }
        return returnedReasons.toString().trim();
    }
}
