/*
 * Immutable settings for reaching the proxy service: host, port, https or http, and optional
 * Basic-auth credentials, read by TProxy through package-private getters on every request. The
 * three-argument constructor leaves both credentials null, so no Authorization header is sent.
 */
package com.valrinex.cmdclient.proxy;

public class TProxySettings {
	
	private final String mProxyHost;
	private final int mProxyPort;
	private final boolean mIsHttps;
	private final String mProxyUser;
	private final String mProxyPass;
	
	public TProxySettings(String pProxyHost, int pProxyPort, boolean pIsSecure) {
		this(pProxyHost, pProxyPort, pIsSecure, null, null);
	}

	public TProxySettings(String pProxyHost, int pProxyPort, boolean pIsSecure, String pProxyUser, String pProxyPass) {
		mProxyHost = pProxyHost;
		mProxyPort = pProxyPort;
		mIsHttps = pIsSecure;
		mProxyUser = pProxyUser;
		mProxyPass = pProxyPass;
	}

	boolean isHttps() {
		return mIsHttps;
	}

	String getProxyHost() {
		return mProxyHost;
	}

	int getProxyPort() {
		return mProxyPort;
	}

	String getProxyUser() {
		return mProxyUser;
	}

	String getProxyPass() {
		return mProxyPass;
	}
	
}
