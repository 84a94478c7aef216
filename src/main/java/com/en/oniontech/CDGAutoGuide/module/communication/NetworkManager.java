/*
 * Sends one form-encoded HTTPS POST per request to CONNECT_IP and hands the reply back to a
 * NetworkDataController. connectServer builds a fresh client with getHttpClient, whose trust store
 * is read from a raw resource through the Context set by initNetMgr, so initNetMgr must run first.
 * getHttpPost adds the fixed device fields plus the controller's data, and getResponseData splits
 * a JSON reply into header and body. Failures on the way are rethrown as NetworkErrorException,
 * and the client's connection manager is shut down after each call.
 */
package com.en.oniontech.CDGAutoGuide.module.communication;

import android.content.Context;

import com.en.oniontech.CDGAutoGuide.R;
import com.en.oniontech.common.lang.LOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager implements NetworkContext
{
	private final static String TAG = NetworkManager.class.getSimpleName ();

	/**
	 * Shared instance, created lazily by getInstance and cleared by destroy.
	 */
	private static NetworkManager Instance = null;
	private Context m_Context;

	private NetworkManager()
	{

	}

	// 초기 프로퍼티 설정용 싱글톤객체 얻어오는 메서드
	public static NetworkManager getInstance ()
	{
		if (Instance == null)
		{
			Instance = new NetworkManager ();
		}
		return Instance;
	}

	public void initNetMgr (Context con)
	{
		this.m_Context = con;
		LOG.Log_DEV (TAG, "INIT CONTEXT m_Context : " + m_Context);
	}

	
	/*
	 * 서버와 통신을 위해 전달할 메세지를 포함한 HttpPost를 만드는 메서드.
	 * @param messageId 서버와 메세지를 교환하기 위해 클라이언트에서 서버로 보낼고유 메세지 ID 
	 * @param param 서버로 전송할 메세지 ID이외의 파라미터
	 */
	private static HttpPost getHttpPost(int messageId, Hashtable<String, String> param) throws UnsupportedEncodingException
	{
		// The five fixed fields go first, and MSG_TYPE carries messageId as decimal text, e.g. 501
		// for MESSAGE_COURSE_LIST; keys from param follow in the Hashtable's own key order.
		HttpPost post = new HttpPost( CONNECT_IP);
		List<NameValuePair> paramlist = new ArrayList<NameValuePair>();
		paramlist.add(new BasicNameValuePair("OS_TYPE", OS_TYPE));
		paramlist.add(new BasicNameValuePair("APP_VER", APP_VERSION));
		paramlist.add(new BasicNameValuePair("AREA_TYPE", AREA_TYPE));
		paramlist.add(new BasicNameValuePair("LANG_TYPE", LANG_TYPE));
		paramlist.add(new BasicNameValuePair("MSG_TYPE", String.valueOf(messageId)));
		
		// A null param sends only the fixed fields.
		if(param != null)
		{
			/* 메세지를 포함시켜주는 파라미터 */
			String[] keyset = new String[param.size()];
			param.keySet().toArray(keyset);
			int 	n 		= keyset.length;
			for(int i = 0; i < n; i++)
				paramlist.add(new BasicNameValuePair(keyset[i], param.get(keyset[i])));
		}
		
		 // The values are encoded as UTF-8, so text outside Latin-1 reaches the server intact.
		post.setEntity(new UrlEncodedFormEntity(paramlist, "UTF-8"));
		
		return post;
	}
	
	/*
	 * 서버로 부터 응답으로 받을 데이터를 가지고 결과 데이터를 파싱후 반환하는 메서드.
	 * @param in 서버로 부터 응답으로 받는 InputStream
	 */
	private static JSONObject[] getResponseData(InputStream in)
	{
		// Returns null when reading or parsing fails, and also when the reply has no header or
		// body object, because getJSONObject throws JSONException then.
		BufferedReader br			= null;
		JSONObject[] dataSet 		= null;
		try {
			br = new BufferedReader(new InputStreamReader (in, "UTF-8"));
	        StringBuilder strBuilder	= new StringBuilder();
	        String text;
	        JSONObject base				= null;
	        
			// Lines are joined without their line breaks, which JSON parsing does not need.
			while ((text = br.readLine()) != null)
			{
				strBuilder.append (text);
			}
			LOG.Log_DEV (TAG, strBuilder.toString ());
			
			base = new JSONObject(strBuilder.toString());			
			// Index 0 is the header and index 1 the body; connectServer reads them in that order.
			dataSet = new JSONObject[] { base.getJSONObject (JSON_OBJ_HEADER), 
										 base.getJSONObject (JSON_OBJ_BODY)
										};
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataSet;
	}
	
	
    /**
     * Runs one exchange synchronously on the calling thread and reports the outcome only through
     * controller.setResultData or a thrown NetworkErrorException.
     */
    public void connectServer (NetworkDataController controller) throws NetworkErrorException
    {
    	int messageCode		= controller.getMessageId ();
		LOG.Log_DEV(TAG, "Network Connect Message ID : " + messageCode);
		HttpClient client	= getHttpClient();
		try {			
			HttpResponse httpResponse		= client.execute (getHttpPost (controller.getMessageId (), controller.getData ()));
            int connectResult				= httpResponse.getStatusLine ().getStatusCode ();
            
            // Any non-200 status, e.g. 500, is thrown with the status as its error code, and the
            // body is not read.
            if(connectResult != HttpStatus.SC_OK)
            {
            	throw new NetworkErrorException(connectResult);
            }
			JSONObject[] resultData;
        	HttpEntity entity			= httpResponse.getEntity();
	        // Stays -1 with a null result object when the reply has no entity; setResultData is
	        // still called in that case.
	        int responseCode			= -1;
	        Object o 					= null;
			
			if(entity != null)
			{
				// 다운로드 메세지는 응답 스트림을 그대로 전달한다
				if(messageCode == MESSAGE_DOWN)
				{
					responseCode		= HttpStatus.SC_OK;
					o 					= entity.getContent ();
					
				}
				else
				{
					// A null from getResponseData causes a NullPointerException here, which is
					// reported as ERROR_CODE_UNKNOWN. The same happens when getHttpClient returns
					// null.
					resultData			= getResponseData(entity.getContent ());
					// Example: a header of {"resultCode":"0"} gives responseCode 0, while a value
					// such as "OK" throws NumberFormatException, which is mapped to
					// ERROR_CODE_NUMBERFORMAT.
					responseCode 		= Integer.parseInt(resultData[0].getString (RESULT_HEADER_CODE));
					o 					= resultData[1];
				}
			}
			controller.setResultData (messageCode, responseCode, o);
		}			
		catch (UnsupportedEncodingException e) {
			throw new NetworkErrorException(e);
		} 
		catch (ClientProtocolException e) {
			throw new NetworkErrorException(e);
		}
		catch (IOException e)
		{
			throw new NetworkErrorException(e);
		}
		catch(NumberFormatException e)
		{
			throw new NetworkErrorException(e);
		}
		catch (JSONException e)
		{
			throw new NetworkErrorException (e);
		}
		catch(Exception e)
		{
			e.printStackTrace ();
			throw new NetworkErrorException(e);
		} 
		finally
		{
			// Runs after success and after every rethrow, so each call releases the client that
			// was built for it.
			if (client != null) client.getConnectionManager().shutdown();
		}
    }
    
	/**
	 * Builds a new client on each call, trusting the certificates in R.raw.sslkey; connectServer
	 * shuts it down when done. Returns null if setup throws.
	 */
	private HttpClient getHttpClient() 
	{
		try {
			KeyStore trustStore		 = KeyStore.getInstance("BKS");
	        InputStream in			 = m_Context.getResources().openRawResource(R.raw.sslkey);
	        
	        // A failed load is only printed and setup carries on; the resource stream is closed
	        // either way.
	        try {
	            trustStore.load(in, "<keystore-password>".toCharArray());
	        } catch (NoSuchAlgorithmException e) {
	        	e.printStackTrace();
	        } catch (CertificateException e) {
	        	e.printStackTrace();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        } finally {
	            in.close();
	        }
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(trustStore);
            // Registering under the name https replaces the default factory for that scheme, so
            // servers on port 443 are checked against the certificates in the loaded store.
            Scheme sch = new Scheme("https", sslSocketFactory, 443);
            
            HttpClient client			= new DefaultHttpClient();
            HttpParams params			= client.getParams();
            // Both limits use DELAY_TIMEOUT, 5000 ms: one for opening the connection and one for
            // each wait on socket data.
            HttpConnectionParams.setConnectionTimeout(params, DELAY_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, DELAY_TIMEOUT);
            client.getConnectionManager().getSchemeRegistry().register(sch);
            
            return client;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	/**
	 * Drops the Context and the shared instance; a later getInstance returns a new object that
	 * needs initNetMgr again.
	 */
	public void destroy ()
	{
		this.m_Context = null;
		Instance = null;
	}
}
