// Stand-in for the HMI runtime's base of value listeners (com.zentevo.orb.space).
package com.zentevo.orb.space;

public abstract class ValueListenerSupport implements ValueListener, AbstractListener
{
}
