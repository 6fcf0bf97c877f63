/*
 * Registers an agent machine in the broker's LDAP directory, either through a DIGEST-MD5 bind or
 * after a Kerberos login. registerAgentViaKDC writes a Kerberos config for the given realms,
 * points the JVM-wide JAAS and krb5 system properties at it, logs in through
 * UserInfoCallbackHandler and runs AddLDAPEntryAction as the logged-in subject. getBaseDn and
 * loadBrokerConfig fill static fields (base DN, broker public key, message security mode) that
 * createLdapEntry later reads, so these values are shared by every caller in the process.
 */
package com.solbevo.vdi.agent.standalone;

import com.solbevo.vdi.agent.common.Machine;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.messagesecurity.JMSMessageSecurity;
import com.solbevo.vdi.messagesecurity.MessageSecurityException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;

public class UnmanagedAgentManager {

	private static Logger log = Logger.getLogger(UnmanagedAgentManager.class);

	/**
	 * Doubled slashes resolve like single ones on POSIX, so this is
	 * /etc/solbevo/viewagent-krb.conf.
	 */
	private static String kerberosConfigPath = "//etc//solbevo//viewagent-krb.conf";

	/**
	 * Entry read by loadBrokerConfig, relative to the context's base DN.
	 */
	public final static String COMMON_GLOBAL_RDN = "cn=common,ou=global,ou=properties";

	private static final String[] brokerAttributesRequired = { "pae-MsgSecMode",
			"pae-MsgSecPublicKey" };
	private static final String[] agentAttributesRequired = { "distinguishedName",
			"pae-MsgSecIdentity", "pae-MemberDNOf", "pae-DisplayName" };
	private static String defaultBaseDn = StandaloneAgentConfig.getDefaultBaseDn();
	/**
	 * Starts at the default and is replaced by getBaseDn when the directory offers a matching
	 * naming context; createLdapEntry builds full DNs from it.
	 */
	private static String baseDn = defaultBaseDn;
	/**
	 * Set once loadBrokerConfig has read the broker values; later calls reuse the cached key and
	 * mode unless forced.
	 */
	private static boolean brokerConfigLoaded = false;
	private static String brokerPublicKey;
	private static String msgSecMode;

