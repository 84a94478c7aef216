/*
 * Holds the constants shared by the HTTP layer: the endpoint address, the timeout, the JSON keys
 * that split a reply into header and body, and the message type codes sent as MSG_TYPE. The nested
 * NetworkDataController is the callback contract that NetworkManager.connectServer drives: it
 * reads the message id and form data from it, then hands the result back.
 */
package com.en.oniontech.CDGAutoGuide.module.communication;

import com.en.oniontech.CDGAutoGuide.ApplicationContext;

import java.util.Hashtable;

public interface NetworkContext extends ApplicationContext
{
	/* TEST */
	public static final boolean	TEST						 = true;
	
	/* DATA NODE */
	// System property cdg.api.url (set by the content server stand-in) overrides the address
	public static final String CONNECT_IP					 = System.getProperty("cdg.api.url", "https://203.0.113.10/InnerApi.do");
	/**
	 * Milliseconds; NetworkManager uses it both as the connect timeout and as the socket read
	 * timeout.
	 */
	public static final int	DELAY_TIMEOUT					 = 5000;
	public static final String JSON_OBJ_HEADER				 = "header";
	public static final String JSON_OBJ_BODY				 = "body";
	public static final String RESULT_HEADER_MESSAGE		 = "msgType";
	/**
	 * Key in the reply header whose value goes through Integer.parseInt to become the result code.
	 */
	public static final String RESULT_HEADER_CODE			 = "resultCode";
	
	public interface NetworkDataController
	{
		public int getMessageId ();

		public Hashtable<String, String> getData ();
		
		/**
		 * Called once per exchange that gets a 200 reply, with the same message id, the parsed
		 * result code and either the body JSONObject or, for MESSAGE_DOWN, the response content
		 * stream.
		 */
		public void setResultData (int messageId, int resultCode, Object resultData);
	}
	
	/* MESSAGE TYPE */
	public static final int MESSAGE_INIT 					 = 101;
	public static final int MESSAGE_DOWN 					 = 201;
	
	public static final int MESSAGE_COURSE_LIST 			 = 501;
	public static final int MESSAGE_COURSE_DETAIL 			 = 502;
	public static final int MESSAGE_COURSE_INPUT 			 = 503;
	public static final int MESSAGE_COURSE_DELETE 			 = 504;
	public static final int MESSAGE_COURSE_UPDATE 			 = 505;
	
	public static final int MESSAGE_NOTI_LIST				 = 301;
	public static final int MESSAGE_NOTI_DETAIL				 = 302;
	
	public static final int MESSAGE_ROUTE					 = 401;
}
