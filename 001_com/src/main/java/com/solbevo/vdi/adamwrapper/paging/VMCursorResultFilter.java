package com.solbevo.vdi.adamwrapper.paging;

import com.solbevo.vdi.adamwrapper.objects.VMwithSessionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters VMs with session info. Status text comes from the subclass, and the other fields are
 * read from the VM.
 */
public abstract class VMCursorResultFilter extends CursorResultFilter<VMwithSessionInfo> 
{
	// Possible list of fields to search for
	public enum SearchField {vmName, username, ipAddress, sessionStatus, PoolID, sviBaseImage, sviPendingImage, task, status};
	
	// Set the list from the calling class
	private List<SearchField> filterList;				// List of column types the user selected to search
	
	public VMCursorResultFilter(List<SearchField> filterList, String inputString)
	{
		this.filterList = filterList;
		this.inputString = inputString;
	}
	
	
	@Override
	public List<String> getPropertyStrings(VMwithSessionInfo vm)
	{
		List<String> properties = new ArrayList<String>();
		
		// When reached through doFilter, filterEmpty has already ruled out a null or empty
		// filterList.
		for(int i=0; i<filterList.size(); i++)
		{
			SearchField field = filterList.get(i);
			switch(field)
			{
			case vmName:
				properties.add(vm.getName());
				break;
			case username:
				properties.add(vm.getCurrentUser());
				break;
			case ipAddress:
				// ipAddress searches the VM's DNS value.
				properties.add(vm.getVmDNS());
				break;
			// sessionStatus and status add the same string. Selecting both adds it twice, which
			// does not change the match result.
			case sessionStatus:			
				properties.add(getStatusString(vm));
				break;
			case status:
				properties.add(getStatusString(vm));
				break;
			case PoolID:
				properties.add(vm.getPoolID());
				break;
			case sviBaseImage:
				properties.add(vm.getSviBaseImage());
				break;
			case sviPendingImage:
				properties.add(vm.getSviPendingImage());
				break;
			case task:
				// Task is matched as the text getTaskString returns.
				properties.add(vm.getTaskString());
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
	 * get/set
	 */
	public List<SearchField> getFilterList() {
		return filterList;
	}
	
	
	/*
	 * Note: The following field is only used if the User selected Status 
	 * in the filter. The usual Filter implementation 
	 * searches for matching strings on ADAM Fields, but in this case, 
	 * Status is not an ADAM field, it is calculated while being display 
	 * to the user, so we delegate the work here.
	 * 
	 * Further, this routine is also used if the user selects SessionStatus,
	 * as sessionStatus is same as Status.
	 */
	public abstract String getStatusString(VMwithSessionInfo vm);

}
