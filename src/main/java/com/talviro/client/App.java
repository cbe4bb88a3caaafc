/*
 * Application subclass whose startup adds nothing to the default Application setup.
 */
package com.talviro.client;

import android.app.Application;

public class App extends Application {

	@Override
	public final void onCreate() {
		super.onCreate();
	}
}
