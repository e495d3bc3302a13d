/*
 * Stand-in for the proxy service, written from the client's callers (proxy/TProxy, ProxyRequests and
 * ProxyResponses): an HTTP(S) server whose /proxy/open opens a local TCP relay to the asked host and port,
 * kept by /proxy/keepalive and ended by /proxy/close. It is not the real service: no UDP, no /proxy/update,
 * one optional user, and a relay on this machine only.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ProxyServiceStandIn {

	private final HttpServer mServer;

	private final String mHost;

	private final int mKeepAlive;

	private final String mAuthorization;

	private final Map<String, Relay> mRelays = new ConcurrentHashMap<String, Relay>();

	private final AtomicInteger mOpens = new AtomicInteger(), mKeepAlives = new AtomicInteger(),
			mCloses = new AtomicInteger();

	private volatile boolean mVerbose;

	/**
	 * Starts the service on the host and port (0 for a free one), over HTTPS when a PKCS12 key store is given,
	 * answering keep-alive seconds on open, and asking for Basic authorization when a user is given.
	 */
	public ProxyServiceStandIn(String pHost, int pPort, int pKeepAlive, String pUser, String pPassword,
			String pKeyStore, String pKeyStorePassword) throws Exception {
		mHost = pHost;
		mKeepAlive = pKeepAlive;
		mAuthorization = pUser == null ? null : "Basic " + Base64.getEncoder().encodeToString(
				(pUser + ':' + pPassword).getBytes(StandardCharsets.UTF_8));
		InetSocketAddress address = new InetSocketAddress(pHost, pPort);
		if (pKeyStore == null)
			mServer = HttpServer.create(address, 0);
		else {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(pKeyStore)) {
				store.load(in, pKeyStorePassword.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, pKeyStorePassword.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			mServer = https;
		}
		mServer.createContext("/proxy/open", this::open);
		mServer.createContext("/proxy/keepalive", exchange -> serve(exchange, false));
		mServer.createContext("/proxy/close", exchange -> serve(exchange, true));
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public int getOpens() {
		return mOpens.get();
	}

	public int getKeepAlives() {
		return mKeepAlives.get();
	}

	public int getCloses() {
		return mCloses.get();
	}

	public void stop() {
		mServer.stop(0);
		for (Relay relay : mRelays.values())
			relay.close();
	}

	private static JSONObject error(int pCode, String pUserMessage, String pInternalMessage) {
		return new JSONObject().put("error", new JSONObject().put("code", pCode).put("user_message", pUserMessage)
				.put("internal_message", pInternalMessage));
	}

	/** Reads the request body, or answers an error and returns null when the authorization is wrong. */
	private JSONObject request(HttpExchange pExchange) throws IOException {
		String body = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (mAuthorization != null && !mAuthorization.equals(pExchange.getRequestHeaders().getFirst("Authorization"))) {
			answer(pExchange, error(401, "Proxy authorization failed", "no matching Basic authorization"));
			return null;
		}
		return new JSONObject(body);
	}

	private void answer(HttpExchange pExchange, JSONObject pAnswer) throws IOException {
		byte[] body = pAnswer == null ? new byte[0] : pAnswer.toString().getBytes(StandardCharsets.UTF_8);
		pExchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = pExchange.getResponseBody()) {
			out.write(body);
		}
		if (mVerbose)
			System.out.println(pExchange.getRequestURI() + ": opens " + getOpens() + ", keep-alives " + getKeepAlives()
					+ ", closes " + getCloses());
	}

	private void open(HttpExchange pExchange) throws IOException {
		JSONObject request = request(pExchange);
		if (request == null)
			return;
		String host = request.getString("host");
		int port = request.getInt("tcp_port");
		Relay relay;
		try {
			new Socket(host, port).close();
			relay = new Relay(host, port);
		} catch (IOException e) {
			answer(pExchange, error(503, "Can't reach " + host + ':' + port, String.valueOf(e)));
			return;
		}
		String id = "proxy-" + mOpens.incrementAndGet();
		mRelays.put(id, relay);
		answer(pExchange, new JSONObject().put("proxy_spec", "IPv4").put("proxy_addr", "0.0.0.0")
				.put("proxy_tcp_port", relay.mListener.getLocalPort()).put("proxy_udp_port", request.getInt("udp_port"))
				.put("proxy_keepalive", mKeepAlive).put("proxy_id", id).put("server_addr", host));
	}

	private void serve(HttpExchange pExchange, boolean pClose) throws IOException {
		JSONObject request = request(pExchange);
		if (request == null)
			return;
		String id = request.getString("proxy_id");
		Relay relay = pClose ? mRelays.remove(id) : mRelays.get(id);
		if (relay == null) {
			answer(pExchange, error(404, "Unknown proxy", id));
			return;
		}
		if (pClose) {
			relay.close();
			mCloses.incrementAndGet();
		} else
			mKeepAlives.incrementAndGet();
		answer(pExchange, null);
	}

	/** Accepts connections on a local port and relays each to the target both ways. */
	class Relay implements Runnable {

		final ServerSocket mListener;

		private final String mTargetHost;

		private final int mTargetPort;

		private final List<Socket> mSockets = new CopyOnWriteArrayList<Socket>();

		Relay(String pTargetHost, int pTargetPort) throws IOException {
			mTargetHost = pTargetHost;
			mTargetPort = pTargetPort;
			mListener = new ServerSocket(0, 50, new InetSocketAddress(mHost, 0).getAddress());
			new Thread(this, "standin-relay").start();
		}

		@Override
		public void run() {
			try {
				for (;;) {
					Socket client = mListener.accept();
					Socket target = new Socket(mTargetHost, mTargetPort);
					mSockets.add(client);
					mSockets.add(target);
					pump(client, target);
					pump(target, client);
				}
			} catch (IOException e) {
				close();
			}
		}

		private void pump(Socket pFrom, Socket pTo) {
			new Thread(() -> {
				try {
					pFrom.getInputStream().transferTo(pTo.getOutputStream());
					pTo.shutdownOutput();
				} catch (IOException e) {
					// the other side is gone
				}
			}, "standin-pump").start();
		}

		void close() {
			try {
				mListener.close();
				for (Socket socket : mSockets)
					socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}

	}

	/**
	 * Runs the service in the foreground, with arguments such as: port=8080 keepalive=60 user=U password=P
	 * keystore=proxy.p12 storepass=S (all but port optional).
	 */
	public static void main(String[] pArgs) throws Exception {
		Map<String, String> args = new HashMap<String, String>();
		for (String arg : pArgs)
			args.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		ProxyServiceStandIn proxy = new ProxyServiceStandIn("127.0.0.1", Integer.parseInt(args.getOrDefault("port", "8080")),
				Integer.parseInt(args.getOrDefault("keepalive", "60")), args.get("user"), args.get("password"),
				args.get("keystore"), args.get("storepass"));
		proxy.mVerbose = true;
		System.out.println("Proxy service stand-in listening on " + (args.containsKey("keystore") ? "https" : "http")
				+ "://127.0.0.1:" + proxy.getPort());
		Thread.currentThread().join();
	}

}
