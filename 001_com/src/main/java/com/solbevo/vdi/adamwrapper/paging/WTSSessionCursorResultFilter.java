/*
 * Filters WTS sessions by checking the search text against IP address, pool ID, OS, status and
 * session count, in the columns the caller selected. IP address and pool ID are read from the
 * session. OS, status and session count text come from the subclass, so matching uses its wording.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.WTSSession;

import java.util.ArrayList;
import java.util.List;

public abstract class WTSSessionCursorResultFilter extends CursorResultFilter<WTSSession>
{
	// Possible list of fields to search for
	public enum SearchField {IPAddress, PoolID, OS, Status, SessionCount};
	public enum Assignment {Assigned, NotAssigned, Both};
	
	private List<SearchField> filterList;           // List of column types the user selected to search
	
	public WTSSessionCursorResultFilter(List<SearchField> filterList, String inputString)
	{
		this.filterList = filterList;
		this.inputString = inputString;
	}
	
	@Override
	public List<String> getPropertyStrings(WTSSession wtssession)
	{
		List<String> properties = new ArrayList<String>();
		
		for(int i=0; i<filterList.size(); i++)
		{
			SearchField field = filterList.get(i);
			switch(field)
			{
			case IPAddress:
				properties.add(wtssession.getIPAddress());
				break;
			case PoolID:
				properties.add(wtssession.getPoolID());
				break;
			case OS:
				properties.add(getOSString(wtssession));
				break;
			case Status:
				properties.add(getStatusString(wtssession));
				break;
			case SessionCount:
				// This is the last case, so the switch ends here.
				properties.add(getSessionCountString(wtssession));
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
	 * Subclasses supply the displayed text; a null return makes that column match nothing.
	 */
	public abstract String getStatusString(WTSSession wtsSession);
	public abstract String getOSString(WTSSession wtsSession);
	public abstract String getSessionCountString(WTSSession wtsSession);
}
