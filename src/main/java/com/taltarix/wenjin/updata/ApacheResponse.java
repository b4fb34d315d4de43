/*
 * Holds the status code and body text of one HTTP reply. create always records the status but
 * reads the body only for status 200, so getResult is null for other codes or when reading fails.
 * getJson parses that body into a ResponseJSON and returns null when parsing throws JSONException.
 */
package com.taltarix.wenjin.updata;

import com.taltarix.wenjin.util.LogUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class ApacheResponse {
	/**
	 * Stays null unless the status was 200 and the entity was read successfully.
	 */
	protected String reslut;
	protected int stateCode;

	public ResponseJSON getJson() {
		ResponseJSON reslut = null;
		try {
			reslut = new ResponseJSON(getResult());
		} catch (JSONException e) {
			e(e);
		}
		return reslut;
	}

	public static ApacheResponse create(HttpResponse response) {
		ApacheResponse result = new ApacheResponse();
		// Recorded for every reply, including error statuses, so callers can check it even when
		// the body is absent.
		result.setStateCode(response.getStatusLine().getStatusCode());
		if (isResponseOK(response)) {
			String resultString = null;
			try {
				resultString = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				e(e);
			} catch (IOException e) {
				e(e);
			}

			result.setResult(resultString);
		}
		d("get response is :[" + result.getStateCode() + "]");
		return result;
	}

	private static boolean isResponseOK(HttpResponse response) {
		return response != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode();
	}

	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}
	

	public void setResult(String result) {
		reslut = result;
	}

	public String getResult() {
		return reslut;
	}

	private static void d(String msg) {
		LogUtil.d(msg);
	}

	private static void e(Throwable error) {
		LogUtil.e(error);
	}
}
