package com.bramemex.laguminangandrarespatimp3;

import android.app.Application;

/**
 * Hands NetworkChecker the application context when the app starts.
 */
public class MainApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkChecker.setContext(this);
	}
}
