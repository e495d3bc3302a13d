/*
 * Abstract base for the client's checked exceptions, so callers can catch every subclass as one
 * type.
 */
package com.valrinex.cmdclient;

/**
 * Class implementation of general checked exceptions.
**/
public abstract class CmdClientException extends Exception 
{
	private static final long serialVersionUID = -3782713423855750359L;
	
	protected CmdClientException(final String pMessage) 
	{
		// Passes a null cause, so both constructors end in the two-argument one.
		this(pMessage, null);
	}
	
	protected CmdClientException(final String pMessage, final Throwable pCause) 
	{
		super(pMessage, pCause);
	}
}
