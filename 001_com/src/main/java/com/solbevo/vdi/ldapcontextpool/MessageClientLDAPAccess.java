package com.solbevo.vdi.ldapcontextpool;

import com.solbevo.vdi.common.winauth.util.ProductPaths;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides utility methods to read Message routers related information from LDAP
 */
public class MessageClientLDAPAccess {

	public static final String MESSAGE_CLIENTS_BASE_RDN						= "ou=messageclient,ou=properties";
	public static final String COMMA_SEPARATOR								= ",";
	public static final String ATTR_MARKED_FOR_DELETE 						= "pae-MarkedForDelete";
	public static final String DEFAULT_MSG_DIR                              = ProductPaths.productDataFolder("messagerouter");
	public static final String RDN_COMMON_GLOBAL_PROPERTIES                 = "cn=common,ou=global,ou=properties";
	public static final String ATTR_MESSAGE_ROUTER_FOLDER                   = "pae-MessageRouterFolder";

	static Logger log = Logger.getLogger(MessageClientLDAPAccess.class);

	/**
	 * Checks whether a message client is marked for delete.
	 * @param clientID client ID of the message client.
	 * @return true, if a message client is marked for delete.
	 */
	public static boolean isMessageClientMarkedForDelete(String clientID) {
		LdapContext ldapContext = null;
		// The entry name is relative to the context's base, for example
		// cn=<clientID>,ou=messageclient,ou=properties.
		String clientEntry = "cn=" + clientID + COMMA_SEPARATOR + MESSAGE_CLIENTS_BASE_RDN;
		try {
			ldapContext = LdapContextManager.getInstance().getLdapContext();
			Attributes clientAttributes = ldapContext.getAttributes(clientEntry, new String[] {ATTR_MARKED_FOR_DELETE});
			return Util.parseBooleanAttr(clientAttributes, ATTR_MARKED_FOR_DELETE, false);
		} catch (Exception e) {
			log.error("Couldn't fetch Message client's MarkedForDelete attribute. Error msg: {}", e.getMessage());
			// Any failure reads as not marked, including a missing entry, a missing attribute or
			// an unreachable directory.
			return false;
		} finally {
			Util.closeContext(ldapContext, true);
		}
	}

	/**
	 * Gets all message client Ids.
	 * @return list of all valid message client id.
	 */
	public static List <String> getAllValidMessageClientIDs() {
		// A null filter ignores the delete flag, so every entry with a non-empty cn is returned.
		return getMessageClientIDs(null);
	}

	/**
	 * Gets all message client ids which are marked for delete.
	 * @return list of message client ids which are marked for delete.
	 */
	public static List <String> getMessageClientIDsMarkedForDelete() {
		// Only entries whose flag is true are returned; an entry without the attribute counts as
		// not marked.
		return getMessageClientIDs(true);
	}

	/**
	 * Gets all valid message client ids or message client ids marked for delete.
	 * @param markedForDeleteFilter filter for the message client ids.
	 * @return list of message client ids.
	 */
	private static List <String> getMessageClientIDs(Boolean markedForDeleteFilter) {
		DirContext context;
		
		try {
			context = LdapContextManager.getInstance().getLdapContext();
		} catch (Exception e) {
			log.error("Error fetching ldap context: {}", e.getMessage());
			// The empty list is immutable, so callers must not add to it.
			return Collections.emptyList();
		}

		List <String> clientIDs = new ArrayList <String>();
		try {
			String searchString = "(objectClass=pae-MessageClient)";
			String[] attributesRequired = {"cn", ATTR_MARKED_FOR_DELETE};

			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(attributesRequired);
			// One-level scope returns only the direct children of the base entry, not the base
			// itself.
			controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			NamingEnumeration<SearchResult> serverQuery = context.search(MESSAGE_CLIENTS_BASE_RDN, searchString, controls);

			while (serverQuery != null && serverQuery.hasMoreElements()) {
				SearchResult searchResult = serverQuery.next();
				Attributes attributes = searchResult.getAttributes();
				String cn = Util.parseStringAttr(attributes, "cn", null);

				boolean markedDelete = Util.parseBooleanAttr(attributes, ATTR_MARKED_FOR_DELETE, false);

				// The null check must come first: comparing a boolean with a Boolean unboxes the
				// Boolean, so a null filter would throw without the short-circuit.
				if (StringUtils.isNotEmpty(cn) && ((markedForDeleteFilter == null) || (markedDelete == markedForDeleteFilter))) {
					clientIDs.add(cn);
				}
			}
		} catch (Exception e) {
			log.debug("Error fetching data from LDAP, Error msg: {}", e.getMessage());
			// IDs collected before the failure are still returned, and the error is logged only at
			// debug level.
			return clientIDs;
		} finally {
			Util.closeContext(context, true);
		}
		return clientIDs;
	}

	/**
	 * Get messagerouter folder
	 * @return messagerouter folder
	 */
	public static String getMessageRouterFolder() {
		// The default is kept if the context or the read fails, and parseStringAttr also falls
		// back to it when the attribute is absent.
		String messageRouterDir = DEFAULT_MSG_DIR;
		LdapContext ctx = null;
		try {
			ctx = LdapContextManager.getInstance().getLdapContext();
			String[] attributesRequired = {ATTR_MESSAGE_ROUTER_FOLDER};
			Attributes entry =
					ctx.getAttributes( RDN_COMMON_GLOBAL_PROPERTIES, attributesRequired);
			messageRouterDir = Util.parseStringAttr(entry,  ATTR_MESSAGE_ROUTER_FOLDER, DEFAULT_MSG_DIR);
		}catch (Exception e) {
			String msg = String.format("Error fetching attribute from %s, Error msg: %s", RDN_COMMON_GLOBAL_PROPERTIES, e.getMessage());
			log.debug(msg);
			return messageRouterDir;
		} finally {
			Util.closeContext(ctx, true);
		}
        return messageRouterDir;
	}

	/**
	 * Checks whether a given client id is a registered message client or not.
	 * @param clientID client ID to be checked.
	 * @return True, if given client id is a registered message client id.
	 */
	public static boolean isRegisteredMessageClient(String clientID) {
		LdapContext ldapContext = null;
		String clientEntry = "cn=" + clientID + COMMA_SEPARATOR + MESSAGE_CLIENTS_BASE_RDN;
		try {
			ldapContext = LdapContextManager.getInstance().getLdapContext();
			// This is only an existence check and the value is discarded; any exception, not just
			// a missing entry, yields false.
			ldapContext.getAttributes(clientEntry, new String[] {"cn"});
			return true;
		} catch (Exception e) {
			log.error("Message client with client ID: {}, doesn't exist. Error msg: {}", clientID, e.getMessage());
			return false;
		} finally {
			Util.closeContext(ldapContext, true);
		}
	}
}
