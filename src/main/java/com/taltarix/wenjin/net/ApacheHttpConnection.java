/*
 * Builds and sends HTTP requests with the Apache client through static helpers. Each public method
 * shapes a GET, POST, PUT or DELETE request with a JSON, URL-encoded form or multipart body, then
 * hands it to execute. execute gets a fresh client from getHttpClient, runs the request on the
 * calling thread, and turns the reply into an ApacheResponse through ApacheResponse.create. Fields
 * for GET queries and for POST/PUT form bodies both come from analyzeHttpGetParams, so both keep
 * the map's iteration order. Encoding errors while building a body are logged or ignored, and the
 * request is still sent, possibly without a body.
 */
package com.taltarix.wenjin.net;

import android.content.Context;

import com.taltarix.wenjin.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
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
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class ApacheHttpConnection {

    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Passed to getHttpClient on every request made through execute.
     */
    private static Context context;

    public ApacheHttpConnection() {
    }

    /**
     * Sends the JSON object's text as an application/json body. With a null object the POST goes
     * out with no body and no Content-Type header.
     */
    public static ApacheResponse doPost(JSONObject JSONBodyObj, String url) throws ClientProtocolException, IOException {
        HttpPost request = new HttpPost(url);

        if (null != JSONBodyObj) {
            try {
                StringEntity se = new StringEntity(JSONBodyObj.toString());
                se.setContentType(APPLICATION_JSON);
                request.setHeader(CONTENT_TYPE, APPLICATION_JSON);
                request.setEntity(se);
            } catch (UnsupportedEncodingException e) {
                LogUtil.e(e);
            }
        }

        return execute(request);
    }
    
    /**
     * Builds a multipart POST of text fields plus at most one file part, named by name.
     * writeLitener is attached to the file body so the caller can follow the upload as it is
     * written.
     */
    public static ApacheResponse doPost(HashMap<String,String> params, String url,File file,String name,FileBody.WriteListener writeLitener) throws ClientProtocolException, IOException {
        HttpPost request = new HttpPost(url);

		try {
			MultipartEntity mpEntity = new MultipartEntity();
			if (null != params) {
				for (Iterator<String> key = params.keySet().iterator(); key
						.hasNext();) {
					String cur = key.next();
					// Values are URL-decoded before they are sent, so callers pass encoded text:
					// "a%20b" is sent as "a b".
					StringBody stringBody = new StringBody(URLDecoder.decode(params
							.get(cur)), Charset.forName("UTF-8"));
					mpEntity.addPart(new FormBodyPart(cur, stringBody));
				}
			}
			if (file != null) {
				FileBody fileBody = new FileBody(file);
				fileBody.setWriteListener(writeLitener);
				mpEntity.addPart(new FormBodyPart(name, fileBody));
			}
			request.setEntity(mpEntity);
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
		}
        return execute(request);
    }

    public static ApacheResponse doPost(String url) throws ClientProtocolException, IOException {
        HttpPost req = new HttpPost(url);
        try {
			URL u = new URL(url);
			StringEntity reqEntity = new StringEntity(u.getQuery() == null ? "" : u.getQuery());
			reqEntity.setContentType("application/x-www-form-urlencoded");
			req.setEntity(reqEntity);
		} catch (MalformedURLException e) {
		} catch (UnsupportedEncodingException e) {
		}
        return execute(req);
    }

    /**
     * Sends params as a UTF-8 application/x-www-form-urlencoded body. Null params give a POST with
     * no body.
     */
    public static ApacheResponse doPost(Map<String, String> params, String url) throws ClientProtocolException, IOException {
        HttpPost request = new HttpPost(url);
        if (null != params) {
            List<NameValuePair> httpParams = analyzeHttpGetParams(params);
            request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
        }
        return execute(request);
    }

    /**
     * Builds the same JSON body as the first doPost, but JSONBodyObj must not be null because its
     * toString is called without a check.
     */
    public static ApacheResponse doAuth(JSONObject JSONBodyObj, String url) throws ClientProtocolException, IOException {
        HttpPost request = new HttpPost(url);

        try {
            StringEntity se = new StringEntity(JSONBodyObj.toString());
            se.setContentType(APPLICATION_JSON);
            request.setHeader(CONTENT_TYPE, APPLICATION_JSON);
            request.setEntity(se);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
        }

        return execute(request);
    }

    public static ApacheResponse doGet(Map<String, String> params, String url) throws ClientProtocolException, IOException {
        HttpGet request = new HttpGet(url);
        if (null != params) {
            List<NameValuePair> httpParams = analyzeHttpGetParams(params);
            request.setURI(URI.create(url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(httpParams, "UTF-8")));
        }
        return execute(request);
    }

    /**
     * Gives "null" for null and the element list for any Collection, so a list of "a" and "b"
     * becomes "[a, b]". Any other object gives its toString.
     */
    public static String safeToString(Object obj) {
        String value = "null";
        if (obj == null) {
            return value;
        } else if (obj instanceof Collection) {
            return Arrays.toString(((Collection<?>) obj).toArray());
        } else {
            return obj.toString();
        }
    }

    public static ApacheResponse doDelete(String url) throws ClientProtocolException, IOException {
        HttpDelete request = new HttpDelete(url);
        return execute(request);
    }

    /**
     * Each text entry becomes a form part with its URL-decoded value, and each file entry becomes
     * a file part named by its key. Either map may be null.
     */
    public static ApacheResponse formUpload(Map<String, String> textParams, Map<String, File> fileParams, String url) throws ClientProtocolException, IOException {
        HttpPost request = new HttpPost(url);

        try {
            MultipartEntity mpEntity = new MultipartEntity();
            if (null != textParams) {
                for (Iterator<String> key = textParams.keySet().iterator(); key.hasNext();) {
                    String cur = key.next();
                    StringBody stringBody = new StringBody(URLDecoder.decode(textParams.get(cur)), Charset.forName("UTF-8"));
                    mpEntity.addPart(new FormBodyPart(cur, stringBody));
                }
            }
            if(null != fileParams){
                for (Iterator<String> key = fileParams.keySet().iterator(); key.hasNext();) {
                    String cur = key.next();
                    FileBody fileBody = new FileBody(fileParams.get(cur));
                    mpEntity.addPart(new FormBodyPart(cur, fileBody));
                }
            }
            request.setEntity(mpEntity);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
        }
        return execute(request);
    }

    /**
     * params must not be null, because analyzeHttpGetParams reads its key set directly.
     */
    public static ApacheResponse doPut(Map<String, String> params, String url) throws ClientProtocolException, IOException {
        HttpPut request = new HttpPut(url);
        List<NameValuePair> httpParams = analyzeHttpGetParams(params);
        request.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
        return execute(request);
    }

    /**
     * Turns each map entry into a name/value pair in the map's iteration order, which is not fixed
     * for a HashMap. The same pairs serve as query strings and as form bodies.
     */
    private static List<NameValuePair> analyzeHttpGetParams(Map<String, String> params) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        Set<String> keys = params.keySet();
        for (Iterator<String> it = keys.iterator(); it.hasNext();) {
            String key = it.next();
            httpParams.add(new BasicNameValuePair(key, params.get(key)));
        }
        return httpParams;
    }

    /**
     * Runs the request synchronously on the caller's thread. Network failures propagate as
     * IOException, while any HTTP status, including error codes, comes back inside the
     * ApacheResponse.
     */
    private static ApacheResponse execute(HttpUriRequest request)throws ClientProtocolException, IOException {
        if (request instanceof HttpEntityEnclosingRequest) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            // getContentLength returns -1 when the length is unknown, which also passes this
            // check.
            if (null != entity && entity.getContentLength() < 2048) {
                entity.writeTo(out);
            }
        }
        // A new client is built for every request, so no connections or cookies carry over between
        // calls.
        HttpClient client = getHttpClient(context);
        HttpResponse response = client.execute(request);

        return ApacheResponse.create(response);
    }
    
    /**
     * Sends the path string and two files as three multipart parts, each with an empty name. This
     * is an instance method and passes any failure on as Exception.
     */
    public ApacheResponse upload(String url, String path,File img,File vedio)
			throws Exception {
		HttpPost httppost = new HttpPost(url);
		MultipartEntity mpEntity = new MultipartEntity(); 
		try {
			mpEntity.addPart("", new StringBody(path));
		} catch (UnsupportedEncodingException e) {
		}
		mpEntity.addPart("", new FileBody(img));
		mpEntity.addPart("", new FileBody(vedio));
		httppost.setEntity(mpEntity);
		return execute(httppost);
	}
    
    /**
     * Returns a new client whose connect timeout and socket read timeout are both 10000 ms. A
     * stalled connection therefore fails with an IOException after 10 seconds.
     */
    public static HttpClient getHttpClient(Context context) {

        BasicHttpParams httpParameters = new BasicHttpParams();

        //  设置连接超时和 Socket 超时
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        return httpClient;
    }

}
