package com.ixnonix.app;

import android.app.Application;
import android.content.Context;

/**
 * The application object. It keeps the application context for the classes that have no Context
 * of their own.
 */
public class IxnonixApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
