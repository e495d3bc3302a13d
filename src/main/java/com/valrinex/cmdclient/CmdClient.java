package com.valrinex.cmdclient;

import com.valrinex.cmdclient.proxy.TProxy;
import com.valrinex.cmdclient.proxy.TProxySettings;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class for issuing a command to a local or remote Aspera HSTS. Maintains an SSH connection that is reused during a
 * session.
 */
public class CmdClient {
	/**
	 * The length of the fixed-length fields in the (first) binary msg.
	 */
	protected static final int CmdHeaderLength = 5;
	/**
	 * System property name for the multi-channel max thread property.
	 */
	static final String EXEC_MAX_CHANNELS_PROP = "com.valrinex.cmdclient.exec-max-thread";
	/**
	 * System property name for the flag forcing the use of version one protocol (V1).
	 */
	static final String USE_ONLY_VERSION_ONE_PROP = "com.valrinex.cmdclient.v1-only";
	/**
	 * System property name for the time-to-live delay before cleaning up threads.
	 */
	static final String EXEC_THREAD_TTL_PROP = "com.valrinex.cmdclient.exec-thread-ttl";
	/**
	 * System property name for the delay (milliseconds) cmd client will await thread termination after being told to
	 * shutdown.
	 */
	static final String AWAIT_TERMINATION_DELAY_PROP = "com.valrinex.cmdclient.await-termination-delay";
	/**
	 * The server protocol used to init a command exec on the Aspera FASP HSTS.
	 */
	enum ExecProtocol {
		/** Version one protocol. */
		V1("ascmd"),
		/** Version two protocol. */
		V2("ascmd -V2");

		private String mCommand;

		ExecProtocol(String pCommand) {
			mCommand = pCommand;
		}

		/**
		 * Obtains the command to initiate a link with the server with this version number.
		 */
		public String getCommand() {
			return mCommand;
		}
	}
	/**
	 * Aspera HSTS command.
	 */
	private enum AsCmd {
		/** Copy source path (file or directory) to destination path. */
		AS_CP,
		/** Obtains information on the mounted volumes in the Aspera server directory space. */
		AS_DF,
		/** Obtains the size of a path in the Aspera server directory space. */
		AS_DU,
		/** Obtains server information. */
		AS_INFO,
		/** Lists files in a path in the Aspera server directory space. */
		AS_LS,
		/** Obtains an MD5 for a file on the Aspera server directory space. */
		AS_MD5SUM,
		/** Make a directory on Aspera server directory space. */
		AS_MKDIR,
		/** Move source path (file or directory) to destination path. */
		AS_MV,
		/** Remove a file or directory on the Aspera server directory space. */
		AS_RM,
		/** Exit the ascmd session. */
		AS_EXIT,
		/** Initialize the ascmd session. */
		AS_SESSION_INIT;

		private String mCommand;

		String command() {
			// Locale.US keeps the lowercasing independent of the default locale. In a Turkish
			// locale, AS_INFO would otherwise get a dotless i.
			if (mCommand == null)
				mCommand = name().toLowerCase(Locale.US);
			return mCommand;
		}
	}

	/**
	 * Obtains the specified system property as an integer, or returns the default if the system property is not
	 * defined.
	 */
	static int getSystemInt(String pProp, int pDefault) {
		int result = pDefault;
		String p = System.getProperty(pProp);

		if (p != null)
			try {
				// A parse error leaves result at the default because parseInt throws before
				// assigning. Negative values also fall back to the default.
				result = Integer.parseInt(p);
				if (result < 0) {
					System.err.println("Negative value found " + pProp + "= " + p + ": using default.");
					result = pDefault;
				}
			} catch (Exception e) {
				System.err.println("Error parsing " + pProp + "= " + p + ": " + e);
			}
		return result;
	}

	/** Idle thread expiration in seconds. */
	static int EXEC_THREAD_TTL_SECONDS = getSystemInt(EXEC_THREAD_TTL_PROP, 60);

	/** Max channel override via system property. */
	static int EXEC_MAX_CHANNELS = getSystemInt(EXEC_MAX_CHANNELS_PROP, -1);

	/** Maximum reasonable delay to wait for thread termination (millis). */
	static int AWAIT_TERMINATION_DELAY = getSystemInt(AWAIT_TERMINATION_DELAY_PROP, 200);

	/** Flag set via system property to prevent trying protocol version 2 on connect. */
	static boolean USE_ONLY_VERSION_ONE = Boolean.getBoolean(USE_ONLY_VERSION_ONE_PROP);

	
	/** Empty string sentinel. */
	private static final String EMPTY_STRING = "";
	/** Single-byte array literal (newline char) representing with the empty string. */
	private static final byte[] EMPTY_ARGS = { '\n' };
	/** Default maximum channels unless overridden by the maxChannels constructor parameter. */
	public static final int DEFAULT_MAX_CHANNELS = 1;
	/** The only encoding allowed in the Aspera SSH cmd interface. */
	private static final String UTF8_CODE_SET = "UTF-8";
	/** JSchLogger. */
	private static Logger sLogger = JSchLogger.getLogger();
	/** Internal server error errno. */
	public static final int INTERNAL_SERVER_ERROR = 28672;
	/** The storage inaccessible error number. */
	private static final int STORAGE_INACCESSIBLE_ERROR = 28692;
	/** Access denied Windows error: WIN_ERROR_ACCESS_DENIED . */
	public static final int WIN_ERROR_ACCESS_DENIED = 5;
	/** Win network name deleted. */
	public static final int WIN_ERROR_NETNAME_DELETED = 64;
	/** Windows error: ERROR_ACCOUNT_LOCKED_OUT . */
	public static final int WIN_ERROR_ACCOUNT_LOCKED_OUT = 1909;
	/** Windows error: ERROR_LOGON_FAILURE . */
	public static final int WIN_ERROR_LOGON_FAILURE = 1326;
	/** Timeout set on the client. */
	private volatile int mConnectionTimeoutMs = 0;
	/** Protocol version to be used when a new Cmd server channels is requested. */
	private volatile ExecProtocol mExecProtocol;
	/** The maximum number of Cmd server channels allowed on the connection. */
	private volatile int mMaxChannel;
	/** Time-to-live for threads in not performing an SSH operation (seconds). */
	private final int mExecThreadTtl;
	/** Guards the connect method. */
	private final ReentrantLock mConnectLock;
	/** Guards the reconnect retry flow. */
	private final ReentrantLock mRetryLock;
	/** Flag set while connect is running to allow an exec issued during the connect process to proceed. */
	private volatile boolean mConnectFlag;
	/** Flag set while reconnect is running to allow an exec issued during the reconnect process to proceed. */
	private volatile boolean mReconnectFlag;
	/** Flag set true once a reconnection has been done. */
	private volatile boolean mReconnectedFlag;
	/** JSch library instance. */
	private volatile JSch mJsch;
	/** CmdClient SSH session. */
	private volatile Session mSession;
	/** Monitors and manages the thread pool utilized for executing commands. */
	private volatile AsCmdExecutor mExecutor;
	/** Used to create a proxy, or null to get a standard session. */
	private volatile TProxySettings mProxySettings;
	/** Null if no proxy, otherwise the proxy to use for connections. */
	private volatile TProxy mProxy;
	/** The active CmdClient is comprised of channels. */
	private final Set<CmdChannel> mChannels = new LinkedHashSet<CmdChannel>();

	/**
	 * Initializes the CmdClient with default one channel.
	 */
	public CmdClient() {
		this(DEFAULT_MAX_CHANNELS, EXEC_THREAD_TTL_SECONDS, 0);
	}

	/**
	 * Initializes the CmdClient with the specified channels.
	 *
	 * @param pMaxChannel
	 *            Default is 1.
	 */
	public CmdClient(int pMaxChannel) {
		this(pMaxChannel, EXEC_THREAD_TTL_SECONDS, 0);
	}

	/**
	 * Initializes the CmdClient with the specified channels.
	 *
	 * @param pMaxChannel
	 *            Default is 1.
	 * @param pExecThreadTtl
	 *            Thread TTL in second (default is 60).
	 * @param pConnectTimeOut
	 *            Connection timeout in milliseconds. Zero (default) means no timeout.
	 */
	public CmdClient(int pMaxChannel, int pExecThreadTtl, int pConnectTimeOut) {
		if (sLogger != null && sLogger.isEnabled(Logger.DEBUG))
			debug("maxChannel:" + pMaxChannel + ", execThreadTTL: " + pExecThreadTtl + ", connect-timeout: "
					+ pConnectTimeOut);
		// The system property only lowers the limit. Example: property 4 with 8 requested gives 4,
		// and with 2 requested stays 2. Zero or negative requests become 1.
		if (EXEC_MAX_CHANNELS > 0)
			if (EXEC_MAX_CHANNELS < pMaxChannel)
				pMaxChannel = EXEC_MAX_CHANNELS;
		if (pMaxChannel <= 0)
			pMaxChannel = DEFAULT_MAX_CHANNELS;
		setConnectionTimeout(pConnectTimeOut);
		mConnectLock = new ReentrantLock();
		mRetryLock = new ReentrantLock();
		mMaxChannel = pMaxChannel;
		mExecThreadTtl = pExecThreadTtl;
		if (sLogger != null)
			/*
			 * Propagate the logger to underlying libraries.
			 */
			JSch.setLogger(sLogger);
	}

