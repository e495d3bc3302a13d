/*
 * Decodes a server reply listing mounted file systems into MountPoint records. processMsgBuffer
 * reads type-length-value fields in order. An Fs field opens a new record, and every other known
 * field fills in the last record opened, so each mount's fields must follow its Fs field.
 * toReplyString and getMounts then read the resulting list.
 */
package com.valrinex.cmdclient;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class CmdReplyMounts extends CmdReply
{
	/**
	 * Type codes read from each field header; each one selects one case in processMsgBuffer.
	 */
	private static final byte Fs							=0x01;
	private static final byte MntPoint						=0x02;
	private static final byte FsType						=0x03;
	private static final byte Total							=0x04;
	private static final byte Used							=0x05;
	private static final byte Free							=0x06;
	private static final byte FileCount						=0x07;
	private static final byte Errno							=0x08;
	private static final byte Errstr						=0x09;
	
	/**
	 * Values for one mount, filled in by processMsgBuffer as its fields arrive. Fields that never
	 * arrive keep their null or 0 defaults.
	 */
	public class MountPoint
	{
		private String		fs 			=null;
		private String		mntPoint 	=null;
		private String		fsType 		=null;
		private long		total 		=0;
		private long		used 		=0;
		private long		free 		=0;
		private long		fileCount	=0;
		/**
		 * A non-zero errno makes toReplyString print the error instead of the space figures.
		 */
		private int			errno 		=0;
		private String		errstr 		=null;
		
		MountPoint()
		{
		}

		protected void setFs(String fs)
		{
			this.fs = fs;
		}
		
		protected void setMntPoint(String mntPoint)
		{
			this.mntPoint = mntPoint;
		}
		
		protected void setFsType(String fsType)
		{
			this.fsType = fsType;
		}
		
		protected void setTotalDiskSpace(long total)
		{
			this.total = total;
		}
		
		protected void setUsedDiskSpace(long used)
		{
			this.used = used;
		}
		
		protected void setFreeDiskSpace(long free)
		{
			this.free = free;
		}
		
		protected void setFileCount(long fcount)
		{
			this.fileCount = fcount;
		}		
		
		protected void setErrno(int errno)
		{
			this.errno = errno;
		}
		
		protected void setErrstr(String errstr)
		{
			this.errstr = errstr;
		}
		public String getFs()
		{
			return fs;
		}		
		public String getMountPoint()
		{
			return mntPoint;
		}
		
		public String getFsType()
		{
			return fsType;
		}
		
		public long getTotalDiskSpace()
		{
			return total;
		}
		
		public long getUsedDiskSpace()
		{
			return used;
		}
		
		public long getFreeDiskSpace()
		{
			return free;
		}
		
		public int getErrno()
		{
			return errno;
		}

		public String getErrstr()
		{
			return errstr;
		}
	}
	
	/**
	 * Records in reply order. The reference is final, but the list grows with each Fs field.
	 */
	private final LinkedList<MountPoint> mntlst = new LinkedList<MountPoint>();
	
	public CmdReplyMounts(ByteBuffer pBuf, String pCodeSet) throws UnsupportedEncodingException, CmdClientException
	{
		super();
        processMsgBuffer(pBuf, pCodeSet);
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
   			
    		switch(ftype)
    		{
    			// Fs starts a new record, so a reply must begin with an Fs field. Any other first
    			// field calls getLast on an empty list, which throws NoSuchElementException.
    			case Fs:
    				mntlst.add(new MountPoint());
    				mntlst.getLast().setFs(getString(buf, flen, pCodeSet));
					break;
					
    			case MntPoint:
    				mntlst.getLast().setMntPoint(getString(buf, flen, pCodeSet));
					break;
					
    			case FsType:
    				mntlst.getLast().setFsType(getString(buf, flen, pCodeSet));
					break;
					
    			// Numbers are read at their fixed size, eight bytes here and four for Errno,
    			// whatever flen says. The position is reset from flen after the switch.
    			case Total:
    				mntlst.getLast().setTotalDiskSpace(buf.getLong());
					break;
					
    			case Used:
    				mntlst.getLast().setUsedDiskSpace(buf.getLong());
					break;
					
    			case Free:
    				mntlst.getLast().setFreeDiskSpace(buf.getLong());
					break;
					
    			case FileCount:
    				mntlst.getLast().setFileCount(buf.getLong());
					break;
					
    			case Errno:
    				mntlst.getLast().setErrno(buf.getInt());
					break;
					
    			case Errstr:
    				mntlst.getLast().setErrstr(getString(buf, flen, pCodeSet));
					break;
					
    			default:
    				System.out.println("Unknown error field");
    				throw new UnknownFieldException("Unknown mount field");
    		}
			// Jumps past the value by its declared length, so the next header is found even when a
			// case read fewer bytes than flen.
			buf.position(pos+flen);
    	}
	}

	/* (non-Javadoc)
	 * @see com.valrinex.cmdclient.CmdReply#toReplyString(java.lang.StringBuffer)
	 */
	protected void toReplyString(StringBuffer pBuf)
	{
		// Prints one block per record. For a record with a non-zero errno, only fs, errno and
		// errstr are printed.
		for (MountPoint mnt : this.mntlst)
		{
			pBuf.append("Mount : \n");

			pBuf.append("\t fs : "+mnt.getFs()+"\n");
			if (0 != mnt.getErrno())
			{
				pBuf.append("\t Errno : "+mnt.getErrno()+"\n");
				pBuf.append("\t Errstr : "+mnt.getErrstr()+"\n");
			} else
			{
				pBuf.append("\t mountpoint : "+mnt.getMountPoint()+"\n");
				pBuf.append("\t fs type : "+mnt.getFsType()+"\n");
				pBuf.append("\t total disk space : "+mnt.getTotalDiskSpace()+"\n");
				pBuf.append("\t used disk space : "+mnt.getUsedDiskSpace()+"\n");
				pBuf.append("\t free disk space : "+mnt.getFreeDiskSpace()+"\n");
			}
		}
	}
    
 	/**
 	 * Returns the internal list itself, so changes a caller makes alter what toReplyString prints.
 	 */
 	public LinkedList<MountPoint> getMounts()
    {
    	return mntlst;
    }

}
