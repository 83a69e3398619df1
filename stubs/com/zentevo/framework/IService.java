// Stand-in for the HMI runtime's service interface (com.zentevo.framework).
package com.zentevo.framework;

public interface IService
{
	public void setStringValue(String control, String value);
}
