// Stand-in for the HMI runtime's exception (com.zentevo.framework).
package com.zentevo.framework;

public class TechnicalException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TechnicalException(Exception cause)
	{
		super(cause);
	}
}
