/*
 * Keeps an in-memory snapshot of unauthenticated-access settings read from LDAP and answers
 * lookups by login name, UPN or SID against it. A single daemon thread runs refreshFromLdap once
 * when the singleton is built, and again whenever onReconfigure matches a category and target.
 * Each refresh builds a fresh AccessState, fills it with users from loadUsers (which, in linked
 * mode, first gathers hybrid logon info through loadHybridLogonInfo) and with server-level
 * attributes, and then swaps the volatile state reference. Readers always query whichever snapshot
 * was last published. After each swap the user set and default user are copied into the servlet
 * context, if one was registered.
 */
package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.broker.LinkedModeUtils;
import com.solbevo.vdi.ldapcontextpool.LdapContextManager;
import com.solbevo.vdi.ldapcontextpool.Util;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import jakarta.servlet.ServletContext;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.security.auth.Destroyable;

import lombok.SneakyThrows;

import net.calvero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.calvero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class UnauthenticatedAccessUtils implements Destroyable, IReconfigureNotification
{
	private static final Logger logger = Logger.getLogger(UnauthenticatedAccessUtils.class);

	/**
	 * Attributes fetched from every user-settings entry; the local and linked searches both use
	 * this list.
	 */
	private static final String[] userAttributes =
	{
		"member",
		"cn",
		"pae-AnonymousUserName",
		"pae-PodDN",
		"pae-HybridLogonConfig",
		"pae-HybridLogonPassword"
	};

	private static final LdapContextManager ldapContextManager = LdapContextManager.getInstance();
	/**
	 * One thread runs refreshes strictly one after another. As a daemon thread, it does not keep
	 * the JVM alive.
	 */
	private static final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor(runnable ->
	{
		Thread executor = new Thread(runnable, "UnauthAccessDataUpdater");
		executor.setDaemon(true);
		return executor;
	});

	/**
	 * Must stay below ldapContextManager and refreshExecutor: static fields initialise in textual
	 * order, and the constructor already submits to the executor.
	 */
	private static final UnauthenticatedAccessUtils instance = new UnauthenticatedAccessUtils();

	/**
	 * Replaced as a whole by each successful refresh; volatile so other threads see the newly
	 * published object.
	 */
	private volatile AccessState state;
	private volatile boolean destroyed;
	/**
	 * Held weakly so this long-lived singleton does not keep the servlet context reachable.
	 */
	private WeakReference servletContextRef;

	private UnauthenticatedAccessUtils()
	{
		destroyed = false;
		// Until the first refresh finishes, every query sees this empty state and returns false,
		// null or empty.
		state = new AccessState();
		// Asynchronous, so the constructor returns before any LDAP read happens.
		refreshExecutor.execute(() -> refreshFromLdap()); 
		// destroy removes this registration again.
		TomcatWorkItem.AddClient(this);
	}

	public static UnauthenticatedAccessUtils getInstance()
	{
		return instance;
	}

	public boolean isUnauthenticatedAccessEnabled()
	{
		if (this.state.enabled && !this.state.loginNameToUpn.isEmpty())
		{
			return true;
		}
		return false;
	}

	public final String getPodDn(String upn)
	{
		return state.getPodDn(upn);
	}

	/**
	 * @return the id of the pod the user's unauthenticated-access entry names, or null
	 */
	public final String getPodIdForUpn(String upn)
	{
		String podDn = getPodDn(upn);
		return podDn == null ? null : Util.nameFromDn(podDn);
	}

	public final boolean hasHybridLogonInfo(String upn)
	{
		return state.hasHybridLogonInfo(upn);
	}

	public final boolean isUnauthenticatedUser(String upn)
	{
		return state.isUnauthenticatedUser(upn);
	}

	public final String getHybridLogonPassword(String upn)
	{
		return state.getHybridLogonPassword(upn);
	}

	/**
	 * The set holds login names, not UPNs. The view stays bound to this snapshot's map even after
	 * a later refresh publishes a new state.
	 */
	public Set getUnauthenticatedAccessUsers()
	{
		return Collections.unmodifiableSet(this.state.loginNameToUpn.keySet());
	}

	public final boolean isUnauthenticatedUpn(String upn)
	{
		// Case-sensitive match against the stored UPNs, unlike isUnauthenticatedUser, which
		// ignores case.
		if (StringUtils.isNotBlank(upn) && this.state.loginNameToUpn.containsValue(upn))
		{
			return true;
		}
		return false;
	}

	public final String getUpnForLoginName(String loginName)
	{
		String upn = null;
		if (StringUtils.isNotBlank(loginName))
		{
			upn = (String)this.state.loginNameToUpn.get(loginName);
		}
		return upn;
	}

	public final boolean isUnauthenticatedSid(String sid)
	{
		if (StringUtils.isNotBlank(sid) && this.state.userSids.contains(sid))
		{
			return true;
		}
		return false;
	}

	public String getDefaultUser()
	{
		return this.state.defaultUser;
	}

	public int getUserIdleTimeOut()
	{
		return this.state.idleTimeout;
	}

	public boolean isClientPuzzleFeatureRequired()
	{
		return this.state.clientPuzzleRequired;
	}

	/**
	 * Like the user set, this view keeps showing the snapshot that was current when it was taken.
	 */
	public Map getClientPuzzleParams()
	{
		return Collections.unmodifiableMap(this.state.clientPuzzleParams);
	}

	/**
	 * Any failure leaves the previously published state untouched, because the swap is the last
	 * step before notification.
	 */
	private void refreshFromLdap()
	{
		logger.debug("Refreshing the unauthenticated access details from LDAP");
		LdapContext localContext = null;
		LdapContext globalContext = null;
		AccessState newState = null;
		try
		{
			localContext = ldapContextManager.getLdapContext();
			newState = new AccessState();
			// Non-linked mode reads users from the local context and loads no hybrid info from
			// elsewhere. Linked mode reads users from the global context and passes the local
			// context so hybrid info can come from it.
			if (!LinkedModeUtils.getInstance().isLMVEnabled())
			{
				logger.trace("Start - Update unauthenticated access users from Local LDAP");
				loadUsers(localContext, newState, null);
				logger.trace("End - Update unauthenticated access users from Local LDAP");
			}
			else
			{
				logger.trace("Start - Update unauthenticated access users from Global LDAP");
				globalContext = ldapContextManager.getGlobalLdapContext();
				loadUsers(globalContext, newState, localContext);
				logger.trace("End - Update unauthenticated access users from Global LDAP");
			}
			logger.trace("Start - Update the Server unauthenticated access details");
			AccessState accessState = newState;
			// Server-level attributes always come from the local context, in both modes.
			LdapContext context = localContext;
			Attributes serverAttrs = null;
			// If the server entry returns no attributes, enabled stays false and idleTimeout keeps
			// its default of 600.
			if ((serverAttrs = context.getAttributes(ServerConfiguration.getServerConfiguration().getServerRdn(), new String[]
			{
				"pae-AnonymousLogonEnabled",
				"pae-AnonymousLogonDefaultUserSID",
				"pae-UserIdleTimeout",
				"pae-ClientPuzzleFeatureRequired",
				"pae-ClientPuzzleParams"
			})) != null && serverAttrs.size() > 0)
			{
				accessState.enabled = BooleanUtils.isTrue(Util.processBooleanAttr(serverAttrs, null, "pae-AnonymousLogonEnabled", false));
				// Converts minutes to seconds: the default of 10 gives 600, and 15 gives 900. A
				// negative result falls back to 600.
				accessState.idleTimeout = Util.parseIntAttr(serverAttrs, "pae-UserIdleTimeout", 10) * 60;
				if (accessState.idleTimeout < 0)
					accessState.idleTimeout = 600;
				String defaultSid;
				// When the default SID is blank, the client puzzle settings below are skipped too,
				// so they keep their defaults (false, empty).
				if (StringUtils.isBlank(defaultSid = Util.parseStringAttr(serverAttrs, "pae-AnonymousLogonDefaultUserSID", null)))
				{
					logger.error("The default unauthenticated user is not set in the server");
				}
				else
				{
					String defaultUpn;
					// lookupUpn can block this refresh thread for about 15 seconds when the UPN
					// cannot be found.
					if (StringUtils.isNotEmpty(defaultUpn = lookupUpn(context, defaultSid)))
					{
						// The default user is the login name mapped to the default user's UPN, if any
						Iterator itor = accessState.loginNameToUpn.entrySet().iterator();
						// If several login names map to the default UPN, which one is chosen
						// follows HashMap iteration order.
						do
						{
							if (!itor.hasNext())
								break;
							Map.Entry entry = (Map.Entry)itor.next();
							if (defaultUpn.equalsIgnoreCase((String)entry.getValue()))
							{
								accessState.defaultUser = (String)entry.getKey();
								break;
							}
						} while (true);
					}
					accessState.clientPuzzleRequired = Util.parseBooleanAttr(serverAttrs, null, "pae-ClientPuzzleFeatureRequired", false);
					accessState.clientPuzzleParams.clear();
					accessState.clientPuzzleParams.putAll(Util.processNameValuePairsAttr(serverAttrs, null, "pae-ClientPuzzleParams", false));
				}
			}
			logger.trace("End - Update the Server unauthenticated access details");
			// newState is fully populated before this assignment, so readers never observe a
			// half-built snapshot.
			synchronized (state)
			{
				state = newState;
			}
			// Runs after the swap so the servlet context receives the new snapshot's values.
			notifyServletContext();
		}
		catch (Throwable t)
		{
			// Discards the partly built snapshot. The current state keeps serving lookups.
			if (newState != null)
				newState.clear();
			logger.error("Error reading/updating the unauthenticated access details from LDAP");
			logger.debug("Error reading/updating the unauthenticated access details from LDAP", t);
			return;
		}
		finally
		{
			Util.closeContext(localContext, true);
			Util.closeContext(globalContext, true);
		}
		// Reached only on success, because the catch block returns.
		if (logger.isDebugEnabled())
		{
			logger.debug((new StringBuilder()).append("Total number of unauthenticate access users : ").append(state.loginNameToUpn.size()).toString());
			logger.debug("The unauthenticated access details are successfully updated from LDAP");
		}
	}

	/**
	 * Checked NamingExceptions escape without being declared; in a refresh, refreshFromLdap's
	 * Throwable handler catches them.
	 */
	@SneakyThrows
	private static Map loadHybridLogonInfo(LdapContext context)
	{
		Map infoMap = new HashMap();
		boolean linked;
		// Returns an empty map when linked mode is off or no context is given, which is always the
		// case for non-linked refreshes.
		if (!(linked = LinkedModeUtils.getInstance().isLMVEnabled()) || context == null)
			return infoMap;

		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(userAttributes);
		NamingEnumeration results = context.search("OU=AnonymousLogon,OU=Properties", "(objectClass=pae-AnonymousLogonUserSettings)", sc);
		do
		{
			if (!results.hasMore())
				break;
			SearchResult result;
			Attributes attrs;
			String userDn;
			// An entry is skipped when it has no member, its SID cannot be taken from the DN, or
			// its UPN cannot be resolved.
			if (StringUtils.isEmpty(userDn = Util.processStringAttr(attrs = (result = (SearchResult)results.next()).getAttributes(), null, "member", false)))
			{
				logger.error("Invalid userDN found in unauthenticated access user entry {}", new Object[]
				{
					Util.processStringAttr(attrs, null, "cn", false)
				});
				continue;
			}
			String userSid;
			if (StringUtils.isEmpty(userSid = Util.nameFromDn(userDn)))
			{
				logger.error("Unable to get the userSID from DN {}", new Object[]
				{
					userDn
				});
				continue;
			}
			String upn;
			if (StringUtils.isEmpty(upn = lookupUpn(context, userSid)))
			{
				logger.error("Unable to get the upn from userSID {}", new Object[]
				{
					userSid
				});
				continue;
			}
			String hybridConfig = Util.processStringAttr(attrs, null, "pae-HybridLogonConfig", false);
			String hybridPassword = Util.processStringAttr(attrs, null, "pae-HybridLogonPassword", false);
			// Keyed by the UPN exactly as returned; a later entry with the same UPN overwrites the
			// earlier one.
			infoMap.put(upn, new HybridLogonInfo(upn, hybridConfig, hybridPassword));
		} while (true);
		return infoMap;
	}

	@SneakyThrows
	private void loadUsers(LdapContext context, AccessState as, LdapContext linkedContext)
	{
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(userAttributes);
		boolean isLinkedModeEnabled = LinkedModeUtils.getInstance().isLMVEnabled();
		Map infoMap = loadHybridLogonInfo(linkedContext);
		NamingEnumeration results = context.search("OU=AnonymousLogon,OU=Properties", "(objectClass=pae-AnonymousLogonUserSettings)", sc);
		Map upnToLoginNamesMap = new HashMap();
		Map loginNameToUpnsMap = new HashMap();
		Map loginNameToHybridInfo = new HashMap();
		Map loginNameToPodDnMaps = new HashMap();
		do
		{
			if (!results.hasMore())
				break;
			SearchResult result;
			Attributes attrs;
			String userDn;
			if (StringUtils.isEmpty(userDn = Util.processStringAttr(attrs = (result = (SearchResult)results.next()).getAttributes(), null, "member", false)))
			{
				logger.error((new StringBuilder()).append("Invalid userDN found in unauthenticated access user entry ").append(Util.processStringAttr(attrs, null, "cn", false)).toString());
				continue;
			}
			String userSid;
			if (StringUtils.isEmpty(userSid = Util.nameFromDn(userDn)))
			{
				logger.error((new StringBuilder()).append("Unable to get the userSID from DN ").append(userDn).toString());
				continue;
			}
			// The SID is recorded before the login name and UPN are checked, so
			// isUnauthenticatedSid is true even for entries skipped just after this.
			as.userSids.add(userSid);
			String loginName;
			if (StringUtils.isEmpty(loginName = Util.processStringAttr(attrs, null, "pae-AnonymousUserName", false)))
			{
				logger.error((new StringBuilder()).append("Unauth User login Name is not set for user ").append(userSid).toString());
				continue;
			}
			String upn;
			if (!StringUtils.isEmpty(upn = lookupUpn(context, userSid)))
			{
				HybridLogonInfo hybridInfo;
				// In linked mode, hybrid info from the local context wins. Otherwise it is built
				// from this entry, leaving out the password in linked mode.
				if (isLinkedModeEnabled && infoMap.containsKey(upn))
				{
					hybridInfo = (HybridLogonInfo)infoMap.get(upn);
				}
				else
				{
					String hybridConfig = Util.processStringAttr(attrs, null, "pae-HybridLogonConfig", false);
					String hybridPassword = isLinkedModeEnabled ? null : Util.processStringAttr(attrs, null, "pae-HybridLogonPassword", false);
					hybridInfo = new HybridLogonInfo(upn, hybridConfig, hybridPassword);
				}
				if (!isLinkedModeEnabled)
				{
					// Non-linked mode keeps the last entry for each login name and performs no
					// duplicate check.
					as.loginNameToUpn.put(loginName, upn);
					as.putHybridLogonInfo(upn, hybridInfo);
				}
				else
				{
					// Linked mode only collects pairings here; they are published after the
					// one-to-one check below. The hybrid and pod maps are keyed by UPN despite
					// their names.
					loginNameToUpnsMap.putIfAbsent(loginName, new HashSet());
					((Set)loginNameToUpnsMap.get(loginName)).add(upn);
					upnToLoginNamesMap.putIfAbsent(upn, new HashSet());
					((Set)upnToLoginNamesMap.get(upn)).add(loginName);
					loginNameToHybridInfo.put(upn, hybridInfo);
					String podDn;
					if (StringUtils.isNotEmpty(podDn = Util.processStringAttr(attrs, null, "pae-PodDN", false)))
						loginNameToPodDnMaps.put(upn, podDn);
				}
			}
		} while (true);
		if (!isLinkedModeEnabled)
			return;
		// In linked mode a login name and a UPN must map one-to-one; ambiguous entries are skipped
		Set duplicateUpns = new HashSet();
		// duplicateUpns ends up holding login names and invalidLoginNames holds UPNs, matching the
		// labels of the log lines below. For example, if login "kiosk" has UPNs a@x and b@x, then
		// "kiosk" goes into duplicateUpns and both UPNs go into invalidLoginNames.
		Set invalidLoginNames = new HashSet();
		Map.Entry entry;
		Iterator iterator;
		for (iterator = loginNameToUpnsMap.entrySet().iterator(); iterator.hasNext(); 
		) 
			if (((Set)(entry = (Map.Entry)iterator.next()).getValue()).size() > 1)
			{
				duplicateUpns.add(entry.getKey());
				invalidLoginNames.addAll((Collection)entry.getValue());
			}

		// For example, if UPN c@x has logins lab1 and lab2, then c@x goes into invalidLoginNames
		// and lab1 and lab2 go into duplicateUpns, so neither login is published.
		for (iterator = upnToLoginNamesMap.entrySet().iterator(); iterator.hasNext(); ) 
			if (((Set)(entry = (Map.Entry)iterator.next()).getValue()).size() > 1)
			{
				invalidLoginNames.add(entry.getKey());
				duplicateUpns.addAll((Collection)entry.getValue());
			}

		// Any login name that survives this filter has exactly one UPN, and that UPN has only this
		// login name.
		for (iterator = loginNameToUpnsMap.entrySet().iterator(); iterator.hasNext();)
			if (!duplicateUpns.contains((entry = (Map.Entry)iterator.next()).getKey())) 
			{
				String loginName = (String)entry.getKey();
				String upn = (String)((Set)entry.getValue()).iterator().next();
				as.loginNameToUpn.put(loginName, upn);
				as.putHybridLogonInfo(upn, (HybridLogonInfo)loginNameToHybridInfo.get(upn));
				// putPodDn ignores a null value, so a UPN without a pod DN stores nothing.
				as.putPodDn(upn, (String)loginNameToPodDnMaps.get(upn));
			}

		if (!invalidLoginNames.isEmpty()) 
			logger.error((new StringBuilder()).append("UPNs with invalid unauth config : ").append(invalidLoginNames).toString());
		if (!duplicateUpns.isEmpty())
			logger.error((new StringBuilder()).append("LoginNames with invalid unauth config : ").append(duplicateUpns).toString());
	}

	/**
	 * Does nothing until setServletContext has been called, or once the context has been
	 * garbage-collected.
	 */
	private void notifyServletContext()
	{
		ServletContext servletContext;
		if (servletContextRef != null && (servletContext = (ServletContext)servletContextRef.get()) != null)
		{
			servletContext.setAttribute("unauthenticatedUsers", getUnauthenticatedAccessUsers());
			servletContext.setAttribute("unauthenticatedDefaultUser", getDefaultUser());
			logger.debug("The unauthenticated users details are updated in servlet context");
		}
	}

	/**
	 * Reads the description attribute of the user's entry under CN=ForeignSecurityPrincipals,
	 * parses it as name-value pairs and returns the USERPRINCIPALNAME value. A NamingException
	 * from getAttributes propagates at once and gets no retry.
	 */
	@SneakyThrows
	public static String lookupUpn(LdapContext context, String userSid)
	{
		StringBuilder userFspDn = (new StringBuilder()).append("CN=").append(userSid).append(',').append("CN=ForeignSecurityPrincipals");
		// Up to three attempts, waiting five seconds after each miss
		int attemptsLeft = 3;
		do
		{
			Attributes attrs = null;
			Map values = Util.processNameValuePairAttr(attrs = context.getAttributes(userFspDn.toString(), new String[]
			{
				"description"
			}), userFspDn.toString(), "description", true);
			if (values != null && values.get("USERPRINCIPALNAME") != null)
				return (String)values.get("USERPRINCIPALNAME");
			logger.debug((new StringBuilder()).append("Unable to get UPN from FSP for user: ").append(userSid).append(" ,will retry after 5 seconds ").toString());
			try
			{
				// The interrupt is swallowed and the retries continue.
				Thread.sleep(5000L);
			}
			catch (InterruptedException e) { }
		} while (--attemptsLeft > 0);

		logger.error((new StringBuilder()).append("Unable to get the UPN for user ").append(userSid).toString());
		return null;
	}

	public void onReconfigure(String notificationId, PropertyBag parameters)
	{
		String mode = parameters.get("Category", "");
		String target = Util.normaliseDN(parameters.get("Target", ""));
		String serverRdn = ServerConfiguration.getServerConfiguration().getServerRdn();
		// && binds tighter than ||. "Anonymous Users" and "Global Anonymous Users" refresh for any
		// target. "Global Properties" refreshes only when the target contains AnonymousLogon.
		// "Properties" refreshes only when the target starts with this server's RDN or the common
		// global properties DN.
		if ("Anonymous Users".equalsIgnoreCase(mode) || "Global Anonymous Users".equalsIgnoreCase(mode) || "Global Properties".equalsIgnoreCase(mode) && StringUtils.containsIgnoreCase(target, "AnonymousLogon") || "Properties".equalsIgnoreCase(mode) && (StringUtils.startsWithIgnoreCase(target, serverRdn) || StringUtils.startsWithIgnoreCase(target, "cn=common,ou=global,ou=properties")))
			refreshExecutor.execute(() -> refreshFromLdap()); 
	}

	@Override
	@SneakyThrows
	protected void finalize()
	{
		// destroy ignores repeated calls, so an earlier explicit destroy is harmless here.
		destroy();
		super.finalize();
	}

	public void setServletContext(ServletContext context)
	{
		// Replaces any earlier context and pushes the current snapshot straight away.
		servletContextRef = new WeakReference(context);
		notifyServletContext();
	}

	@Override
	public void destroy()
	{
		if (destroyed)
			return;
		destroyed = true;
		TomcatWorkItem.RemoveClient(this);
		// Empties the current snapshot in place, so lookups return false, null or empty
		// afterwards.
		state.clear();
	}

	@Override
	public boolean isDestroyed()
	{
		return destroyed;
	}

	/**
	 * One complete set of unauthenticated-access settings. It is filled off-thread and then
	 * published as a whole; UPN keys are compared without case.
	 */
	private static final class AccessState
	{
		boolean enabled;
		String defaultUser;
		/**
		 * Seconds; equals the fallback used when the configured timeout is negative.
		 */
		int idleTimeout = 600;
		boolean clientPuzzleRequired;
		final Map clientPuzzleParams = new HashMap();
		/** login name to UPN */
		final Map loginNameToUpn = new HashMap();
		final Set userSids = new HashSet();
		/**
		 * Keys here and in podDns are lower-cased UPNs, which makes getters case-insensitive.
		 */
		private final Map hybridLogonInfo = new HashMap();
		private final Map podDns = new HashMap();

		void putHybridLogonInfo(String upn, HybridLogonInfo info)
		{
			if (upn != null && info != null)
				hybridLogonInfo.put(upn.toLowerCase(), info);
		}

		void putPodDn(String upn, String podDn)
		{
			if (upn != null && podDn != null)
				podDns.put(upn.toLowerCase(), podDn);
		}

		String getPodDn(String upn)
		{
			return upn == null ? null : (String) podDns.get(upn.toLowerCase());
		}

		boolean hasHybridLogonInfo(String upn)
		{
			HybridLogonInfo info = upn == null ? null : (HybridLogonInfo) hybridLogonInfo.get(upn.toLowerCase());
			return info != null && info.isConfigured();
		}

		String getHybridLogonPassword(String upn)
		{
			HybridLogonInfo info = upn == null ? null : (HybridLogonInfo) hybridLogonInfo.get(upn.toLowerCase());
			return info == null ? null : info.getPassword();
		}

		/**
		 * Linear, case-insensitive scan over every mapped UPN.
		 */
		boolean isUnauthenticatedUser(String upn)
		{
			if (upn == null)
				return false;
			for (Object v : loginNameToUpn.values())
				if (upn.equalsIgnoreCase((String) v))
					return true;
			return false;
		}

		/**
		 * Only the collections are emptied; enabled, defaultUser, idleTimeout and
		 * clientPuzzleRequired keep their values.
		 */
		void clear()
		{
			clientPuzzleParams.clear();
			loginNameToUpn.clear();
			userSids.clear();
			hybridLogonInfo.clear();
			podDns.clear();
		}
	}
}
