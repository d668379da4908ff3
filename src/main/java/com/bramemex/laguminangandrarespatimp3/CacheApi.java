package com.bramemex.laguminangandrarespatimp3;

import com.bramemex.laguminangandrarespatimp3.CacheItem.ItemState;

/**
 * The audio cache as AudioCacheService offers it.
 */
public interface CacheApi
{
	/**
	 * Told of every item state change, with the item's URL as the key.
	 */
	interface StateListener
	{
		void onStateChanged(String key, ItemState state);
	}
}
