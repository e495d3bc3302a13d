package com.valrinex.cmdclient;

/**
 * Default exception from the client API where an error returned from the remote
 * command is encapsulated by this type. An error hereby means that of
 * {@link CmdReply#CmdRpyError} command reply type from the remote.
 * 
**/
public class CmdException extends CmdClientException
{

	static final long serialVersionUID = -6557206695963922398L;

	/**
	 * Remote error number. The error text is kept only as the exception message, which getErrstr
	 * returns.
	 */
	private int errno = 0;

	public CmdException(final int pErrNo, final String pErrStr)
	{
		super(pErrStr);
		errno = pErrNo;
	}

	public int getErrno()
	{
		return errno;
	}

	public String getErrstr()
	{
		return getMessage();
	}

	@Override
	public String toString()
	{
		// Appends the error number to the class name and message, e.g. "..., errno: 2".
		return super.toString() + ", errno: " + errno;
	}
}
