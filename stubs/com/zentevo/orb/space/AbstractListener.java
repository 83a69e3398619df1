// Stand-in for the HMI runtime's listener marker (com.zentevo.orb.space).
package com.zentevo.orb.space;

public interface AbstractListener
{
}
