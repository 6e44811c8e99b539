/*
 * Sets up the Database once per process as the application starts.
 */
package com.dorvovio.kreader;

import android.app.Application;

public class KreaderApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Database.init(this);
	}
}
