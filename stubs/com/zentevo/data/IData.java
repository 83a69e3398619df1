// Stand-in for the HMI runtime's data type (com.zentevo.data): one value of a variable.
package com.zentevo.data;

public interface IData
{
	public String getString();

	public double getDouble();

	/** 1 for a good value, 0 for a bad one. */
	public int getQuality();
}
