/*
 * Reads application entries from the LDAP directory, turns them into RemoteApplication objects,
 * and writes two multivalued attributes back onto an existing entry. Each public method that
 * touches the directory gets its own context from the shared context manager and closes it in a
 * finally block. A server pool lookup builds its filter in makeServerPoolFilter, which escapes the
 * pool DN through escapeFilterValue. Each search hit then goes through fromLdap(SearchResult),
 * which hands attribute parsing to fromLdap(Attributes) and adds the DN and id. fromLaunchMap
 * builds the same kind of object from a launch map instead of the directory.
 */
package com.solbevo.vdi.ldapcontextpool;

import com.solbevo.vdi.commonobjects.OtherFileType;
import com.solbevo.vdi.commonobjects.RemoteApplication;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This is a utility class to get the RemoteApplication's and it's icon's information from LDAP.
 */
public class RemoteApplicationUtil {
	private static final Logger       log                                  = Logger.getLogger(RemoteApplicationUtil.class);
	private static final LdapContextManager lcm                            = LdapContextManager.getInstance();

	private static final String LDAP_APPLICATIONS_RDN = "OU=Applications";
	public static final String LDAP_APPLICATION_CLASS = "pae-RDSApplication";
	public static final String LDAP_DESKTOP_CLASS = "pae-DesktopApplication";
	private static final String[] LDAP_APPLICATION_OBJECT_CLASSES = {LDAP_APPLICATION_CLASS};
	private static final String[] OBJECTCLASS = { "objectClass" };
	/**
	 * Holds the application attribute names plus objectClass, so that getApplicationByDn can check
	 * the entry's class in the same read that loads its data.
	 */
	private static final String[] APPLICATION_ATTRIBUTES_WITH_CLASS;

	static {
		APPLICATION_ATTRIBUTES_WITH_CLASS = ArrayUtils.addAll( RemoteApplication.APPLICATION_ATTRIBUTES, OBJECTCLASS );
	}

	public static boolean isApplicationClass( final String oc )
	{
		// The array holds one class, so only pae-RDSApplication matches here. Case is ignored, so
		// "PAE-RDSApplication" also returns true.
		for ( final String aoc : LDAP_APPLICATION_OBJECT_CLASSES ) if( aoc.equalsIgnoreCase( oc ) ) return true;
		return false;
	}

	public static boolean isApplication( final Attributes attrs )
	{
		return Util.hasObjectClass( attrs, LDAP_APPLICATION_OBJECT_CLASSES );
	}
	
	/**
	 * Returns an empty list if no context can be obtained or if the search fails. listAvmApps
	 * picks entries that have pae-AVMAppGUID when true, and entries that lack it when false.
	 */
	public static List<RemoteApplication> getApplicationsForServerPool(String serverPoolDN, boolean listAvmApps) 
	{
		DirContext context = null; 
		try {
			context  = lcm.getLdapContext();
		} catch (Exception e) {
			log.error("Unable to obtain LDAP context to get applications for server pool: " + e.getMessage());
			if (log.isDebugEnabled()) log.debug("Unable to obtain LDAP context to get applications for server pool",e); 
			return Collections.emptyList();
		}
		
		try {						
			List<RemoteApplication> applications = new ArrayList<RemoteApplication>();
			String filter = makeServerPoolFilter(serverPoolDN, LDAP_APPLICATION_OBJECT_CLASSES, listAvmApps); 
			
			// Searches below OU=Applications and asks only for the application attributes. The
			// filter already limits the results by objectClass.
			NamingEnumeration<SearchResult> serverQuery = 
				context.search(LDAP_APPLICATIONS_RDN, filter,
						Util.searchControlsWithAttributes(RemoteApplication.APPLICATION_ATTRIBUTES));				
			
			while (serverQuery != null && serverQuery.hasMoreElements()) {				
				SearchResult searchResult = serverQuery.next();
				
				RemoteApplication app = RemoteApplicationUtil.fromLdap(searchResult);
				// fromLdap returns null only when the result carries no attributes. Entries with a
				// blank executable path are left out of the returned list.
				if( null == app ){}	//  error already logged
				else if( StringUtils.isNotBlank(app.getExecutablePath()) )	// skip entries without an executable path
					applications.add(app);
			}
			
			return applications;
			
		} catch( final Exception e ) {
			log.error("Unexpected error when looking for applications for server pool (farm): " + e.getMessage());
			log.debug("Unexpected error when looking for applications for server pool (farm)",e);
			return Collections.emptyList();
		} finally {
			Util.closeContext(context, false);
		}
	}

