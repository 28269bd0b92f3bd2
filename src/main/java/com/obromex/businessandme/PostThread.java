/*
 * Posts a JSON string to a URL on a background thread and hands the response text, together with
 * the caller's user_state, to a callback on that same thread.
 */
package com.obromex.businessandme;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class PostThread extends Thread
{
	String json;
	String url;
	Object user_state;
	ICallback async_callback;
	
	/**
	 * Returns the body for a 200 response and "OK" for a 200 with no body or an empty one. Any
	 * other status or error gives "", because the non-200 case throws into the same catch, so the
	 * result is never null.
	 */
	private String post()
	{
		String result = null;		
		
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");
	    try 
	    {	    	
	        HttpPost request = new HttpPost(url);	    
	        
	        // The body is sent as UTF-8 JSON with the matching content-type header.
	        StringEntity params =new StringEntity(json, "UTF-8");
	        request.addHeader("content-type", "application/json");
	        request.setEntity(params);
	    	// Make the server request
	    	HttpResponse response = httpclient.execute(request);
	    		    	
	    	int status_code = response.getStatusLine().getStatusCode();
	    	
	    	if (status_code != HttpStatus.SC_OK)
	    	{
	    		APIGateway.log_i(String.format("Request failed with status code: %d", status_code));
	    		throw new Exception("Failed");
	    	}
	    	
	        final HttpEntity entity = response.getEntity();
	        
	        if (entity == null)
	        	return "OK";

	        result= EntityUtils.toString(entity, "UTF-8");
	        
	        if (result == null || result.equals(""))
	        	result = "OK";	        
	        
	    } catch (Exception e) {	    	
	    	e.printStackTrace();
	        result = "";
	    }
	    finally 
	    {
	       // Runs on every exit, including the early return, so each call's client releases its
	       // connections.
	       httpclient.getConnectionManager().shutdown();
	    }	
	    
	   return result;
	}
	
	
	public PostThread(String url, Object user_state, ICallback async_callback, String json)
	{
		this.url = url;
		this.user_state = user_state;
		this.async_callback = async_callback;
		this.json = json;
	}
	
	
	 public void run() 
    {
		 String result = post();
		
		 if (async_callback != null)
			 async_callback.async_operation_completed(result, user_state);
    }
	 
	 
}
