/*
 * Fetches raw bytes over HTTP, either synchronously through download_bytes_from_url or on a thread
 * of its own that hands the bytes to a callback.
 */
package com.obromex.businessandme;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * Downloads the bytes of a URL on its own thread. The callback gets the bytes, or null when the
 * download fails, and runs on this background thread.
 */
public class FetchImageThread extends Thread {
	String url;
	Object user_state;
	int width;
	ICallback async_callback;

	public FetchImageThread(String url, Object user_state, int width, ICallback async_callback)
	{
		this.url = url;
		this.user_state = user_state;
		this.width = width;
		this.async_callback = async_callback;
	}

	public static byte[] download_bytes_from_url(String url) {
		byte[] result = null;
		// A new client for each call, shut down in finally so that its connections are released
		// whether the request succeeds, fails or throws.
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");
		try {
			HttpResponse response = httpclient.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			// Only a 200 answer with a body yields bytes. Any other status, such as 404, is logged
			// and gives null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null)
				result = EntityUtils.toByteArray(entity);
			else
				APIGateway.log_i(String.format("Image download failed with status %d: %s", response.getStatusLine().getStatusCode(), url));
		} catch (Exception ex) {
			APIGateway.log_i(String.format("Image download failed: %s %s", url, ex));
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	public void run()
	{
		// A null URL skips the network but still calls back with null.
		byte[] result = url == null ? null : download_bytes_from_url(url);
		if (async_callback != null)
			async_callback.async_operation_completed(result, user_state);
	}
}
