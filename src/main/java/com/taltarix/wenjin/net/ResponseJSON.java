/*
 * Parses a server reply shaped as {state, errormsg, message}. Each field is read with a fallback
 * value instead of an exception, and the JSONException is logged.
 */
package com.taltarix.wenjin.net;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseJSON extends JSONObject{

	protected final String STATE = "state";
	protected final String MSG = "errormsg";
	protected final String DATA = "message";

	protected final int STATE_SUCCESS = 1;
	protected final int STATE_FAIL = 0;
	
	public ResponseJSON(String response) throws JSONException {
		super(response);
	}
	
	/**
	 * True only when "state" equals 1, and a string "1" also counts because getInt converts
	 * numeric strings. A missing or non-numeric state gives false.
	 */
	public boolean isSuccess(){
		boolean success = true;
		try {
			if (STATE_SUCCESS == getInt(STATE)) {
				success = true;
			} else {
				success = false;
			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "", e);
			success = false;
		}
		return success;
	}
	
	/**
	 * Falls back to "unknown response type" when "errormsg" is missing.
	 */
	public String getErroeMsg() {
		String msg = null;
		try {
			msg = getString(MSG);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "", e);
			msg = "unknown response type";
		}
		return msg;
	}

	/**
	 * "message" holds the payload. Returns an empty object when it is absent or is not an object.
	 */
	public JSONObject getData() {
		JSONObject response = null;
		try {
			response = getJSONObject(DATA);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "", e);
			response = new JSONObject();
		}
		return response;
	}

    /**
     * Array counterpart of getData, returning an empty array on failure. RecomendTask reads its
     * first element.
     */
    public JSONArray getArrayData() {
        JSONArray response = null;
        try {
            response = getJSONArray(DATA);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "", e);
            response = new JSONArray();
        }
        return response;
    }
}
