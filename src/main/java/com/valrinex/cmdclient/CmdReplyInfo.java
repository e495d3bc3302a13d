package com.valrinex.cmdclient;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Represents a class that handles the abstraction of the command reply type CmdRpyInfo from the remote Aspera command server.
**/
public final class CmdReplyInfo extends CmdReply 
{
	/** Aspera command version */
	static final String AS_CMD_VERSION = "2.8.0";

	/** The name of platform. */
	static final byte InfoPlatform = 1;
	/** The version value. */
	static final byte InfoVersion = 2;
	/** The value of language. */
	static final byte InfoLang = 3;
	/** The value of territory. */
	static final byte InfoTerritory = 4;
	/** The value of codeset. */
	static final byte InfoCodeset = 5;
	
	/**
	 * Locale category fields. They are parsed and stored, but no getter returns them and they are
	 * never printed.
	 */
	static final byte InfoLCCtype = 6;
	static final byte InfoLCNumeric = 7;
	static final byte InfoLCTime  = 8;
	static final byte InfoLCAll  = 9;
	
	/** A drive name. */
	static final byte InfoDev = 10;
	
	/** Browse capabilities. */
	static final byte InfoBrowseCaps = 11;
	
	/** Protocol version number. */
	static final byte InfoProtocol = 12;

	private String platform = null;
	private String version = null;
	private String lang = null;		
	private String territory = null;
	private String codeset = null;
	private String LCCtype = null;
	private String LCNumeric = null;
	private String LCTime = null;
	private String LCAll = null;
	/**
	 * Each InfoDev field adds one name, in arrival order, and duplicates are kept.
	 */
	private LinkedList<String> drives = null;
	private String mBrowseCapabilities = null;
	/**
	 * Stays 1 when the server sends no InfoProtocol field.
	 */
	private long mProtocolVersion = 1L;

	/**
	 * Constructor.
	 * 
	 * @param pBuf
	 * @param pCodeset
	 * 
	 * @exception java.io.UnsupportedEncodingException 
	 * 				If for any reason, the specified codeset (charset) 
	 * 				is not supported.
	 * @exception CmdClientException for other internal errors.
	 */
	public CmdReplyInfo(final ByteBuffer pBuf, String pCodeset) throws UnsupportedEncodingException, CmdClientException 
	{		
		// Must be created before processMsgBuffer, which appends drive names to it.
		drives = new LinkedList<String>();
		
		processMsgBuffer(pBuf, pCodeset);
	}
	
	/**
	 * @return The codeset (charset) value.
	**/
	public String getCodeset() 
	{
		return this.codeset;
	}

	/**
	 * @return A list of drive names in string format.
	**/
	public LinkedList<String> getDrives() 
	{
		// Returns the internal list itself, so callers' changes affect this reply.
		return this.drives;
	}

	/**
	 * @return The name of language.
	**/
	public String getLang() 
	{
		return this.lang;
	}

	/**
	 * @return The name of platform.
	**/
	public String getPlatform() 
	{
		return this.platform;
	}

	/**
	 * @return the territory
	**/
	public String getTerritory() 
	{
		return this.territory;
	}

	/**
	 * @return the version
	**/
	public String getVersion() 
	{
		return this.version;
	}
	
	/**
	 * Gets the browse capabilities
	 * 
	 * @return The capabilities string
	**/
	public String getBrowseCapabilities()
	{
		return this.mBrowseCapabilities;
	}
	
	/**
	 * @return the protocol version number
	**/
	public long getProtocolVersion()
	{
		return this.mProtocolVersion;
	}
	
