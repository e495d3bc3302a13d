package com.valrinex.cmdclient;

/**
 * Wrapper for field type exception
 */
public class FieldTypeException extends CmdClientException
{
	private static final long serialVersionUID = 4148438073004325580L;

	public FieldTypeException(String s)
	{
		super(s);
	}
}
