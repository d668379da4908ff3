package com.bramemex.laguminangandrarespatimp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The application hands it its context when it
 * starts.
 */
public class NetworkChecker
{
	private static Context context;

	static void setContext(Context applicationContext)
	{
		context = applicationContext;
	}

	@SuppressWarnings("deprecation")
	public static boolean isAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return ((networkInfo != null) && networkInfo.isConnected());
	}
}
