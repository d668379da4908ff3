package com.bramemex.laguminangandrarespatimp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store pages: the store's app when one is installed, else the browser.
 */
public class MarketLinks
{
	/**
	 * The store link template of a custom store, "%s" standing for the app id; empty when the app
	 * is built for no custom store.
	 */
	static String customMarketUrl = "";

	public static boolean isAmazonMarket()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The value of the sublink's id= parameter, for example "com.example" for
	 * "details?id=com.example"; "" when it has none.
	 */
	public static String extractAppId(String sublink)
	{
		String id = Uri.parse(sublink).getQueryParameter("id");
		return (id != null ? id : "");
	}

	public static void openMarketLink(Context context, String marketUrl, String browserUrl)
	{
		try
		{
			context.startActivity(viewIntent(context, marketUrl));
		}
		catch (ActivityNotFoundException e)
		{
			context.startActivity(viewIntent(context, browserUrl));
		}
	}

	private static Intent viewIntent(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	public static boolean usesCustomMarketUrl()
	{
		return (customMarketUrl.length() > 0);
	}

	/**
	 * The custom template filled with the sublink's app id, else with the context's package name.
	 */
	public static String getCustomMarketUrl(Context context, String sublink)
	{
		String id = extractAppId(sublink);
		return customMarketUrl.replace("%s", (id.length() > 0 ? id : context.getPackageName()));
	}
}
