/*
 * Filters offline sessions by checking the search text against the pool and user display names, in
 * whichever of those columns the caller selected.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.OfflineSession;

import java.util.ArrayList;
import java.util.List;

public class OfflineSessionCursorResultFilter extends CursorResultFilter<OfflineSession>
{
	// Possible list of fields to search for
	public enum SearchField {poolDisplayName, userDisplayName};
	
	private List<SearchField> filterList;		// List of column types the user selected to search
	
	public OfflineSessionCursorResultFilter(List<SearchField> filterList, String inputString)
	{
		this.filterList = filterList;
		this.inputString = inputString;
	}
	
	
	@Override
	public List<String> getPropertyStrings(OfflineSession session)
	{
		List<String> properties = new ArrayList<String>();
		
		for(int i=0; i<filterList.size(); i++)
		{
			SearchField field = filterList.get(i);
			switch(field)
			{
			case poolDisplayName:
				// The poolDisplayName column is matched against the session's desktop display
				// name.
				properties.add(session.getDesktopDisplayName());
				break;
			case userDisplayName:
				properties.add(session.getOfflineUserDisplayName());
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
	
	
	public List<SearchField> getFilterList() {
		return filterList;
	}
	
}
