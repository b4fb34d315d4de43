/*
 * A JSONObject parsed from a server body with a fixed envelope: "state" holds an integer where 1
 * means success, "errormsg" holds the error text, and "message" holds the payload as an object or
 * an array. Every accessor catches JSONException, logs it and returns a fallback instead: false,
 * "unknown response type", an empty object or an empty array.
 */
package com.taltarix.wenjin.updata;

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
	
	public ResponseJSON(String  json)throws JSONException {
		super(json);
	}
	
	public boolean isSuccess(){
		boolean success = false;
		try {
			// A missing or non-numeric state counts as failure, and any number other than 1 also
			// fails.
			success = (STATE_SUCCESS == getInt(STATE));
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "", e);
		}
		return success;
	}

	public String getErroeMsg(){
		String erroeMsg = "unknown response type";
		try{
			erroeMsg = getString(MSG);
		}catch(JSONException e){
			Log.e(getClass().getSimpleName(), "", e);		
		}
		return erroeMsg;
	}
	
	/**
	 * The empty-object fallback lets callers go on to getString and get a JSONException there
	 * rather than a NullPointerException.
	 */
	public JSONObject getData(){
		JSONObject obj = null;
		try {
			obj = getJSONObject(DATA);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "", e);
			obj = new JSONObject();
		}
		return obj;
	}
	
	public JSONArray getArrayData(){
		JSONArray obj = null;
		try {
			obj = getJSONArray(DATA);
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "", e);
			obj = new JSONArray();
		}
		return obj;
	}	
}
