/*
 * Prints the details of the desktop pool named by the required desktop option, nested under a
 * heading line. It changes nothing and reports failures as messages rather than through its return
 * value.
 */
package com.solbevo.vdi.horizondbchk.command;

import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.horizondbchk.HorizonDbLog;
import com.solbevo.vdi.horizondbchk.Messages;
import com.solbevo.vdi.horizondbchk.desktop.MiniDesktopTracker;
import com.solbevo.vdi.horizondbchk.desktop.MiniPoolInformation;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class FindDesktop extends HorizonDbCmd
{
	@Override
	public String getCommand()
	{
		return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdFindDesktop);
	}

	@Override
	public String getDescription()
	{
		return I18NUtils.getString("com.solbevo.vdi.horizondbchk.MessageBundle", Messages.CmdFindDesktopDescription);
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
		log.printMessage(Messages.MsgCheckingDesktopPool, optValueDesktop);
		try (HorizonDbLog.Indent indentation = log.indent())
		{
			// An exception from the lookup or from printing becomes an ErrException line at the
			// same indent, so the command carries on.
			try {
				MiniDesktopTracker tracker = MiniDesktopTracker.getInstance();
				MiniPoolInformation poolInfo = tracker.getPoolByName(optValueDesktop);
				// A missing pool prints ErrFailedToFindPool instead of details.
				if (poolInfo != null)
					log.LogPoolInfo(poolInfo);
				else
					log.printMessage(Messages.ErrFailedToFindPool, optValueDesktop);
			} catch (Exception e) {
				log.printMessage(Messages.ErrException, e.getLocalizedMessage());
			}
		}
		// Returns 0 whether the pool was found, was missing or the lookup threw.
		return 0;		
	}
}