	/* (non-Javadoc)
	 * @see com.valrinex.cmdclient.CmdReply#toReplyString(java.lang.StringBuffer)
	 */
	@Override
	protected void toReplyString(final StringBuffer pBuf) 
	{				
		// Only fields the server sent are printed. Browse capabilities, protocol version and LC
		// fields never are.
		if (null != this.platform) 
		{
			pBuf.append("Platform : [" + this.platform + "]\n");
		}
		
		if (null != this.version) 
		{
			pBuf.append("FASP version : [" + this.version + "]\n");			
		}
		
		if (null != this.lang) 
		{
			pBuf.append("Language : [" + this.lang + "]\n");
		}
		
		if (null != this.territory) 
		{
			pBuf.append("Territory : [" + this.territory + "]\n");
		}
		
		if (null != this.codeset) 
		{
			pBuf.append("Codeset : [" + this.codeset + "]\n");
		}
		
		for (int i = 0; i < drives.size(); i++) 
		{
			pBuf.append("Drive name : [" + drives.get(i) + "]\n");
		}		
	}

	/* (non-Javadoc)
	 * @see com.valrinex.cmdclient.CmdReply#processMsgBuffer(java.nio.ByteBuffer, java.lang.String)
	 */
	@Override
	protected void processMsgBuffer(final ByteBuffer pBuf,
			final String pCodeset) throws UnsupportedEncodingException,
			CmdClientException 
	{
		// validate whether buf has enough data
		if (pBuf.limit() - pBuf.position() < 5)
		{
			// One header of 1 + 4 bytes must remain, so an empty info reply is rejected.
			throw new BufferIndexException("Could not read field header");
		}
		
		// Fields repeat until the limit. Each pass moves past exactly 5 + flen bytes.
		while (pBuf.position() < pBuf.limit()) 
		{
			byte ftype = pBuf.get();
			int flen = pBuf.getInt();	// length of the field (exclude field type and field length)			

			// init to -1 s.t. we can use it as a state var too (if it -1 we
			// don't reset the pos)
			int pos = -1;

			// validate the field type
			if (ftype <= 0)
			{
				System.err.println("Invalid field type : " + ftype);
				throw new FieldTypeException("Invalid field type");
			}

			// validate the field length
			if (flen < 0)
			{
				System.err.println("Invalid field length : " + flen);
				throw new FieldLengthException("Invalid field length");
			}
			
			// initialize the new position back to the real position
			// taking into account the flen
			pos = pBuf.position();
			
			try 
			{
				switch (ftype) 
				{
					case InfoPlatform:
						this.platform = getString(pBuf, flen, pCodeset);
						break;
						
					case InfoVersion:
						this.version = getString(pBuf, flen, pCodeset);
						break;
						
					case InfoLang:
						this.lang = getString(pBuf, flen, pCodeset);
						break;
						
					case InfoTerritory:
						this.territory = getString(pBuf, flen, pCodeset);
						break;
						
					case InfoCodeset:
						this.codeset = getString(pBuf, flen, pCodeset);
						break;
						
					case InfoLCCtype:
						this.LCCtype = getString(pBuf, flen, pCodeset);
						break;
						
					case InfoLCNumeric:
						this.LCNumeric = getString(pBuf, flen, pCodeset);
						break;
						
					case InfoLCTime:
						this.LCTime = getString(pBuf, flen, pCodeset);
						break;
						
					case InfoLCAll:
						this.LCAll = getString(pBuf, flen, pCodeset);
						break;
						
					case InfoDev:
						{
							// Decoded before being added, so a field that fails to decode adds no
							// entry.
							final String drive = getString(pBuf, flen, pCodeset);						
							this.drives.add(drive);
						}
						break;
						
					case InfoBrowseCaps:
						this.mBrowseCapabilities = getString(pBuf, flen, pCodeset);
						break;
						
					case InfoProtocol:
						// Read as an eight-byte long, whatever flen says. flen still decides where
						// the next field starts.
						this.mProtocolVersion = pBuf.getLong();
						break;
						
					default:
						// Unknown types are skipped rather than rejected as in the error and file
						// parsers. The finally block steps over the body and parsing continues.
						System.out.println("Unknown info field: " + ftype);
						break;
				}
			}
			catch (UnsupportedEncodingException ue)
			{
				throw ue;
			}			
			finally
			{
				// initialize the new position back to the real position
				// taking into account the length flen
				if (pos >= 0)
					pBuf.position(pos + flen);
			}
		}
	}
}
