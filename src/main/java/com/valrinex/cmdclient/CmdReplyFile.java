package com.valrinex.cmdclient;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.TimeZone;

/**
 * Represents a class that handles the abstraction of the command reply type CmdRpyFile
 * from the remote Aspera command server.
**/
public final class CmdReplyFile extends CmdReply
{
    /**
     * System property to allow the SDK to parse user permission of files and
     * directories. Must be passed to JVM with -D parameter.
     */
    public static final String CMD_CLIENT_PARSE_USER_PERMISSIONS_PROP = "com.valrinex.cmdclient.CmdReplyFile.parse-permissions";
    /**
     * Layout of the string time fields; getATime, getCTime and getMTime parse them with this
     * pattern.
     */
    private static final String sDateFormat = "yyyy-MM-dd HH:mm";
    /**
     * One formatter, set up once in the static block, is shared by every File object. SimpleDateFormat
     * is not thread-safe, so each parse works on a clone of it.
     */
    private static SimpleDateFormat sDateFormatter = null;
    static
    {
        sDateFormatter = new SimpleDateFormat(sDateFormat);
        // Parsed times are taken as Universal time, not the JVM's local zone.
        sDateFormatter.setTimeZone(TimeZone.getTimeZone("Universal"));
    }

    /**
     * Class File.
     * 
     * <p>
     * Abstraction of a file or directory.
     * </p>
     */
    public class File
    {
        /** Name of the file or directory. */
        static final byte FileName = 1;
        /** Size of the file or directory. */
        static final byte FileSize = 2;
        /** Mode of the file or directory. */
        static final byte FileMode = 3;
        /** Mode of the file or directory in string format. */
        static final byte FileSMode = 4;
        /** User identifier. */
        static final byte FileUid = 5;
        /** User identifier in string format. */
        static final byte FileSUid = 6;
        /** Group identifier. */
        static final byte FileGid = 7;
        /** Group identifier in string format. */
        static final byte FileSGid = 8;
        /** Status change time of the file or directory. */
        static final byte FileCTime = 9;
        /** Status change time of the file or directory in string format. */
        static final byte FileSCTime = 10;
        /** Modify time of the file or directory. */
        static final byte FileMTime = 11;
        /** Modify time of the file or directory in string format. */
        static final byte FileSMTime = 12;
        /** Access time of the file or directory. */
        static final byte FileATime = 13;
        /** Access time of the file or directory in string format. */
        static final byte FileSATime = 14;
        /** Symbolic link of the file or directory. */
        static final byte FileSymlink = 15;
        /** Error code. */
        static final byte FileError = 16;
        /** Error string. */
        static final byte FileErrstr = 17;

        /** Current user has read permission. */
        private boolean canRead;
        /** Current user has write permission. */
        private boolean canWrite;
        /** Directory. */
        private boolean directory;
        /** Last access time. */
        private long iATime;
        /** Time of last status change. */
        private long iCTime;
        /** Error code. */
        private int iError;
        /** Group identifier value. */
        private int iGid;
        /** Mode of file. */
        private int iMode;
        /** Last modified time. */
        private long iMTime;
        /** Size in bytes. */
        private long iSize;
        /** User identifier value. */
        private int iUid;
        /** Access time in string format. */
        private String sATime;
        /** Time of last status change in string format. */
        private String sCTime;
        /** Error string. */
        private String sErrstr;
        /** Group identifier string. */
        private String sGid;
        /** Mode of file in string format. */
        private String sMode;
        /** Last modified time in string format. */
        private String sMTime;
        /** File or directory name. */
        private String sName;
        /** Special file. */
        private boolean specialFile;
        /** Symbolic link target. */
        private String sSymlink;
        /** User identifier string. */
        private String sUid;
        /** Symbolic link. */
        private boolean symbolicLink;

        /**
         * Default constructor.
         */
        public File()
        {
            // Read and write default to true. They change only when a ten-character mode arrives
            // and the permission property is set.
            canRead = true;
            canWrite = true;
            directory = false;
            iATime = 0;
            iCTime = 0;
            iError = 0;
            iGid = 0;
            iMode = 0;
            iMTime = 0;
            iSize = 0;
            iUid = 0;
            sATime = null;
            sCTime = null;
            sErrstr = null;
            sGid = null;
            sMode = null;
            sMTime = null;
            sName = null;
            specialFile = false;
            sSymlink = null;
            sUid = null;
            symbolicLink = false;
        }

