/*
 * Connection failure with an optional cause. The ERROR_ constants are message texts that callers
 * pass as s.
 */
package com.valrinex.cmdclient;

/**
 * Wrapper for connection exceptions
 */
public class ConnectionException extends CmdClientException
{
	public static final String ERROR_DISCONNECTED = "Client disconnected";
	public static final String ERROR_OTHER = "Could not connect to Aspera cmd server";
	public static final String ERROR_USER_DISCONNECTED = "Client disconnected (requested by user)";
	public static final String ERROR_NOT_CONNECTED = "Not connected to Aspera cmd server";
	public static final String ERROR_ALREADY_CONNECTED = "Already connected";

	private static final long serialVersionUID = 6675324710566612341L;

	/**
	 * Leaves the cause null.
	 */
	public ConnectionException(String s)
	{
		this(s, null);
	}

	/**
	 * Passes both the message and the cause to CmdClientException.
	 */
	public ConnectionException(String s, Throwable e)
	{
		super(s, e);
	}
}
