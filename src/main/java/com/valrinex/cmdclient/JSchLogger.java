/*
 * Builds the JSch Logger used by the client and dumps thread state. getLogger creates the logger
 * once, and only if the system property CMD_CLIENT_LOGS_ENABLE_PROP is true. It prefers slf4j,
 * loaded by reflection, and falls back to StdLogger, which writes timestamped lines to STD_STREAM.
 * The dumpThreadInfo and findDeadlock methods use the platform ThreadMXBean to write every
 * thread's stack, with deadlocked threads first, to the logger, a stream or a buffer.
 */
package com.valrinex.cmdclient;

import com.jcraft.jsch.Logger;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JSchLogger
{
	public static final String	CMD_CLIENT_LOGS_ENABLE_PROP	= "com.valrinex.cmdclient.logs.enabled";
	public static final String	CMD_CLIENT_LOGS_LEVEL_PROP	= "com.valrinex.cmdclient.logs.level";

	private static String		DEFAULT_DATE_LOG_FORMAT		= "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Shared date format, created on first need by StdLogger's constructor or by date().
	 */
	static SimpleDateFormat		sLogFormat					= null;
	/**
	 * Cleared after one failed slf4j set-up, so later builds go straight to StdLogger.
	 */
	static boolean				sSlf4jAvailable				= true;

	/**
	 * Put in front of every line StdLogger writes; empty by default.
	 */
	static String				sStdStreamPrefix			= "";
	static PrintStream			STD_STREAM					= System.err;

	private static String		INDENT						= "    ";

	/**
	 * Cached result of getLogger; null until logging is enabled and getLogger has run.
	 */
	static Logger				sLogger						= null;

	/**
	 * Returns null while logging is disabled, and nothing is cached then, so a later call checks
	 * the property again. The level comes from CMD_CLIENT_LOGS_LEVEL_PROP as a JSch level number.
	 * It defaults to DEBUG, which also stays when the value does not parse. The method is
	 * synchronized, so concurrent first calls build a single logger.
	 */
	static synchronized Logger getLogger()
	{
		if (sLogger != null)
			return sLogger;
		if (Boolean.getBoolean(JSchLogger.CMD_CLIENT_LOGS_ENABLE_PROP))
		{
			int alevel = Logger.DEBUG;
			if (System.getProperty(JSchLogger.CMD_CLIENT_LOGS_LEVEL_PROP) != null)
			{
				try
				{
					alevel = Integer.parseInt(System.getProperty(JSchLogger.CMD_CLIENT_LOGS_LEVEL_PROP));
				}
				catch (Exception e)
				{
					System.err.println("Could not parse: " + JSchLogger.CMD_CLIENT_LOGS_LEVEL_PROP + "="
							+ System.getProperty(JSchLogger.CMD_CLIENT_LOGS_LEVEL_PROP) + ", because of: " + e);
				}
			}
			BaseLogger result = null;
			if (sSlf4jAvailable)
			{
				try
				{
					// Catching Throwable lets a missing slf4j class or any failed set-up fall
					// through to StdLogger.
					result = new Slf4j(alevel);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
					sSlf4jAvailable = false;
				}
			}
			if (result == null)
			{
				result = new StdLogger(alevel);
			}
			sLogger = result;
		}
		return sLogger;
	}

	/**
	 * Level filter for both loggers: a message passes when its level is at or above the configured
	 * one. With WARN configured, WARN, ERROR and FATAL pass, and DEBUG and INFO do not.
	 */
	private static abstract class BaseLogger implements Logger
	{
		private final int	mLevel;

		BaseLogger(int pLevel)
		{
			this.mLevel = pLevel;
		}

		@Override
		public boolean isEnabled(int pLevel)
		{
			return pLevel >= this.mLevel;
		}
	}

	private static class StdLogger extends BaseLogger
	{
		StdLogger(int pLevel)
		{
			super(pLevel);
			if (sLogFormat == null)
				sLogFormat = new SimpleDateFormat(JSchLogger.DEFAULT_DATE_LOG_FORMAT);
		}

		/**
		 * INFO and WARN are padded to five characters so the level column lines up; unknown
		 * numbers print "?".
		 */
		private static String level(int pLevel)
		{
			switch (pLevel)
			{
				case DEBUG:
					return "DEBUG";
				case INFO:
					return "INFO ";
				case WARN:
					return "WARN ";
				case ERROR:
					return "ERROR";
				case FATAL:
					return "FATAL";
			}
			return "?";
		}

		// synchronized, as SimpleDateFormat is not thread-safe; an Slf4j logger falls back here
		// without a StdLogger ever made, so the format may still be missing
		private static synchronized String date()
		{
			if (sLogFormat == null)
				sLogFormat = new SimpleDateFormat(JSchLogger.DEFAULT_DATE_LOG_FORMAT);
			return sLogFormat.format(new Date());
		}

		@Override
		public void log(int pLevel, String pMessage)
		{
			log2Std(pLevel, pMessage);
		}

		/**
		 * Line layout is prefix, timestamp, thread name in brackets, level, then the message,
		 * written as one println.
		 */
		static void log2Std(int pLevel, String pMessage)
		{
			StringBuffer result = new StringBuffer(sStdStreamPrefix + date());
			result.append(" [" + Thread.currentThread().getName() + "] ");
			result.append(level(pLevel) + " ");
			result.append(pMessage);
			STD_STREAM.println(result.toString());
		}

	}

	/**
	 * Five methods indexed by JSch level number, debug through fatal. fatal reuses error, as slf4j
	 * has no fatal level. Each Slf4j set-up overwrites this shared array.
	 */
	private static Method[]	slf4j_methods	= null;

	private static class Slf4j extends BaseLogger
	{
		Object	mLogger;

		Slf4j(int pLevel) throws Exception
		{
			super(pLevel);
			init();
		}

		private void init() throws Exception
		{
			// resolved by reflection so that slf4j stays an optional dependency
			Class<?> lf = Class.forName("org.slf4j.LoggerFactory");
			Method getLogger = lf.getMethod("getLogger", new Class[] { Class.class });
    		// Logs under the CmdClient class name.
    		Object logger = getLogger.invoke(null, new Object[] { CmdClient.class } );
    		Method slf4j_debug = logger.getClass().getMethod("debug", new Class[] { String.class });
    		Method slf4j_info = logger.getClass().getMethod("info", new Class[] { String.class });
    		Method slf4j_warn = logger.getClass().getMethod("warn", new Class[] { String.class });
    		Method slf4j_error = logger.getClass().getMethod("error", new Class[] { String.class });
    		Method slf4j_fatal = slf4j_error;
			JSchLogger.slf4j_methods = new Method[] { slf4j_debug, slf4j_info, slf4j_warn, slf4j_error, slf4j_fatal };
			this.mLogger = logger;
		}

		@Override
		public void log(int pLevel, String pMessage)
		{
			// INFO messages go to slf4j debug, below the level their number suggests.
			if (pLevel == INFO)
				pLevel = DEBUG;

			if (this.mLogger == null)
				StdLogger.log2Std(pLevel, pMessage);
			else
			{
				try
				{
					// Relies on JSch level numbers running from DEBUG to FATAL in the same order
					// as the array.
					Method m = slf4j_methods[pLevel];
					m.invoke(this.mLogger, new Object[] { pMessage });
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// After one failed call, this logger sends every later message through
					// StdLogger instead.
					this.mLogger = null;

				}
			}
		}
	}

	/*
	 * Thread implementation.
	 */
	public static void dumpThreadInfo()
	{
		// Reads sLogger directly, so a dump never creates the logger. Without a logger the dump
		// goes to System.err; otherwise it is logged as one WARN message.
		if (sLogger == null) // desired logger is not installed
		{
			dumpThreadInfo(System.err);
			return;
		}
		sLogger.log(Logger.WARN, doDumpThreadInfo().toString());
	}

	public static void dumpThreadInfo(PrintStream p_Out)
	{
		p_Out.println(doDumpThreadInfo());
	}

	private static StringBuilder doDumpThreadInfo()
	{
		StringBuilder sb = new StringBuilder();
		dumpThreadInfo(sb);
		return sb;
	}

	/**
	 * Writes a header with the thread count, then any deadlock section, then every live thread
	 * with its full stack. Threads that end between getAllThreadIds and getThreadInfo come back
	 * null and are skipped.
	 */
	public static void dumpThreadInfo(StringBuilder p_Buf)
	{
		p_Buf.append("Full Java thread dump. ");
		ThreadMXBean tmbean = ManagementFactory.getThreadMXBean();
		long[] tids = tmbean.getAllThreadIds();
		p_Buf.append(tids.length).append(" threads.\n\n");
		findDeadlock(tmbean, p_Buf);
		ThreadInfo[] tinfos = tmbean.getThreadInfo(tids, Integer.MAX_VALUE);
		for (ThreadInfo ti : tinfos)
		{
			if (ti != null)
			{
				printThreadInfo(p_Buf, ti);
			}
		}
	}

	/**
	 * Writes one thread as a name and state line, then the lock owner if any, then one indented
	 * line per stack frame and a blank line.
	 */
	private static void printThreadInfo(StringBuilder p_Builder, ThreadInfo ti)
	{
		StringBuilder sb = p_Builder;

		// print thread information
		sb.append("\"").append(ti.getThreadName()).append("\"");
		sb.append(" Id=").append(ti.getThreadId()).append(" in ");
		sb.append(ti.getThreadState());
		if (ti.getLockName() != null)
		{
			sb.append(" on lock=").append(ti.getLockName());
		}
		if (ti.isSuspended())
			sb.append(" (suspended)");
		if (ti.isInNative())
			sb.append(" (running in native)");
		sb.append("\n");

		if (ti.getLockOwnerName() != null)
		{
			sb.append(INDENT).append(" owned by ").append(ti.getLockOwnerName());
			sb.append(" Id=").append(ti.getLockOwnerId()).append("\n");
		}

		// print stack trace
		for (StackTraceElement ste : ti.getStackTrace())
			sb.append(INDENT).append("at ").append(ste.toString()).append("\n");

		sb.append("\n");
	}

	public static boolean findDeadlock(StringBuilder p_Builder)
	{
		ThreadMXBean tmbean = ManagementFactory.getThreadMXBean();
		return findDeadlock(tmbean, p_Builder);
	}

	/**
	 * findMonitorDeadlockedThreads returns null when no threads are deadlocked on monitors; then
	 * this method writes nothing and returns false. Otherwise it writes a marked block with each
	 * deadlocked thread and returns true.
	 */
	public static boolean findDeadlock(ThreadMXBean p_ThreadMXBean, StringBuilder p_Builder)
	{
		long[] tids = p_ThreadMXBean.findMonitorDeadlockedThreads();

		if (tids == null)
			return false;

		p_Builder.append("############# Deadlock found!!! #############\n\n");
		ThreadInfo[] tinfos = p_ThreadMXBean.getThreadInfo(tids, Integer.MAX_VALUE);
		for (ThreadInfo ti : tinfos)
		{
			printThreadInfo(p_Builder, ti);
		}
		p_Builder.append("#############   End Deadlock    #############\n\n");

		return true;
	}

	/**
	 * Same check without writing anything.
	 */
	public static boolean findDeadlock()
	{
		ThreadMXBean tmbean = ManagementFactory.getThreadMXBean();
		long[] tids = tmbean.findMonitorDeadlockedThreads();

		if (tids == null)
			return false;
		return true;
	}

}
