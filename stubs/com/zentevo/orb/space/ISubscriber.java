// Stand-in for the HMI runtime's subscription handle (com.zentevo.orb.space).
package com.zentevo.orb.space;

public interface ISubscriber
{
}