	/**
	 * Logs the message, if enabled.
	 */
	private static void log(int pLevel, Object pSrc, String pMsg) {
		if (sLogger != null && sLogger.isEnabled(pLevel))
			sLogger.log(pLevel, pSrc + " - " + pMsg);
	}

	/**
	 * Logs the message.
	 */
	private void debug(String pMsg) {
		log(Logger.DEBUG, this, pMsg);
	}

	/**
	 * Logs the message.
	 */
	private void info(String pMsg) {
		log(Logger.INFO, this, pMsg);
	}

	/**
	 * Logs the message.
	 */
	private void warn(String pMsg) {
		log(Logger.WARN, this, pMsg);
	}

	/**
	 * Determines whether the logger is set for the specified level.
	 */
	private static boolean isLogEnabled(int pLevel) {
		if (sLogger != null)
			return sLogger.isEnabled(pLevel);
		return false;
	}

	/**
	 * Sets the given proxy settings.
	 *
	 * @param pProxySettings
	 *            the proxy settings
	 *
	 * @throws IllegalStateException
	 *             when connected
	 */
	public void setProxySettings(TProxySettings pProxySettings) {
		// The proxy is started during connect, so settings only apply before connecting.
		if (isConnected())
			throw new IllegalStateException("Already connected: proxy settings can't be used.");
		mProxySettings = pProxySettings;
	}

	/**
	 * Obtains an array of the channels.
	 */
	CmdChannel[] getChannels() {
		CmdChannel[] channels;

		synchronized (mChannels) {
			channels = mChannels.toArray(new CmdChannel[mChannels.size()]);
		}
		return channels;
	}
	
	private TProxy startProxy(final String pHost, int pPort) throws IOException {
		if (mProxySettings == null)
			return null;
		return new TProxy(pHost, pPort, new TProxy.ProxyUser() {
			@Override
			public TProxySettings getProxySettings() {
				return mProxySettings;
			}

			@Override
			public boolean isConnected() {
				return CmdClient.this.isConnected();
			}

			@Override
			public void hearbeatFailure(IOException pIo) {
				if (isLogEnabled(Logger.DEBUG))
					debug("Received heart-beat failure: " + pIo);
			}
		});
	}

	/**
	 * Connect to an Aspera HSTS using the specified host, user, password and port.
	 *
	 * @param pHost
	 *            The name or address of the Aspera HSTS.
	 * @param pUser
	 *            The user name for SSH connection.
	 * @param pPasswd
	 *            The SSH password.
	 * @param pPort
	 *            The SSH port.
	 *
	 * @return The reply from the initial SSH exchange with the HSTS.
	 */
	public CmdReplyInfo connect(String pHost, String pUser, String pPasswd, int pPort) throws IOException,
			CmdClientException {
		return connect(pHost, pUser, new CmdUserInfo(pPasswd, null), null, pPort);
	}

	/**
	 * Connect to an Aspera HSTS using a user identifier and a public key or passphrase, for the HSTS and the user.
	 *
	 * @param pHost
	 *            the host
	 * @param pUser
	 *            the user
	 * @param pPassphrase
	 *            the passphrase
	 * @param pPath
	 *            the private key file name
	 * @param pPort
	 *            the port number
	 * @return CmdReplyInfo
	 * @throws IOException
	 * @throws CmdClientException
	 */
	public CmdReplyInfo connect(String pHost, String pUser, String pPassphrase, String pPath, int pPort)
			throws IOException, CmdClientException {
		return connect(pHost, pUser, new CmdUserInfo(null, pPassphrase), pPath, pPort);
	}

	/**
	 * Connect to an Aspera HSTS using a user identifier and a public key or passphrase, for the HSTS and the user.
	 *
	 * @param pHost
	 *            the host
	 * @param pUser
	 *            the user
	 * @param pUinfo
	 *            the password and the key passphrase
	 * @param pPath
	 *            the private key file name
	 * @param pPort
	 *            the port number
	 * @return CmdReplyInfo
	 * @throws IOException
	 * @throws CmdClientException
	 */
	public CmdReplyInfo connect(final String pHost, final String pUser, CmdUserInfo pUinfo, final String pPath,
			final int pPort) throws IOException, CmdClientException {
		final ReentrantLock connectLock = mConnectLock;

		if (isLogEnabled(Logger.INFO))
			info("Connecting to host:" + pHost + " user: " + pUser);
		connectLock.lock();
		try {
			// While this flag is set, ensureConnected makes exec wait for the lock instead of
			// failing.
			mConnectFlag = true;
			/*
			 * Is old session alive?
			 */
			if (isConnected())
				disconnect();
			mProxy = startProxy(pHost, pPort);
			boolean err = false;
			CmdChannel cmdChannel = null;

			try {
				if (mJsch == null) {
					// The JSch instance, with its identity, is kept across connects, so a later
					// connect or reconnect with a null path still uses the key added first.
					mJsch = new JSch();
					if (null != pPath && pPath.length() > 0) {
						mJsch.addIdentity(pPath);
					}
				}
				/*
				 * First, try with the current protocol (or V1 only when forced).
				 */
				try {
					// mExecProtocol is null on the first connect, so every protocol is tried.
					// Later connects reuse the protocol that worked before.
					cmdChannel = establishConnection(pHost, pUser, pUinfo, pPort, USE_ONLY_VERSION_ONE ? ExecProtocol.V1
							: mExecProtocol);
				} catch (Exception e) {
					int errno = findErrno(e);
					String errMsg = "Creating fallback session with protocol version 1 ";

					if (errno != -1) {
						/*
						 * Log the errno we are reacting to before attempting the fallback.
						 */
						errMsg += "(received errno: " + errno;
						if (errno == INTERNAL_SERVER_ERROR)
							errMsg += " - 'internal server error'";
						errMsg += ") for exception: [" + e + "]";
						warn(errMsg);
					}
					try {
						/*
						 * Reset the user info so that the credentials can be provided again.
						 */
						pUinfo.reset();
						cmdChannel = establishConnection(pHost, pUser, pUinfo, pPort, ExecProtocol.V1);
						mMaxChannel = 1;
						warn("Falled back to protocol version 1 with " + mMaxChannel + " channel maximum");
					} catch (Exception e2) {
						/*
						 * Fallback connection also failed!
						 */
						warn("Fallback to protocol version 1 failed: " + e2);
						/*
						 * Throw the exception of the first attempt as a checked exception.
						 */
						castAndThrow(e);
					}
				}
			} catch (IOException e) {
				err = true;
				throw e;
			} catch (JSchException e) {
				err = true;
				if (e.getCause() != null)
					throw new ConnectionException(e.getLocalizedMessage(), e.getCause());
				throw new ConnectionException(e.getLocalizedMessage(), e);
			} catch (CmdException e) {
				err = true;
				throw e;
			} catch (ConnectionException e) {
				err = true;
				throw e;
			} catch (CmdClientException e) {
				err = true;
				if (e.getCause() != null)
					throw new ConnectionException(ConnectionException.ERROR_OTHER, e.getCause());
				throw new ConnectionException(ConnectionException.ERROR_OTHER, e);
			} finally {
				// A failed connect leaves nothing open. Only a successful connect gets an
				// executor, and until then isConnected stays false once the session is set.
				if (err)
					disconnect();
				else
					mExecutor = new AsCmdExecutor(mMaxChannel, mExecThreadTtl, new IdleChannelCleanupTask() {
						@Override
						public void cleanupChannels() {
							cleanupIdleChannels(mExecThreadTtl);
						}
					});
			}
			return cmdChannel.getReplyInfo();
		} finally {
			mConnectFlag = false;
			connectLock.unlock();
		}
	}

