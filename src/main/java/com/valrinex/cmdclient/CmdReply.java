package com.valrinex.cmdclient;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Scanner;

/**
 * Abstract class that handles parsing and de-serialization of the messages from
 * the Aspera command server.
 * 
 * <p>
 * Raw data from the Aspera command server are de-serialized into java objects previously defined by the
 * Aspera command and operation semantics (error, info, success, etc).
 * </p>
**/
public abstract class CmdReply
{
	/** Abstraction of file line reply. */
	protected static final byte CmdRpyFile = 1;
	/** Abstraction of directory reply. */
	protected static final byte CmdRpyDir = 2;
	/** Command reply type for total size. */
	protected static final byte CmdRpySize = 3;
	/** Abstraction of error messages. */
	protected static final byte CmdRpyError = 4;
	/** Abstraction of info messages. */
	protected static final byte CmdRpyInfo = 5;
	/** Abstraction of success messages. */
	protected static final byte CmdRpySuccess = 6;
	/** Command reply for termination. */
	protected static final byte CmdRpyExit = 7;
	/**
	 * Command reply for disk usage data.
	**/
	protected static final byte CmdRpyDf = 8;
	/**
	 * Command reply for the abstraction of MD5 checksum value.
	**/
	protected static final byte CmdRpyMd5 = 9;

	/**
	 * Lower bound used by isCmdReply.
	 */
	private static final byte CmdRpyFirst = CmdRpyFile;

	/**
	 * Upper bound used by isCmdReply. A new type code above CmdRpyMd5 is rejected unless this is
	 * moved too.
	 */
	private static final byte CmdRpyLast = CmdRpyMd5;

	/**
	 * Validates command reply type from the Aspera command server.
	 * 
	 * @return True if valid.
	**/
	protected static boolean isCmdReply(final byte pType)
	{
		// The type codes run contiguously from 1 to 9, so a range check covers them all.
		return pType >= CmdRpyFirst && pType <= CmdRpyLast;
	}

	/**
	 * Extracts and de-serializes binary data from the Aspera command server
	 * based on the specified supported codeset encoding (charset).
	 * 
	 * @param pBuf
	 * @param pBufLen
	 *              Field length, including the trailing null byte.
	 * @param pCodeset
	 *              The codeset (charset), possibly as a locale string such as
	 *              language_territory.codeset; the codeset part is used if present.
	 * 
	 * @exception java.io.UnsupportedEncodingException
	 *                If for any reason, the specified codeset (charset) is not
	 *                supported.
	 * @exception CmdClientException
	 *                for other internal errors.
	**/
	protected String getString(final ByteBuffer pBuf, final int pBufLen,
			final String pCodeset) throws UnsupportedEncodingException,
			CmdClientException
	{
		assert null != pCodeset;
		// Slots for language, territory and codeset. Any part the codeset string lacks stays
		// empty.
		String[] locale = new String[3];
		for (int i = 0; i < 3; i++)
			locale[i] = "";

		// Splits on the locale separators. "en_US.UTF-8" gives en, US and UTF-8. Anything after a
		// fourth separator is ignored. A bare "UTF-8" fills only the first slot, so the whole
		// string is then used as the charset.
		Scanner sc = new Scanner(pCodeset).useDelimiter("[_.@]");
		for (int i = 0; i < 3 && sc.hasNext(); i++)
			locale[i] = sc.next();

		// validate whether pBuf has enough data
		if (pBuf.limit() < pBuf.position() + pBufLen)
		{
			// The check runs before any byte is read, so on failure the position is unchanged.
			System.out
					.println("Request to read beyond msg buffer limit");
			throw new BufferIndexException(
					"Request to read beyond msg buffer limit");
		}

		// A field of length 0 holds neither text nor the null byte.
		if (pBufLen == 0)
			return "";
		try
		{
			// pBufLen counts the trailing null byte. A field of length 6 holds 5 text bytes plus
			// the null.
			byte[] dst = new byte[pBufLen - 1];
			pBuf.get(dst, 0, pBufLen - 1);
			// after reading string from sock buffer, read the null byte
			// which is at the end of every string
			pBuf.get();
			return new String(dst,
					locale[2].length() > 0 ? locale[2] : pCodeset);
		}
		catch (UnsupportedEncodingException ue)
		{
			System.out
					.println("Client does not support host character code : "
							+ pCodeset + ", " + ue.getMessage());
			// The whole field, null byte included, has already been consumed when decoding fails.
			throw ue;
		}
	}

	/**
	 * De-serializes binary data from the Aspera command server into the fields
	 * of this reply object.
	 * 
	 * @param pBuf
	 * @param pCodeset
	 * @exception java.io.UnsupportedEncodingException
	 *                If for any reason, the specified codeset (charset) is not
	 *                supported.
	 * @exception CmdClientException
	 *                for other internal errors.
	**/
	protected abstract void processMsgBuffer(final ByteBuffer pBuf,
			final String pCodeset) throws UnsupportedEncodingException,
			CmdClientException;

	/**
	 * Both toString and printReply build their text through this subclass hook.
	 */
	protected String replyString()
	{
		StringBuffer buf = new StringBuffer();
		toReplyString(buf);
		return buf.toString();
	}

	/**
	 * Appends a text representation of this command reply to pBuf.
	 * 
	 * @param pBuf
	**/
	protected abstract void toReplyString(final StringBuffer pBuf);

	public final void printReply()
	{
		System.out.println(replyString());
	}

	@Override
	public String toString()
	{
		return replyString();
	}
}
