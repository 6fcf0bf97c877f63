/*
 * Narrows a list of desktops to those whose chosen columns contain the search text, by supplying
 * the strings the base filter matches against for each desktop. Id and name come straight from the
 * desktop. Users and the virtual center name are read from the directory through a default context
 * opened for each lookup. Delivery model, source and persistence are read from the desktop's pool
 * and turned into display text by a subclass, and those pool lookups are remembered per desktop ID
 * for the life of the filter.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.adam.AdamDesktopManager;
import com.solbevo.vdi.adamwrapper.adam.AdamPoolManager;
import com.solbevo.vdi.adamwrapper.adam.AdamUserManager;
import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMObjectNotFoundException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.ldap.VDIContextFactory;
import com.solbevo.vdi.adamwrapper.objects.Desktop;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DesktopCursorResultFilter extends CursorResultFilter<Desktop>
{
	private static Logger logger = Logger.getLogger(DesktopCursorResultFilter.class);
	
	// Possible list of fields to search for
	public enum SearchField {id, name, VC, user, DeliveryModel, DesktopSource, Persistence};
	
	/**
	 * Columns chosen for matching, in the order their strings are gathered; null or empty makes
	 * filterEmpty true, so doFilter returns the input unchanged.
	 */
	private List<SearchField> filterList;           // List of column types the user selected to search
	/**
	 * Cache from desktop ID to pool, shared by the delivery model, source and persistence columns;
	 * a lookup that threw is stored as null and returned as null later, while a missing context
	 * stores nothing.
	 */
	private Map<String, DesktopPool> desktopIds2Pools;  // Desktop ID to DesktopPool mappings
	
	/**
	 * inputString is the inherited public search text; each filter instance starts with an empty
	 * cache.
	 */
	public DesktopCursorResultFilter(List<SearchField> filterList, String inputString)
	{
		this.filterList = filterList;
		this.inputString = inputString;

		// create desktopIds2Pools map
		desktopIds2Pools = new HashMap<String, DesktopPool>();
	}
	
	/**
	 * A user column may add several names or none, and a null from any lookup is skipped by the
	 * base matcher, so an unreachable directory just leaves that column unmatched.
	 */
	@Override
	public List<String> getPropertyStrings(Desktop desktop)
	{
		List<String> properties = new ArrayList<String>();
		
		for(int i=0; i<filterList.size(); i++)
		{
			SearchField field = filterList.get(i);
			switch(field)
			{
			case id:
				properties.add(desktop.getId());
				break;
			case name:
				properties.add(desktop.getDisplayName());
				break;
			case VC:
				properties.add(getVirtualCenterFilterString(desktop.getId()));
				break;
			case user:
				properties.addAll(getUsers(desktop));
				break;
			case DeliveryModel:
				properties.add(getDesktopModelFilterString(desktop));
				break;
			case DesktopSource:
				properties.add(getDesktopSourceFilterString(desktop));
				break;
			case Persistence:
				properties.add(getDesktopPersistenceFilterString(desktop));
				break;
			}
		}
		return properties;
	}
	
	/**
	 * Looks the desktop's principals up by their DNs and collects their display names; returns an
	 * empty list when no context opens or the lookup throws, and skips null principals or names.
	 */
	private List<String> getUsers(Desktop desktop)
	{
		// Set return list
		List<String> users = new ArrayList<String>();
		
		// Get the default VDIContext
		VDIContext ctx = null;
		try
		{	
			try
			{
				ctx = VDIContextFactory.defaultVDIContext();
			}
			catch (ADAMConnectionFailedException e)
			{
				logger.debug("Get default VDIContext failed: " + e);
			}
			if (ctx == null)
				return users;
			
			// Get the SP
			List<String> sids = desktop.getUserSidDNs();
			List<SecurityPrincipal> sps = null;			
			try
			{
				sps = AdamUserManager.getInstance().getByDnList(ctx, sids);
			}
			catch (ADAMServerException se)
			{
				logger.trace("Failed to get list of SP objects");
			}
		
			if (sps != null)
			{
				// Loop through the SP if we're able to find at least one
				for (SecurityPrincipal sp : sps)
				{
					String username = null;
					if (sp != null)
					{
						username = sp.getDisplayName();
					}
					
					// Append the username to the DesktopUser
					if (username != null)
					{
						users.add(username);
					}
				}
			}
		}
		finally
		{
			// Runs on every exit, including the early return with a null ctx, so each context
			// obtained here is handed back.
			VDIContext.release(ctx);
			ctx = null;
		}
		
		return users;	
	}
	
	
	private String getDesktopModelFilterString(Desktop desktop)
	{
		// Get the pool, to use
		DesktopPool pool = getDesktopPool(desktop.getId());
		if (pool == null)
			return null;
		
		return getModelString(pool.getDeliveryModel());
	}
	
	private String getDesktopSourceFilterString(Desktop desktop)
	{
		// Get the pool, to use
		DesktopPool pool = getDesktopPool(desktop.getId());
		if (pool == null)
			return null;
		
		return getSourceString(pool.getDesktopSource());
	}
	
	private String getDesktopPersistenceFilterString(Desktop desktop)
	{
		// Get the pool, to use
		DesktopPool pool = getDesktopPool(desktop.getId());
		if (pool == null)
			return null;
		
		return getPersistenceString(pool.getPersistence());
	}
	
	
	/**
	 * Synchronized because the cache is a plain HashMap; a hit returns without opening a context.
	 */
	private synchronized DesktopPool getDesktopPool(String desktopId)
	{
		if(desktopIds2Pools.containsKey(desktopId))
			return desktopIds2Pools.get(desktopId);
		
		// Get the default VDIContext
		VDIContext ctx = null;
		try
		{
			try
			{
				ctx = VDIContextFactory.defaultVDIContext();
			}
			catch (ADAMConnectionFailedException e)
			{
				logger.debug("Get default VDIContext failed: " + e);
			}
			if (ctx == null)
				return null;
			
			DesktopPool pool = null;
			
			try
			{
				pool = getDesktopPoolByDesktop(ctx, desktopId);
			}
			catch (ADAMServerException e)
			{
				logger.debug("Get pool by desktop failed: " + e);
			}
			// Stores the result even when it is null after a failed lookup, so this filter does
			// not query that desktop again.
			desktopIds2Pools.put(desktopId, pool);
			return pool;
		}
		finally
		{
			VDIContext.release(ctx);
			ctx = null;
		}
	}
	
	/**
	 * Resolves desktop to pool to VC entry and returns its server name, or null at the first step
	 * that fails; it does not use the pool cache, so the pool is looked up on every call.
	 */
	private String getVirtualCenterFilterString(String id)
	{
		// Get the default VDIContext
		VDIContext ctx = null;
		try
		{
			try
			{
				ctx = VDIContextFactory.defaultVDIContext();
			}
			catch (ADAMConnectionFailedException e)
			{
				logger.debug("Get default VDIContext Failed: " + e);
			}
			if (ctx == null)
				return null;
			
			DesktopPool pool = null;
			
			try
			{
				pool = getDesktopPoolByDesktop(ctx,id);
			}
			catch (ADAMServerException e)
			{
				logger.debug("Get default VDIContext Failed: " + e);
			}
			
			if (pool == null)
				return null;
			
			VC vc = null;
			try
			{
				String dn = pool.getVcDN();
				if (dn != null)
					vc = AdamVCManager.getInstance().getByDN(ctx, dn);
			}
			catch (ADAMServerException e)
			{
				logger.debug("Get VC from ADAM failed: " + e);
			}
			
			if (vc == null)
				return null;
			
			return vc.getServerName();
		}
		finally
		{
			VDIContext.release(ctx);
			ctx = null;
		}		
	}
	
	
	
	/*
	 * Indicate if filter is empty or not
	 */
	@Override
	public boolean filterEmpty()
	{
		return (filterList == null || filterList.size() == 0);
	}
	
	
	/*
	 * get/set
	 */
	public List<SearchField> getFilterList() {
		return filterList;
	}
	
	/**
	 * Reads the desktop by ID to find its pool DN; a missing desktop or pool DN is reported with
	 * ADAMObjectNotFoundException rather than a null return.
	 */
	private DesktopPool getDesktopPoolByDesktop(VDIContext ctx, String desktopId) throws ADAMServerException
	{
		// Get the Desktop
		Desktop desktop = AdamDesktopManager.getInstance().getById(ctx, desktopId);
		if (desktop == null)
			throw new ADAMObjectNotFoundException(Desktop.class, desktopId);
		
		// Get the DesktopPool DN
		if (desktop.getPoolDN() == null)
			throw new ADAMObjectNotFoundException(DesktopPool.class, desktopId);

		return  AdamPoolManager.getInstance().getByDN(ctx, desktop.getPoolDN());
	}
	
	/**
	 * Subclasses turn the pool's enum values into display text, so a search matches what the user
	 * sees.
	 */
	public abstract String getModelString(DesktopPool.DeliveryModel model);
	public abstract String getSourceString(DesktopPool.DesktopSource source);
	public abstract String getPersistenceString(DesktopPool.Persistence persistence);
}
