/*
 * Process-wide singleton around the "phone" preferences file that stores one string, the pid. The
 * first context passed in creates the preferences; getPID returns null until setPID has been
 * called.
 */
package com.taltarix.wenjin;

import android.content.Context;
import android.content.SharedPreferences;

public class PhonePreference {
	private SharedPreferences sp;

	private static PhonePreference instance;
	private PhonePreference(Context con){
		sp=con.getSharedPreferences("phone", Context.MODE_PRIVATE);
	}
	public static PhonePreference getInstance(Context con){
		if(instance==null)
			instance=new PhonePreference(con);
		return instance;
	}

	public void setPID(String pid){
		sp.edit().putString("pid", pid).commit();
	}

	public String getPID(){
		String pid = sp.getString("pid",null);
		return pid;
	}
}
