package com.solbevo.vdi.dbwrapper;

import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds necessary information to connect to the database
 */
public class DatabaseConfig {

	/**
	 * Holds the database authentication mode
	 */
	private DatabaseAuthMode authMode;
	/**
	 * Holds the hostname to connect to
	 */
	private String hostname;

	/**
	 * Holds the TCP port of the database server to connect to
	 */
	private int port;

	/**
	 * Holds the type of the database server
	 */
	private DatabaseType serverType;

	/**
	 * Holds the name of the database to connect to
	 */
	private String database;

	/**
	 * Holds the username required for database authentication
	 */
	private String username;

	/**
	 * Holds the password for the database
	 */
	private DestroyableString password;

	/**
	 * Holds the table prefix to use
	 */
	private String tablePrefix;

	/**
	 * Query timeout in seconds
	 */
	private int queryTimeout;

	/**
	 * Expression to use when checking if a prefix is valid
	 */
	private static final String PREFIX_REG_EX = "^[a-zA-Z0-9\\_\\@\\#\\$]*$";

	/**
	 * Stores the types of database servers that the wrapper supports
	 */
	public enum DatabaseType {
		/**
		 * Used to denote an undefined database
		 */
		UNDEFINED,
		/**
		 * Used to denote a Microsoft SQL Server
		 */
		SQLSERVER,
		/**
		 * Used to denote an Oracle Server
		 */
		ORACLE,
		/**
		 * Used to denote a PostgreSQL Server
		 */
		POSTGRESQL,
	};

	/**
	 * Generates simple structure to save database connection information
	 *
	 * @param hostname
	 *            Database server Hostname
	 * @param port
	 *            Database server port
	 * @param serverType
	 *            Database server type
	 * @param database
	 *            Database name in database server
	 * @param username
	 *            Username to connect to the database
	 * @param password
	 *            Password to connect to the database
	 * @param tablePrefix
	 *            A prefix that can be used for table in the Database
	 * @param qryTimeout
	 *            Timeout in seconds to apply to database queries statements
	 * @param authMode
	 *            Authentication mode
	 * @throws DBConnectionException
	 *             If an invalid table prefix is provided
	 */
	public DatabaseConfig(String hostname, int port, DatabaseType serverType, String database, String username, DestroyableString password,
			String tablePrefix, int qryTimeout, DatabaseAuthMode authMode) throws DBConnectionException {

		this.hostname = hostname;
		this.port = port;
		this.serverType = serverType;
		this.database = database;
		this.username = username;
		this.password = password;
		// A null prefix makes the matcher throw NullPointerException, so the prefix must be
		// non-null even when empty.
		setTablePrefix(tablePrefix);
		// Not range-checked. It is passed to setQueryTimeout, where 0 means no limit under JDBC
		// and a negative value makes that call throw.
		this.queryTimeout = qryTimeout;
		// A null mode is not Windows auth, so it takes the JDBC path.
		this.authMode = authMode;
	}

	/**
	 * Sets the prefix for the table
	 * @param tablePrefix The table prefix value
	 * @throws DBConnectionException
	 *             If an invalid table prefix is provided
	 */
	private void setTablePrefix(String tablePrefix) throws DBConnectionException {
		// Only letters, digits, _, @, # and $ pass, and the empty prefix matches. "vdi_" is
		// accepted and "vdi-" is rejected. The prefix is pasted into bracketed table names without
		// escaping, so this check keeps brackets, spaces and quotes out of generated SQL.
		Pattern prefix_pattern = Pattern.compile(PREFIX_REG_EX);
		Matcher prefix_matcher = prefix_pattern.matcher(tablePrefix);
		if (!prefix_matcher.matches()) {
			throw new DBConnectionException(tablePrefix + " is not a valid table prefix.");
		}
		this.tablePrefix = tablePrefix;
	}

	/**
	 * Returns the database hostname
	 *
	 * @return hostname
	 */
	public String getHostname() {
		return this.hostname;
	}

	/**
	 * Returns the database port
	 *
	 * @return database port
	 */
	public int getPort() {
		return this.port;
	}

	/**
	 * Returns the database server type
	 *
	 * @return DatabaseType object
	 */
	public DatabaseType getServerType() {
		return this.serverType;
	}

	/**
	 * Returns the database name
	 *
	 * @return database name
	 */
	public String getDatabaseName() {
		return this.database;
	}

	/**
	 * Returns the username to connect to the database
	 *
	 * @return username
	 */
	public String getUsername() {
		return this.username;
	}

	/**
	 * Returns the password to connect to the database
	 *
	 * @return password
	 */
	public DestroyableString getPassword() {
		return this.password;
	}

	/**
	 * Returns the prefix to use on table references
	 *
	 * @return prefix
	 */
	public String getTablePrefix() {
		return this.tablePrefix;
	}

	/**
	 * Returns the timeout in seconds to apply to database statements.
	 *
	 * @return timeout in seconds
	 */
	public int getQueryTimeOut() {
		return this.queryTimeout;
	}

	public DatabaseAuthMode getDatabaseAuthMode() {
		return this.authMode;
	}
}
