/*
 * Decodes a server reply that carries an MD5 sum. The constructor hands the buffer to
 * processMsgBuffer, which walks type-length-value fields and keeps the text of field 0x01 for
 * getMd5sum and toReplyString. Any other field type ends parsing with UnknownFieldException.
 */
package com.valrinex.cmdclient;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class CmdReplyMd5sum extends CmdReply
{
	/**
	 * Type code of the sum field in the reply buffer.
	 */
	static final byte Md5sum = 0x01;
	
	/**
	 * Stays null until a sum field is parsed.
	 */
	private String md5sum = null;
	
	public CmdReplyMd5sum(ByteBuffer pBuf, String pCodeSet) throws UnsupportedEncodingException, CmdClientException
	{
		super();
        processMsgBuffer(pBuf, pCodeSet);
	}

	/**
	 * Turns each byte into two lowercase hex digits, high nibble first, so {0x1F, 0xA0} gives
	 * "1fa0". A null or empty array throws BufferIndexException.
	 */
	private String md5sumToString(byte[] md5sum) throws BufferIndexException
	{
		String[] hex = {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};
		StringBuffer	strbuf = null;
		byte			curr;
		
		if ((null == md5sum) || (0 == md5sum.length))
			throw new BufferIndexException("Invalid md5sum buffer");
		
		strbuf = new StringBuffer(md5sum.length * 2);

        for (byte b : md5sum) {
            curr = (byte) (b & 0xF0);
            curr = (byte) (curr >>> 4);
            // The shift works on a sign-extended int, so 0xA0 becomes 0xFA here; this mask brings
            // it back to 10, a valid index.
            curr = (byte) (curr & 0x0F);
            strbuf.append(hex[curr]);
            curr = (byte) (b & 0x0F);
            strbuf.append(hex[curr]);
        }
		
		return new String(strbuf);
	}
	
	/**
	 * specify information
	 * 
	 * @param buf - buffer from server
	 * @throws CmdClientException
	 * @throws UnsupportedEncodingException
	 */
	protected  void processMsgBuffer(ByteBuffer buf, String pCodeSet) throws UnsupportedEncodingException, CmdClientException
	{
		byte		ftype;
		int			flen;
		int			pos;
		
		byte[]		bmd5sum;
		
		// a field header is one type byte followed by a four byte length
		if ((buf.limit() - buf.position()) < 5)
			throw new BufferIndexException("Could not read field header");
    	// Each pass reads one header and its value, and the loop ends when the position reaches
    	// the limit.
    	while (buf.position() < buf.limit())
    	{
   			ftype = buf.get();
   			flen = buf.getInt();
			// Type codes are positive; zero or a negative code ends parsing.
			if (ftype <= 0)
			{
				System.err.println("Invalid field type : "+ftype);
    			throw new FieldTypeException("Invalid field type");
			}
   			if (flen < 0)
			{
				System.err.println("Invalid field length : "+flen);
    			throw new FieldLengthException("Invalid field length");
			}
   			
   			pos = buf.position();
   			
    		switch(ftype)
    		{
    			case Md5sum:
		    		// Reads flen-1 bytes as text in the platform default charset, not pCodeSet.
		    		// Moving to pos+flen then skips the field's last byte, so flen 33 gives a
		    		// 32-character string.
		    		bmd5sum = 		new byte[flen-1];
		    		buf.get(bmd5sum, 0, flen-1);
		    		
		    		md5sum = new String(bmd5sum);
					buf.position(pos+flen);
					break;
					
    			default:
    				System.out.println("Unknown error field");
    				throw new UnknownFieldException("Unknown md5sum field");
    		}
    	}
	}

	/* (non-Javadoc)
	 * @see com.valrinex.cmdclient.CmdReply#toReplyString(java.lang.StringBuffer)
	 */
	protected void toReplyString(StringBuffer pBuf)
	{
		pBuf.append("Md5sum : ["+md5sum+"]\n");
	}
    
    public String getMd5sum()
    {
    	return md5sum;
    }

}
