/*
 * Writes localized, indented console output for the tool and reads confirmations and passwords
 * from the console. One shared instance comes from getInstance, and its level decides which
 * level-tagged messages print; a lower number is more severe. Indentation is kept per thread and
 * starts at zero. Each Indent opened by indent() adds three spaces to every later line on that
 * thread until it is closed, so callers wrap nested output in try-with-resources. Message text is
 * looked up in the MessageBundle by the Messages constant's name, with the parameters filled in.
 */
package com.solbevo.vdi.horizondbchk;

import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.commonutils.I18NUtils;
import com.solbevo.vdi.console.WSConsole;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.horizondbchk.desktop.MiniPoolInformation;
import com.solbevo.vdi.horizondbchk.desktop.MiniVmInformation;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class HorizonDbLog
{
	public static final int			LEVEL_ERROR			= 1;
	public static final int			LEVEL_INFO			= 2;
	public static final int			LEVEL_VERBOSE		= 3;
	public static final int			DEFAULT_INDENT		= 3;

	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls get the
	 * same object.
	 */
	private static HorizonDbLog		instance			= null;
	private int						level				= LEVEL_INFO;
	/**
	 * Static but per thread, so each thread starts at zero spaces and an indent opened on one
	 * thread never shifts another thread's output.
	 */
	private static ThreadLocal		indent				= new ThreadLocal() {
															@Override
															protected synchronized Object initialValue() {
																return new Integer(0);
															}
														};

	public static synchronized HorizonDbLog getInstance() {
		if (instance == null) {
			instance = new HorizonDbLog();
		}
		return instance;
	}

	/**
	 * Opening adds DEFAULT_INDENT spaces and close removes them. Two nested Indents give six
	 * spaces, then three and then zero as they close.
	 */
	public class Indent implements AutoCloseable
	{
		public Indent()
		{
			incrementIndent();
		}

		@Override
		public void close()
		{
			decrementIndent();
		}
	}

	private synchronized void incrementIndent()
	{
		Integer value = (Integer) indent.get();
		value += DEFAULT_INDENT;
		indent.set(value);
	}

	/**
	 * Clamps at zero, so an extra close cannot make the indent negative.
	 */
	private synchronized void decrementIndent()
	{
		Integer value = (Integer) indent.get();
		value -= DEFAULT_INDENT;
		if (value < 0)
			value = 0;
		indent.set(value);
	}

	public Indent indent()
	{
		return new Indent();
	}

	public void printMessage(int level, Messages message, Object... messageParams)
	{
		// With the default LEVEL_INFO (2), LEVEL_ERROR (1) and LEVEL_INFO messages print, and
		// LEVEL_VERBOSE (3) messages are dropped.
		if (level <= getLevel())
			printMessage(message, messageParams);
	}

	public void printMessage(Messages message, Object... messageParams)
	{
		printIndentedMessage((Integer) indent.get(), "com.solbevo.vdi.horizondbchk.MessageBundle", message.name(), messageParams);
	}

	private void printIndentedMessage(int indent, String bundle, String messageKey, Object... messageParams)
	{
		if (indent > 0)
			System.out.println(StringUtils.repeat(" ", indent) + I18NUtils.getString(bundle, messageKey, messageParams));
		else
			System.out.println(I18NUtils.getString(bundle, messageKey, messageParams));
	}

	public void println(int level, String text)
	{
		if (level <= getLevel())
			println(text);
	}

	public void println(String text)
	{
		int indentLevel = (Integer) indent.get();
		if (indentLevel > 0)
			System.out.println(StringUtils.repeat(" ", indentLevel) + text);
		else
			System.out.println(text);
	}

	public boolean confirmAction(String bundle, Enum messageKey, Enum confirmKey, Object... messageParams)
	{
		String messageText = I18NUtils.getString(bundle, messageKey, messageParams);
		String confirmText = I18NUtils.getString(bundle, confirmKey);

		String answer = null;
		// Prompts again until a non-blank line is read. Only a reply equal to the bundle's confirm
		// text, ignoring case, returns true; any other non-blank reply returns false.
		do
		{
			System.out.print(messageText);
			answer = WSConsole.getInstance().readLine();
		} while (StringUtils.isBlank(answer));
		return answer.equalsIgnoreCase(confirmText);
	}

	public DestroyableString getCredential(String bundle, Enum promptKey, Object... promptParams)
	{
		System.out.print(I18NUtils.getString(bundle, promptKey, promptParams));
		// A failure while reading the password returns an empty DestroyableString instead of
		// throwing.
		try
		{
			return DestroyableString.from(WSConsole.getInstance().readPassword());
		} catch (Exception e)
		{
			return DestroyableString.empty(true);
		}
	}

	public void LogPoolInfo(MiniPoolInformation poolInfo)
	{
		printMessage(Messages.MsgDesktopPoolName, poolInfo.getName());
		printMessage(Messages.MsgDesktopPoolType, poolInfo.getPoolType().toString());
		printMessage(Messages.MsgVmFolder, poolInfo.getVmFolder());
		printMessage(Messages.MsgDesktopPoolDisabled, poolInfo.isDisabled());
		printMessage(Messages.MsgDesktopPoolProvisioningEnabled, poolInfo.isProvisioningEnabled());
		// The provisioning error line appears only when there is error text.
		if (StringUtils.isNotEmpty(poolInfo.getProvisioningError()))
			printMessage(Messages.MsgDesktopPoolProvisioningError, poolInfo.getProvisioningError());
	}

	public void LogVmInfo(MiniVmInformation vmInfo)
	{
		printMessage(Messages.MsgVmName, vmInfo.getName());
		printMessage(Messages.MsgCreatedDate, vmInfo.getVmCreated());
		printMessage(Messages.MsgMOID, vmInfo.getMoid());
		if (StringUtils.isNotEmpty(vmInfo.getSviCloneId()))
			printMessage(Messages.MsgCloneId, vmInfo.getSviCloneId());
		printMessage(Messages.MsgVmFolder, vmInfo.getVmPath());
		printMessage(Messages.MsgVmState, vmInfo.getVmState().toString());
		// Clone and composer error details are printed only for machines in the ERROR or
		// CLONINGERROR state.
		if (VM.VmState.ERROR.equals(vmInfo.getVmState()) || VM.VmState.CLONINGERROR.equals(vmInfo.getVmState()))
		{
			if (StringUtils.isNotEmpty(vmInfo.getVmCloneError()))
				printMessage(Messages.MsgVmCloneError, vmInfo.getVmCloneError());

			// The time is read as seconds and scaled to milliseconds for Date, so 60 becomes 60000
			// ms. A value of zero is skipped.
			if (vmInfo.getVmCloneErrorTime() != 0) {
				Date time = new Date(vmInfo.getVmCloneErrorTime() * 1000L);
		        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, Locale.getDefault());
		        printMessage(Messages.MsgVmCloneErrorTime, df.format(time).toString());
		    }
			if (StringUtils.isNotEmpty(vmInfo.getSviOperationLastError()))
				printMessage(Messages.MsgComposerError, vmInfo.getSviOperationLastError());
		}
		// Printed only when the flag is true, so a machine that is present gets no line for it.
		if (vmInfo.isMissing())
			printMessage(Messages.MsgVmMissingInVC, vmInfo.isMissing());
	}

	/**
	 * @return the level
	 */
	public int getLevel()
	{
		return level;
	}

	/**
	 * @param level
	 *            the level to set
	 */
	public void setLevel(int level)
	{
		this.level = level;
	}

}
