/*
 * Filters security principals by checking the search text against cn, display name, given name and
 * surname, email and domain, in the columns the caller selected.
 */
package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.SecurityPrincipal;

import java.util.ArrayList;
import java.util.List;

public class SecurityPrincipalCursorResultFilter extends CursorResultFilter<SecurityPrincipal>
{
	// Possible list of fields to search for
	public enum SearchField {cn, displayName, givenName, email, description, domain};
	
	private List<SearchField> filterList = null;
	
	public SecurityPrincipalCursorResultFilter(List<SearchField> filterList, String inputString)
	{
		this.filterList = filterList;
		this.inputString = inputString;
	}
	
	@Override
	public List<String> getPropertyStrings(SecurityPrincipal sp)
	{
		List<String> properties = new ArrayList<String>();
		
		for(int i=0; i<filterList.size(); i++)
		{
			SearchField field = filterList.get(i);
			// description has no case here, so selecting it adds no string for that column.
			switch(field)
			{
			case cn:
			{
				properties.add( sp.getCn() );
				break;
			}				
			case displayName:
			{
				properties.add( sp.getDisplayName() );
				break;
			}
			case givenName:
			{
				// givenName adds both the given name and the surname, so a search for either keeps
				// the principal.
				properties.add( sp.getGivenName() );
				properties.add( sp.getSn() );
				break;
			}
			case email:
			{
				properties.add( sp.getEmail() );
				break;
			}
			case domain:
			{
				properties.add( sp.getDomain() );
				break;
			}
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
}
