package com.solbevo.vdi.adamwrapper.objects;

import com.solbevo.vdi.adamwrapper.ad.AdAdapter;
import com.solbevo.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.solbevo.vdi.common.winauth.WinAuthUtils;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

/**
 * The SecurityPrincipal class is used to store all data about Security Principals (Groups and Users).
 * 
 */
public class SecurityPrincipal implements Serializable {
	
	private static final long serialVersionUID = 1579597312095421936L;

	private static final String CMPrefix = "cm-";
	private static final String CustomPrefix = "custom-";
	
	private String cn;
	private String email;
	private String description;
	private String inFolder;
	private String objectSid;
    private String givenName;
    private String sn;
    private boolean disabled;
    private String password;
    private String displayName;
    private String domain;
    private boolean isGroup;
    private String loginName;
    private String distinguishedName;
    private String telephoneNumber;
    private Integer primaryGroupID;
    private String userPrincipalName;
    private boolean initialized;
    private boolean clientAuthUser;
    private String userLoginName;
    private String userDisplayName;
    private String objectGuid;
    private String formattedObjectGuid;
    
    private String nbDomain; // NetBios name of Domain.

    // Fields for Hybrid Logon only
    private boolean enableHybridLogon;
    private String hybridLogonType;
    private String logonPassword;

	public SecurityPrincipal() {
		super();
	}
	
	/**
	 * Returns true if the principle is a group object
	 * @return
	 */
	public boolean isGroup() {
		return isGroup;
	}
	
	/**
	 * Sets the boolean flag indicating if the entry is a group or user object.  Does not touch AD.
	 * 
	 * @param val
	 */
	public void setGroup(boolean val) {
		this.isGroup = val;
	}

