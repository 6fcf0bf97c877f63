/*
 * Re-enables a desktop pool named by the required desktop option. It acts only on
 * vCenter-provisioned pools found through the shared MiniDesktopTracker. It mirrors the disable
 * command but also turns provisioning on.
 */
package com.solbevo.vdi.horizondbchk.command;

import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.horizondbchk.desktop.MiniDesktopTracker;
import com.solbevo.vdi.horizondbchk.desktop.MiniPoolInformation;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class EnableDesktop extends HorizonDbCmd
{
	@Override
	public String getCommand()
	{
		return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdEnableDesktop);
	}

	@Override
	public String getDescription()
	{
		return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdEnableDesktopDescription);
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
			if (!poolInfo.getPoolType().isVcProvisioned())
			{
				// Any pool type that is not vCenter-provisioned returns -1, and nothing is
				// changed.
				log.printMessage(Messages.ErrOnlyVcProvisionedPoolsSupported, optValueDesktop);
				return -1;
			}
			else {
				log.printMessage(Messages.MsgEnablingDesktopPool, optValueDesktop);
				try (HorizonDbLog.Indent i = log.indent())
				{
					// Provisioning is switched on first, then the pool is enabled by passing false
					// to disableDesktopAndPool.
					poolInfo.enableProvisioning(true);
					poolInfo.disableDesktopAndPool(false);
				}
			}
		}
		else
			log.printMessage(Messages.ErrFailedToFindPool, optValueDesktop);

		// A pool that cannot be found prints an error yet still returns 0.
		return 0;		
	}
}