        /**
         * @return The last access time value.
         */
        public Date getATime() throws ParseException
        {
            // Parses the string form, not iATime. It throws ParseException unless the server sent
            // text in yyyy-MM-dd HH:mm form.
            return ((SimpleDateFormat) sDateFormatter.clone()).parse(sATime);
        }

        /**
         * @return The time of last status change.
         */
        public Date getCTime() throws ParseException
        {
            // Same rule as getATime, applied to sCTime.
            return ((SimpleDateFormat) sDateFormatter.clone()).parse(sCTime);
        }

        /**
         * @return The error code.
         */
        public int getErrno()
        {
            return this.iError;
        }

        /**
         * @return The error string.
         */
        public String getErrstr()
        {
            return this.sErrstr;
        }

        /**
         * @return The group identifier string representation.
         */
        public String getGid()
        {
            return this.sGid;
        }

        /**
         * Gets the last access time in long integer representation.
         */
        protected long getIATime()
        {
            return this.iATime;
        }

        /**
         * Gets the time of last status change in long integer.
         */
        protected long getICTime()
        {
            return this.iCTime;
        }

        /**
         * Gets the last modified time in long integer.
         */
        protected long getIMTime()
        {
            return this.iMTime;
        }

        /**
         * @return The mode of file in string format.
         */
        public String getMode()
        {
            return this.sMode;
        }

        /**
         * @return The last modified time.
         */
        public Date getMTime() throws ParseException
        {
            // Same rule as getATime, applied to sMTime.
            return ((SimpleDateFormat) sDateFormatter.clone()).parse(sMTime);
        }

        /**
         * @return The file or directory name.
         */
        public String getName()
        {
            return this.sName;
        }

        /**
         * @return The file size in bytes.
         */
        public long getSize()
        {
            return this.iSize;
        }

        /**
         * @return The symbolic link target.
         */
        public String getSymlink()
        {
            return this.sSymlink;
        }

        /**
         * @return The user identifier string.
         */
        public String getUid()
        {
            return this.sUid;
        }

        /**
         * True if the user has read permissions.
         * 
         * @see com.valrinex.cmdclient.CmdReplyFile#CMD_CLIENT_PARSE_USER_PERMISSIONS_PROP
         * 
         * @return true if the user has specific File read permission; otherwise, false.
         */
        public boolean isCanRead()
        {
            return this.canRead;
        }

        /**
         * True if the user has write permissions.
         * 
         * @see com.valrinex.cmdclient.CmdReplyFile#CMD_CLIENT_PARSE_USER_PERMISSIONS_PROP
         * 
         * @return true if the user has specific File write permission; otherwise, false.
         */
        public boolean isCanWrite()
        {
            return this.canWrite;
        }

        /**
         * @return true if it is a directory; otherwise, false.
         */
        public boolean isDirectory()
        {
            return this.directory;
        }

        /**
         * @return true if it is a special file; otherwise, false.
         */
        public boolean isSpecialFile()
        {
            return this.specialFile;
        }

        /**
         * @return True if it is a symbolic link; otherwise, false.
         */
        public boolean isSymbolicLink()
        {
            return this.symbolicLink;
        }

        /**
         * Print this file object data in text format.
         * 
         * @see #toReplyString(StringBuffer pBuf)
         */
        public void printReply()
        {
            StringBuffer buf = new StringBuffer();
            toReplyString(buf);
            System.out.println(buf.toString());
        }

        /**
         * Appends the data of this file object to pBuf.
         * 
         * @param pBuf
         */
        protected void toReplyString(final StringBuffer pBuf)
        {
            // A nonzero error code replaces the listing line with name, code and text.
            Formatter formatter = new Formatter(pBuf);
            if (iError != 0)
            {
                formatter.format("ERROR \t%s [%d] [%s]", sName, iError, sErrstr);
            }
            else
            {
                if (sMode != null)
                {
                    // %10.10s pads or cuts the mode to exactly ten characters, as in drwxr-xr-x.
                    formatter.format("%10.10s ", sMode);
                }
                else
                {
                    // Numeric mode is the fallback when the server sent no string form.
                    formatter.format("%d ", iMode);
                }

                if (sUid != null)
                {
                    // %-8.8s left-aligns the user name and cuts it to eight characters.
                    formatter.format("%-8.8s ", sUid);
                }
                else
                {
                    formatter.format("%d ", iUid);
                }

                if (sGid != null)
                {
                    // Same eight-character rule for the group name.
                    formatter.format("%-8.8s ", sGid);
                }
                else
                {
                    formatter.format("%d ", iGid);
                }

                // Size is right-aligned in ten columns. Longer values widen the column and are not
                // cut.
                formatter.format("%10d ", iSize);
                formatter.format("%s ", sCTime);
                formatter.format("%s ", sMTime);
                formatter.format("%s ", sATime);
                formatter.format("%s ", sName);

                if (sSymlink != null)
                {
                    formatter.format("-> %s ", sSymlink);
                }
            }
            // Every entry ends with a newline, error or not, so entries print one per line.
            pBuf.append("\n");
        }

