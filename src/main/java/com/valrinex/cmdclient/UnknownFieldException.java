package com.valrinex.cmdclient;

/**
 * Wrapper for unknown field exception
 */
public class UnknownFieldException extends CmdClientException
{
	private static final long serialVersionUID = -991522659051526125L;

	public UnknownFieldException(String s)
	{
		super(s);
	}
}
