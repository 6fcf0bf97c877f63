package com.solbevo.vdi.ldapcontextpool;

import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * LDAP Utility for Icon objects
 */
public class IconUtil {

	private static final Logger log = Logger.getLogger(IconUtil.class);
	/**
	 * Used only to parse whenChanged values when several icons share one hash; the trailing Z is
	 * matched as literal text, not read as a time zone.
	 */
	private static final SimpleDateFormat LDAP_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss.S'Z'");
	protected static final LdapContextManager lcm = LdapContextManager.getInstance();

	/**
	 * Constructor - just use default.
	 */
	protected IconUtil()
	{
	}

	/**
	 * Our singleton
	 */
	protected final static IconUtil instance = new IconUtil();

	/**
	 * Get the singleton instance.
	 *
	 * @return instance
	 */
	public static IconUtil getInstance()
	{
		return instance;
	}

	/**
	 * Convenience method to get the Ldap context.
	 *
	 * @return Ldap context
	 * @throws ServiceUnavailableException if the context cannot be created
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	protected LdapContext getLdapContext() throws ServiceUnavailableException, NamingException
	{
		return lcm.getLdapContext();
	}

	/**
	 * Get an icon by ID - we will return the latest icon for this id.
	 *
	 * @param iconId - id
	 * @param withImageData - if <code>true</code>, get the image data as well
	 * @return The icon or <code>null</code> if not found
	 * @throws ServiceUnavailableException if the LDAP is down
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	public Icon getIconById(String iconId, boolean withImageData) throws ServiceUnavailableException, NamingException
	{
		// The ID is matched against pae-IconHash and escaped first, so characters in the ID cannot
		// change the filter's structure. Several entries may carry the same hash.
		String filter = "(&" +
				"(objectClass=pae-ApplicationIcon)" +
				"(pae-IconHash=" + escapeFilterValue(iconId) + ")" +
				")";
		// getIcons already drops entries with no application DNs, so an icon that is linked to no
		// application is reported here as not found.
		List<Icon> icons = getIcons(filter, withImageData);
		if (icons.isEmpty())
		{
			return(null);
		}
		else if (icons.size() == 1)
		{
			return(icons.get(0));
		}
		else
		{
			// More than one? Take latest - we can have multiple icons with the same ID
			return(getLatestIcon(icons));
		}
	}

	/* Private method to encode a value for use inside an LDAP search filter (RFC 4515).
	 */
	private static String escapeFilterValue(String value)
	{
		// A null value passes through, and string concatenation then puts the text "null" into the
		// caller's filter.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			// Only the five characters RFC 4515 requires are escaped, each as a backslash plus two
			// hex digits; for example "a*b" becomes "a\2ab". All other characters are copied
			// unchanged.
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

	/* Private method to get latest icon from the given list.
	 */
	private static Icon getLatestIcon(List<Icon> icons)
	{
		// Picks the entry with the newest whenChanged. orElse(null) is reached only for an empty
		// list, and the caller passes at least two icons.
		return icons.stream()
				.max(Comparator.comparing(icon -> Util.getDateFromGeneralizedTime(icon.getLastUpdated(), LDAP_DATE_FORMAT)))
				.orElse(null);
	}

	/**
	 * Get an icon by DN
	 *
	 * @param dn to look up
	 * @param withImageData - if <code>true</code>, get the image data as well
	 * @return The icon, or <code>null</code> if not found
	 * @throws ServiceUnavailableException if the LDAP is down
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	public Icon getIconByDn(String dn, boolean withImageData) throws ServiceUnavailableException, NamingException
	{
		Icon icon = null;
		LdapContext ldap = null;
		try
		{
			ldap = getLdapContext();
			// The context resolves names relative to the base DN, so the full DN is cut down to an
			// RDN before the lookup.
			String iconRdn = Util.dnToRdn(dn, lcm.getBaseDN());
			Attributes attrs = null;
			if (withImageData) {
				attrs = ldap.getAttributes(iconRdn, Icon.ICON_ATTRIBUTES);
			} else {
				attrs = ldap.getAttributes(iconRdn, Icon.ICON_ATTRIBUTES_WITHOUT_IMAGE);
			}
			if (attrs != null)
			{
				icon = fromLdap(attrs);
				if (null != icon) {
					// An attribute lookup carries no entry name, so the DN is taken from the
					// argument.
					icon.setIconDN(dn);
				}
			}
		}
		finally
		{
			// Runs in finally so the context is released even when the lookup throws.
			Util.closeContext(ldap, false);
		}
		return(icon);
	}


	/**
	 * Translate the icon ID to an icon DN.
	 *
	 * @param iconId to translate
	 * @return The icon DN, or <code>null</code> if not found
	 * @throws ServiceUnavailableException if the LDAP is down
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	public String convertIconIdToDn(String iconId) throws ServiceUnavailableException, NamingException
	{
		// When several entries share the ID, the DN returned is that of the newest one.
		Icon icon = getIconById(iconId, false);
		return((null != icon) ? icon.getIconDN() : null);
	}

	/**
	 * Translate the icon DN to an id.
	 *
	 * @param dn to translate.
	 * @return id, or <code>null</code> if not found
	 * @throws ServiceUnavailableException if the LDAP is down
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	public String convertIconDnToId(String dn) throws ServiceUnavailableException, NamingException
	{
		Icon icon = getIconByDn(dn, false);
		return((null != icon) ? icon.getId() : null);
	}

	/**
	 * Returns true if the supplied icon ID is being applied to an application.
	 *
	 * @param iconId to check
	 * @return <code>true</code> if there is at least one application with this icon
	 * @throws ServiceUnavailableException if the LDAP is down
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	public boolean isIconUsed(String iconId) throws ServiceUnavailableException, NamingException
	{
		Icon icon = getIconById(iconId, false);
		if (null != icon)
		{
			List<String> appDNs = icon.getApplicationDNs();
			// getIcons keeps only icons with at least one application DN, so in practice this is
			// false only when no icon is found.
			return ((null != appDNs) && appDNs.size() > 0);
		}
		return(false);
	}

	/**
	 * Retrieve information on all icons which are applied to the given application.
	 *
	 * @param dn for the application.
	 * @param withImageData - if <code>true</code>, get the image data as well
	 * @return A list of icons.
	 * @throws ServiceUnavailableException if the LDAP is down
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	public List<Icon> getIconsForApplication(String dn, boolean withImageData) throws ServiceUnavailableException, NamingException
	{
		String filter = "(&" +
				"(objectClass=pae-ApplicationIcon)" +
				"(pae-IconDNOf=" + escapeFilterValue(dn) + ")" +
				")";
		return(getIcons(filter, withImageData));
	}

	/**
	 * Get the preferred icon for an application and a desired resolution.
	 *
	 * 1. Always prefer Customized icons.
	 * 2. Otherwise select the closest icon from the list for the resolution.
	 *
	 * @param dn to search for
	 * @param width of icon
	 * @param height of icon
	 * @param withImageData - if <code>true</code>, get the image data as well
	 * @return The best icon for the given resolution
	 * @throws ServiceUnavailableException if the LDAP is down
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	public Icon getPreferredIconForApplication(String dn, int width, int height, boolean withImageData) throws ServiceUnavailableException, NamingException
	{
		List<Icon> icons = getIconsForApplication(dn, withImageData);

		// A customized icon wins whatever its size.
		Icon customizedIcon = getCustomizedIcon(icons);

		if(null != customizedIcon) {
			return customizedIcon;
		}

		return selectIconFromList(icons, width, height);
	}


	/**
	 * Get the customized icon for an application if available
	 *
	 * @param icons to search
	 * @return The customized icon for the given app otherwise null
	 */
	public Icon getCustomizedIcon(List<Icon> icons) {
		if (icons != null) {
			for (Icon icon : icons) {
				// An icon counts as customized when pae-IconSource is set. The first such icon in
				// search-result order is returned.
				if (null != icon.getIconSource()) {
					return icon;
				}
			}
		}
		return null;
	}


	/**
	 * Select the closest applicable icon from a given list based off supplied
	 * width and height.
	 * <p>
	 * 1. Find the first icon whose width matches the resolution
	 * 2. Otherwise select the closest icon, preferring larger ones
	 */
	public static Icon selectIconFromList(List<Icon> icons, int width, int height)
	{
		Icon selectedIcon = null;
		// The list must be non-null. An empty list yields null, and a single icon is returned
		// whatever its size.
		if (icons.size() > 1){
			int bestSize = 0;
			Icon bestIcon = null;
			// Matching is by width alone. Example: asking for 64 with widths 16, 128, 96 first
			// takes 16, then 128 (it is larger while the best is still below 64), then 96 (it is
			// above 64 and 32 from the target against 64 for 128). The result is 96.
			for (Icon icon : icons) {
				// 1. If we have an icon which matches the resolution, use that
				if (icon.getWidth() == width) {
					bestIcon = icon;
					break; // done
				}
				// 2. Select the closest icon
				if (bestIcon == null) {
					// It's the first icon we find
					bestIcon = icon;
					bestSize = icon.getWidth();
				} else if (bestSize < width && icon.getWidth() > bestSize) {
					// The current best size is lower than the desired width AND
					// the icon we are analyzing is a better/higher resolution.
					bestIcon = icon;
					bestSize = icon.getWidth();
				} else if (bestSize != width && icon.getWidth() > width && Math.abs(width - bestSize) > Math.abs(width - icon.getWidth())) {
					// Nothing else matches - select icon that provides the smallest delta to scale
					bestIcon = icon;
					bestSize = icon.getWidth();
				}
			}
			selectedIcon = bestIcon;
		} else if (icons.size() == 1) {
			selectedIcon = icons.get(0);
		}
		return selectedIcon;
	}

	/**
	 * Perform generic search
	 *
	 * @param filter to apply
	 * @param withImageData - if <code>true</code>, get the image data as well
	 * @return list of Icon objects
	 * @throws ServiceUnavailableException if the LDAP is down
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	public List<Icon> getIcons(String filter, boolean withImageData) throws ServiceUnavailableException, NamingException
	{
		List<Icon> icons = new ArrayList<Icon>();
		LdapContext ldap = null;
		try
		{
			ldap = getLdapContext();
			SearchControls cons = new SearchControls();
			if (withImageData) {
				cons.setReturningAttributes(Icon.ICON_ATTRIBUTES);
			} else {
				cons.setReturningAttributes(Icon.ICON_ATTRIBUTES_WITHOUT_IMAGE);
			}
			// Searches one level below OU=Application Icons, relative to the context's base DN.
			cons.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			NamingEnumeration<SearchResult> ldapResults = ldap.search("OU=Application Icons", filter, cons);
			while(ldapResults != null && ldapResults.hasMoreElements())
			{
				Icon iconFromLDAP = fromLdap(ldapResults.next());
				// fromLdap returns null for an entry that has neither image data nor both
				// dimensions; such entries are skipped.
				if (iconFromLDAP == null) {
					continue;
				}
				List<String> appDns = iconFromLDAP.getApplicationDNs();
				// An icon not linked to any application is logged and left out of the result.
				if (appDns == null || appDns.isEmpty()) {
					log.warn("appDns is missing or empty for icon: {}", iconFromLDAP.getIconDN());
				} else {
					icons.add(iconFromLDAP);
				}
			}
		}
		finally
		{
			Util.closeContext(ldap, false);
		}

		return(icons);
	}

	/**
	 * Create a icon from ldap information.
	 *
	 * @param searchResult item
	 * @return Icon object
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	public static Icon fromLdap(SearchResult searchResult) throws NamingException
	{
		Icon icon = fromLdap(searchResult.getAttributes());
		if (null != icon) {
			// getNameInNamespace gives the full DN, unlike getIconByDn, which uses the DN it was
			// given.
			icon.setIconDN(searchResult.getNameInNamespace());
		}
		return(icon);
	}

	/**
	 * Create an Icon from ldap information.
	 *
	 * @param attrs item
	 * @return Icon object
	 * @throws NamingException if there is a problem with the LDAP connection
	 */
	public static Icon fromLdap(Attributes attrs) throws NamingException
	{
		if (null == attrs) {
			if (log.isDebugEnabled()) {
				log.debug("Icon.fromLdap() called with null for Attributes");
			}
			return(null);
		}

		String iconId = Util.processStringAttr(attrs, "pae-IconHash");
		Object dataValue = null;
		byte[] iconData = null;

		//Get imageData in binary form
		Attribute dataAttr = attrs.get("pae-IconData");
		if (null != dataAttr) {
			dataValue = dataAttr.get();
			// JNDI returns a value as byte[] only when the attribute is treated as binary. Any
			// other type drops the data and logs an error, but the icon can still be built from
			// its width and height.
			if (dataAttr.get() instanceof byte[]) {
				iconData = (byte[])dataValue;
			} else {
				log.error("pae-IconData not returned as byte array, class is " + ((dataValue != null) ? dataValue.getClass() : "null"));
			}
		}

		Integer width = Util.processIntegerAttr(attrs, "pae-IconWidth");
		Integer height = Util.processIntegerAttr(attrs, "pae-IconHeight");
		String iconSource = Util.processStringAttr(attrs, "pae-IconSource");
		List<String> appDns = Util.processMultiStringAttr(attrs, null, "pae-IconDNOf", false);
		String lastUpdated = Util.processStringAttr(attrs, "whenChanged");

		// An icon needs image data, or else both width and height. An entry that has data but no
		// size is kept with its dimensions unset.
		if( null == iconData
			&& (( null == width
				  || null == height)) ) {
			log.warn("Icon with id {} is missing an explicitly set width & height and image data", iconId);
			return null;
		}

		Icon icon = new Icon(iconId, iconData);

		if (null != width) {
			icon.setWidth(width);
		}
		if (null != height) {
			icon.setHeight(height);
		}
		if (null != iconSource) {
			icon.setIconSource(iconSource);
		}
		if (null != lastUpdated) {
			icon.setLastUpdated(lastUpdated);
		}
		// Set even when null. Callers such as getIcons check for null or empty lists.
		icon.setApplicationDNs(appDns);
		return(icon);
	}
}
