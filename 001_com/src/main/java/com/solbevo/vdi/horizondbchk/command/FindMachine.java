/*
 * Locates a machine, given by the required desktop and machine options, first in vCenter and then
 * in LDAP. It resolves the owning pool through PoolHelper and checks connectivity for that pool.
 * It then hands the vCenter MOID it found to the LDAP lookup.
 */
package com.solbevo.vdi.horizondbchk.command;

import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.horizondbchk.desktop.MiniDesktopTracker;
import com.solbevo.vdi.horizondbchk.desktop.MiniPoolInformation;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class FindMachine extends HorizonDbCmd
{	
	@Override
	public String getCommand()
	{
		return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdFindMachine);
	}

	@Override
	public String getDescription()
	{
		return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdFindMachineDescription);
	}

	@Override
	public LinkedHashSet<String> getRequiredArguments()
	{
		return new LinkedHashSet<String>(Arrays.asList(new String[] { OPT_NAME_DESKTOP, OPT_NAME_MACHINE }));
	}

	@Override
	public LinkedHashSet<String> getOptionalArguments()
	{
		return new LinkedHashSet<String>();
	}

	@Override
	public int execute() throws Exception
	{
		MiniDesktopTracker tracker = MiniDesktopTracker.getInstance();
		MiniPoolInformation poolInfo = PoolHelper.findPoolInformation(optValueDesktop, optValueMachine, tracker.getMachineInfoByName(optValueMachine));
		// When no pool is resolved, this method does nothing further and returns 0.
		if (poolInfo != null)
		{
			PoolHelper poolHelper = new PoolHelper(this, poolInfo);

			boolean connected = poolHelper.checkConnectivity();
			// Without connectivity the search stops and returns -1.
			if (!connected)
			{
				log.printMessage(Messages.ErrConnectivity, poolInfo.getName());
				return -1;
			}

			MachineHelper helper = new MachineHelper(this, poolInfo);
			String vcVmMOID = helper.findInVC();
			// findInVC must run first, because the MOID it returns is the input to the LDAP
			// lookup.
			helper.findInLDAP(vcVmMOID);
		}
		
		return 0;		
	}
}
