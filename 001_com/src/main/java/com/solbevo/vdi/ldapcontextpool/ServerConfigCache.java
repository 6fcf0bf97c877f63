package com.solbevo.vdi.ldapcontextpool;

import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.Strings;

/**
 * This is a utility class for getting LDAP information related to Connection Servers
 */
public class ServerConfigCache implements IReconfigureNotification {
	private static List<String> serverExternalURLs = new ArrayList<String>();
	private static String selfServerExternalUrl;

	private final static Logger						log				= Logger.getLogger( ServerConfigCache.class );
	private final static LdapContextManager			ldapContextManager = LdapContextManager.getInstance();

	private final static String						SELF_CN = WinAuthUtils.getNetBIOSComputerName();
	private final static String						SERVER_EXTERNAL_URL	= "pae-BaseURL";
	private final static String						ATTR_CN = "cn";
	private final static String						SERVER_RDN = "ou=server,ou=properties";
	private final static String						SERVER_ERROR_MSG = "Problem fetching Server Configuration";
	private final static String getServerDn() {
		// The server container DN with the application partition suffix, used to match change
		// notifications.
		return SERVER_RDN + LdapPartitionUtil.getInstance().appendApplicationPartition(",");
	}

	private static ServerConfigCache instance = null;

    	/*
	 * Creation of ServerConfigCache is explicitly done through register method to avoid
	 * creation in static initializer block.
	 */
	private ServerConfigCache() {
		/*
		 * Fill the URLs synchronously when instance is first created.
		 */
		fetchServerConfiguration();
	}

	
	/**
	 * Registers for ServerConfigCache notification.
	 */
	public static void register() {
        // Only the first call builds the instance, which fetches synchronously before registering
        // for notifications; later calls do nothing.
        if (instance == null) {
        	instance = new ServerConfigCache();
        	log.debug("Registering ServerConfigCache for LDAP notification");
    		TomcatWorkItem.AddClient( instance );
        }
	}
	
	/**
	 * Deregisters form getting ServerConfigCache notification.
	 */
	public static void deregister() {
		if (instance != null) {
        	log.debug("Deregistering ServerConfigCache for LDAP notification");
	    		TomcatWorkItem.RemoveClient( instance );
        }
	}

	/**
	 * 
	 * @return selfServerExternalUrl of connection server.
	 */
	public static String getSelfServerExternalUrl() {
		// Null until an entry with this host's cn and a BaseURL is found. A later fetch that finds
		// none does not clear it.
		return selfServerExternalUrl;
	}

	
	/**
	 * Notification when connection server configuration is changed.
	 * @param sEventName name of the event.
	 * @param pbParams properties of the connection server. This contains the updated connection server configuration.
	 */
	@Override
	public void onReconfigure(String sEventName, PropertyBag pbParams) {
		final String category = pbParams.get( "Category", "" );
		final String targetDn = pbParams.get( "Target", "" );

		if( "Properties".equalsIgnoreCase( category ) && targetDn != null ){
			final String normalizedDn = Util.normaliseDN( targetDn );
			// A suffix match, so a change to the container or any server entry under it triggers a
			// refetch.
			if( normalizedDn.endsWith( getServerDn() ) ) {
				log.trace("Connection server configuration changed: {}", normalizedDn);
				fetchServerConfiguration();
			}
		}
	}

	/**
	 * Gets all connection servers' external URLs.
	 * @return list of connection servers' external URLs.
	 */
	public static List<String> getServerExternalURLs() {
		return serverExternalURLs;
	}

	/**
	 * Fetches the server configuration from the directory.
	 */
	private static void fetchServerConfiguration() {
		LdapContext ctx = null;
		try {
			ctx = ldapContextManager.getLdapContext();
			
			SearchControls controls = new SearchControls();
			controls.setReturningAttributes(new String[] {ATTR_CN, SERVER_EXTERNAL_URL});
			controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			// Entries with pae-VDMSecurityServer=1 or pae-VDMGateway=1 are excluded.
			NamingEnumeration<SearchResult> ne = ctx.search( SERVER_RDN, "(&(objectclass=*)(&(!(pae-VDMSecurityServer=1))(!(pae-VDMGateway=1))))", controls );
							
			List<String> externalURLs = new ArrayList<String>();
			while (ne.hasMoreElements()) {
				SearchResult res = ne.nextElement();
				Attributes attrs = res.getAttributes();
				Attribute externalUrlAttr = attrs.get(SERVER_EXTERNAL_URL);
				Attribute cnAttr = attrs.get(ATTR_CN);
				if(externalUrlAttr != null) {
					String externalUrl = ((String)externalUrlAttr.get()).toLowerCase();
					log.trace("Server external URL: {}",externalUrl); 
					externalURLs.add(externalUrl);
					
					// The cn is compared with the local NetBIOS name ignoring case.
					if( Strings.CI.equals( ((String)cnAttr.get()), SELF_CN ) )
						selfServerExternalUrl = externalUrl;
				}
			}			
			
			Collections.sort(externalURLs);
			// The list is replaced only after the whole search succeeds, so after a
			// NamingException the previous list remains. A list returned earlier is never
			// modified.
			serverExternalURLs = externalURLs;
		} catch (NamingException e) {
			// Only NamingException is caught, so other exceptions reach the caller, including the
			// constructor.
			log.error(SERVER_ERROR_MSG, e);
		} finally {
			Util.closeContext(ctx, false);
		}
	}
}