        /**
         * @return All the internal fields of this file object in text form.
         */
        public String toDebugString()
        {
            // Unlike toReplyString, the numeric mode, ids and times are printed next to the string
            // forms.
            StringBuffer pBuf = new StringBuffer();
            Formatter formatter = new Formatter(pBuf);

            if (iError != 0)
            {
                formatter.format("ERROR \t%s [%d] [%s]", sName, iError, sErrstr);
            }
            else
            {
                if (sMode != null)
                {
                    formatter.format(" sMode: %10.10s ", sMode);
                }
                formatter.format("iMode: %d ", iMode);

                if (sUid != null)
                {
                    formatter.format(", sUid: %-8.8s ", sUid);
                }
                formatter.format(", iUid: %d ", iUid);

                if (sGid != null)
                {
                    formatter.format(", sGid: %-8.8s ", sGid);
                }
                formatter.format(", iGid: %d ", iGid);

                formatter.format(", iSize: %10d ", iSize);
                formatter.format(", sCTime: %s ", sCTime);
                formatter.format(", sMTime: %s ", sMTime);
                formatter.format(", sATime: %s ", sATime);
                formatter.format(", iATime: %10d ", iATime);
                formatter.format(", iCTime: %10d ", iCTime);
                formatter.format(", iMTime: %10d ", iMTime);
                formatter.format(", sName: %s ", sName);

                if (sSymlink != null)
                {
                    formatter.format("-> %s ", sSymlink);
                }
            }
            return pBuf.toString();
        }

        /**
         * Abstract reading and de-serializing data from Aspera command server.
         * 
         * @param pBuf
         * @param pCodeset
         * @exception java.io.UnsupportedEncodingException
         *                If for any reason, the specified codeset (charset) is
         *                not supported.
         * @exception CmdClientException
         *                for other internal errors.
         */
        protected void processFileBuffer(ByteBuffer pBuf, String pCodeset) throws UnsupportedEncodingException,
                CmdClientException
        {
            // validate whether pBuf has enough data
            if (pBuf.limit() - pBuf.position() < 5)
            {
                // At least one header of 1 + 4 bytes must remain in this file entry.
                throw new BufferIndexException("Could not read field header");
            }

            // The caller has narrowed the limit to the end of this file entry, so the loop stops
            // at the entry boundary.
            while (pBuf.position() < pBuf.limit())
            {
                byte ftype = pBuf.get();
                int flen = pBuf.getInt(); // length of the field (exclude
                                          // field type and field length)

                // initialize the new position back to the real position
                // taking into account the flen. Init to -1 s.t. it can be
                // used also as a state var.
                int pos = -1;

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

                // Start of the field body. The finally block moves to pos + flen, so the next
                // header is read at the right offset.
                pos = pBuf.position();
                try
                {
                    switch (ftype)
                    {
                    case FileName:
                        // String fields are decoded with the codeset of the reply; flen includes
                        // their trailing null byte.
                        sName = getString(pBuf, flen, pCodeset);
                        break;

                    case FileSize:
                        // Numeric fields are read at fixed width: eight bytes for size and times,
                        // four for mode, uid, gid and error. flen decides only where the next
                        // field starts.
                        iSize = pBuf.getLong();
                        break;

                    case FileMode:
                        iMode = pBuf.getInt();
                        break;

                    case FileSMode:
                        sMode = getString(pBuf, flen, pCodeset);
                        break;

                    case FileUid:
                        iUid = pBuf.getInt();
                        break;

                    case FileSUid:
                        sUid = getString(pBuf, flen, pCodeset);
                        break;

                    case FileGid:
                        iGid = pBuf.getInt();
                        break;

                    case FileSGid:
                        sGid = getString(pBuf, flen, pCodeset);
                        break;

                    case FileCTime:
                        iCTime = pBuf.getLong();
                        break;

                    case FileSCTime:
                        sCTime = getString(pBuf, flen, pCodeset);
                        break;

                    case FileMTime:
                        iMTime = pBuf.getLong();
                        break;

                    case FileSMTime:
                        sMTime = getString(pBuf, flen, pCodeset);
                        break;

                    case FileATime:
                        iATime = pBuf.getLong();
                        break;

                    case FileSATime:
                        sATime = getString(pBuf, flen, pCodeset);
                        break;

                    case FileSymlink:
                        sSymlink = getString(pBuf, flen, pCodeset);
                        break;

                    case FileError:
                        iError = pBuf.getInt();
                        break;

                    case FileErrstr:
                        sErrstr = getString(pBuf, flen, pCodeset);
                        break;

                    default:
                        System.err.println("Unknown file field");
                        // An unknown file field aborts the entry and, through the caller, the
                        // whole reply.
                        throw new UnknownFieldException("Unknown file field");
                    }
                }
                catch (UnsupportedEncodingException ue)
                {
                    throw ue;
                }
                finally
                {
                    if (pos >= 0)
                    {
                        // Reached on exceptions too, so the position always ends at the field end.
                        pBuf.position(pos + flen);
                    }
                }
            }

            // Type and permission flags come only from a ten-character mode such as -rw-r--r--.
            // Otherwise they keep their defaults.
            if (getMode() == null || getMode().length() != 10)
            {
                return;
            }

            // A file is either a regular file,
            // a special file, a directory, or a symbolic link,
            // as given by the first character of the file permissions string.
            directory = false;
            specialFile = false;
            symbolicLink = false;

            if (getMode().charAt(0) == 'l')
            {
                this.symbolicLink = true;
            }
            else if (getMode().charAt(0) == 'd')
            {
                this.directory = true;
            }
            else if (getMode().charAt(0) == 'c' || getMode().charAt(0) == 'b')
            {
                // Character and block devices count as special. Any other leading character, such
                // as '-', leaves all three flags false.
                this.specialFile = true;
            }

            // parse user permissions for files and directories if and only if
            // this functionality is enabled
            if (Boolean.getBoolean(CMD_CLIENT_PARSE_USER_PERMISSIONS_PROP))
            {
                // Boolean.getBoolean is true only when the system property equals "true", ignoring
                // case. Otherwise both flags stay true.
                parseUserPermissions();
            }
        }