	/**
	 * Example: with the single class, pool DN "cn=p1" and listAvmApps false, the result is
	 * (&(objectClass=pae-RDSApplication)(|(pae-Disabled=0)(!(pae-Disabled=*)))(pae-Servers=cn=p1)(!(pae-AVMAppGUID=*))).
	 * The (| ...) wrapper around the class terms is added only when more than one class is passed.
	 */
	private static String makeServerPoolFilter (final String serverPoolDN, final String[]classNames, boolean listAvmApps) {		
		final StringBuilder filter = new StringBuilder();

		filter.append('(').append('&');
		
		if( classNames.length > 1 ) filter.append('(').append('|');
		
		for( final String oc : classNames ) filter.append("(objectClass=").append( oc ).append(')');

		if( classNames.length > 1 )	filter.append(')');
		
		// An entry with no pae-Disabled value counts as enabled, just like one set to 0.
		filter.append("(|(pae-Disabled=0)(!(pae-Disabled=*)))");
		filter.append("(pae-Servers=").append(escapeFilterValue(serverPoolDN)).append(')');
		
		if (listAvmApps) {
			filter.append("(pae-AVMAppGUID=*)");
		} else {
			filter.append("(!(pae-AVMAppGUID=*))");
		}
		filter.append(')');
		if( log.isTraceEnabled() ) log.trace("Server pool filter = " + filter.toString());
		return filter.toString();
	}	
	
