package com.valrinex.cmdclient;

/**
 * Wrapper for field length exception
 */
public class FieldLengthException extends CmdClientException
{

	private static final long serialVersionUID = 7692178258028435150L;

	public FieldLengthException(String s)
	{
		super(s);
	}
}
