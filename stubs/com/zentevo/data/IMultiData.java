// Stand-in for the HMI runtime's data type (com.zentevo.data): a named set of data.
package com.zentevo.data;

import java.util.Map;

public interface IMultiData
{
	public Map getMap();

	public Object getData(String name);
}
