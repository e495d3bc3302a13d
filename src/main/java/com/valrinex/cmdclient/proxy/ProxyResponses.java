/*
 * Turns the proxy service's JSON reply text into results or thrown TProxyExceptions. Each reply is
 * parsed into a JsonObject. If it has an "error" member, withProxyError throws its code and
 * messages. Otherwise openResponse maps the fields into an immutable OpenResponse, while close and
 * keepalive replies are only checked for an error. Parse failures are rethrown with code
 * UNEXPECTED.
 */
package com.valrinex.cmdclient.proxy;

import com.valrinex.util.json.JsonException;
import com.valrinex.util.json.JsonObject;

public class ProxyResponses {
	
	private ProxyResponses() {}
	
	
	/**
	 * Always throws, although it is declared void, so callers add a dead return or rely on it
	 * never returning.
	 */
	static void wrapJsonException(JsonException pEx) throws TProxyException {
		// FIXME set error code. -1 means "unexpected"
		throw new TProxyException(TProxyException.UNEXPECTED, pEx.getMessage(), pEx);
	}
	
	/**
	 * The "code" and "user_message" members are read unconditionally, while the two internal
	 * fields are copied only when present.
	 */
	static void withProxyError(JsonObject pErr) throws TProxyException {
		TProxyException err = new TProxyException(pErr.getInt("code"), pErr.getString("user_message"));
		if (pErr.has("internal_message"))
			err.setInternalMessage(pErr.getString("internal_message"));
		if (pErr.has("internal_info"))
			err.setInternalInfo(pErr.getString("internal_info"));
		throw err;
	}
	
	static class OpenResponse {
		
		/**
		 * Used when the open reply has no proxy_keepalive member; TProxy turns it into a heartbeat
		 * period of 60000 ms.
		 */
		static final int DEFAULT_KEEP_ALIVE = 60; // in seconds
		
		/**
		 * The same keys are used for parsing in withJson and for output in toString, so toString
		 * produces an object of the shape withJson reads.
		 */
		static final String
			PROXY_SPEC = "proxy_spec",
			PROXY_ADDR = "proxy_addr",
			PROXY_TCP_PORT = "proxy_tcp_port",
			PROXY_UDP_PORT = "proxy_udp_port",
			PROXY_KEEPALIVE = "proxy_keepalive",
			PROXY_ID = "proxy_id",
			SERVER_ADDR = "server_addr";

		private final String
			mProxySpec,
			mProxyAddr,
			mProxyId,
			mServerAddr;
		
		private final int
			mProxyTcpPort,
			mProxyUdpPort,
			mProxyKeepalive;

		OpenResponse(String pProxySpec, String pProxyAddr, int pProxyTcpPort, int pProxyUdpPort, int pProxyKeepalive, String pProxyId, String pServerAddr) {
			mProxySpec = pProxySpec;
			mProxyAddr = pProxyAddr;
			mProxyTcpPort = pProxyTcpPort;
			mProxyUdpPort = pProxyUdpPort;
			mProxyKeepalive = pProxyKeepalive;
			mProxyId = pProxyId;
			mServerAddr = pServerAddr;
		}

		String getProxySpec() {
			return mProxySpec;
		}

		String getProxyAddr() {
			return mProxyAddr;
		}

		int getProxyTcpPort() {
			return mProxyTcpPort;
		}

		int getProxyUdpPort() {
			return mProxyUdpPort;
		}

		int getProxyKeepalive() {
			return mProxyKeepalive;
		}

		String getProxyId() {
			return mProxyId;
		}

		String getServerAddr() {
			return mServerAddr;
		}
		
		@Override
		public String toString() {
			JsonObject js = new JsonObject();
			js.put(PROXY_SPEC, mProxySpec)
				.put(PROXY_ADDR, mProxyAddr)
				.put(PROXY_TCP_PORT, mProxyTcpPort)
				.put(PROXY_UDP_PORT, mProxyUdpPort)
				.put(PROXY_KEEPALIVE, mProxyKeepalive)
				.put(PROXY_ID, mProxyId)
				.put(SERVER_ADDR, mServerAddr);
			return js.toString();
		}
		
		/**
		 * Every field except proxy_keepalive is required, and a missing or mistyped one surfaces
		 * as a TProxyException with code UNEXPECTED.
		 */
		static OpenResponse withJson(JsonObject pJson) throws TProxyException {
			if (pJson == null)
				throw new TProxyException(TProxyException.UNEXPECTED, "Null Json object not allowed");
			try {
				return new OpenResponse(
					pJson.getString(PROXY_SPEC),
					pJson.getString(PROXY_ADDR),
					pJson.getInt(PROXY_TCP_PORT),
					pJson.getInt(PROXY_UDP_PORT),
					pJson.has(PROXY_KEEPALIVE) ? pJson.getInt(PROXY_KEEPALIVE) : DEFAULT_KEEP_ALIVE,
					pJson.getString(PROXY_ID),
					pJson.getString(SERVER_ADDR));
			} catch (JsonException e) {
				wrapJsonException(e);
				// Never reached, because wrapJsonException always throws; it is there only to
				// satisfy the compiler.
				return null;
			}
		}

	}
	
	
	public static OpenResponse openResponse(String pJson) throws TProxyException {
		JsonObject js = null;
		try {
			js = new JsonObject(pJson);
		} catch (JsonException e) {
			wrapJsonException(e);
		}
		// js cannot be null here, because a failed parse throws inside wrapJsonException. An error
		// reply throws before OpenResponse.withJson runs.
		if (js.has("error"))
			withProxyError((JsonObject) js.get("error"));
		return OpenResponse.withJson(js);
	}
	
	private static void voidResponse(String pJson) throws TProxyException {
		// A null or empty reply body counts as success, with nothing to check.
		if ((pJson == null) || (pJson.length() == 0))
			return;
		JsonObject js = null;
		try {
			js = new JsonObject(pJson);
		} catch (JsonException e) {
			wrapJsonException(e);
		}
		if (js.has("error"))
			withProxyError((JsonObject) js.get("error"));
	}
	
	public static void closeResponse(String pJson) throws TProxyException {
		voidResponse(pJson);
	}
	
	public static void keepAliveResponse(String pJson) throws TProxyException {	
		voidResponse(pJson);
	}

}