	/**
	 * Replaces the five filter special characters with a backslash and two hex digits, so "a(b)*"
	 * becomes "a\28b\29\2a". This stops a DN containing parentheses or asterisks from changing the
	 * structure of the filter.
	 */
	private static String escapeFilterValue(final String value) {
		if (value == null) return null;
		final StringBuilder sb = new StringBuilder();
		for (final char c : value.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null when executablePath is blank. Values are cast directly from the map, so a
	 * non-String value under a string key throws ClassCastException. params is used only if it is
	 * a List, and it is joined with spaces, so ["-a","x"] becomes "-a x".
	 */
	public static RemoteApplication fromLaunchMap(Map<String, ?> appMap) {
		String dn = (String) appMap.get("appDN");
		String name = (String) appMap.get("name");
		String executablePath = (String) appMap.get("executablePath");
		String launchFolder = (String) appMap.get("launchFolder");
		Object params = appMap.get("params");
		String affinityPattern = (String)appMap.get("affinityPattern");
		String affinityCount = (String)appMap.get("affinityCount");

		RemoteApplication app = null;
		
		if( StringUtils.isNotBlank(executablePath) ) {
			app = new RemoteApplication();
			app.setAppDN(dn);
			app.setAppId(name);
			app.setExecutablePath(executablePath);
			app.setStartDirectory(launchFolder);
			app.setAppAffinityPattern(affinityPattern);
			app.setAppAffinityCount(affinityCount);
			app.setAppLaunchLimitEnabled((Boolean)appMap.get("appLaunchLimitEnabled"));
			
			if( params instanceof List )
				app.setParameters(StringUtils.join( ((List<?>)params),  " "));
		}		
		
		return app;
	}
	
	/**
	 * Turns the full DN into a name relative to the base DN before reading. It returns null if the
	 * entry lacks the pae-RDSApplication class. NamingException reaches the caller, but the
	 * context is still closed.
	 */
	public static RemoteApplication getApplicationByDn( final String dn ) throws ServiceUnavailableException,
	NamingException
	{
		RemoteApplication app = null;
		
		LdapContext ldap = null;
		try {
			ldap = lcm.getLdapContext();
		
			final String appRdn = Util.dnToRdn( dn, lcm.getBaseDN() );
			final Attributes attrs = ldap.getAttributes(appRdn, APPLICATION_ATTRIBUTES_WITH_CLASS);
	
			if (attrs != null && Util.hasObjectClass(attrs, LDAP_APPLICATION_CLASS)) {
				app = fromLdap(attrs);
				if( null != app ){
					app.setAppDN( dn );
					// The app id is the name taken from the normalised DN, the same way
					// fromLdap(SearchResult) derives it.
					app.setAppId(Util.nameFromDn( Util.normaliseDN( dn)));
				}
			}
		} finally {
			Util.closeContext(ldap, false);
		}

		return app;
	}
	
	/**
	 * Replaces the whole pae-RegisteredExtensions attribute with the values built from the map. In
	 * JNDI, replacing with an attribute that has no values removes it from the entry. Failures are
	 * logged and never thrown.
	 */
	public static void setRegisteredExtensionsForAppInLDAP( final String appDn, Map<String, String> extensionMap) {
		LdapContext ldap = null;
		
		try {
			ldap = lcm.getLdapContext();
			final String appRdn = Util.dnToRdn( appDn, lcm.getBaseDN() );
	        Attribute attribute = new BasicAttribute("pae-RegisteredExtensions");
	        for( final String extension : RemoteApplication.getExtensionsList( extensionMap ) )
	                attribute.add(extension);
	        // The true flag makes attribute IDs case-insensitive, which matches how LDAP treats
	        // attribute names.
	        Attributes attrs = new BasicAttributes(true);
	        attrs.put(attribute);
			ldap.modifyAttributes( appRdn, DirContext.REPLACE_ATTRIBUTE, attrs );
		}catch (Exception e) {
			log.error("Failed to update application " + appDn + " with registered extensions: " + RemoteApplication.getExtensionsList( extensionMap ));
			log.debug("Failed to update registered extensions.", e);
		}
		finally {
			Util.closeContext(ldap, false);
		}
	}
	
	/**
	 * Works the same way as the extensions update, but on pae-OtherFileType. Errors are logged
	 * rather than passed to the caller.
	 */
	public static void setOtherFileTypesForAppInLDAP( final String appDn, List<OtherFileType> otherFileTypes ) {
		LdapContext ldap = null;
		
		try {
			ldap = lcm.getLdapContext();
			final String appRdn = Util.dnToRdn( appDn, lcm.getBaseDN() );
	        Attribute attribute = new BasicAttribute("pae-OtherFileType");
	        for( final String extension : RemoteApplication.getOtherFileTypeStringList( otherFileTypes ) )
	                attribute.add(extension);
	        Attributes attrs = new BasicAttributes(true);
	        attrs.put(attribute);
			ldap.modifyAttributes( appRdn, DirContext.REPLACE_ATTRIBUTE, attrs );
		}catch (Exception e) {
			log.error("Failed to update application " + appDn + " with other file types: " + RemoteApplication.getOtherFileTypeStringList( otherFileTypes ));
			log.debug("Failed to update with other file types.", e);
		}
		finally {
			Util.closeContext(ldap, false);
		}
	}

	/**
	 * getNameInNamespace gives the full DN, not the name relative to the search base. That is why
	 * the DN stored here matches the one getApplicationByDn sets.
	 */
	public static RemoteApplication fromLdap(SearchResult searchResult) throws NamingException {

		final RemoteApplication app = fromLdap(searchResult.getAttributes() );

		if( null != app ){
			final String dn = searchResult.getNameInNamespace();
			app.setAppDN( dn );
			app.setAppId( Util.nameFromDn( Util.normaliseDN( dn ) ));
		}

		return app;
	}

	/**
	 * Returns null only for null attributes; otherwise it always returns an object. Missing
	 * extension and file-type lists become empty. The two auto-update flags default to true when
	 * absent, and disabled keeps the object's default when pae-Disabled is absent.
	 */
	public static RemoteApplication fromLdap(Attributes attrs) throws NamingException {
		if( null == attrs ){
			log.debug( "RemoteApplicationUtil.fromLdap() called with null for Attributes" );
			return null;
		}

		RemoteApplication app = new RemoteApplication();
		app.setDisplayName(Util.processStringAttr(attrs, "pae-DisplayName"));
		app.setServerPoolDn(Util.processStringAttr(attrs, "pae-Servers"));
		app.setIconDNs(Util.processMultiStringAttr(attrs, null, "pae-IconDN", false));
		
		final Boolean isDisabled = Util.processBooleanAttr(attrs, "pae-Disabled");
		if( null != isDisabled ) app.setDisabled( isDisabled.booleanValue() );
		
		app.setExecutablePath(Util.processStringAttr(attrs, "pae-ApplicationExecutablePath"));
		app.setStartDirectory(Util.processStringAttr(attrs, "pae-ApplicationLaunchFolder"));
		app.setParameters(Util.processStringAttr(attrs, "pae-Params"));
		app.setPublisher(Util.processStringAttr(attrs, "pae-Publisher"));
		app.setVersion(Util.processStringAttr(attrs, "pae-Version"));
		List<String> extensionsList = Util.processMultiStringAttr(attrs, app.getDisplayName(), "pae-RegisteredExtensions", false);
		if (extensionsList == null) {
			extensionsList = Collections.emptyList();
		}
		app.setExtensions(RemoteApplication.getExtensionsMap(extensionsList));
		Boolean autoUpdate = Util.processBooleanAttr(attrs, "pae-RegisteredExtensionsAutoUpdate");
		app.setRegisteredExtensionsAutoUpdate(autoUpdate == null ? true : autoUpdate);
		List<String> otherFileTypeList = Util.processMultiStringAttr(attrs, app.getDisplayName(), "pae-OtherFileType", false);
		if (otherFileTypeList == null) {
			otherFileTypeList = Collections.emptyList();
		}
		app.setOtherFileTypes(RemoteApplication.getOtherFileTypesList(otherFileTypeList));
		Boolean autoUpdateOtherFileTypes = Util.processBooleanAttr(attrs, "pae-OtherFileTypeAutoUpdate");
		app.setOtherFileTypesAutoUpdate(autoUpdateOtherFileTypes == null ? true : autoUpdateOtherFileTypes);
		app.setAppAffinityCount(Util.processStringAttr(attrs, "pae-AppAffinityCount"));
		
		// Multiple affinity patterns are stored joined by commas, so "a*" and "b*" become "a*,b*".
		// When the attribute is absent, the pattern is left unset.
		final List<String> patterns = Util.processMultiStringAttr(attrs, null, "pae-AppAffinityPattern", false);
		if( null != patterns )
			app.setAppAffinityPattern(StringUtils.join( patterns, ',' ));
		app.setAppShortcutId(Util.processStringAttr(attrs, "pae-AppShortcutId"));

		return app;
	}
}
