/*
 * Filters PM sessions by checking the search text against IP address, pool ID, current user, OS
 * and status, in the columns the caller selected. IP address, pool ID and user are read from the
 * session. OS and status text come from the subclass, so matching uses its wording.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.PMSession;

import java.util.ArrayList;
import java.util.List;

public abstract class PMSessionCursorResultFilter extends CursorResultFilter<PMSession>
{
	// Possible list of fields to search for
	public enum SearchField {IPAddress, PoolID, UserName, OS, Status};
	public enum Assignment {Assigned, NotAssigned, Both};
	
	private List<SearchField> filterList;           // List of column types the user selected to search
	
	public PMSessionCursorResultFilter(List<SearchField> filterList, String inputString)
	{
		this.filterList = filterList;
		this.inputString = inputString;
	}
	
	@Override
	public List<String> getPropertyStrings(PMSession pmsession)
	{
		List<String> properties = new ArrayList<String>();
		
		for(int i=0; i<filterList.size(); i++)
		{
			SearchField field = filterList.get(i);
			switch(field)
			{
			case IPAddress:
				properties.add(pmsession.getIPAddress());
				break;
			case PoolID:
				properties.add(pmsession.getPoolID());
				break;
			case UserName:
				properties.add(pmsession.getCurrentUser());
				break;
			// OS and Status are not read from the session directly; the subclass decides their
			// text.
			case OS:
				properties.add(getOSString(pmsession));
				break;
			case Status:
				properties.add(getStatusString(pmsession));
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
		// A null or empty column list makes doFilter return the input list untouched.
		return (filterList == null || filterList.size() == 0);
	}
	
	
	/*
	 * get/set
	 */
	public List<SearchField> getFilterList() {
		return filterList;
	}

	/**
	 * Must return the text shown for the session; returning null makes that column match nothing.
	 */
	public abstract String getStatusString(PMSession pmSession);
	public abstract String getOSString(PMSession pmSession);
}
