/*
 * Static wrapper around a single shared AsyncHttpClient that copies the WebView's cookies for each
 * URL onto outgoing requests, so HTTP calls share the web session. init must run once before get
 * or post, and later init calls change nothing. debugLoopJ writes a failed request's details to
 * the log.
 */
package com.galravo.plugin.gps;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

public class LoopjHttpClient {

	private static AsyncHttpClient  mClient = null;

	/**
	 * Only the first call takes effect; later omitSslVerification values are ignored. get and post need
	 * init first, as mClient starts null.
	 */
	public static void init(boolean omitSslVerification)
	{
		if (mClient == null)
	    	{
			// 80 = HTTP_PORT, 443 = HTTPS_PORT
			mClient = new AsyncHttpClient(omitSslVerification, 80, 443);
		
			// Response timeout of 30 seconds
			mClient.setResponseTimeout(30*1000);
		}
	}
	
	
	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) 
	{
		// Cookies the WebView holds for this URL are attached as a header on the shared client
		// before the request is sent.
		String cookies = CookieManager.getInstance().getCookie(url);
		mClient.addHeader("Cookie", cookies);
		mClient.get(url, params, responseHandler);
	}
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) 
	{
		String cookies = CookieManager.getInstance().getCookie(url);
		mClient.addHeader("Cookie", cookies);
		mClient.post(url, params, responseHandler);
	}
	public static void post(Context context, String url, Header[] headers, RequestParams params, String contentType, AsyncHttpResponseHandler responseHandler) 
	{
		String cookies = CookieManager.getInstance().getCookie(url);
		mClient.addHeader("Cookie", cookies);
		mClient.post(context, url, headers, params, contentType, responseHandler);
	}

	public static void cancelRequests(Context context)
	{
		// Does nothing before init. Otherwise it cancels this context's requests, interrupting any
		// that are in progress.
		if (mClient != null)
			mClient.cancelRequests(context, true);
	}

	public static void debugLoopJ(String LOG_TAG, String errorText, String url, RequestParams params, byte[] errorResponse, Header[] returnHeaders, int statusCode, Throwable e) 
	{
		// The full URL with its query string is always logged; the remaining details are logged
		// only when response headers were received.
		Log.d(LOG_TAG, AsyncHttpClient.getUrlWithQueryString(false, url, params));
		
		if (returnHeaders != null)
		{
			Log.e(LOG_TAG, errorText);
			
			Log.d(LOG_TAG, "Return Headers:");
			for (Header h : returnHeaders)
			{
				Log.d(LOG_TAG, String.format(Locale.US, "%s : %s", h.getName(), h.getValue()));
			}
			
			if (e != null)
			{
				Log.d(LOG_TAG, "Throwable:"+ e);			
			}
			
			Log.e(LOG_TAG, "StatusCode: "+ statusCode);
			if (errorResponse != null)
			{
				Log.d(LOG_TAG, "Response: "+ new String(errorResponse));			
			}
		}
	}

	
}
