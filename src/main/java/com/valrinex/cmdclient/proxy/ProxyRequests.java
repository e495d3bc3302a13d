/*
 * Builds the resource paths and JSON request bodies for the proxy service's open, close and
 * keepalive calls. The open body carries the target host and TCP port, plus a host spec and UDP
 * port that are fixed when the class loads. Close and keepalive share one body that holds only the
 * proxy id.
 */
package com.valrinex.cmdclient.proxy;

public class ProxyRequests {
	
	private ProxyRequests() {}
	
	static final String OPEN = "/proxy/open";

	static final String CLOSE = "/proxy/close";

	static final String UPDATE = "/proxy/update";

	static final String KEEP_ALIVE = "/proxy/keepalive";

	static final String DEFAULT_HOST_SPEC = "IPv4";

	static final int DEFAULT_UDP_PORT = 33001;

	/**
	 * Only the host and TCP port are filled in per call; the host spec and UDP port are joined
	 * into the pattern once, when the class loads.
	 */
	private static final String
		OPEN_REQUEST = "{ \"host_spec\" : \"" + DEFAULT_HOST_SPEC + "\", \"host\" : \"%1s\", \"tcp_port\" : %2d, \"udp_port\" : " + DEFAULT_UDP_PORT + " } ";

	private static final String
		PROXY_ID_REQUEST = "{ \"proxy_id\" : \"%1s\" } ";
	
	static String open(String pHost, int pPort) {
		return String.format(
			OPEN_REQUEST,
			pHost,
			pPort);
	}
	
	private static String proxyId(String pProxyId) {
		return String.format(
			PROXY_ID_REQUEST,
			pProxyId);
		
	}
	
	static String close(String pProxyId) {
		return proxyId(pProxyId);
	}

	static String keepAlive(String pProxyId) {
		return proxyId(pProxyId);
	}

}
