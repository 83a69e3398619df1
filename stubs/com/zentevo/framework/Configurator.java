// Stand-in for the HMI runtime's configuration node (com.zentevo.framework). It is built from
// properties whose dotted keys give the nesting, e.g. ACTIONS.T1.TABLE_VARIABLE_LIST.1=V1; the
// leaves are IData holding the values.
package com.zentevo.framework;

import com.zentevo.data.IData;
import com.zentevo.data.IMultiData;
import com.zentevo.data.Value;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class Configurator implements IMultiData
{
	private final Map children = new TreeMap();

	public Configurator()
	{
	}

	public Configurator(Properties properties)
	{
		for (Iterator keys = properties.stringPropertyNames().iterator(); keys.hasNext();)
		{
			String key = (String) keys.next();
			String[] path = key.split("\\.");
			Configurator node = this;
			for (int i = 0; i < path.length - 1; i++)
			{
				if (!(node.children.get(path[i]) instanceof Configurator))
					node.children.put(path[i], new Configurator());
				node = (Configurator) node.children.get(path[i]);
			}
			node.children.put(path[path.length - 1], new Value(properties.getProperty(key), 1));
		}
	}

	public Map getMap()
	{
		return children;
	}

	public Object getData(String name)
	{
		return children.get(name);
	}

	/** The attribute's value, or null when the attribute is absent. */
	public String getString(String name)
	{
		Object child = children.get(name);
		return child instanceof IData ? ((IData) child).getString() : null;
	}
}
