/*
 * Wraps an Apache HTTP reply as its status code plus the body text, which is kept only for status
 * 200, and logs both. getJson then parses that text as a ResponseJSON.
 */
package com.taltarix.wenjin.net;

import com.taltarix.wenjin.util.LogUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class ApacheResponse {

    /**
     * Stays 0 until create sets it; the result below likewise stays null until create sets it.
     */
    protected int stateCode = 0;
    protected String reslut = null;

    /**
     * Returns null when the result text is not valid JSON, because the JSONException is logged
     * instead of thrown.
     */
    public ResponseJSON getJson() {
        ResponseJSON r = null;
        try {
            r = new ResponseJSON(this.getResult());
        } catch (JSONException e) {
            e(e);
        }
        return r;
    }
    
    /**
     * Reads the body only when the status is 200, so a 404 keeps code 404 with a null result. A
     * read or parse failure also leaves the result null.
     */
    public static ApacheResponse create(HttpResponse httpResponse) {
        ApacheResponse ar = new ApacheResponse();
        String result = null;
        ar.setStateCode(httpResponse.getStatusLine().getStatusCode());
        if (isResponseOK(httpResponse)) {
            try {
                String response = EntityUtils.toString(httpResponse.getEntity());
                result = response;
            } catch (ParseException e) {
                e(e);
            } catch (IOException e) {
                e(e);
            }
        }
        ar.setResult(result);
        i("get response is :[" + ar.getStateCode() + "]"+ ar.getResult());
        return ar;
    }

    private static boolean isResponseOK(HttpResponse httpResponse){
        return null != httpResponse && HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode();
    }

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public void setResult(String result) {
        this.reslut = result;
    }

    public String getResult() {
        return reslut;
    }

    private static void i(String msg) {
        LogUtil.i(msg);
    }

    private static void e(Throwable e) {
        LogUtil.e(e);
    }
}
