/*
 * Supplies stored credentials to JSch without asking a user. promptPassword and promptPassphrase
 * return true, so JSch goes on to read getPassword or getPassphrase, which return whatever was
 * set, or null.
 */
package com.valrinex.cmdclient;

import com.jcraft.jsch.UserInfo;

public class CmdUserInfo implements UserInfo
{
	private String mPasswd = null;
	private String mPassphrase = null;
	
	public CmdUserInfo()
	{
	}
	
	public CmdUserInfo(String pPasswd, String pPassPhrase)
	{
		mPasswd = pPasswd;
		mPassphrase = pPassPhrase;
	}
	
	public void setPasswd(String passwd)
	{
		mPasswd = passwd;
	}

	public void setPassphrase(String passphrase)
	{
		mPassphrase = passphrase;
	}

	/**
	 * Answers no to every yes/no question JSch asks.
	 */
	public boolean promptYesNo(String str)
	{
		return false;
	}

	public String getPassword()
	{
		return mPasswd;
	}

	public String getPassphrase()
	{
		return mPassphrase;
	}

	public boolean promptPassphrase(String message)
	{
		return true;
	}

	public boolean promptPassword(String message)
	{
		return true;
	}

	public void showMessage(String message)
	{
	}

	public void reset()
	{
	}

}
