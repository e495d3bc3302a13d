/*
 * Client for a proxy service. The constructor posts an open request, keeps the returned address,
 * ports and id, and schedules a recurring keepalive on one timer thread shared by all instances.
 * Every request goes through readResource, which builds the URL from the user's TProxySettings,
 * sets up https and optional Basic auth, POSTs the JSON body and returns the reply text for
 * ProxyResponses to check. close cancels the heartbeat before sending its own request. A heartbeat
 * that fails twice is reported to the ProxyUser, or the task cancels itself.
 */
package com.valrinex.cmdclient.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.binary.Base64;

public class TProxy {
	
	/**
	 * A non-numeric property value prints its stack trace and keeps the default; for example,
	 * "abc" leaves 5.
	 */
	private static int getIntProperty(String pProp, int pDefault) {
		int timeout = pDefault;
		String s = System.getProperty(pProp, String.valueOf(timeout));
		try {
			timeout = Integer.parseInt(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeout;
	}

	//Connect timeout in seconds
	private static final String PROXY_CONNECT_TIMEOUT_PROP =
			"com.valrinex.cmdclient.proxy.connect-timeout";
	private static final int PROXY_CONNECT_TIMEOUT = getIntProperty(PROXY_CONNECT_TIMEOUT_PROP, 5);

	//Read timeout in seconds
	private static final String PROXY_READ_TIMEOUT_PROP = "com.valrinex.cmdclient.proxy.read-timeout";
	private static final int PROXY_READ_TIMEOUT = getIntProperty(PROXY_READ_TIMEOUT_PROP, 5);

	/**
	 * Created lazily and shared by every instance; it is a daemon thread, so it does not keep the
	 * JVM alive.
	 */
	private static Timer sKeepAliveTimer;
	
	private static synchronized Timer getKeepAliveTimer() {
		if (sKeepAliveTimer == null)
			sKeepAliveTimer = new Timer("proxy-heartbeat", true);
		return sKeepAliveTimer;
	}

	/**
	 * Cancelling drops the scheduled heartbeats of all instances; the next getKeepAliveTimer call
	 * creates a fresh timer.
	 */
	private static synchronized void haltKeepAliveTimer() {
		if (sKeepAliveTimer == null)
			return;
		sKeepAliveTimer.cancel();
		sKeepAliveTimer = null;
	}

	private final ProxyUser mProxyUser;
	
	private final ProxyResponses.OpenResponse mOpenResponse;
	
	private final KeepAlive mKeepAlive;
	
	/**
	 * The order matters: open must finish first, because scheduleHeartBeat takes its period from
	 * the open reply. If open throws, no heartbeat is ever scheduled.
	 */
	public TProxy(String pHost, int pPort, ProxyUser pProxyUser) throws IOException {
		if (pProxyUser == null)
			throw new IllegalArgumentException("Null user not allowed");
		if (pProxyUser.getProxySettings() == null)
			throw new IllegalArgumentException("No settings provided.");
		mProxyUser = pProxyUser;
		mOpenResponse = open(pHost, pPort);
		mKeepAlive = scheduleHeartBeat();
	}
	
	private void trace(String pMsg) {
		System.out.println(pMsg);
	}
	
	private URL getProxyUrlForResource(String pResourcePath) throws IOException {
		TProxySettings settings = mProxyUser.getProxySettings();
		StringBuilder sb = new StringBuilder();
		sb.append(settings.isHttps() ? "https" : "http")
			.append("://")
			.append(settings.getProxyHost())
			.append(':')
			.append(String.valueOf(settings.getProxyPort()))
			.append(pResourcePath);
		return new URL(sb.toString());
	}

	private void setupSslTrust(HttpsURLConnection pHttps) throws IOException {
		try {
			// create an SSLContext that uses the default trust managers (the JVM's trust store)
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, null, new SecureRandom());
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			pHttps.setSSLSocketFactory(sslSocketFactory);
		} catch (Exception e) {
			IOException io = new IOException("SSL error: " + e);
			io.initCause(e);
			throw io;
		}
	}

	private void setupHostnameVerifier(HttpsURLConnection pHttps) {
		pHttps.setHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String pHostname, SSLSession pSession) {
				// only the default rule: the host must be named in the certificate
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(pHostname, pSession);
			}
		});
	}
	
	/**
	 * For HTTP error statuses, getInputStream throws an IOException, which propagates unchanged.
	 * Otherwise the body is read one character at a time until end of stream, and the stream is
	 * closed in every case.
	 */
	String readResponse(HttpURLConnection pConnection) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = pConnection.getInputStream();
		} catch (IOException e) {
			throw e;
		}
		try {
			StringBuilder buffer = new StringBuilder();
			InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
			for ( ; ; ) {
				int c = reader.read();
				if (c == -1)
					return buffer.toString();
				buffer.append((char) c);
			}

		} finally {
			inputStream.close();
		}
	}
	
	String readResource(String pPath, String pResource) throws IOException {
		URL url = getProxyUrlForResource(pPath);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		TProxySettings settings = mProxyUser.getProxySettings();
		// With https, the service's certificate and host name are checked
		if (settings.isHttps()) {
			setupSslTrust((HttpsURLConnection) connection);
			setupHostnameVerifier((HttpsURLConnection) connection);
		}
		// The Authorization header is sent only when a non-empty user name is configured; the
		// value is "user:password" in Base64.
		if (settings.getProxyUser() != null && settings.getProxyUser().length() > 0) {
			StringBuilder ui = new StringBuilder();
			ui.append(settings.getProxyUser());
			ui.append(':');
			ui.append(settings.getProxyPass());
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(ui.toString().getBytes("UTF-8")));
		}
		// timeouts are configured in seconds, the connection expects milliseconds
		connection.setConnectTimeout(1000 * PROXY_CONNECT_TIMEOUT);
		connection.setReadTimeout(1000 * PROXY_READ_TIMEOUT);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// The body is written and its stream closed before the reply is read, and the connection
		// is disconnected even if reading fails.
		connection.connect();
		OutputStream os = connection.getOutputStream();
		os.write(pResource.getBytes("UTF-8"));
		os.close();
		try {
			return readResponse(connection);
		} finally {
			connection.disconnect();
		}
	}
	
	/**
	 * The keepalive is in seconds and is multiplied as an int before widening; 60 gives 60000 ms.
	 */
	private long heartBeatPeriod() {
		return mOpenResponse.getProxyKeepalive() * 1000;
	}
	
	/**
	 * Transport failures become TProxyConnectException, while errors reported in the reply come
	 * out of openResponse as TProxyException, so callers can tell an unreachable service from a
	 * refusal.
	 */
	ProxyResponses.OpenResponse open(String pHost, int pPort) throws IOException {
		String rsp = null;
		try {
			rsp = readResource(ProxyRequests.OPEN, ProxyRequests.open(pHost, pPort));
		} catch (IOException io) {
			throw new TProxyException.TProxyConnectException(io);
		}
		return ProxyResponses.openResponse(rsp);
	}
	
	/**
	 * The first run is one period from now and later runs follow at a fixed rate; with a keepalive
	 * of 60 the runs land at +60 s, +120 s, and so on.
	 */
	KeepAlive scheduleHeartBeat() {
		if (mOpenResponse == null)
			throw new IllegalStateException("Proxy not open!");
		Timer t = getKeepAliveTimer();
		KeepAlive result = new KeepAlive();
		long period = heartBeatPeriod();
		t.scheduleAtFixedRate(result, new Date(System.currentTimeMillis() + period), period);
		return result;
	}
	
	public int getProxyTcpPort() {
		if (mOpenResponse == null)
			throw new IllegalStateException("Proxy not open.");
		return mOpenResponse.getProxyTcpPort();
	}
	
	public String getProxyAddr() {
		if (mOpenResponse == null)
			throw new IllegalStateException("Proxy not open..");
		String addr = mOpenResponse.getProxyAddr();
		if (addr.equals("0.0.0.0"))
			addr = mProxyUser.getProxySettings().getProxyHost();
		return addr;
	}
	
	public int getProxyUdpPort() {
		if (mOpenResponse == null)
			throw new IllegalStateException("Proxy not open...");
		return mOpenResponse.getProxyUdpPort();
	}
	
	/**
	 * This is synchronized with keepAlive, so a heartbeat already sending finishes before the
	 * close request goes out. Cancelling first prevents further runs, and an error in the close
	 * reply is thrown as TProxyException.
	 */
	public synchronized void close() throws IOException {
		if (mKeepAlive != null)
			mKeepAlive.cancel();
		if (mOpenResponse == null)
			return;
		String rsp = readResource(ProxyRequests.CLOSE, ProxyRequests.close(mOpenResponse.getProxyId()));
		ProxyResponses.closeResponse(rsp);
	}
	
	private synchronized void keepAlive() throws IOException {
		String rsp = readResource(ProxyRequests.KEEP_ALIVE, ProxyRequests.keepAlive(mOpenResponse.getProxyId()));
		ProxyResponses.keepAliveResponse(rsp);
	}
	
	/**
	 * On failure it waits half a period (30 s for a 60 s keepalive) and retries once, returning on
	 * success. If the retry fails or is interrupted, the first error goes to the user while it
	 * reports being connected; otherwise this task cancels itself. The sleep runs on the shared
	 * timer thread, so it delays other instances' heartbeats.
	 */
	private class KeepAlive extends TimerTask {

		@Override
		public void run() {
			try {
				TProxy.this.keepAlive();
			} catch (IOException e) {
				try {
					Thread.sleep(heartBeatPeriod() / 2);
					TProxy.this.keepAlive();
					return;
				} catch (InterruptedException e1) {
					// retry failed, handled below
				} catch (IOException e1) {
					// retry failed, handled below
				}
				if (mProxyUser == null) {
					cancel();
				} else if (mProxyUser.isConnected()) {
					mProxyUser.hearbeatFailure(e);
				} else {
					cancel();
				}
			}
		}

	}
	
	/**
	 * The settings are read again on every request; isConnected is consulted only after a failed
	 * heartbeat retry.
	 */
	public interface ProxyUser {
		
		TProxySettings getProxySettings();

		boolean isConnected();

		void hearbeatFailure(IOException pError);

	}


}
