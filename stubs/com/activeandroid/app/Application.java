/*
 * Stand-in for ActiveAndroid's Application, which no reachable registry serves: opens the
 * database when the process starts.
 */
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}
}
