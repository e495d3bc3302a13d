/*
 * Decodes a server reply that reports a total size and counts of files, directories and failures.
 * processMsgBuffer reads type-length-value fields and stores each known value in its own field,
 * and a field that never arrives stays 0. The getters and toReplyString read those values after
 * the constructor has parsed the buffer.
 */
package com.valrinex.cmdclient;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class CmdReplySize extends CmdReply
{
	/**
	 * Type codes read from each field header; each one selects one case in processMsgBuffer.
	 */
	static final byte Size = 0x01;
	static final byte FileCount = 0x02;
	static final byte DirCount = 0x03;
	static final byte FailedFileCount = 0x04;
	static final byte FailedDirCount = 0x05;
	
	/**
	 * size is read as eight bytes; the four counts are read as four bytes each.
	 */
	private long size = 0;
	private int fcount = 0;
	private int dcount	= 0;
	private int failedfcount = 0;
	private int faileddcount = 0;
	
	public CmdReplySize(ByteBuffer buf, String codeset) throws UnsupportedEncodingException, CmdClientException
	{
		super();
        processMsgBuffer(buf, codeset);
	}
	
	/**
	 * specify information
	 * 
	 * @param buf - buffer from server
	 * @throws CmdClientException
	 * @throws UnsupportedEncodingException
	 */
	protected  void processMsgBuffer(ByteBuffer buf, String codeset) throws UnsupportedEncodingException, CmdClientException
	{
		byte		ftype;
		int			flen;
		int			pos;
		
		// a field header is one type byte followed by a four byte length
		if ((buf.limit() - buf.position()) < 5)
			throw new BufferIndexException("Could not read field header");
    	// One field per pass, until the position reaches the limit.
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
   			
    		// Each value is read at its fixed size whatever flen says, and a later field with the
    		// same type overwrites an earlier one.
    		switch(ftype)
    		{
    			case Size:
					size = buf.getLong();
					break;
					
    			case FileCount:
    				fcount = buf.getInt();
					break;
					
    			case DirCount:
    				dcount = buf.getInt();
					break;
					
    			case FailedFileCount:
    				failedfcount = buf.getInt();
					break;
					
    			case FailedDirCount:
    				faileddcount = buf.getInt();
					break;
					
    			default:
    				System.out.println("Unknown error field");
    				throw new UnknownFieldException("Unknown size field");
    		}
			// Jumps past the value by its declared length, so the next header is found even when
			// flen is larger than the value read.
			buf.position(pos+flen);
    	}
	}
	
	/* (non-Javadoc)
	 * @see com.valrinex.cmdclient.CmdReply#toReplyString(java.lang.StringBuffer)
	 */
	protected void toReplyString(StringBuffer pBuf)
	{
		// Prints every value, including zeros for fields the reply lacked.
		pBuf.append("Size : ["+size+"], \n");
		pBuf.append("File # : ["+fcount+"] \n");
		pBuf.append("Dir # : ["+dcount+"] \n");
		pBuf.append("Failed file # : ["+failedfcount+"] \n");
		pBuf.append("Failed dir # : ["+faileddcount+"] \n");
	}
    
    public long getSize()
    {
    	return size;
    }
    
    public int getFileCount()
    {
    	return fcount;
    }
    
    public int getDirCount()
    {
    	return dcount;
    }
    
    public int getFailedFileCount()
    {
    	return failedfcount;
    }
    
    public int getFailedDirCount()
    {
    	return faileddcount;
    }

}
