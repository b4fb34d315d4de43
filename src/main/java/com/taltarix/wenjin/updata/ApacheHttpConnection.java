/*
 * Static helpers build Apache HttpClient GET, POST, PUT and DELETE requests and pass them all
 * through execute, which logs the URI and wraps the reply in an ApacheResponse. String maps are
 * turned into name-value pairs by analyzeHttpGetParams, which are used both for query strings and
 * for URL-encoded form bodies. The JSON variants send the body as application/json. Each request
 * gets a new DefaultHttpClient with 10-second connect and read timeouts, so no connection state is
 * shared between calls.
 */
package com.taltarix.wenjin.updata;

import android.content.Context;

import com.taltarix.wenjin.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class ApacheHttpConnection{
	private static Context context;
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String APPLICATION_JSON = "application/json";
	
	/**
	 * A null body sends a POST with no entity; an encoding failure is logged and the request still
	 * goes out without a body.
	 */
	public static ApacheResponse doPost(JSONObject body,String url) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		if(body!=null){
			try {
				StringEntity se = new StringEntity(body.toString());
				se.setContentType(APPLICATION_JSON);
				post.setHeader(CONTENT_TYPE, APPLICATION_JSON);
				post.setEntity(se);
			}catch(UnsupportedEncodingException e){
				LogUtil.e(e);
			}
		}
		return execute(post);
	}
	
	public static ApacheResponse doPost(String url) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		try {
		    URL u = new URL(url);
			StringEntity reqEntity = new StringEntity(u.getQuery() == null ? "" : u.getQuery());
			reqEntity.setContentType("application/x-www-form-urlencoded");			
			post.setEntity(reqEntity);
		} catch (MalformedURLException e) {
		} catch (UnsupportedEncodingException e) {
		}
		
		return execute(post);
	}
	
	/**
	 * A null map sends the POST without a body; otherwise the pairs are form-encoded as UTF-8.
	 */
	public static ApacheResponse doPost(Map<String,String> params,String url) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		if(params!=null)
			post.setEntity(new UrlEncodedFormEntity(analyzeHttpGetParams(params), "UTF-8"));
		return execute(post);
	}
	
	/**
	 * Same as the JSON doPost, but the body is not null-checked, so body must not be null.
	 */
	public static ApacheResponse doAuth(JSONObject body,String url) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		try{
			StringEntity se = new StringEntity(body.toString());
			se.setContentType(APPLICATION_JSON);
			post.setHeader(CONTENT_TYPE, APPLICATION_JSON);
			post.setEntity(se);
		}catch(UnsupportedEncodingException e){
			LogUtil.e(e);
		}
		return execute(post);
	}

	public static ApacheResponse doGet(Map<String,String> params,String url) throws ClientProtocolException, IOException {
		HttpGet get = new HttpGet(url);
		if(params!=null)
		    get.setURI(URI.create(url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(analyzeHttpGetParams(params), "UTF-8")));
		
		return execute(get);
	}
	
	/**
	 * Returns the text "null" for null, prints collections in the form "[a, b]", and uses toString
	 * for everything else.
	 */
	public static String safeToString(Object obj){
		if (obj == null) {
			return "null";
		} else if (obj instanceof Collection<?>) {
			return Arrays.toString(((Collection<?>) obj).toArray());
		} else {
			return obj.toString();

		}
	}
	
	public static ApacheResponse doDelete(String url) throws ClientProtocolException, IOException {
		HttpDelete delete = new HttpDelete(url);
		return execute(delete);
	}
	
	/**
	 * bodyParams must not be null, because analyzeHttpGetParams reads its key set directly.
	 */
	public static ApacheResponse doPut(Map<String,String> bodyParams, String url)throws ClientProtocolException, IOException {
		HttpPut put = new HttpPut(url);
		put.setEntity(new UrlEncodedFormEntity(analyzeHttpGetParams(bodyParams), "UTF-8"));
		
		return ApacheHttpConnection.execute(put);
	}
	
	/**
	 * Pair order follows the map's key iteration order, and a null value becomes a pair with a
	 * null value.
	 */
	private static List<NameValuePair> analyzeHttpGetParams(Map<String,String> params) {
		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		Set<String> keys = params.keySet();
	    for(Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
		    String key = iterator.next();
		    httpParams.add(new BasicNameValuePair(key, params.get(key)));
		}
		return httpParams;
	}
	
	private static ApacheResponse execute(HttpUriRequest uriRequest)throws ClientProtocolException, IOException{
		LogUtil.d(uriRequest.getURI().toString());
		if((uriRequest instanceof HttpEntityEnclosingRequest)){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			HttpEntity entity = ((HttpEntityEnclosingRequest) uriRequest).getEntity();
			if (entity != null && entity.getContentLength() < 2048) {
				entity.writeTo(out);
			}
		}
		
		
		// Checked exceptions from the client, such as timeouts or protocol errors, propagate to
		// the caller; only the reply is wrapped.
		return ApacheResponse.create(getHttpClient(context).execute(uriRequest));
	}
	
	public static HttpClient getHttpClient(Context context){
		HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds: 10 seconds to connect and 10 seconds of read
		// inactivity.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpClient httpClient =  new DefaultHttpClient(httpParameters);
		return httpClient;
	}

}
