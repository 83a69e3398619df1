// Stand-in for the HMI runtime's data (com.zentevo.data): the IData that the host publishes and
// that the configuration's leaves hold.
package com.zentevo.data;

public class Value implements IData
{
	private final String value;

	private final int quality;

	public Value(String value, int quality)
	{
		this.value = value;
		this.quality = quality;
	}

	public String getString()
	{
		return value;
	}

	public double getDouble()
	{
		return Double.parseDouble(value);
	}

	public int getQuality()
	{
		return quality;
	}
}
