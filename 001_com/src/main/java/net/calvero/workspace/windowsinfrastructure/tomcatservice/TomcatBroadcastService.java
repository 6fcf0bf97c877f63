/*
 * Service whose pause and continue hooks do nothing; each work item it creates is a new
 * TomcatWorkItem, which dispatches Reconfigure and PartitionChange broadcasts.
 */
package net.calvero.workspace.windowsinfrastructure.tomcatservice;

import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.WorkItem;

public class TomcatBroadcastService implements IService
{
	/**
	 * TomcatWorkItem.startService passes this name with this class to
	 * MessageHandler.startServiceByRef.
	 */
	public static final String SERVICE_NAME = "TomcatBroadcastService";

	public void Pause()
	{
	}

	public void Continue()
	{
	}

	public WorkItem CreateWorkItem()
	{
		return new TomcatWorkItem();
	}

	public boolean Exit()
	{
		return false;
	}

	public boolean Init(String p_strName)
	{
		return true;
	}
}
