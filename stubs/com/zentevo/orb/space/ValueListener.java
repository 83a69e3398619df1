// Stand-in for the HMI runtime's listener of variable values (com.zentevo.orb.space).
package com.zentevo.orb.space;

import com.zentevo.data.IData;

public interface ValueListener
{
	public void initValueChange(IData value, String name);

	public void valueChange(IData value, String name);
}
