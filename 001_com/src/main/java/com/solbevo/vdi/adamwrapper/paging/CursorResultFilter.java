package com.solbevo.vdi.adamwrapper.paging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base for case-insensitive substring filtering of a list of T, matched against the strings each
 * subclass returns from getPropertyStrings.
 */
public abstract class CursorResultFilter<T> 
{
	private static final String SEPARATOR = "\n";
	
	// Possible ways of matching the search string
	public enum SearchType {StartsWith, Contains};
	
	public String inputString = null;  // The string to search for
	private SearchType searchType = SearchType.Contains;  // Default to contains

	/*
	 * Routine to filter input list and return the filtered list
	 */
	public List<T> doFilter(List<T> inputList)
	{
		// An empty search or empty filter returns the input list itself, not a copy. A null list
		// gives a new empty list only when both are set.
		if (inputString == null || inputString.length() == 0)
			return inputList;
		
		if (filterEmpty())
			return inputList;
		
		if (inputList == null)
			return new ArrayList<T>();
		
		// Create a copy so we do not change the original list
		List<T> significantTList = new ArrayList<T>(inputList);
		
		filterList(significantTList);
		
		return significantTList;
	}
	
	/*
	 * Routine indicate if filter is empty or not, which indicates
	 * filtering is needed or not
	 */
	public abstract boolean filterEmpty();
	
			
	public void filterList(List<T> inputList)
	{
		// The string we are going to search for will be lower case
		String stringToSearch = inputString.toLowerCase();
		
		// Special case: If SearchType is StartsWith, we add the SEPARATOR
		// to the front of the stringToSearch
		
		if (getSearchType() != null)
		{
			// Every property is preceded by SEPARATOR, so with StartsWith the match must begin a
			// property. In "\nalpha\nbeta", "be" matches but "et" does not. A null search type
			// keeps Contains behaviour.
			switch (getSearchType())
			{
			case StartsWith:
				stringToSearch = SEPARATOR + inputString.toLowerCase();
				break;
			default:
				stringToSearch = inputString.toLowerCase();	
			}
		}
		// Items are removed in place, so the list must support Iterator.remove. Null property
		// values are skipped, and an item with no values never matches a non-empty search.
		Iterator<T> it = inputList.iterator();
		T item;
		while( it.hasNext() )
		{
			item = it.next();		
			StringBuilder propertiesBuilder = new StringBuilder();
			
			List<String> propertyStrings = getPropertyStrings(item);
			if (propertyStrings != null)
			{
				for (String fieldAttribute : propertyStrings )
				{
					if (fieldAttribute != null)
					{
						propertiesBuilder.append(SEPARATOR);
						propertiesBuilder.append(fieldAttribute);
					}
					fieldAttribute = null;
				}	
			}
			
			String properties = propertiesBuilder.toString().toLowerCase(); 
			if ( !properties.contains( stringToSearch ) )
			{
				it.remove();
			}
			item = null;
		}
	}
	
	/*
	 * Sub-class must override this routine to provide details
	 */
	public abstract List<String> getPropertyStrings(T t);


	/*
	 * get/set
	 */
	public SearchType getSearchType() {
		return searchType;
	}

	public void setSearchType(SearchType searchType) {
		this.searchType = searchType;
	}
}