	/**
	 * Returns false only when close() throws; a null context counts as success.
	 */
	public static boolean closeContext(DirContext ctx, boolean logWarn) {
		// Always close the context
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException e) {
				// See who called us, for debugging.
				Throwable t = new Throwable();
				// Index 1 of a fresh stack trace is the method that called closeContext.
				StackTraceElement caller = t.getStackTrace()[1];
				if (logWarn) {
					log.warn("Problem whilst closing LDAP context. Caller was " + caller.getClassName() + "."
							+ caller.getMethodName());
				}
				log.debug("Unable to close LDAP context: ", e);
				return false;
			}
		}
		return true;
	}

	public static Machine createLdapEntry(DirContext ctx, String name, String osVersion, String broker,
			boolean isSingletonMode) throws NamingException, MessageSecurityException {
		String guid = UUID.randomUUID().toString();
		return createLdapEntry(ctx, guid, name, osVersion, broker, isSingletonMode);
	}

	public static Machine createLdapEntry(DirContext ctx, String guid, String name, String osVersion, String broker,
			boolean isSingletonMode) throws NamingException, MessageSecurityException {
		// Broker key and mode must be loaded before the Machine below is built, since it takes the
		// cached static values.
		loadBrokerConfig(ctx, false);

		String msg = "Creating LDAP entry for agent " + name;
		log.debug(msg);
		System.out.println(msg);

		String identity = "agent/" + guid;

		// Create the key pair used for message security with the broker.
		KeyPair keys = JMSMessageSecurity.makeKeyPair();
		String pubKey = JMSMessageSecurity.keyToString(keys.getPublic());
		String privKey = JMSMessageSecurity.keyToString(keys.getPrivate());

		// The RDN is relative to ctx, which getLdapContext already roots at baseDn; dn is the full
		// name. For guid "abc" the RDN is "cn=abc,ou=Servers" and dn is "cn=abc,ou=Servers,"
		// followed by baseDn.
		String rdn = "cn=" + guid + ",ou=Servers";
		String dn = rdn + "," + baseDn;

		Attributes attrs = new BasicAttributes();

		// objectClass is multi-valued: always pae-PM, plus pae-RDSHost outside singleton mode.
		BasicAttribute oc = new BasicAttribute("objectClass", "pae-PM");
		if (!isSingletonMode) {
			log.info("Register as a RDSH.");
			oc.add("pae-RDSHost");
		}
		attrs.put(oc);
		attrs.put(new BasicAttribute("cn", guid));
		attrs.put(new BasicAttribute("name", guid));
		attrs.put(new BasicAttribute("ipHostNumber", name));
		attrs.put(new BasicAttribute("description", name));
		attrs.put(new BasicAttribute("pae-DisplayName", name));
		attrs.put(new BasicAttribute("pae-ThinProto", "XP_RDP"));
		attrs.put(new BasicAttribute("pae-OSVersion", osVersion));
		attrs.put(new BasicAttribute("pae-MsgSecIdentity", identity));
		attrs.put(new BasicAttribute("pae-MsgSecPublicKey", pubKey));

		// Create the LDAP entry.
		ctx.createSubcontext(rdn, attrs);

		// Return the new Machine object.
		Machine pm = new Machine(name, dn, identity, privKey, pubKey, "", brokerPublicKey, msgSecMode,
				150);
		pm.setBrokers(broker);
		pm.setBaseDn(baseDn);
		return pm;
	}

	public static DirContext getLdapContext(String host, String ldapUsername, String ldapPassword)
			throws NamingException {

		Properties env = new Properties();
		env.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.setProperty(javax.naming.Context.SECURITY_AUTHENTICATION, "DIGEST-MD5");
		env.setProperty(javax.naming.Context.SECURITY_PRINCIPAL, ldapUsername);
		env.setProperty(javax.naming.Context.SECURITY_CREDENTIALS, ldapPassword);
		env.setProperty("javax.security.sasl.server.authentication", "true");
		env.setProperty("javax.security.sasl.qop", "auth-conf");

		// First URL has no DN so getBaseDn can read namingContexts from the root entry.
		env.setProperty(javax.naming.Context.PROVIDER_URL, "ldap://" + host + ":389/");

		/* get DC info from ldap */
		UnmanagedAgentManager.getBaseDn(env);

		// Now we have got baseDn.
		env.setProperty(javax.naming.Context.PROVIDER_URL, "ldap://" + host + ":389/" + baseDn);
		return new InitialDirContext(env);
	}

	/**
	 * A null env returns the cached value without contacting the server; any lookup error is
	 * logged and the previous baseDn is kept.
	 */
	public static String getBaseDn(Hashtable env) {
		DirContext ctx = null;
		if (env == null) {
			return baseDn;
		}

		try {
			ctx = new InitialDirContext(env);
			if (ctx != null) {

				String dnItem = null;
				Attributes answer = ctx.getAttributes("", new String[] { "namingContexts" });
				Attribute attrs = answer.get("namingContexts");
				for (int i = 0; i < attrs.size(); i++) {
					String attrItem = attrs.get(i).toString();
					// Picks contexts starting with "dc=vdi"; a later match overwrites an earlier
					// one unless the default base DN is found, which stops the loop. With
					// ["dc=vdi,dc=x", "dc=vdi,dc=y"] and a default of neither, "dc=vdi,dc=y" is
					// chosen.
					if (StringUtils.isNotEmpty(attrItem) && attrItem.toLowerCase().startsWith("dc=vdi")) {
						log.debug("Get BaseDn: " + attrItem);
						dnItem = attrItem;
						if (StringUtils.equalsIgnoreCase(attrItem, defaultBaseDn)) {
							break;
						}
					}
				}

				if (StringUtils.isNotEmpty(dnItem)) {
					baseDn = dnItem;
				}
			}
		} catch (Exception e) {
			log.error("Fail to get BaseDn from ldap of connection server, error message: " + e.getMessage());
		}

		if (ctx != null) {
			closeContext(ctx, false);
		}

		return baseDn;
	}

	public static Machine registerAgentViaKDC(String host, String kdc, String domain, String ldapUserName,
			String ldapPassword, String name, String osVersion, String brokerKdc, String brokerDomain,
			boolean isSingletonMode) {
		Machine machine = null;
		boolean loginDone = false;

		// Broker KDC and domain may be null; every other argument listed here must be set or null
		// is returned.
		if ((domain == null) || (host == null) || (kdc == null) || (ldapUserName == null) || (ldapPassword == null)
				|| (name == null) || (osVersion == null)) {
			log.error("parameter error.");
			return null;
		}
		String domainName = domain.toUpperCase();
		// JAAS config is read from the process working directory; the login entry name is this
		// class's name.
		String authLoginConfig = System.getProperty("user.dir") + "/kdcAuthLogin.conf";

		// The broker might be in a different domain.
		List<ViewRealm> realms = new ArrayList<ViewRealm>();

		ViewRealm accountRealm = new ViewRealm(kdc, domain);
		realms.add(accountRealm);

		// A second realm is added only when both broker KDC and domain are non-empty, so the
		// account realm always stays first and becomes default_realm.
		if (!(brokerKdc == null || brokerKdc.isEmpty()) && !(brokerDomain == null || brokerDomain.isEmpty())) {
			ViewRealm brokerRealm = new ViewRealm(brokerKdc, brokerDomain);
			realms.add(brokerRealm);
		}
		writeKrbConfig(realms);

		LoginContext lc = null;
		UserInfoCallbackHandler callback = new UserInfoCallbackHandler(ldapUserName, ldapPassword);
		// These are JVM-wide system properties, affecting any other Kerberos or JAAS login in the
		// same process.
		System.setProperty("java.security.auth.login.config", authLoginConfig);
		System.setProperty("java.security.krb5.conf", kerberosConfigPath);

		log.info("Set kdc property: realm: " + domainName + " kdc: " + kdc + " config: " + authLoginConfig);
		try {
			lc = new LoginContext(UnmanagedAgentManager.class.getName(), callback);

			lc.login();
			loginDone = true;
			log.info("Login kdc successful.");
		} catch (LoginException e) {
			String msg = "Failed to Login KDC: " + e.getMessage();
			log.error(msg);
			log.debug(msg, e);
			// machine is still null here, so a failed login returns null.
			return machine;
		}

		if (loginDone) {
			AddLDAPEntryAction action = new AddLDAPEntryAction(host, name, osVersion, isSingletonMode);
			// Returns whatever the action yields, run with the Kerberos subject's credentials.
			machine = Subject.doAs(lc.getSubject(), action);
		}

		return machine;
	}

	private static class ViewRealm {
		final String kdc;
		final String domain;

		ViewRealm(String kdc, String domain) {
			this.kdc = kdc;
			this.domain = domain;
		}
	}

	/**
	 * Pass force as true to re-read the broker values even if already cached.
	 */
	private static void loadBrokerConfig(DirContext ctx, boolean force) throws NamingException {
		if (!brokerConfigLoaded || force) {
			Attributes attrs = ctx.getAttributes(COMMON_GLOBAL_RDN, brokerAttributesRequired);
			brokerPublicKey = processStringAttr(attrs, null, "pae-MsgSecPublicKey", true);
			msgSecMode = processStringAttr(attrs, null, "pae-MsgSecMode", true);
			String msg = "Got common params: pae-MsgSecPublicKey=" + UnmanagedAgentManager.brokerPublicKey
					+ " pae-MsgSecMode=" + UnmanagedAgentManager.msgSecMode;
			log.debug(msg);
			System.out.println(msg);

			brokerConfigLoaded = true;
		}
	}

	/**
	 * Returns null when the attribute is missing or its value cannot be read; expected only
	 * controls whether problems are logged. For a multi-valued attribute one of its values is
	 * returned after the size is logged.
	 */
	public static String processStringAttr(Attributes attributes, String entryName, String attrName,
			boolean expected) {
		Attribute attr = attributes.get(attrName);

		if (attr == null) {
			if (expected) {
				if (entryName != null) {
					log.debug("Attribute " + attrName + " missing for entry: " + entryName);
				} else {
					log.debug("Attribute " + attrName + " missing");
				}
			}

			return null;
		}

		if ((attr.size() != 1) && expected) {

			if (entryName != null) {
				log.debug("Attribute " + attrName + " is size " + attr.size() + " for entry " + entryName
						+ ", expected single value.");
			} else {
				log.debug("Attribute " + attrName + " is size " + attr.size() + ", expected single value.");
			}
		}

		try {
			return (String) attr.get();
		} catch (NamingException e) {
			if (entryName != null) {
				log.warn("Error retrieving value for attribute " + attrName + " for entry: " + entryName + ". Error: "
						+ e.toString());
			} else {
				log.warn("Error retrieving value for attribute " + attrName + ". Error: " + e.toString());
			}

			return null;
		}
	}

	/**
	 * Writes to a temp file first, then copies it over kerberosConfigPath. For a realm with kdc
	 * "k1" and domain "lab.local" the output has "LAB.LOCAL = {", "    kdc=k1", "}" and
	 * ".lab.local=LAB.LOCAL".
	 */
	private static void writeKrbConfig(List<ViewRealm> realms) {

		File file = null;
		PrintWriter writer;
		try {
			file = File.createTempFile("agent-kerberos", ".conf");
		} catch (IOException e1) {
			log.error("Fail to create temp files for kerberos config: " + e1.getMessage());
			return;
		}

		try {
			writer = new PrintWriter(file, "UTF-8");
		} catch (IOException e1) {
			log.error("Fail to create PrintWriter: " + e1.getMessage());
			file.delete();
			return;
		}
		log.info("Write the kerberos config file: " + kerberosConfigPath);
		
		try { 
			writer.println();
			// With an empty list this throws; the exception is caught below and only the leading
			// blank line has been written.
			ViewRealm firstRealm = realms.get(0);
			writer.println("[libdefaults]");
			writer.println("    default_realm = " + firstRealm.domain.toUpperCase());
			writer.println();
			writer.println("[realms]");

			for (ViewRealm realm : realms) {
				writer.println(realm.domain.toUpperCase() + " = {");
				writer.println("    kdc=" + realm.kdc);
				writer.println("}");
			}
			writer.println();
			writer.println("[domain_realm]");
			for (ViewRealm realm : realms) {
				writer.println("." + realm.domain + "=" + realm.domain.toUpperCase());
			}
			log.info("Done kerberos config file in tmp file.");
		} catch (Exception e1) {
			log.error("Writting the kerberos config occurs error: " + e1.getMessage());
		} finally {
			log.info("write kerberos config file finish.");
			writer.close();
		}
		
		
		// The copy runs whether or not the write block logged an error; the temp file is deleted
		// afterwards in either case.
		File source = new File(file.getAbsolutePath());
		File dest = new File(kerberosConfigPath);
		try {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e1) {
			log.info("Faild to copy the kerberos config file ." + e1.getMessage());
		}
		file.delete();
	}
}