        /**
         * Parses current user permissions based on the file and directory
         * permissions. Must pass
         * {@link #CMD_CLIENT_PARSE_USER_PERMISSIONS_PROP} as -D parameter to
         * enable this feature. Otherwise there is no extra parsing beyond that
         * of the remote command server.
         */
        private void parseUserPermissions()
        {
            // Mode indexes: 0 is the type, 1-3 owner rwx, 4-6 group rwx, 7-9 other rwx. Ownership
            // is decided by comparing mUser with the uid string. If either is null, the non-owner
            // branch is taken.
            if (mUser != null && mUser.equals(getUid()))
            {
                // the user owns the file: owner permission bits apply
                canRead = true;
                canWrite = true;

                // a directory without owner execute permission can't be
                // entered, so neither read nor write
                if (isDirectory() && getMode().charAt(3) == '-')
                {
                    // In drwxr--r-- index 3 is '-', so the owner loses both.
                    canRead = false;
                    canWrite = false;
                }
                else
                {
                    // no owner read permission
                    if (getMode().charAt(1) == '-')
                    {
                        canRead = false;
                    }
                    // no owner write permission
                    if (getMode().charAt(2) == '-')
                    {
                        canWrite = false;
                    }
                }
            }
            else
            {
                // Group membership is not checked. A permission counts if either group or other
                // grants it. For example, -rw----r-- stays readable because index 7 is 'r'.
                canRead = true;
                canWrite = true;

                // a directory without group and other execute permission
                // can't be entered, so neither read nor write
                if (isDirectory() && getMode().charAt(6) == '-' && getMode().charAt(9) == '-')
                {
                    // For example, drw-rw-rw- denies both, since indexes 6 and 9 are '-'.
                    canRead = false;
                    canWrite = false;
                }
                else
                {
                    // neither group nor other read permission
                    if (getMode().charAt(4) == '-' && getMode().charAt(7) == '-')
                        canRead = false;

                    // neither group nor other write permission
                    if (getMode().charAt(5) == '-' && getMode().charAt(8) == '-')
                        canWrite = false;
                }

            }
        }
    }

    // List of files.
    private LinkedList<File> filelst = null;

