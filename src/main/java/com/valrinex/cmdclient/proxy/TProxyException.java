/*
 * Represents proxy failures as IOExceptions. TProxyException carries a numeric code from the
 * service, plus optional internal message and info that ProxyResponses sets after construction.
 * TProxyConnectException wraps transport failures; it extends IOException directly, not
 * TProxyException, so catching TProxyException does not catch it.
 */
package com.valrinex.cmdclient.proxy;

import java.io.IOException;

public class TProxyException extends IOException {
	
	public static final int UNEXPECTED = -1;
	//TODO add any proxy-specific error codes
	
	private final int mErrCode;
	private String mInternalMessage;
	private String mInternalInfo;
	 
	public TProxyException(int pErrCode, String pMessage) {
		this(pErrCode, pMessage, null);
	}

	public TProxyException(int pErrCode, String pMessage, Throwable pCause)  {
		super(pMessage);
		initCause(pCause);
		mErrCode = pErrCode;
	}

	public int getErrCode() {
		return mErrCode;
	}

	public String getInternalMessage() {
		return mInternalMessage;
	}

	void setInternalMessage(String pVal) {
		mInternalMessage = pVal;
	}

	public String getInternalInfo() {
		return mInternalInfo;
	}

	void setInternalInfo(String pVal) {
		mInternalInfo = pVal;
	}

	public static class TProxyConnectException extends IOException {

		TProxyConnectException(IOException pCause) {
			super(pCause.getMessage());
			initCause(pCause);
		}

	}

}
