/*
 * Wraps each failure of a server exchange into one checked exception that carries a numeric code
 * and a readable message. An HTTP status other than 200 is stored as the code directly, while a
 * caught exception is mapped by its type to one of the ERROR_CODE constants.
 */
package com.en.oniontech.CDGAutoGuide.module.communication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;

public class NetworkErrorException extends Exception
{
	public static final int ERROR_CODE_UNKNOWN				 = 0;
	public static final int ERROR_CODE_TIMEOUT				 = 100;
	public static final int ERROR_CODE_ENCODING				 = 200;
	public static final int ERROR_CODE_PROTOCOL				 = 300;
	public static final int ERROR_CODE_IO 					 = 400;
	public static final int ERROR_CODE_NUMBERFORMAT			 = 500;
	
	private int m_nErrorCode;
	private String m_strErrorMessage;

	/**
	 * Used for a non-200 HTTP reply, so the code here is the status itself, e.g. 404, rather than
	 * one of the constants above, and the message is the fixed generic text.
	 */
	public NetworkErrorException(int neterror)
	{
		m_nErrorCode = neterror;
		m_strErrorMessage = "[Network Error] Nework Connect Error ";
	}
	
	/**
	 * The code and message are chosen by setExceptionType from the runtime type of e.
	 */
	public NetworkErrorException(Exception e)
	{
		setExceptionType(e);
	}
	
	public int getErrorCode()
	{
		return m_nErrorCode;
	}
	
	public String getErrorMessage()
	{
		return m_strErrorMessage;
	}

	/**
	 * The checks run in order and the first match wins; UnsupportedEncodingException and
	 * ClientProtocolException are both IOExceptions, so they must be tested before the IOException
	 * branch or they would be reported as ERROR_CODE_IO.
	 */
	private void setExceptionType(Exception e)
	{
		if(e instanceof UnsupportedEncodingException )
		{
			this.m_nErrorCode = ERROR_CODE_ENCODING;
			this.m_strErrorMessage = "[Encoding Error] Set Body Error Message is " + e.getLocalizedMessage();
		}
		else if(e instanceof ClientProtocolException)
		{
			this.m_nErrorCode = ERROR_CODE_PROTOCOL;
			this.m_strErrorMessage = "[Cilent Protocol Error] HttpClient Excute Error Message is " + e.getLocalizedMessage();
		}
		else if(e instanceof IOException)
		{
			this.m_nErrorCode = ERROR_CODE_IO;
			this.m_strErrorMessage = "[IO Error] HttpClient Excute Error Message is " + e.getLocalizedMessage();
		}
		else if(e instanceof NumberFormatException)
		{
			this.m_nErrorCode = ERROR_CODE_NUMBERFORMAT;
			this.m_strErrorMessage = "[NumberForamt Error] Response Header Value Format Error Message is " + e.getLocalizedMessage();
		}
		else // 그리고 설명되지 않는 오류
		{
			this.m_nErrorCode = ERROR_CODE_UNKNOWN;
			this.m_strErrorMessage = "[Unknown] " + e.getLocalizedMessage();
		}
	}
}
