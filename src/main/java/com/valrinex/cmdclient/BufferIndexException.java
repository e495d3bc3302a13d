package com.valrinex.cmdclient;

/**
 * Represents an exception for a bad buffer index
**/

public class BufferIndexException extends CmdClientException {

	/**
	 * Raised by the reply parsers when too few bytes remain for a field header or for a field
	 * body.
	 */
	private static final long serialVersionUID = 7368442424360199521L;

	public BufferIndexException(final String pMessage) {
		super(pMessage);
	}
}
