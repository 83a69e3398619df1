// Stand-in for the HMI runtime's settings (com.zentevo.framework), read from the system
// properties, e.g. -Ddatalogging.buffersize=5.
package com.zentevo.framework;

import java.util.MissingResourceException;

public class FCHMIConfig
{
	public static String getProperty(String key)
	{
		String value = System.getProperty(key);
		if (value == null)
			throw new MissingResourceException("No setting " + key, FCHMIConfig.class.getName(), key);
		return value;
	}

	public static String getProperty(String key, String defaultValue)
	{
		return System.getProperty(key, defaultValue);
	}
}
