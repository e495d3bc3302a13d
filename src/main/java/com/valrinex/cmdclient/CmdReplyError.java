package com.valrinex.cmdclient;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Represents a class that handles the abstraction of the command reply type CmdRpyError from the Aspera command server.
 */
class CmdReplyError extends CmdReply
{

    /** Error number. */
    private static final byte ErrorNo = 1;
    /** Error string. */
    private static final byte ErrorStr = 2;
    /** Error number. */
    private int errno = 0;
    /** Error string. */
    private String errstr = null;

    /**
     * Constructor.
     * 
     * @param pBuf
     * @param pCodeset
     * 
     * @exception java.io.UnsupportedEncodingException
     *                If for any reason, the specified codeset (charset) is not
     *                supported.
     * @exception CmdClientException
     *                for other internal errors.
     */
    public CmdReplyError(ByteBuffer pBuf, String pCodeset) throws UnsupportedEncodingException, CmdClientException
    {
        // Parsing runs in the constructor, so a malformed buffer never yields an instance.
        processMsgBuffer(pBuf, pCodeset);
    }

    /* (non-Javadoc)
     * @see com.valrinex.cmdclient.CmdReply#processMsgBuffer(java.nio.ByteBuffer, java.lang.String)
     */
    @Override
    protected void processMsgBuffer(ByteBuffer pBuf, String pCodeset) throws UnsupportedEncodingException,
            CmdClientException
    {

        // validate whether pBuf has enough data
        if (pBuf.limit() - pBuf.position() < 5)
        {
            // Five bytes is one field header: a one-byte type plus a four-byte length.
            throw new BufferIndexException("Could not read field header");
        }

        // Type-length-value fields repeat until the limit. Each pass moves past exactly 5 + flen
        // bytes.
        while (pBuf.position() < pBuf.limit())
        {
            byte ftype = pBuf.get();
            int flen = pBuf.getInt(); // length of the field (exclude
                                      // field type and field length)

            // initialize the new position back to the real position
            // taking into account the flen. Init to -1 s.t. it can be
            // used also as a state var.
            int pos = -1;

            // The type is a signed byte, so values of 128 and above also arrive as negatives and
            // are rejected here.
            if (ftype <= 0)
            {
                System.err.println("Invalid field type : " + ftype);
                throw new FieldTypeException("Invalid field type");
            }

            if (flen < 0)
            {
                System.err.println("Invalid field length : " + flen);
                throw new FieldLengthException("Invalid field length");
            }

            // Start of the field body. The finally block moves to pos + flen, so the next header
            // is found even if a branch read fewer bytes.
            pos = pBuf.position();
            try
            {
                switch (ftype)
                {
                case ErrorNo:
                    // Always read as a four-byte int, whatever flen says. flen decides only where
                    // the next field starts.
                    errno = pBuf.getInt();
                    break;

                case ErrorStr:
                    errstr = getString(pBuf, flen, pCodeset);
                    break;

                default:
                    System.out.println("Unknown error field");
                    // An unknown type aborts the whole reply; the finally block still moves the
                    // position first.
                    throw new UnknownFieldException("Unknown error field");
                }

                pBuf.position(pos + flen);
            }
            catch (UnsupportedEncodingException ue)
            {
                throw ue;
            }
            finally
            {
                // Runs on exceptions as well, leaving the position at the end of the field.
                if (pos >= 0)
                    pBuf.position(pos + flen);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.valrinex.cmdclient.CmdReply#toReplyString(java.lang.StringBuffer)
     */
    @Override
    protected void toReplyString(final StringBuffer pBuf)
    {
        // The text prints as "null" when no ErrorStr field arrived, and the number as 0 when no
        // ErrorNo field did.
        pBuf.append("Error : [" + errno + "], [" + errstr + "]\n");
    }

    /**
     * Gets the error code value.
     */
    public int getErrno()
    {
        return this.errno;
    }

    /**
     * Gets the error string.
     */
    public String getErrstr()
    {
        return this.errstr;
    }
}
