/*
 * Filters entitlement sessions by checking the search text against login name, display name and
 * session count, in whichever of those columns the caller selected.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.EntitlementSession;

import java.util.ArrayList;
import java.util.List;

public class EntitlementSessionCursorResultFilter extends CursorResultFilter<EntitlementSession>
{
	// Possible list of fields to search for
	public enum SearchField {LoginName, DisplayName, SessionCount};
	
	private List<SearchField> filterList;			// List of column types the user selected to search
	
	public EntitlementSessionCursorResultFilter(List<SearchField> filterList, String inputString)
	{
		this.filterList = filterList;
		this.inputString = inputString;
	}
	
	
	@Override
	public List<String> getPropertyStrings(EntitlementSession es)
	{
		List<String> properties = new ArrayList<String>();
		
		for(int i=0; i<filterList.size(); i++)
		{
			SearchField field = filterList.get(i);
			switch(field)
			{
			case LoginName:
				properties.add(es.getLoginName());
				break;
			case DisplayName:
				properties.add(es.getDisplayName());
				break;
			case SessionCount:
				// The count becomes decimal text, so a Contains search for 3 keeps counts 3, 13
				// and 30.
				properties.add(String.valueOf(es.getSessionCount()));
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
	
}
