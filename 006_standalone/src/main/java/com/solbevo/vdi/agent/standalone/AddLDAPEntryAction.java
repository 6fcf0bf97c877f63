/*
 * Resolves the broker address to a host name, opens a GSSAPI-authenticated directory context
 * rooted at that host's base DN, and has UnmanagedAgentManager create the machine's directory
 * entry in it. The resulting Machine is returned from run(). Every failure ends in a logged error
 * and a null result rather than an exception.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.Machine;
import com.solbevo.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

class AddLDAPEntryAction implements PrivilegedAction<Machine> {

	private static Logger log = Logger.getLogger(AddLDAPEntryAction.class);

	private String broker;
	private String name;
	private String osVersion;
	private boolean isSingletonMode;

	public AddLDAPEntryAction(String ldap, String name, String osVersion, boolean isSingletonMode) {
		this.broker = ldap;
		this.name = name;
		this.osVersion = osVersion;
		this.isSingletonMode = isSingletonMode;
	}

	@Override
	public Machine run() {
		return performanceOperation(this.broker, this.name, this.osVersion, this.isSingletonMode);
	}

	/**
	 * Returns null when the broker cannot be resolved. Otherwise it returns whatever
	 * createLdapEntry produced, or null if opening the context or creating the entry threw.
	 */
	private static Machine performanceOperation(String broker, String name, String osVersion,
			boolean isSingletonMode) {
		String hostName = null;
		Machine machine = null;
		try {
			InetAddress addr = InetAddress.getByName(broker);
			hostName = addr.getHostName();
			log.info("LDAP host name is: " + hostName);
		} catch (UnknownHostException e) {
			log.error("Fail to resolve the LDAP server host name, error: " + e.getMessage());
			return null;
		}

		if (hostName == null) {
			log.error("Broker name is null.");
			return null;
		}

		Hashtable<String, String> env = new Hashtable<String, String>(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put("java.naming.security.authentication", "GSSAPI");
		env.put("javax.security.sasl.server.authentication", "true");
		env.put("javax.security.sasl.qop", "auth-conf"); // privacy + integrity
		// The URL first holds only the host so that getBaseDn can read it from env. The next put
		// then replaces it with host plus base DN, so names used on the new context resolve under
		// that DN.
		env.put(Context.PROVIDER_URL, "ldap://" + hostName);
		String baseDn = UnmanagedAgentManager.getBaseDn(env);
		env.put(Context.PROVIDER_URL, "ldap://" + hostName + "/" + baseDn);
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			log.info("Initial Dir context successful.");
			machine = UnmanagedAgentManager.createLdapEntry(ctx, name, osVersion, broker, isSingletonMode);
		} catch (Exception e) {
			log.error("Fail to create LDAP entry, error message: " + e.getMessage());
		}

		// Reached after both success and failure, so a context opened before createLdapEntry threw
		// is still closed.
		if (ctx != null) {
			UnmanagedAgentManager.closeContext(ctx, false);
		}

		return machine;
	}

}
