/*
 * Disables a desktop pool named by the required desktop option. It finds the pool through the
 * shared MiniDesktopTracker and acts only on vCenter-provisioned pools.
 */
package com.solbevo.vdi.horizondbchk.command;

import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.horizondbchk.desktop.MiniDesktopTracker;
import com.solbevo.vdi.horizondbchk.desktop.MiniPoolInformation;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class DisableDesktop extends HorizonDbCmd
{
	@Override
	public String getCommand()
	{
		return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdDisableDesktop);
	}

	@Override
	public String getDescription()
	{
		return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdDisableDesktopDescription);
	}

	@Override
	public LinkedHashSet<String> getRequiredArguments()
	{
		return new LinkedHashSet<String>(Arrays.asList(new String[] { OPT_NAME_DESKTOP }));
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
		MiniPoolInformation poolInfo = tracker.getPoolByName(optValueDesktop);
		if (poolInfo != null)
		{
			// Any other pool type is rejected with -1 before anything is changed.
			if (!poolInfo.getPoolType().isVcProvisioned())
			{
				log.printMessage(Messages.ErrOnlyVcProvisionedPoolsSupported, optValueDesktop);
				return -1;
			}
			else {
				log.printMessage(Messages.MsgDisablingDesktopPool, optValueDesktop);
				// Output from the disable step prints nested under the heading, and the indent is
				// undone even if disabling throws.
				try (HorizonDbLog.Indent i = log.indent())
				{
					poolInfo.disableDesktopAndPool(true);
				}
			}
		}
		else
			log.printMessage(Messages.ErrFailedToFindPool, optValueDesktop);

		// Also reached when the pool is not found, so that case prints an error but still returns
		// 0.
		return 0;		
	}
}