	/**
	 * Get the common name.  This is often the login name, however it's not guaranteed to be.
	 * @return
	 */
	public String getCn() {
		return cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	/**
	 * Get the description of the object in the AD system
	 * @return
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns true if the principle is disabled in the AD system.
	 * @return
	 */
	public boolean isDisabled() {
		return disabled;
	}
	
	/**
	 * Get the DisplayName attribute of the object
	 * @return
	 */
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Get the domain this object is in.
	 * @return
	 */
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * get the email address of the object
	 * @return
	 */
	public String getEmail() {
		return email;
	}
	
	/**
	 * Get the email field of the object in a format suitable for user display in the UI.
	 * @return
	 */
	public String getEmailForDisplay() {
		return email == null ? "" : email;
	}
	
	/**
	 * Does nothing; the display value is derived from the email field.
	 * @param email
	 */
	public void setEmailForDisplay(String email) {
		// Intentionally a no-op.
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Get GivenName (first name)
	 * @return
	 */
	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	/**
	 * Get the inFolder attribute which is the folder the object is in
	 * @return
	 */
	public String getInFolder() {
		return inFolder;
	}

	/**
	 * Get the unique identifier of the object in AD, the SID
	 * @return
	 */
	public String getObjectSid() {
		return objectSid;
	}

	public void setObjectSid(String objectSid) {
		this.objectSid = objectSid;
	}
	
	public String getPassword() {
		return password;
	}

	/**
	 * get the Surname of the object
	 * @return
	 */
	public String getSn() {
		return sn;
	}
	
	/**
	 * Get the login name used to authenticate
	 * @return
	 */
	public String getLoginName() {
		return loginName;
	}
	
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * Get the dn of the object
	 * @return
	 */
	public String getDistinguishedName() {
		return distinguishedName;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}
	
	/**
	 * Get the SID of the object.  The objectSid is unique identifier for the account
	 * in the specified domain.
	 * @return
	 */
	public String getId() {
		return objectSid;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	public Integer getPrimaryGroupID() {
		return primaryGroupID;
	}
	
	public void setPrimaryGroupID(Integer primaryGroupID) {
		this.primaryGroupID = primaryGroupID;
	}
	
	public String getUserPrincipalName() {
		return userPrincipalName;
	}
	
	public String getObjectGuid() {
		return objectGuid;
	}
	
	public void setObjectGuid(String guid) {
		this.objectGuid = guid;
	}
	
	public String getNbDomain() {
		// Resolved lazily on first use and cached. A null result is not cached, so the lookup runs
		// again on the next call.
		if(nbDomain == null) {
			// The domain is resolved through the AD service client when that feature is on,
			// otherwise through WinAuthUtils.
			if(HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
				AdAdapter adAdapter = AdAdapter.getAdAdapterByNetbiosOrDnsName(domain);
				nbDomain = adAdapter.getDomainNetBiosName(domain);
			} else {
				nbDomain = WinAuthUtils.getDomainNetBiosName(domain);
			}
		}
		return nbDomain;
	}

	public void setNbDomain(String nbDomain) {
		this.nbDomain = nbDomain;
	}

	public SecurityPrincipal(String cn, String domain, String objectSid, String loginName, String email,
			String givenName, String sn,
			String displayName,
			String distinguishedName,
			boolean isGroup,
			boolean initialized) {
		this.cn = cn;
		this.objectSid = objectSid;
		this.loginName = loginName;
		this.email = email;
		this.givenName = givenName;
		this.sn = sn;
		this.displayName = displayName;
		this.domain = domain;
		this.isGroup = isGroup;
		this.initialized = initialized;
		this.distinguishedName = distinguishedName;
		// Derived once from the login name here; setLoginName does not recompute it.
		this.clientAuthUser = isClientAuthUser(loginName);
	}
	
	public SecurityPrincipal(String cn, String email, String description, String inFolder, String objectSid,
			String givenName, String sn, boolean disabled, String displayName, String domain, boolean isGroup, String loginName, String dn,
			String telephoneNumber, String userPrincipalName, String userDisplayName, String objectGuid, boolean initialized) {
		this.cn = cn;
		this.email = email;
		this.description = description;
		this.inFolder = inFolder;
		this.objectSid = objectSid;
		this.givenName = givenName;
		this.sn = sn;
		this.disabled = disabled;
		this.displayName = displayName;
		this.domain = domain;
		this.isGroup = isGroup;
		this.loginName = loginName;
		this.distinguishedName = dn;
		this.telephoneNumber = telephoneNumber;
		this.initialized = initialized;
		// Derived once from the login name here; setLoginName does not recompute it.
		this.clientAuthUser = isClientAuthUser(loginName);
		this.userPrincipalName = userPrincipalName;
		this.userDisplayName = userDisplayName; 
		this.objectGuid = objectGuid;
	}

	public SecurityPrincipal(String cn, String email, String description, String inFolder, String objectSid,
			String givenName, String sn, boolean disabled, String displayName, String domain, boolean isGroup, String loginName, String dn,
			String telephoneNumber, String userPrincipalName, String userDisplayName, String objectGuid, boolean initialized, String formattedObjectGuid) {
		// Same as the constructor above, plus the formatted GUID.
		this(cn,email,description, inFolder, objectSid, givenName, sn, disabled, displayName, domain, isGroup, loginName, dn, telephoneNumber,
				userPrincipalName, userDisplayName, objectGuid, initialized);
		this.formattedObjectGuid = formattedObjectGuid;
	}

	public SecurityPrincipal(String cn, String email, String description, String inFolder, String objectSid,
			String givenName, String sn, boolean disabled, String displayName, String domain, boolean isGroup, String loginName, String dn,
			String telephoneNumber, String userPrincipalName, String userDisplayName, String objectGuid, boolean initialized, String formattedObjectGuid, String nbDomain) {
		// Same as the constructor above, plus the NetBIOS domain name, which skips the lookup in
		// getNbDomain.
		this(cn,email,description, inFolder, objectSid, givenName, sn, disabled, displayName, domain, isGroup, loginName, dn, telephoneNumber,
				userPrincipalName, userDisplayName, objectGuid, initialized, formattedObjectGuid);
		this.nbDomain = nbDomain;
	}

	/**
	 * Only the SID is set. This is enough for equals and hashCode, so it can stand in as a lookup
	 * key.
	 */
	public SecurityPrincipal(String id) {
		objectSid = id;
	}

	@SuppressWarnings("boxing")
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		// Must stay consistent with equals: only objectSid takes part.
		result = PRIME * result + ((objectSid == null) ? 0 : objectSid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance is never equal to a plain SecurityPrincipal.
		if (getClass() != obj.getClass())
			return false;
		final SecurityPrincipal other = (SecurityPrincipal) obj;
		if (objectSid == null) {
			if (other.objectSid != null)
				return false;
		} else if (!objectSid.equals(other.objectSid))
			return false;
		return true;
	}
	
	public String toString() {
            String type;
	    // A principal without a cn is reported as a domain before the group flag is checked.
	    if (cn == null) type = "domain";
            else if (isGroup) type = "group";
            else type = "user";
            return new StringBuilder().append("SecurityPrincipal: ").append(type)
                    .append(": ").append(getLongDisplayName())
                    .append(", SID = ").append(objectSid).toString();
        }

	/**
	 * Orders groups before users, then by display name ignoring case, with a null display name
	 * treated as "".
	 */
	private static class SecurityPrincipalNameComparator implements Comparator<SecurityPrincipal> {

		/**
		 * Compare two SecurityPrincipal objects for sort.  Ensures that groups sort to top
		 * of the list.
		 */
		@Override
		public int compare(SecurityPrincipal o1, SecurityPrincipal o2) {
			if(o1.isGroup && ! o2.isGroup) {
				return -1;
			}
			if(o2.isGroup && ! o1.isGroup) {
				return 1;
			}
			String n1 = o1.displayName == null ? "" : o1.displayName;
			String n2 = o2.displayName == null ? "" : o2.displayName;
			
			return String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
		}
		
	}
	
	public static final Comparator<SecurityPrincipal> NAME_COMPARATOR =
		new SecurityPrincipalNameComparator();

	/**
	 * Groups give "cn/domain", a null cn gives just the domain, and users give "login@domain
	 * (cn)". For example "user1@EXAMPLE (User One)".
	 */
	public String getLongDisplayName() {
        StringBuffer sb = new StringBuffer();
        if (isGroup)
        	sb.append(cn).append('/').append(domain);
        else if (cn == null)
        	sb.append(domain);
        else
        	sb.append(loginName).append('@').append(domain).append(" (").append(cn).append(')');
    	return sb.toString();
	}
	
	public void setLongDisplayName(String val) {
		// Intentionally a no-op; the value is derived from other fields.
	}
	
	/**
	 * Prefix match ignores case, so "CM-admin" and "Custom-x" both count; a null name is never a
	 * client auth user.
	 */
	private boolean isClientAuthUser(String username) {
		boolean isClientAuthUser = false;
		if(username != null) {
			String lowercaseUsername = username.toLowerCase();
			if(lowercaseUsername.startsWith(CMPrefix) || lowercaseUsername.startsWith(CustomPrefix)) {
				isClientAuthUser = true;
			}
		}
		return isClientAuthUser;
	}
	
	public boolean isClientAuthUser() {
		return clientAuthUser;
	}

	public String getUserLoginName() {
		return userLoginName;
	}

	public void setUserLoginName(String userLoginName) {
		this.userLoginName = userLoginName;
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}
	
	public boolean isEnableHybridLogon() {
		return enableHybridLogon;
	}

	public void setEnableHybridLogon(boolean enableHybridLogon) {
		this.enableHybridLogon = enableHybridLogon;
	}

	public String getHybridLogonType() {
		return hybridLogonType;
	}

	public void setHybridLogonType(String hybridLogonType) {
		this.hybridLogonType = hybridLogonType;
	}

	public String getLogonPassword() {
		return logonPassword;
	}

	public void setLogonPassword(String logonPassword) {
		this.logonPassword = logonPassword;
	}

	public String getFormattedObjectGuid() {
		// Null, empty or whitespace-only values come back as null.
		if (StringUtils.isBlank(formattedObjectGuid)) {
			return null;
		}
		// Surrounding braces are removed and the result is uppercased, so "{ab-12}" becomes
		// "AB-12".
		if(formattedObjectGuid.startsWith("{") && formattedObjectGuid.endsWith("}")) {
			return formattedObjectGuid.substring(1, formattedObjectGuid.length()-1).toUpperCase();
		}else {
			return formattedObjectGuid.toUpperCase();
		}
	}
}
