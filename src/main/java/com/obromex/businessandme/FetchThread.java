/*
 * Runs one HTTP GET on its own thread and hands the response body, with an untouched
 * caller-supplied state object, to a callback on that same background thread.
 */
package com.obromex.businessandme;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class FetchThread extends Thread {
	String url;
	Object user_state;
	ICallback async_callback;
	
	
	/**
	 * Uses a fresh client per call and shuts its connection manager down afterwards; any failure,
	 * including a status of 300 or above that BasicResponseHandler rejects, is printed and yields
	 * an empty string.
	 */
	private String download_string_from_url(String url) {
		String result = "";
		HttpClient httpclient = new DefaultHttpClient();

		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");

		// Execute HTTP Get Request
		try {
			HttpGet httpget = new HttpGet(url); 

		    // Create a response handler
		    ResponseHandler<String> responseHandler = new BasicResponseHandler();
		    result = httpclient.execute(httpget, responseHandler);
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
		    // When HttpClient instance is no longer needed,
		    // shut down the connection manager to ensure
		    // immediate deallocation of all system resources
		    httpclient.getConnectionManager().shutdown();
		}
		
		return result;  
	}
	
	
	public FetchThread(String url, Object user_state, ICallback async_callback)
	{
		this.url = url;
		this.user_state = user_state;
		this.async_callback = async_callback;
	}
	
	
	/**
	 * The callback runs on this worker thread, not on the UI thread.
	 */
	public void run() 
	{
		String result = download_string_from_url(url);
		if(async_callback != null)
			async_callback.async_operation_completed(result, user_state);
	}
}