	/**
	 * Reconnect to the Aspera HSTS with the specified max channel.
	 *
	 * @param pMaxChannel
	 *            The max channels.
	 *
	 * @return Reply from the SSH session.
	 */
	private CmdReplyInfo reconnect(int pMaxChannel) throws IOException, CmdClientException {
		if (isLogEnabled(Logger.INFO))
			info("Reconnecting to host:" + mSession.getHost() + " user: " + mSession.getUserName());
		mConnectLock.lock();
		// Both disconnect and connect take mConnectLock again. It is reentrant, so the whole
		// reconnect is atomic for other callers.
		mReconnectFlag = true;
		try {
			if (!isConnected())
				throw new ConnectionException("Not connected.");
			mMaxChannel = pMaxChannel;
			String host = mSession.getHost();
			String user = mSession.getUserName();
			CmdUserInfo usrInfo = (CmdUserInfo) mSession.getUserInfo();

			/*
			 * Create a new user info carrying the same credentials.
			 */
			if (usrInfo != null)
				usrInfo = new CmdUserInfo(usrInfo.getPassword(), usrInfo.getPassphrase());
			int port = mSession.getPort();
			disconnect();
			if (isLogEnabled(Logger.DEBUG))
				debug("//////////// disconnected ////////////");
			CmdReplyInfo result = connect(host, user, usrInfo, null, port);
			mReconnectedFlag = true;
			return result;
		} finally {
			mReconnectFlag = false;
			mConnectLock.unlock();
		}
	}

	/**
	 * Obtains the maximum channels allowed for this client instance.
	 */
	public int getMaxChannel() {
		return mMaxChannel;
	}

	/**
	 * Find the errno code if exists or -1.
	 */
	private int findErrno(Exception pEx) {
		Throwable ex = pEx;

		for (; ex != null; ex = ex.getCause()) {
			if (CmdException.class.isAssignableFrom(ex.getClass()))
				return ((CmdException) ex).getErrno();
		}
		return -1;
	}

	/**
	 * Casts the exception to an applicable checked type and throws it (checked for {@link IOException},
	 * {@link JSchException}, {@link CmdException}, {@link ConnectionException} and fall through).
	 */
	private void castAndThrow(Exception pEx) throws IOException, JSchException, CmdException, ConnectionException,
			CmdClientException {
		if (pEx instanceof IOException)
			throw (IOException) pEx;
		if (pEx instanceof JSchException)
			throw (JSchException) pEx;
		if (pEx instanceof CmdException)
			throw (CmdException) pEx;
		if (pEx instanceof ConnectionException)
			throw (ConnectionException) pEx;
		if (pEx instanceof CmdClientException)
			throw (CmdClientException) pEx;
		throw new ConnectionException("Failed to connect.", pEx);
	}

	/**
	 * Connect to the HSTS.
	 *
	 * @param pHost
	 *            The HSTS host name or IP address.
	 * @param pUser
	 *            The name of the user.
	 * @param pUinfo
	 *            The user information.
	 * @return The first command channel of the session.
	 */
	private CmdChannel establishConnection(String pHost, String pUser, CmdUserInfo pUinfo, int pPort,
			ExecProtocol pProtocol) throws IOException, JSchException, CmdClientException {
		/*
		 * No authentication is done when creating the JSch session; just created the session for later use.
		 */
		if (mSession != null)
			mSession.disconnect();
		// With a proxy, the SSH session targets the proxy's local address and port instead of the
		// host.
		mSession = mProxy == null ? mJsch.getSession(pUser, pHost, pPort) : mJsch.getSession(pUser, mProxy
				.getProxyAddr(), mProxy.getProxyTcpPort());
		/*
		 * These parameters are used during authentication.
		 */
		mSession.setUserInfo(pUinfo);
		/*
		 * Retry the connection on time outs until the connection timeout has elapsed.
		 */
		long startTime = System.currentTimeMillis();
		int connectTimeoutMs = mConnectionTimeoutMs;

		mSession.setTimeout(connectTimeoutMs);
		for (;;) {
			try {
				int timeOut;

				if (connectTimeoutMs == 0)
					timeOut = 0;
				else
					timeOut = connectTimeoutMs - (int) (System.currentTimeMillis() - startTime);
				// Each retry gets only the remaining time. Example: a 5000 ms timeout with 3200 ms
				// elapsed sets 1800. At zero or below, the previous timeout is kept.
				if (timeOut > 0)
					mSession.setTimeout(timeOut);
				mSession.connect();
			} catch (JSchException e) {
				// With no timeout (0), almost any elapsed time exceeds it, so failures are
				// rethrown without retrying. Only "timed out" failures are retried, and only
				// within the timeout.
				if (System.currentTimeMillis() - startTime > connectTimeoutMs)
					throw e;
				if (e.getLocalizedMessage().contains("timed out"))
					continue;
				throw e;
			}
			break;
		}
		/*
		 * Restore the configured timeout.
		 */
		connectTimeoutMs = mConnectionTimeoutMs;
		if (mSession.getTimeout() != connectTimeoutMs)
			mSession.setTimeout(connectTimeoutMs);
		CmdChannel cmdChannel = createCmdChannel(pProtocol);

		// The first channel is exempt from idle cleanup, so the session keeps at least one
		// channel.
		cmdChannel.setFirst();
		mChannels.add(cmdChannel);
		return cmdChannel;
	}

	/**
	 * Removes any disconnected and idle channels from the active channels.
	 *
	 * @param pExecThreadTtl
	 *            the channel TTL in seconds
	 */
	private void cleanupIdleChannels(int pExecThreadTtl) {
		synchronized (mChannels) {
			boolean firstOk = false;

			for (Iterator<CmdChannel> it = mChannels.iterator(); it.hasNext();) {
				CmdChannel c = it.next();

				if (!c.isConnected()) {
					it.remove();
					continue;
				}
				// The TTL is in seconds and the idle time in millis. Example: 60 means 60000 ms.
				// The first channel is never removed here.
				if (!c.isBusy() && !c.isFirst() && (c.releasedSince() >= pExecThreadTtl * 1000)) {
					/*
					 * If this channel is idle for too long, kill it. Keep it otherwise.
					 */
					/*
					 * Kill channel if there is more in the list or if we know we have at least one first marked channel
					 * (which will be alive).
					 */
					if (!it.hasNext() && !firstOk)
						continue;
					c.disconnect(false);
					it.remove();
					continue;
				}
				if (c.isFirst())
					firstOk = true;
			}
		}
	}

	/**
	 * Creates a command channel and associates it with this instance.
	 *
	 * @param pSession
	 *            the non-null JSch session
	 * @param pProtocol
	 *            the protocol, or null to try all protocols from the newest
	 *
	 * @throws CmdClientException
	 *             on any failure
	 */
	private CmdChannel createCmdChannel(Session pSession, ExecProtocol pProtocol) throws CmdClientException,
			IOException, JSchException {
		/*
		 * On success, the client's protocol is set to the one of the created channel.
		 */
		ExecProtocol[] protocols = pProtocol == null ? ExecProtocol.values() : new ExecProtocol[] { pProtocol };
		CmdChannel result = null;

		/*
		 * Assumes oldests to newest ordering of ExecProtocol.values().
		 */
		for (int i = protocols.length - 1; i >= 0; i--) {
			try {
				if (isLogEnabled(Logger.DEBUG))
					debug("Creating Cmd channel with protocol: " + protocols[i]);
				result = new CmdChannel(pSession, protocols[i]);
				/*
				 * Success, bail out of the loop.
				 */
				mExecProtocol = protocols[i];
				break;
			} catch (ProtocolException e) {
				// With a one-channel limit, or on the oldest protocol, the failure is thrown
				// without trying an older protocol.
				if (i == 0 || mMaxChannel == 1)
					throw e;
				if (isLogEnabled(Logger.DEBUG))
					debug("Channel initiation failed (bad protocol). Trying older protocol.");
			} catch (ConnectionException e) {
				if (i == 0 || mMaxChannel == 1)
					throw e;
				if (isLogEnabled(Logger.DEBUG))
					debug("Channel initiation failed (disconnected). Trying older protocol.");
			}
		}
		if (isLogEnabled(Logger.DEBUG))
			debug("Created CmdChannel: " + result);
		return result;
	}

