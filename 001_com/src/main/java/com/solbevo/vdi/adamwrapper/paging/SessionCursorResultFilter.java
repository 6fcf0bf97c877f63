package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters sessions. Status text comes from the subclass, and the other fields are read from the
 * session.
 */
public abstract class SessionCursorResultFilter extends CursorResultFilter<Session> 
{
	// Possible list of fields to search for
	public enum SearchField {username, desktopName, IPAddress, Status};
	
	private List<SearchField> filterList;				// List of column types the user selected to search
	
	public SessionCursorResultFilter(List<SearchField> filterList, String inputString)
	{
		this.filterList = filterList;
		this.inputString = inputString;
	}
	
	@Override
	public List<String> getPropertyStrings(Session session)
	{
		List<String> properties = new ArrayList<String>();
		
		// When reached through doFilter, filterEmpty has already ruled out a null or empty
		// filterList.
		for(int i=0; i< filterList.size(); i++)
		{
			SearchField field =  filterList.get(i);
			switch(field)
			{
			case username:
				properties.add(session.getUsername());
				break;
			case desktopName:
				// desktopName searches the session's desktop pool DN, and IPAddress searches its
				// VM DNS value.
				properties.add(session.getDesktopPoolDN());
				break;
			case IPAddress:
				properties.add(session.getVmDNS());
				break;
			case Status:
				// Status is computed by the subclass, so the search matches that text rather than
				// a stored field.
				properties.add(getStatusString(session));
				break;
			}
		}
		return properties;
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
	 * Note: The following field is only used if the User selected Status 
	 * as one of their searchable columns.  The usual Filter implementation 
	 * searches for matching strings on ADAM Fields, but in this case, 
	 * Status is not an ADAM field, it is calculated while being display 
	 * to the user, so we delegate the work here.
	 */
	public abstract String getStatusString(Session session);
	
}
