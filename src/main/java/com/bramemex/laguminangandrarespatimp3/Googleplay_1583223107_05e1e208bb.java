/*
 * Opens a store page named by a string resource, choosing an Amazon link, a custom market URL or a
 * Google Play link as MarketLinks reports, and passing a market URL and a browser URL to
 * MarketLinks.openMarketLink.
 */
package com.bramemex.laguminangandrarespatimp3;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1583223107_05e1e208bb 
{
	
	public void runIntent(Context context) 
	{
		String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1583223107_05e1e208bb_sublink);
		
		if(MarketLinks.isAmazonMarket())
		{
			// For Amazon
			String id = MarketLinks.extractAppId(sublink);
			// An empty extracted ID cannot form a link, so a toast is shown instead.
			if(id.length() > 0)
			{
				String marketUrl = "amzn://apps/" + id;
				String browserUrl = "http://www.amazon.com/gp/mas/dl/" + id;
				MarketLinks.openMarketLink(context, marketUrl, browserUrl);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if(MarketLinks.usesCustomMarketUrl())
		{
			String marketUrl = MarketLinks.getCustomMarketUrl(context, sublink);
			// A null or empty custom URL opens nothing and shows no message.
			if(marketUrl != null && !marketUrl.equals(""))
			{
				MarketLinks.openMarketLink(context, marketUrl, marketUrl);
			}
		}
		else
		{
			// For Android/everything else
			String urlprefix = "http://play.google.com/store/";
			if(sublink.startsWith("details?") || sublink.startsWith("developer?"))
			{
				urlprefix += "apps/";
			}
			else if(sublink.startsWith("dev?"))
			{
				urlprefix = "https://play.google.com/store/apps/";
			}
			String marketUrl = "market://" + sublink;
			String browserUrl = urlprefix + sublink;
			MarketLinks.openMarketLink(context, marketUrl, browserUrl);
		}
	}
		
	

}
