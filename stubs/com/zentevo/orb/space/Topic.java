// Stand-in for the HMI runtime's topic names (com.zentevo.orb.space): a control name such as
// Status/T1 is the service topic Status and the control T1.
package com.zentevo.orb.space;

public class Topic
{
	public static String serviceTopicOfControl(String control)
	{
		return control.substring(0, Math.max(control.lastIndexOf('/'), 0));
	}

	public static String controlNameOfControl(String control)
	{
		return control.substring(control.lastIndexOf('/') + 1);
	}
}
