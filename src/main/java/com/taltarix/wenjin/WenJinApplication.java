package com.taltarix.wenjin;

import android.app.Application;

import com.taltarix.wenjin.beans.User;

/**
 * Keeps the logged-in user in memory only, for as long as the process lives.
 */
public class WenJinApplication extends Application{

	private User user;

	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}


}