	/**
	 * Creates a command channel for this instance.
	 *
	 * @param pProtocol
	 *            protocol, or null if using the most recent protocol supported by both the client and the server
	 *
	 * @throws CmdClientException
	 *             on any failure
	 */
	private CmdChannel createCmdChannel(ExecProtocol pProtocol) throws IOException, CmdClientException {
		if (isLogEnabled(Logger.DEBUG))
			debug("Creating CmdChannel");
		try {
			return createCmdChannel(mSession, pProtocol);
		} catch (JSchException e) {
			if (isLogEnabled(Logger.DEBUG))
				debug("Failed to create CmdChannel: " + e + ", cause: " + e.getCause());
			if (e.getCause() != null)
				throw new ConnectionException(e.getLocalizedMessage(), e.getCause());
			throw new ConnectionException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Mark the channel as available, or if it has been disconnected, remove it from the client channel collection.
	 */
	private void releaseChannel(CmdChannel pChannel) {
		/*
		 * It is possible the pool has been shut down before or while we attempted to connect to the HSTS cmd server, and
		 * we could end up with no assigned channel
		 */
		if (isLogEnabled(Logger.DEBUG))
			debug("releaseChannel: " + pChannel);
		if (pChannel == null)
			return;
		synchronized (mChannels) {
			if (!pChannel.isConnected()) {
				mChannels.remove(pChannel);
			} else
				pChannel.setBusy(false);
		}
	}

	/**
	 * Obtain an existing unused channel or create a new one for the given execution, up to mMaxChannel concurrent
	 * threads.
	 */
	private CmdChannel getOrCreateChannel() throws IOException, CmdClientException {
		CmdChannel result = null;

		synchronized (mChannels) {
			for (Iterator<CmdChannel> it = mChannels.iterator(); it.hasNext();) {
				CmdChannel c = it.next();

				if (!c.isConnected()) {
					it.remove();
					continue;
				}
				// The scan continues after a match so that every disconnected channel is removed
				// in one pass.
				if (result == null && !c.isBusy()) {
					result = c;
					result.setBusy(true);
				}
			}
			/*
			 * Create a new channel because there is no unallocated-channel left yet the max capacity has not been
			 * reached yet.
			 */
			if (result == null && mChannels.size() < mMaxChannel) {
				assert mMaxChannel > 1;
				result = createCmdChannel(mExecProtocol);
				result.setBusy(true);
				mChannels.add(result);
			}
		}
		return result;
	}

	/**
	 * Binds an AsCmdCall to a channel of this client.
	 */
	class InnerCall extends AsCmdCall {
		InnerCall(AsCmd pCmd, String pCmdArgs) {
			super(pCmd, pCmdArgs);
		}

		@Override
		void cancel() {
			super.cancel();
			releaseChannel(mCmdChannel);
		}

		@Override
		public CmdReply call() throws Exception {
			/*
			 * Associate the channel
			 */
			mCmdChannel = getOrCreateChannel();
			try {
				return super.call();
			} finally {
				releaseChannel(mCmdChannel);
			}
		}

		@Override
		protected void done() {
		}

		@Override
		public String toString() {
			return super.toString() + ", channel: " + mCmdChannel;
		}
	}

	/**
	 * Closes the proxy, if any.
	 */
	private void stopProxy() {
		if (mProxy == null)
			return;
		try {
			mProxy.close();
		} catch (Throwable t) {
			if (isLogEnabled(Logger.DEBUG))
				debug("Received error closing proxy: " + t);
		} finally {
			mProxy = null;
		}
	}

	/**
	 * Disconnects from the HSTS: shuts down the executor, disconnects all channels and the session and stops the
	 * proxy.
	 */
	public void disconnect()  {
	    if (isLogEnabled(Logger.DEBUG))
    		debug("Disconnecting..");
		ReentrantLock connectLock = mConnectLock;

		connectLock.lock();
		mConnectFlag = true;
		try {
			Session session;

			// The executor is shut down first, so isConnected turns false and no new call starts
			// before the channels are closed.
			if (mExecutor != null)
				mExecutor.shutdown();
			session = mSession;

			CmdChannel[] channels = null;

			synchronized (mChannels) {
				channels = mChannels.toArray(new CmdChannel[mChannels.size()]);
				mChannels.clear();
			}
			for (CmdChannel c : channels)
				c.disconnect();
			if (session != null && session.isConnected())
				session.disconnect();
			if (mExecutor != null)
				try {
					// Waiting is bounded: a graceful wait, then shutdownNow and a second wait,
					// each AWAIT_TERMINATION_DELAY millis.
					if (!mExecutor.awaitTermination(AWAIT_TERMINATION_DELAY, TimeUnit.MILLISECONDS)) {
						mExecutor.shutdownNow();
						if (!mExecutor.awaitTermination(AWAIT_TERMINATION_DELAY, TimeUnit.MILLISECONDS)) {
							if (isLogEnabled(Logger.WARN))
								warn("Thread Pool not terminated within " + AWAIT_TERMINATION_DELAY + " millis.");
						}
					}
				} catch (InterruptedException ie) {
					mExecutor.shutdownNow();
					Thread.currentThread().interrupt();
				}
		} finally {
			stopProxy();
			mConnectFlag = false;
			connectLock.unlock();
		}
	}

	/**
	 * Creates a loggable version of of the given command and its arguments.
	 */
	private String toLog(AsCmd pCmd, String pCmdargs) {
		return "(" + pCmd + ", " + pCmdargs + ")";
	}

	/**
	 * Throws if the client is not connected, unless it is being connected or reconnected, in which case it waits for
	 * that operation to complete.
	 */
	private void ensureConnected() throws CmdClientException {
		boolean connecting = mConnectFlag;

		boolean reconnecting = mReconnectFlag;
		/*
		 * If we are neither connecting nor reconnecting, we must be connected
		 */
		if (!connecting && !reconnecting && !isConnected()) {
			if (isLogEnabled(Logger.WARN))
				warn("You must call connect before calling exec.");
			throw new ConnectionException(ConnectionException.ERROR_NOT_CONNECTED);
		}
		/*
		 * If we are connecting or reconnecting wait for the operation to complete.
		 */
		if (connecting || reconnecting) {
			// Taking and releasing the lock only waits for a running connect, reconnect or
			// disconnect to finish.
			mConnectLock.lock();
			mConnectLock.unlock();
		}
	}

	/**
	 * Polls on potentially blocking method {@link Future#get()} in order to thwart potential blocking in the face of a
	 * hung request on the server side.
	 *
	 * Returns the result for the given command.
	 *
	 *
	 * @throws CmdClientException
	 * @throws ConnectionException
	 */
	private CmdReply exec(AsCmd pCmd, String pCmdargs) throws IOException, CmdClientException {
		if (isLogEnabled(Logger.DEBUG))
			debug("exec " + toLog(pCmd, pCmdargs));
		ensureConnected();
		/*
		 * The runnable will obtain a channel upon execution.
		 */
		Future<CmdReply> fu = null;

		try {
			fu = mExecutor.submit(new InnerCall(pCmd, pCmdargs));
			while (!fu.isDone()) {
				try {
					// The 500 ms poll checks for executor shutdown, so a disconnect ends the wait
					// even if the server never answers.
					return (fu.get(500, TimeUnit.MILLISECONDS));
				} catch (TimeoutException e) {
					if (mExecutor.isShutdown())
						throw new CancellationException("Executor is down.");
				}
			}
			return fu.get();
		} catch (CancellationException e) {
			// Cancelling goes through AsCmdTask, which disconnects the call's channel.
			// releaseChannel then drops it from the set.
			fu.cancel(true);
			if (isLogEnabled(Logger.DEBUG))
				debug("Cancelled exec: " + toLog(pCmd, pCmdargs));
			throw throwsIO(e);
		} catch (InterruptedException e) {
			/*
			 * Cancelling the task disconnects the channel used by the call.
			 */
			fu.cancel(true);
			if (isLogEnabled(Logger.DEBUG))
				debug("Interrupted exec: " + toLog(pCmd, pCmdargs));
			throw throwsIO(e);
		} catch (RejectedExecutionException e) {
			/*
			 * The executor refused the task.
			 */
			if (isLogEnabled(Logger.WARN))
				warn("Rejected exec: " + toLog(pCmd, pCmdargs));
			throw throwsIO(e);
		} catch (ExecutionException e) {
			/*
			 * If the cause is an IOException bring that forward, it can presumably be retried by the user. Otherwise
			 * throw as is.
			 */
			Throwable ec = e.getCause();

			if (isLogEnabled(Logger.WARN))
				warn("Failed exec: " + toLog(pCmd, pCmdargs) + ", cause: " + ec);
			// IOExceptions from the call are rethrown as they are. CmdClientExceptions are
			// rethrown after the retry check. Anything else is wrapped in an IOException.
			if (ec instanceof IOException)
				throw (IOException) ec;
			Throwable ec2 = ec;

			if (ec instanceof ConnectionException && ec.getCause() instanceof CmdException)
				ec2 = ec.getCause();
			if (ec2 instanceof CmdException) {
				CmdException cec = (CmdException) ec2;

				if (isLogEnabled(Logger.DEBUG))
					debug("errno: " + cec.getErrno() + ", max-channels: " + mMaxChannel + ", channels: "
							+ getChannels().length);
				// Only these errnos can lead to a retry. Any other error, or a retry that fails,
				// falls through to rethrow the original cause.
				if (cec.getErrno() == WIN_ERROR_ACCESS_DENIED || cec.getErrno() == WIN_ERROR_NETNAME_DELETED
						|| cec.getErrno() == WIN_ERROR_ACCOUNT_LOCKED_OUT || cec.getErrno() == WIN_ERROR_LOGON_FAILURE
						|| cec.getErrno() == INTERNAL_SERVER_ERROR) {
					boolean retry = false;
					Session currentSession = mSession;

					/*
					 * This lock is only acquired in response to an exec error: should not have any impact on overall
					 * performance.
					 */
					mRetryLock.lock();
					try {
						/*
						 * At this time the error has already been logged.
						 * 
						 * If the session hasn't already been replaced (reconnected), we do one reconnect attempt if we
						 * have a single channel. Otherwise we just retry the exec on the new session
						 */
						if (mSession != currentSession)
							retry = true;
						else
							synchronized (mChannels) {
								CmdChannel[] chs = getChannels();

								if (chs.length > 0) {
									CmdReplyInfo rpi = chs[0].getReplyInfo();
									String platform = rpi.getPlatform();

									/*
									 * On a Windows server exposing only the root drive, fall back to a single
									 * channel.
									 */
									if (platform != null && platform.indexOf("Windows") >= 0
											&& rpi.getDrives().size() == 1 && "/".equals(rpi.getDrives().get(0))) {
										// With one channel the whole session is rebuilt with a
										// one-channel limit. mReconnectedFlag limits this to once
										// per client.
										if (chs.length == 1) {
											/*
											 * Reconnect at most once.
											 */
											if (!mReconnectedFlag)
												/*
												 * Reconnect with max channel 1 (downgrade).
												 */
												try {
													retry = reconnect(1) != null;
												} catch (Throwable t) {
													if (isLogEnabled(Logger.WARN))
														warn("Failed to reconnect: " + t);
												}
										} else {
											retry = true;
											/*
											 * Cleanups all but the one channel we know is alive.
											 */
											cleanupIdleChannels(-1);
											/*
											 * All exec calls will be routed to this SSH channel.
											 */
											mMaxChannel = 1;
											// The pool is shrunk with mMaxChannel so that only one
											// exec runs at a time, matching the single remaining
											// channel.
											mExecutor.setCorePoolSize(1);
											mExecutor.setMaximumPoolSize(1);
										}
									}
								}
							}
						if (isLogEnabled(Logger.DEBUG))
							debug("retry: " + retry + ", active: " + mExecutor.getActiveCount());
						if (retry)
							try {
								// The retry runs while holding mRetryLock. The lock is reentrant,
								// so a nested failure can retry again on the same thread.
								return exec(pCmd, pCmdargs);
							} catch (Throwable t) {
								if (isLogEnabled(Logger.WARN))
									warn("Retry execution of " + toLog(pCmd, pCmdargs) + " failed: " + t);
							}
					} finally {
						mRetryLock.unlock();
					}
				}
			}
			if (ec instanceof CmdClientException)
				throw (CmdClientException) ec;
			throw throwsIO(ec);
		}
	}

	/**
	 * Converts the value into a newline terminated UTF-8 byte array.
	 */
	static byte[] toCmdBytes(String pValue) {
		// This is an identity check, so only this constant returns the shared array. An equal but
		// distinct string takes the getBytes path and yields the same single newline.
		if (pValue == EMPTY_STRING)
			return EMPTY_ARGS;
		try {
			return (pValue + '\n').getBytes(UTF8_CODE_SET);
		} catch (UnsupportedEncodingException e) {
			/*
			 * UTF-8 is a requirement by JVM spec.
			 */
			throw new Error("UTF-8 is a required encoding on Java.");
		}
	}

	/**
	 * Formats arguments for the &lt;cp, mv&gt; command.
	 */
	private String makeCopyOrMoveArg(String pDest, String... pSources) {
		String cmdargs = EMPTY_STRING;

		for (String source : pSources)
			cmdargs += "\"" + escape(source) + "\" ";
		cmdargs += "\"" + escape(pDest) + "\"";
		return cmdargs;
	}

	/**
	 * Returns the argument with all double quotes and backslashes escaped.
	 */
	static String escape(String pArg) {
		// Null and empty arguments are returned unchanged, so callers must handle them. quote
		// skips them before calling here.
		if (pArg == null || pArg.length() == 0)
			return pArg;

		StringBuilder sb = new StringBuilder(pArg);
		int count = 0;

		for (int i = 0; i < pArg.length(); i++) {
			if (pArg.charAt(i) == '"' || pArg.charAt(i) == '\\') {
				// count tracks the matching index in the growing builder, one ahead for each
				// backslash already inserted. Example: a"b gives count 1 at the quote, the insert
				// makes a\"b, and the result is a\"b.
				sb.insert(count, '\\');
				count++;
			}
			count++;
		}
		return sb.toString();
	}

	/**
	 * Returns the quote notation for the set of arguments, or the empty string if there are none.
	 */
	private static String quote(String... pArgs) {
		// A single null path passed to a String... method arrives as a one-element array holding
		// null, not as a null array. That element is skipped, so execDu(null) sends an empty
		// argument list.
		if (pArgs == null)
			throw new IllegalArgumentException("Null argument not allowed");
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < pArgs.length; i++) {
			String arg = pArgs[i];

			if (arg == null || arg.length() <= 0)
				continue;
			if (sb.length() != 0)
				sb.append(" ");
			sb.append('"').append(escape(arg)).append('"');
		}
		return sb.toString();
	}

	/**
	 * Copy the source(s) to the destination.
	 *
	 * @param pDest
	 *            The destination path.
	 * @param pSources
	 *            The source paths.
	 * @throws CmdException
	 */
	public void execCp(String pDest, String... pSources) throws IOException, CmdClientException {
		exec(AsCmd.AS_CP, makeCopyOrMoveArg(pDest, pSources));
	}

	/**
	 * Obtain information on the mounted volumes in the Aspera server directory space.
	 */
	public CmdReplyMounts execDf() throws IOException, CmdClientException {
		return (CmdReplyMounts) exec(AsCmd.AS_DF, EMPTY_STRING);
	}

	/**
	 * Obtain the size of a path in the Aspera server directory space.
	 */
	public CmdReplySize execDu(String pPath) throws IOException, CmdClientException {
		return (CmdReplySize) exec(AsCmd.AS_DU, quote(pPath));
	}

	/**
	 * Obtain the Aspera server information.
	 */
	public CmdReplyInfo execInfo() throws IOException, CmdClientException {
		return (CmdReplyInfo) exec(AsCmd.AS_INFO, EMPTY_STRING);
	}

	/**
	 * Lists files in a path in the Aspera server directory space.
	 */
	public CmdReplyFile execLs(String pPath) throws IOException, CmdClientException {
		return (CmdReplyFile) exec(AsCmd.AS_LS, quote(pPath));
	}

	/**
	 * Obtain an MD5 sum for a file on the Aspera server directory space.
	 */
	public CmdReplyMd5sum execMd5sum(String pPath) throws IOException, CmdClientException {
		return (CmdReplyMd5sum) exec(AsCmd.AS_MD5SUM, quote(pPath));
	}

	/**
	 * Make a directory on the Aspera server directory space.
	 */
	public void execMkdir(String pPath) throws IOException, CmdClientException {
		exec(AsCmd.AS_MKDIR, quote(pPath));
	}

	/**
	 * Move the source(s) to the destination name.
	 */
	public void execMv(String pDest, String... pSources) throws IOException, CmdClientException {
		exec(AsCmd.AS_MV, makeCopyOrMoveArg(pDest, pSources));
	}

	/**
	 * Remove a file or directory on the Aspera server directory space.
	 */
	public void execRm(String pPath) throws IOException, CmdClientException {
		exec(AsCmd.AS_RM, quote(pPath));
	}

	/**
	 * Discards any data available on the input stream.
	 *
	 * @param pIn
	 *            the input stream
	 * @throws IOException
	 * 
	 */
	static void flushLink(InputStream pIn) throws IOException {
		byte buf[] = new byte[256];

		try {
			// Only bytes already available are discarded. This never blocks waiting for more.
			while (pIn.available() > 0)
				pIn.read(buf, 0, buf.length);
		} catch (IOException e) {
			throw e;
		}
	}

	/** ====================ACCESSORS======================= */
	/**
	 * Obtains the host of the current session, or null if there is none.
	 */
	public String getHost() {
		Session session = mSession;

		return session != null ? session.getHost() : null;
	}

	/**
	 * Obtains the user of the current session, or null if there is none.
	 */
	public String getUser() {
		Session session = mSession;

		return session != null ? session.getUserName() : null;
	}

	/**
	 * Indicates whether a session to the HSTS has been successfully established.
	 */
	public boolean isConnected() {
		Session sess = mSession;

		// A connected session is not enough. The executor must also be running, so a client that
		// is still disconnecting reports false.
		return sess != null && sess.isConnected() && mExecutor != null && !mExecutor.isShutdown();
	}

	/**
	 * Indicates whether a session to the HSTS has been successfully established using protocol version 2.
	 */
	public boolean isV2() {
		return ExecProtocol.V2.equals(mExecProtocol);
	}

	/**
	 * Sets the connection timeout used for future connections. If <var>t</var> is <tt>0</tt>, the timeout is
	 * deactivated.
	 * 
	 * @param t
	 *            the timeout value in millis seconds or <tt>0</tt> to not have timeouts
	 * @throws IllegalArgumentException
	 *             if the timeout value is negative
	 */
	public void setConnectionTimeout(int t) {
		if (isLogEnabled(Logger.DEBUG))
			debug("Connection timeout set to: " + t + " millis");
		if (t < 0)
			throw new IllegalArgumentException("Timeout must be in [0, +oo[");
		mConnectionTimeoutMs = t;
	}

	/**
	 * Returns the simple class name and the hash code of this object.
	 *
	 * @return A string, concatenation of tag and object hash code.
	 */
	@Override
	public String toString() {
		return '[' + getClass().getSimpleName() + '@' + super.hashCode() + "] ";
	}

	/**
	 * Obtains an IOException carrying the message and cause of given exception.
	 */
	private static IOException throwsIO(Throwable e) {
		IOException io = new IOException(e.getMessage());

		io.initCause(e);
		return io;
	}

	/**
	 * Parses the Aspera binary message into a reply.
	 *
	 * @param pUser
	 *            the user
	 * @param buf
	 *            Contains a complete message, starting with the type byte and followed by the length unsigned integer in
	 *            big endian order
	 * 
	 * @return the resulting Aspera Cmd reply, or null for replies without content
	 * @throws UnsupportedEncodingException
	 * @throws CmdClientException
	 * @throws FieldLengthException
	 * @throws FieldTypeException
	 */
	static CmdReply parseMsg(String pUser, ByteBuffer buf) throws UnsupportedEncodingException, CmdClientException {
		// The buffer must be positioned at the type byte, as readMsg returns it after flip.
		if (buf.position() != 0 || buf.limit() <= 0)
			throw new BufferIndexException("Invalid msg buffer: " + buf);
		byte ftype = buf.get();
		int flen = buf.getInt();
		CmdReply rpy = null;

		if (ftype <= 0)
			throw new FieldTypeException("Invalid field type: " + ftype);
		if (flen < 0)
			throw new FieldLengthException("Invalid field length: " + flen);
		try {
			// The limit confines each reply parser to this message's payload. If flen is larger
			// than the bytes present, ByteBuffer.limit throws IllegalArgumentException, reported
			// below as a BufferIndexException like any field that runs past the limit.
			buf.limit(buf.position() + flen);
			switch (ftype) {
			case CmdReply.CmdRpyFile:
			case CmdReply.CmdRpyDir:
				// File replies are parsed from the start of the message, so the position moves
				// back over the 1-byte type and 4-byte length just read. The other reply types
				// start at the payload.
				buf.position(buf.position() - CmdHeaderLength);
				rpy = new CmdReplyFile(pUser, buf, UTF8_CODE_SET);
				break;
			case CmdReply.CmdRpySize:
				rpy = new CmdReplySize(buf, UTF8_CODE_SET);
				break;
			case CmdReply.CmdRpyError:
				rpy = new CmdReplyError(buf, UTF8_CODE_SET);
				break;
			case CmdReply.CmdRpyInfo:
				rpy = new CmdReplyInfo(buf, UTF8_CODE_SET);
				break;
			case CmdReply.CmdRpySuccess:
			// Types 6 and 7 yield a null reply, so callers that cast the result must accept null.
			case CmdReply.CmdRpyExit:
				/*
				 * These replies are represented as null.
				 */
				break;
			case CmdReply.CmdRpyDf:
				rpy = new CmdReplyMounts(buf, UTF8_CODE_SET);
				break;
			case CmdReply.CmdRpyMd5:
				rpy = new CmdReplyMd5sum(buf, UTF8_CODE_SET);
				break;
			default:
				throw new UnknownFieldException("Unknown cmd reply: " + ftype);
			}
			return rpy;
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (BufferUnderflowException | IllegalArgumentException e) {
			throw new BufferIndexException("Request to read beyond msg buffer limit: " + e);
		}
	}

	/**
	 * Read the input stream for the number of bytes specified.
	 * 
	 * @param pIn
	 *            The input stream to read from
	 * @param bytesToRead
	 *            The number of bytes to read from the input stream
	 * 
	 * @return buffer containing the bytes read
	 */
	private static ByteBuffer readHelper(InputStream pIn, int bytesToRead) throws IOException {
		// A negative length returns null, and readMsg treats that as an unreadable payload.
		if (bytesToRead < 0)
			return null;
		/*
		 * The buffer grows with the bytes actually received rather than being sized up front from the length field.
		 */
		byte[] readBuf = new byte[Math.min(bytesToRead, 8192)];
		int bytesRead = 0;
		int position = 0;

		while (bytesToRead > 0) {
			if (position == readBuf.length)
				readBuf = Arrays.copyOf(readBuf, position + Math.min(bytesToRead, Math.max(readBuf.length, 1)));
			try {
				bytesRead = pIn.read(readBuf, position, Math.min(bytesToRead, readBuf.length - position));
			} catch (InterruptedIOException e) {
				/*
				 * Keep the bytes transferred before the interruption.
				 */
				bytesRead = e.bytesTransferred;
			}
			// On end of stream the buffer is returned short, with its limit at the bytes actually
			// read. A zero-length buffer means nothing was read.
			if (bytesRead == -1)
				break;
			bytesToRead -= bytesRead;
			position += bytesRead;
		}
		return ByteBuffer.wrap(readBuf, 0, position);
	}

	/**
	 * Read the input stream for an Aspera binary message reads the next 5 bytes of the stream to get the length of the
	 * payload. The method then tries to read the entire payload. It returns a ByteBuffer containing the message started
	 * with the type byte and the 4-byte length and the payload.
	 * 
	 * @param pIn
	 *            The input stream to read from
	 * @param pConnecting
	 *            The attempt message is being retrieved after an attempt to connect to the HSTS (client is not connected
	 *            yet).
	 * @return A buffered containing the message.
	 */
	static ByteBuffer readMsg(InputStream pIn, boolean pConnecting) throws IOException, CmdClientException {
		ByteBuffer headerBuf = readHelper(pIn, CmdHeaderLength);

		// A zero limit means the stream ended before any header byte arrived.
		if (headerBuf.limit() == 0)
			throw new ConnectionException(pConnecting ? ConnectionException.ERROR_OTHER
					: ConnectionException.ERROR_DISCONNECTED);
		byte ftype = headerBuf.get();

		// ProtocolException here lets createCmdChannel fall back to an older protocol when the
		// server answers the newer command in another format.
		if (!CmdReply.isCmdReply(ftype))
			throw new ProtocolException("Unexpected reply type: " + ftype);
		int fieldLength = headerBuf.getInt();
		/*
		 * While connecting, the payload is only read if it is smaller than 1024 bytes.
		 */
		ByteBuffer fieldBuf = null;
		OutOfMemoryError error = null;

		// While connecting, a length of 1024 or more is not read as a payload. The following bytes
		// are reported as text in the exception instead, along with the header.
		if (!pConnecting || fieldLength < 1024)
			try {
				fieldBuf = readHelper(pIn, fieldLength);
			} catch (OutOfMemoryError e) {
				error = e;
				e.printStackTrace();
			}
		if (error != null || fieldBuf == null) {
			/*
			 * Read what follows (up to 255 bytes) to report it in the exception message.
			 */
			int bufSize = 256;
			byte[] readBuf = new byte[bufSize];
			int read = -1;

			try {
				read = pIn.read(readBuf, 0, bufSize - 1);
			} catch (InterruptedIOException e) {
				/*
				 * Keep the bytes transferred before the interruption.
				 */
				read = e.bytesTransferred;
			}
			if (read == -1) {
				// The OutOfMemoryError, if any, is kept as the cause. It is null when the payload
				// was skipped or the length was negative.
				EOFException eof = new EOFException();
				eof.initCause(error);
				throw eof;
			} else
				throw new ConnectionException(new String(headerBuf.array(), UTF8_CODE_SET)
						+ new String(readBuf, 0, read, UTF8_CODE_SET).trim(), error);
		} else {
			/*
			 * The ByteBuffer return holds [headerBuf| fieldBuf]; we need to concatenate the two buffers in that order
			 * to obtains the desired result.
			 */
			ByteBuffer messageBuf = ByteBuffer.allocate(headerBuf.capacity() + fieldBuf.capacity());

			// readHelper returned headerBuf with its position already advanced by get and getInt,
			// so it is rewound before copying.
			headerBuf.position(0);
			messageBuf.put(headerBuf);
			messageBuf.put(fieldBuf);
			messageBuf.flip();
			return messageBuf;
		}
	}
	
	/**
	 * Writes the command up to its first line end, a space, then the arguments up to and including their first line
	 * end, with a &lt;CR&gt; line end mapped to &lt;NL&gt;.
	 */
	static void writeMsg(OutputStream pOut, byte[] pCmd, byte[] pCmdargs) throws IOException {
		// One extra byte holds the space. The dropped trailing newline of the command leaves room
		// for the arguments' line end.
		byte[] buf = new byte[pCmd.length + pCmdargs.length + 1];
		int i, j;

		// The command bytes are copied only up to their first line end, and j marks where the
		// separating space goes. toCmdBytes always appends a newline, so the loop finds one for
		// every command it builds.
		mungeNewline: for (j = i = 0; i < pCmd.length; i++)
			if ('\n' == pCmd[i] || '\r' == pCmd[i]) {
				if ('\r' == pCmd[i])
					pCmd[i] = '\n';
				System.arraycopy(pCmd, 0, buf, 0, j = i);
				break mungeNewline;
			}
		System.arraycopy(" ".getBytes(UTF8_CODE_SET), 0, buf, j, 1);
		for (i = 0; i < pCmdargs.length; i++)
			if ('\n' == pCmdargs[i] || '\r' == pCmdargs[i]) {
				if ('\r' == pCmdargs[i])
					pCmdargs[i] = '\n';
				// The copy starts one past the space and takes the arguments up to and including
				// their first newline. Example: command "ls\n" gives j=2 and buf "ls ", arguments
				// "\"/a\"\n" copy 5 bytes at offset 3, and j ends at 8 for `ls "/a"\n`.
				System.arraycopy(pCmdargs, 0, buf, ++j, ++i);
				j += i;
				break;
			}
		pOut.write(buf, 0, j);
		pOut.flush();
	}

	/**
	 * Holds the input, output and an SSH connection "channel" for purposes of issuing commands on the Aspera HSTS. and
	 * the (blocking) calls needed for client-server I/O.
	 */
	static class CmdChannel {
		private final ChannelExec mChannel;
		private final InputStream mIn;
		private final OutputStream mOut;
		private final long mServerVersion;
		private final CmdReplyInfo mInitReply;
		private volatile boolean mDisconnectRequested = false;
		private volatile boolean mBusy = false;
		private volatile boolean mFirst;
		private volatile long mReleaseTs;

		/**
		 * Creates an Aspera Cmd server command interpreter client-server channel and reads the initial reply of the
		 * server.
		 *
		 * @param pSession
		 *            The SSH session to use.
		 * @param pProtocol
		 *            The protocol to use.
		 */
		CmdChannel(Session pSession, ExecProtocol pProtocol) throws JSchException, IOException, CmdClientException {
			mChannel = (ChannelExec) pSession.openChannel("exec"); // setup a client/server
			mChannel.setCommand(pProtocol.getCommand());
			mIn = mChannel.getInputStream(); // setup a client/server channel
			mOut = mChannel.getOutputStream();
			mChannel.connect();
			CmdReply initReply = null;

			try {
				// The V2 path uses CmdChannel.exec on this channel, not the client's executor,
				// because the client is not connected yet.
				if (pProtocol == ExecProtocol.V2)
					/*
					 * Provide the HSTS the host that was used in order to connect.
					 */
					initReply = exec(AsCmd.AS_SESSION_INIT, quote(getInitArgs(pSession)));
				else {
					/*
					 * V1 reply: read first msg of session.
					 */
					ByteBuffer buf = readMsg(mIn, true);

					initReply = parseMsg(null, buf);
				}
			} catch (Exception e) {
				/*
				 * Log, then rethrow as a connection or I/O exception.
				 */
				if (sLogger != null && sLogger.isEnabled(Logger.DEBUG))
					sLogger.log(Logger.DEBUG, "Exception  while connecting: " + e);
				try {
					if (e instanceof ConnectionException)
						throw (ConnectionException) e;
					checkDisconnectedAndRethrow(e);
				} finally {
					// a channel whose setup failed is never handed out, so it is closed here
					mChannel.disconnect();
				}
			}
			// An error reply during setup becomes a CmdException. connect reads its errno before
			// falling back to V1.
			if (initReply != null && initReply.getClass() == CmdReplyError.class) {
				maybeDisconnect((CmdReplyError) initReply);
				mChannel.disconnect();
				throw new CmdException(((CmdReplyError) initReply).getErrno(), ((CmdReplyError) initReply).getErrstr());
			}
			/*
			 * Determine if the server is version 1 or 2
			 */
			CmdReplyInfo cri = (CmdReplyInfo) initReply;

			mServerVersion = cri.getProtocolVersion();
			// With a V1 server protocol and a reported version, a fresh info reply replaces the
			// init reply as the channel's stored info.
			if (mServerVersion == 1 && cri.getVersion() != null)
				cri = (CmdReplyInfo) exec(AsCmd.AS_INFO, CmdReplyInfo.AS_CMD_VERSION);
			mInitReply = cri;
		}

		String[] getInitArgs(Session pSession) {
			return new String[] { "--host=" + pSession.getHost(), "--protocol=2" };
		}

		/**
		 * Executes the command on this channel, checking connectivity before execution and after a failure.
		 * 
		 * @return the reply
		 * @throws ProtocolException
		 * @throws CmdClientException
		 * @throws IOException
		 */
		CmdReply exec(AsCmd pCmd, String pCmdArgs) throws IOException, CmdClientException {
			throwIfDisconnected();
			try {
				return exec0(pCmd, pCmdArgs);
			} catch (Throwable e) {
				if (!isConnected()) {
					// A protocol error on a dropped channel is rethrown as ProtocolException, not
					// ConnectionException, so protocol fallback can still happen.
					if (e instanceof ProtocolException) {
						/*
						 * Close the streams and report the protocol error.
						 */
						closeStream(mIn);
						closeStream(mOut);
						throw (ProtocolException) e;
					}
					/*
					 * Forces disconnection outside of the user's control.
					 */
					disconnect(false);
					checkDisconnectedAndRethrow(e);
				}
				if (e instanceof IOException)
					throw (IOException) e;
				if (e instanceof CmdClientException)
					throw (CmdClientException) e;
				throw throwsIO(e);
			}
		}

		/**
		 * Returns <tt>true</tt> if this is the first channel created for the session.
		 */
		boolean isFirst() {
			return mFirst;
		}

		/**
		 * Marks the channel as the first channel of the session.
		 */
		void setFirst() {
			mFirst = true;
		}

		/**
		 * Returns <tt>true</tt> if an operation is being processed by the channel, or the channel has a pending
		 * disconnection.
		 */
		boolean isBusy() {
			// A pending user disconnect counts as busy, so cleanup and allocation both skip the
			// channel.
			return mBusy || mDisconnectRequested;
		}

		/**
		 * Sets the busy status (send <tt>true</tt> when allocating the channel, and <tt>false</tt> when returning it to
		 * the pool). Sets instant of release for channel idle time measurements.
		 *
		 * @param pValue
		 *            allocated <tt>true</tt> or <tt>false</tt>
		 */
		void setBusy(boolean pValue) {
			mBusy = pValue;
			if (!mBusy)
				mReleaseTs = System.currentTimeMillis();
		}

		/**
		 * Obtains the time since the channel was last released, in millis.
		 */
		long releasedSince() {
			// A channel never released has mReleaseTs 0, so it reports time since the epoch and
			// counts as idle long enough.
			return System.currentTimeMillis() - mReleaseTs;
		}

		private String getUser() {
			Session s = getSession();

			return s == null ? null : s.getUserName();
		}

		private CmdReply exec0(AsCmd pCmd, String pCmdArgs) throws IOException, CmdClientException {
			if (sLogger != null && sLogger.isEnabled(Logger.DEBUG))
				sLogger.log(Logger.DEBUG, ">> " + pCmd + " " + pCmdArgs);
			byte[] cmd = toCmdBytes(pCmd.command());
			byte[] cmdargs = toCmdBytes(pCmdArgs);

			throwIfDisconnected();
			// Stale bytes left by an earlier interrupted exchange are discarded so that the next
			// reply read belongs to this command.
			flushLink(mIn);
			throwIfDisconnected();
			writeMsg(mOut, cmd, cmdargs);
			// The exit command gets no reply, so nothing is read.
			if (pCmd == AsCmd.AS_EXIT)
				return null;
			// The user is read before the reply because getSession returns null once the channel
			// drops.
			String usr = getUser();

			throwIfDisconnected();
			ByteBuffer buf = readMsg(mIn, false);
			CmdReply rpy = parseMsg(usr, buf);

			if (rpy != null && rpy.getClass() == CmdReplyError.class) {
				maybeDisconnect((CmdReplyError) rpy);
				throw new CmdException(((CmdReplyError) rpy).getErrno(), ((CmdReplyError) rpy).getErrstr());
			}
			return rpy;
		}

		CmdReplyInfo getReplyInfo() {
			return mInitReply;
		}

		boolean isConnected() {
			return mChannel.isConnected();
		}

		/**
		 * Disconnects this channel at the user's request.
		 */
		void disconnect() {
			disconnect(true);
		}

		/**
		 * Closes the given stream, ignoring IO errors.
		 */
		static void closeStream(Closeable pStream) {
			try {
				pStream.close();
			} catch (IOException e) {
				// ignored
			}
		}

		/**
		 * Disconnect this channel.
		 *
		 * @param pUserRequest
		 *            whether the disconnection is requested by the user or triggered internally (false)
		 */
		void disconnect(boolean pUserRequest) {
			// A user-requested disconnect keeps isBusy true, so the channel is never handed out
			// again. It also selects the "requested by user" message.
			mDisconnectRequested = pUserRequest;
			if (isLogEnabled(Logger.DEBUG))
				log(Logger.DEBUG, this, "Disconnecting channel.");
			if (isConnected()) {
				try {
					if (isLogEnabled(Logger.DEBUG))
						log(Logger.DEBUG, this, "Exiting channel.");
					// The exit command is sent while the channel is still connected. Failures are
					// only printed because the streams and channel are closed next anyway.
					exec0(AsCmd.AS_EXIT, "-n");
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			closeStream(mIn);
			closeStream(mOut);
			mChannel.disconnect();
		}

		private void throwIfDisconnected() throws IOException, ConnectionException {
			checkDisconnectedAndRethrow(null);
		}

		private void checkDisconnectedAndRethrow(Throwable t) throws IOException, ConnectionException {
			if (!isConnected()) {
				if (t instanceof ConnectionException)
					throw (ConnectionException) t;
				if (mDisconnectRequested)
					throw new ConnectionException(ConnectionException.ERROR_USER_DISCONNECTED, t);
				throw new ConnectionException(ConnectionException.ERROR_DISCONNECTED, t);
			} else if (t != null)
				throw throwsIO(t);
		}

		private void maybeDisconnect(CmdReplyError pError) {
			log(Logger.INFO, this, "Received error: " + pError);
			// Only the storage-inaccessible errno drops the channel. Other errors leave it usable.
			if (pError.getErrno() == STORAGE_INACCESSIBLE_ERROR)
				disconnect(false);
		}

		/**
		 * Obtains the JSch session with which this channel was created, or <tt>null</tt> if the channel is not
		 * connected or the session can't be obtained.
		 */
		Session getSession() {
			if (isConnected())
				try {
					return mChannel.getSession();
				} catch (JSchException e) {
					// fall through
				}
			return null;
		}
	}

	/**
	 * Executes a command on the channel of the call.
	 */
	static class AsCmdCall implements Callable<CmdReply> {
		protected volatile CmdChannel mCmdChannel;
		private final AsCmd mCmd;
		private final String mCmdArgs;

		AsCmdCall(AsCmd pCmd, String pCmdArgs) {
			mCmd = pCmd;
			mCmdArgs = pCmdArgs;
		}

		/**
		 * Disconnects the channel used by this call, if any.
		 */
		void cancel() {
			if (mCmdChannel != null)
				mCmdChannel.disconnect();
		}

		@Override
		public CmdReply call() throws Exception {
			return mCmdChannel.exec(mCmd, mCmdArgs);
		}

		@Override
		public String toString() {
			return "AsCmdCall: " + mCmd + "::" + mCmdArgs.replace('\n', ' ');
		}

		/**
		 * Called when the task of this call is done.
		 */
		protected void done() {
		}
	}

	/**
	 * A {@link FutureTask} that cancels its call when cancelled.
	 */
	static class AsCmdTask extends FutureTask<CmdReply> {
		private final AsCmdCall mCall;

		AsCmdTask(AsCmdCall pCmdCall) {
			super(pCmdCall);
			mCall = pCmdCall;
		}

		@Override
		public boolean cancel(boolean pMayInterruptIfRunning) {
			// The call's cancel runs even if the task had already completed, so the channel is
			// always disconnected.
			boolean result = super.cancel(pMayInterruptIfRunning);

			mCall.cancel();
			return result;
		}

		@Override
		protected void done() {
			mCall.done();
		}

		@Override
		public String toString() {
			return super.toString() + " (" + mCall + ")";
		}
	}

	/**
	 * Thread running the idle channel cleanup when it terminates.
	 */
	static class AsCmdthread extends Thread {
		final IdleChannelCleanupTask mChannelCleanup;

		AsCmdthread(ThreadGroup pGroup, Runnable pTarget, String pName, IdleChannelCleanupTask pChannelCleanup) {
			super(pGroup, pTarget, pName);
			// Pool threads are non-daemon and normal priority whatever the creating thread's
			// settings are.
			if (isDaemon())
				setDaemon(false);
			if (getPriority() != Thread.NORM_PRIORITY)
				setPriority(Thread.NORM_PRIORITY);
			mChannelCleanup = pChannelCleanup;
		}

		@Override
		public void run() {
			try {
				// Cleanup runs whenever a pool thread ends, including after idling past the TTL or
				// on shutdown.
				super.run();
			} finally {
				if (mChannelCleanup != null)
					mChannelCleanup.cleanupChannels();
			}
		}
	}

	/**
	 * Implement a ThreadFactory that will establish a threads naming scheme for Aspera cmd execThreads.
	 */
	static class AsCmdThreadFactory implements ThreadFactory {
		static final AtomicInteger sPoolNumber = new AtomicInteger(1);
		final ThreadGroup mGroup;
		final AtomicInteger mThreadNumber = new AtomicInteger(1);
		final String mNamePrefix;
		final IdleChannelCleanupTask mChannelCleanup;

		AsCmdThreadFactory(IdleChannelCleanupTask pChannelCleanup) {
			SecurityManager s = System.getSecurityManager();

			mGroup = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
			mNamePrefix = "ascmd-" + sPoolNumber.getAndIncrement() + "-thread-";
			mChannelCleanup = pChannelCleanup;
		}

		@Override
		public Thread newThread(Runnable r) {
			return new AsCmdthread(mGroup, r, mNamePrefix + mThreadNumber.getAndIncrement(), mChannelCleanup);
		}
	}

	/**
	 * Rejection handler that always throws.
	 */
	static class AbortPolicy implements RejectedExecutionHandler {
		/**
		 * Creates an <code>AbortPolicy</code>.
		 */
		public AbortPolicy() {
		}

		/**
		 * Always throws RejectedExecutionException.
		 *
		 * @param r
		 *            the runnable task requested to be executed
		 * @param e
		 *            the executor attempting to execute this task
		 * @throws RejectedExecutionException
		 *             always
		 */
		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			// The queue is unbounded, so rejection in practice comes only from a shut-down pool.
			if (e.isShutdown())
				throw new RejectedExecutionException("Session is down or shutting down.");
			throw new RejectedExecutionException();
		}
	}

	private static final AbortPolicy sRejectHandler = new AbortPolicy();

	/**
	 * Manage execution threads, supplying a cleanup delegate.
	 */
	static class AsCmdExecutor extends ThreadPoolExecutor {
		AsCmdExecutor(int pMaxThread, int pExecThreadTtl, IdleChannelCleanupTask pChannelCleanup) {
			super(pMaxThread, pMaxThread, pExecThreadTtl, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
					new AsCmdThreadFactory(pChannelCleanup), sRejectHandler);
			try {
				// Reflection enables core-thread timeout where the runtime provides it. Without
				// it, core threads never idle out, and cleanup runs only on shutdown.
				Method allowCoreThreadTimeOut = ThreadPoolExecutor.class.getDeclaredMethod("allowCoreThreadTimeOut",
						boolean.class);

				allowCoreThreadTimeOut.invoke(this, true);
			} catch (Exception e) {
				// Ignored when the method is not available
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> Future<T> submit(Callable<T> pTask) {
			// Only AsCmdCall tasks are accepted because the task wraps the call directly.
			if (!(pTask instanceof AsCmdCall))
				throw new IllegalArgumentException("Expect an AsCmdCall.");
			FutureTask<CmdReply> ftask = new AsCmdTask((AsCmdCall) pTask);

			// execute is used with a prebuilt AsCmdTask, so a cancelled Future reaches the call's
			// channel.
			execute(ftask);
			return (Future<T>) ftask;
		}
	}

	/**
	 * Cleanup of idle channels run when an execution thread terminates.
	 */
	interface IdleChannelCleanupTask {
		/**
		 * Cleans up the idle channels.
		 */
		void cleanupChannels();
	}
	
}
