// Stand-in for the HMI runtime's service base (com.zentevo.template): it holds the configuration
// that the host gives, and shows on standard output the statistics and the error that the runtime
// would publish.
package com.zentevo.template;

import com.zentevo.framework.Configurator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractService implements Runnable
{
	private Configurator configuration = new Configurator();

	private final Map statistics = new ConcurrentHashMap();

	private volatile int error;

	public void setConfiguration(Configurator configuration)
	{
		this.configuration = configuration;
	}

	/** The nested part of the configuration, or null. */
	public Object getData(String name)
	{
		return configuration.getData(name);
	}

	/** The attribute's value, or null. */
	public Object getObject(String name)
	{
		return configuration.getString(name);
	}

	public void addStatistic(int index, String name, String value)
	{
		statistics.put(Integer.valueOf(index), value);
		System.out.println("statistic " + index + " " + name + " = " + value);
	}

	public void setError(int error)
	{
		this.error = error;
		System.out.println("service error = " + error);
	}

	public String getStatistic(int index)
	{
		return (String) statistics.get(Integer.valueOf(index));
	}

	public int getError()
	{
		return error;
	}

	public void stop()
	{
	}
}