    /**
     * Remote user name, compared with each file's uid string; it may be null.
     */
    private final String mUser;

    /**
     * Default constructor.
     * 
     * @param pBuf
     * @param pCodeset
     * @exception java.io.UnsupportedEncodingException
     *                If for any reason, the specified codeset (charset) is not
     *                supported.
     * @exception CmdClientException
     *                for other internal errors.
     */
    public CmdReplyFile(final String pUser, final ByteBuffer pBuf, final String pCodeset)
            throws UnsupportedEncodingException, CmdClientException
    {
        // Assigned before parsing, because File objects read it while the buffer is processed.
        mUser = pUser;
        processMsgBuffer(pBuf, pCodeset);
    }

    /**
     * @return The number of files and/or directories in this file object.
     */
    public int getFileCount()
    {
        // filelst stays null until the first file entry. An empty reply gives zero here but null
        // from getFileList.
        if (null == filelst)
        {
            return 0;
        }
        return filelst.size();
    }

    /**
     * @return An array of files and/or directories.
     */
    public File[] getFileList()
    {
        if (null != filelst)
        {
            // Returns a new array each call, so changing it does not change the list.
            return filelst.toArray(new File[filelst.size()]);
        }
        return null;
    }

    /**
     * Translates all corresponding data and concatenates it to the parameter
     * StringBuffer pBuf.
     * 
     * @param pBuf
     */
    @Override
    protected void toReplyString(final StringBuffer pBuf)
    {
        if (null != filelst)
        {
            for (File f : filelst)
            {
                f.toReplyString(pBuf);
            }
        }
        else
        {
            // Also printed when the reply held only empty directory entries.
            pBuf.append("No files/directories\n");
        }
    }

    /**
     * Handles de-serializing and abstraction of the input byte buffer pBuf.
     * 
     * @param pBuf
     * @param pCodeset
     * @exception java.io.UnsupportedEncodingException
     *                If for any reason, the specified codeset (charset) is not
     *                supported.
     * @exception CmdClientException
     *                for other internal errors.
     */
    @Override
    protected void processMsgBuffer(ByteBuffer pBuf, String pCodeset) throws UnsupportedEncodingException,
            CmdClientException
    {
        // An empty reply is accepted here, unlike the other parsers, and leaves filelst null.
        if (pBuf.limit() == pBuf.position())
        {
            return;
        }

        // validate whether pBuf has enough data
        if (pBuf.limit() - pBuf.position() < 5)
        {
            throw new BufferIndexException("Could not read field header");
        }

        while (pBuf.position() < pBuf.limit())
        {
            byte ftype = pBuf.get();
            int flen = pBuf.getInt(); // length of the field (exclude
                                      // field type and field length)

            // saved buffer limit. Init to -1 s.t. it can be
            // used also as a state var.
            int limit = -1;

            if (ftype <= 0)
            {
                System.err.println("Invalid field type : " + ftype);
                throw new FieldTypeException("Invalid field type: " + ftype);
            }

            if (flen < 0)
            {
                System.err.println("Invalid field length : " + flen);
                throw new FieldLengthException("Invalid field length");
            }

            try
            {
                // restrict the buffer to this field; the real limit is
                // restored afterwards
                limit = pBuf.limit();
                // The nested parser sees only this field. With the position at 100 and flen 40, it
                // stops at 140.
                pBuf.limit(pBuf.position() + flen);

                switch (ftype)
                {
                case CmdReply.CmdRpyFile:
                    if (null == filelst)
                    {
                        filelst = new LinkedList<File>();
                    }

                    // de-serialize and extract all the data from the command
                    // server reply
                    File f = new File();
                    // Consumes up to the narrowed limit, so the outer loop resumes right after
                    // this entry.
                    f.processFileBuffer(pBuf, pCodeset);
                    filelst.add(f);
                    break;

                case CmdReply.CmdRpyDir:
                    // A directory field holds nested file and directory fields. Recursion appends
                    // them all to the same flat filelst, in arrival order.
                    processMsgBuffer(pBuf, pCodeset);
                    break;

                default:
                    System.out.println("Unknown directory field");
                    // Only file and directory entries may appear at this level; anything else
                    // aborts the reply.
                    throw new UnknownFieldException("Unknown directory field");
                }
            }
            catch (UnsupportedEncodingException ue)
            {
                throw ue;
            }
            finally
            {
                if (limit >= 0)
                {
                    // Restores the outer limit even when nested parsing throws.
                    pBuf.limit(limit);
                }
            }
        }
    }
}
