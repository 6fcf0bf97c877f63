/*
 * Reads and writes configuration entries through static calls on WSPropertiesNative, keeping a
 * configuration path and a shared flag per instance. Entry-only overloads pass the stored path.
 * The section-based getPropertyEx and the three-argument setProperty leave the path out. Typed
 * getters fetch the string with a null default and convert it.
 */
package net.calvero.workspace.windowsagent.properties;

public class WSProperties
{
	String configPath;
	boolean shared;
	
	public static final String NO_VAL = "---NOVAL---";

	public WSProperties(String basePath)
	{
		// The backslash separator makes a base of "C:\WS" become "C:\WS\Configuration".
		configPath = basePath + "\\Configuration";
		shared = true;
	}

	public WSProperties(String configPath, boolean serverShared)
	{
		this.configPath = configPath;
		shared = serverShared;
	}

	public boolean flushToDisk()
	{
		// Writes only the entries held for this instance's configuration path.
		return WSPropertiesNative.flushToDisk(this.configPath);
	}

	public String getProperty(String entry)
	{
		String val = WSPropertiesNative.getProperty(this.configPath, entry, null, this.shared);
		return val;
	}
	
	public String getPropertyEx(String section, String entry, String defaultVal)
	{
		String val = WSPropertiesNative.getPropertyEx(section, entry, defaultVal, this.shared);
		return val; 
	}

	public String getProperty(String entry, String defaultVal)
	{
		String val = WSPropertiesNative
				.getProperty(this.configPath, entry, defaultVal, this.shared);
			return val;
	}

	/**
	 * Text that is not a valid int, such as "12a", returns defaultVal just as a missing entry
	 * does.
	 */
	public int getProperty(String entryname, int defaultVal)
	{
		String val = this.getProperty(entryname, null);
		if (val == null)
			return defaultVal;
		try
		{
			return Integer.parseInt(val);
		} catch (NumberFormatException ex)
		{
			return defaultVal;
		}
	}

	/**
	 * For example, "On" gives true, "2" gives true, "0" gives false and "maybe" gives false.
	 * defaultValue is used only when the lookup returns null.
	 */
	public boolean getProperty(String entry, boolean defaultValue)
	{
		String val = this.getProperty(entry, null);
		if (val == null)
			return defaultValue;
		else if ("true".equalsIgnoreCase(val) || "yes".equalsIgnoreCase(val)
				|| "on".equalsIgnoreCase(val))
			return true;
		else
		{
			// any non-zero number counts as true
			try
			{
				int iVal = Integer.parseInt(val);
				if (iVal != 0)
					return true;
				else
					return false;
			} catch (NumberFormatException ex)
			{
				return false;
			}
		}
	}
	
	public boolean getPropertyEx(String section, String key, boolean defaultValue)
	{
		// Applies the same conversion as the entry-only boolean getter, with the value looked up
		// by section.
		String val = getPropertyEx(section, key, null);
		if(val == null) return defaultValue;
		else if("true".equalsIgnoreCase(val)||"yes".equalsIgnoreCase(val)||"on".equalsIgnoreCase(val))
			return true;
		else {
			try
			{
				int iVal = Integer.parseInt(val);
				if(iVal != 0)
					return true;
				else return false;
			} catch(NumberFormatException ex) {
				return false;
			}
		}
	}

	/**
	 * The shared flag is not passed on writes, only on reads.
	 */
	public boolean setProperty(String arg1, String arg2)
	{
		return WSPropertiesNative.setProperty(this.configPath, arg1, arg2);
	}
	
	public boolean setProperty(String section, String key, String value) 
	{
		return WSPropertiesNative.setProperty(section, key, value);
	}
}
