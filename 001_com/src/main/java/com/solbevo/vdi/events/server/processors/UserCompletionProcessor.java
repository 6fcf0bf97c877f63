/*
 * Turns user identifiers on an event into readable names. For change events on an aliases, users
 * or single-user attribute, the new value is parsed, and each entry is decoded and resolved. Those
 * events then return without a user display name. Other events get a user display attribute from
 * their DN or SID when they have none. resolveUserDisplayName tries, in order, the directory
 * principal by DN, an updated principal by SID, a Windows domain lookup and finally the raw SID.
 * Each call opens and releases its own context.
 */
package com.solbevo.vdi.events.server.processors;

import com.solbevo.vdi.adamwrapper.adam.AdamUserManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUserInfo;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.domainauth.DomainAuthManager;
import com.solbevo.vdi.domainauth.winauthutils.GetUserInformationFromSid;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.ldapcontextpool.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class UserCompletionProcessor implements EventProcessor {

	@Override
	public void process(Event event) throws EventProcessorException {
		if (event == null) {
			return;
		}
		if (event.hasAttribute(EventAttribute.PROP_ATTR_NAME)) {
			String attrName = (String) event.get(EventAttribute.PROP_ATTR_NAME);
			switch (attrName) {
				case "aliases":
				case "base.aliases":
					String aliases = (String) event.get(EventAttribute.PROP_ATTR_VALUE_NEW);
					if (!StringUtils.isBlank(aliases)) {
						// The value is expected as a bracketed list, e.g. "[u1 = r1,u2 = r2]"
						// gives entries "u1 = r1" and "u2 = r2". Splitting on a bare comma keeps
						// any space that follows it.
						aliases = aliases.substring(1, aliases.length()-1);//Strip off [ ] at the beginning and end
						List<String> aliasesList = Arrays.asList(aliases.split(","));
						List<String> convertedAliases = new ArrayList<String>();
					
						for (String alias : aliasesList) { 						
							// The limit of 2 makes only the first " = " separate the user from the
							// roles. An entry without it is kept unchanged.
							String[] userAndRoles = alias.split(" = ", 2);
							if (userAndRoles.length < 2) {
								convertedAliases.add(alias);
								continue;
							}
							// The user part is decoded and then resolved as a SID with no DN.
							String userDisplayName = resolveUserDisplayName(null, decodeBase64Suffix(userAndRoles[0]));
							convertedAliases.add(userDisplayName + " = " + userAndRoles[1]);
						}
						// List.toString writes the result back in the same bracketed, ", "
						// separated form.
						event.put(EventAttribute.PROP_ATTR_VALUE_NEW, convertedAliases.toString());
						// Returning here skips the user display step below.
						return;
					}
					break;
				
				case "userIds":
				case "base.users":
					String users = (String) event.get(EventAttribute.PROP_ATTR_VALUE_NEW);
					if (!StringUtils.isBlank(users)) {
						users = users.substring(1, users.length()-1);//Strip off [ ] at the beginning and end
						List<String> usersList = Arrays.asList(users.split(","));
						List<String> convertedUsers = new ArrayList<String>();
					
						for (String user : usersList) { 						
							// Blank entries, such as those from "[]", are dropped rather than
							// resolved.
							if (!StringUtils.isBlank(user)){
								convertedUsers.add(resolveUserDisplayName(null, decodeBase64Suffix(user)));
							}
						}
						event.put(EventAttribute.PROP_ATTR_VALUE_NEW, convertedUsers.toString());
						return;
					}
					break;
				
				case "base.user":
					String singleUser = (String) event.get(EventAttribute.PROP_ATTR_VALUE_NEW);
					String userDn = null;
					// A null value falls through to the user display step below.
					if (singleUser != null) {
						String userDisplayName = resolveUserDisplayName(userDn, decodeBase64Suffix(singleUser));
						event.put(EventAttribute.PROP_ATTR_VALUE_NEW, userDisplayName);
						return;
					}
					break;
			}
		}
		
		// A display name already on the event is never replaced.
		if (event.hasAttribute(EventAttribute.PROP_USER_DISPLAY)) {
			return;
		}
		
		String userDn = (String) event.get(EventAttribute.PROP_USER_DN);
		String userSid = (String) event.get(EventAttribute.PROP_USER_SID);
		if (StringUtils.isBlank(userDn) && StringUtils.isBlank(userSid)) {
			return;
		}
		
		String userDisplayName = resolveUserDisplayName(userDn, userSid);
		if (userDisplayName != null) {
			event.put(EventAttribute.PROP_USER_DISPLAY, userDisplayName);
		}
	}

	private String resolveUserDisplayName(String userDn, String userSid) throws EventProcessorException {
		String userDisplayName = null;
		VDIContext vdi = null;
		try {
			vdi = VDIContextFactory.defaultVDIContext();
			
			AdamUserManager aum = AdamUserManager.getInstance();
			
			// Step one: look up the principal by DN.
			if (userDn != null) {
				SecurityPrincipal sp = aum.getByDN(vdi, userDn);
				
				if (sp != null) {
					// A display name equal to the id counts as unresolved. In that case the
					// principal's SID is used if none was given.
					if (!sp.getId().equals(sp.getDisplayName())) {
						userDisplayName = sp.getDisplayName();
					} else if (userSid == null) {
						userSid = sp.getObjectSid();
					}
				}
			}
			
			if (userDisplayName == null && userSid != null) {
				// Step two: look up a refreshed principal by SID.
				SecurityPrincipal sp = aum.getUpdatedSecurityPrincipal(userSid, vdi);
				if (sp != null) {
					userDisplayName = sp.getDisplayName();
				}
			}
			
			if (userDisplayName == null) {
				WinAuthUserInfo userInfo = null;
				// Without a SID, it is taken from the first RDN of the normalised DN, e.g.
				// "cn=abc,cn=users" gives "abc".
				if (userDn != null && userSid == null) {
					userDn = Util.normaliseDN(userDn);
					userSid = userDn.substring("cn=".length(), userDn.indexOf(",cn="));
				}
				if (userSid != null) {
					try {
						GetUserInformationFromSid gist = new GetUserInformationFromSid(vdi, userSid, true);
						// A Windows lookup failure is swallowed, so the SID fallback below still
						// applies.
						DomainAuthManager.retryWinAuthOperation(vdi, gist);
						userInfo = gist.getUserInfo();
					} catch (WinAuthException wae) {
						// cant get user info
					}

				}

				if (userInfo != null && userInfo.getDomainName() != null
						&& userInfo.getUserName() != null) {
					userDisplayName = userInfo.getDomainName() + "\\" + userInfo.getUserName();
				}
				
				// Last resort is the raw SID. The result stays null only when the DN lookup failed
				// and no SID is known.
				if (userDisplayName == null && userSid != null) {
					userDisplayName = userSid;
				}
				
			}
			
		} catch (ADAMServerException e) {
			throw new EventProcessorException(e);
		} finally {
			VDIContext.release(vdi);
		}
		return userDisplayName;
	}
	
	private String decodeBase64Suffix(String encoded) throws EventProcessorException {
		// Only the text after the first "/" is decoded, e.g. "p/xyz" decodes "xyz". A value
		// without "/" is returned as is, and bad Base64 becomes an EventProcessorException.
		final int pos = encoded.indexOf("/");
		if (pos > -1) {
			try {
				encoded = Base64.decode(encoded.substring(pos+1));
			} catch (IllegalArgumentException e) {
				throw new EventProcessorException(e);
			}
		}
		return encoded;
	}
}
